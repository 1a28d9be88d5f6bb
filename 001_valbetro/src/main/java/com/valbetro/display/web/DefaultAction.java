package com.valbetro.display.web;

import com.valbetro.v.web.VersionManager;

public class DefaultAction extends VersionManager{

	public DefaultAction()throws Exception{
		super();
	} 	
}
