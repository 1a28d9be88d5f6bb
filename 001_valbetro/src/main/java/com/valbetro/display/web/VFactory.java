package com.valbetro.display.web;

import com.valbetro.v.web.VRequest;
import com.valbetro.voice.server.RequestExecuter;
import com.valbetro.voice.server.ServiceHandler;

import org.apache.log4j.Logger;

public class VFactory {
	static Logger log=Logger.getLogger((VFactory.class).getName());	
	ServiceHandler createHandler(VRequest vrc)throws Exception{
		String vtype=null;
		try{
			vtype=vrc.qc.getValue("vtype");			
		}catch(Exception e){
		}
		if(vtype==null)
			throw new Exception("vtype is null!");
		if(vtype.equalsIgnoreCase("V")){
			return new RequestExecuter(vrc);
		}else
			 throw new Exception("v config type error!");
	}

}
