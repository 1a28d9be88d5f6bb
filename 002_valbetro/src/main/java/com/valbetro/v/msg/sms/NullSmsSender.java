/*
 * Implements the sender interface without any port: each send reports _OK_, and receive returns
 * the same list, which nothing here ever fills.
 */
package com.valbetro.v.msg.sms;

import com.valbetro.v.web.SmsSendRcvI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NullSmsSender implements SmsSendRcvI{

	static Logger logger = Logger.getLogger( NullSmsSender.class.getName());
	ArrayList messages = new ArrayList();
	public NullSmsSender() {
		super();
		logger.debug("SMSSenderNULL  created!");		
	}
	
	public void setContext(Object o){		
	}

	public void init() throws Exception{		
	}
	
	public void reset() {		
	}
	
	public void setBody(String body) {	
	}

	public void setTo(String to) {	
	}
	
	public String sendSMS() throws Exception{
			return "_OK_";
	}

	public ArrayList rcvSMS() throws Exception{
		return messages;
	}

	public void close() {		
	}

	public String getBal() {
		return null;
	}
}
