package com.valbetro.display.web;

public class DefaultAction extends VersionManager{

	public DefaultAction()throws Exception{
		super();
	} 	
}
