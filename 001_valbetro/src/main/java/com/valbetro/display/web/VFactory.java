package com.valbetro.display.web;

import org.apache.log4j.Logger;

public class VFactory {
	static Logger log=Logger.getLogger((VFactory.class).getName());	
	VRequestHandler createHandler(VRequestContext vrc)throws Exception{
		String vtype=null;
		try{
			vtype=vrc.config.getValue("vtype");			
		}catch(Exception e){
		}
		if(vtype==null)
			throw new Exception("vtype is null!");
		if(vtype.equalsIgnoreCase("V")){
			return new VWebHandler(vrc);
		}else
			 throw new Exception("v config type error!");
	}

}
