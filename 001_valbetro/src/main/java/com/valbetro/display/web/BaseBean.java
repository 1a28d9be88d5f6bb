package com.valbetro.display.web;

public class BaseBean {
	
}
