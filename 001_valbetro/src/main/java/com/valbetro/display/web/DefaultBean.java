package com.valbetro.display.web;

public class DefaultBean extends BaseBean{
	
	public DefaultBean(){
	}
	
	
}
