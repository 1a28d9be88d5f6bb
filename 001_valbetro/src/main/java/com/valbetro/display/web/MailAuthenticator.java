package com.valbetro.display.web;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator{
	private String username;
	private String password;
	public MailAuthenticator(String username,String password){
		super();
		this.username=username;
		this.password=password;
		
	}
	protected PasswordAuthentication getPasswordAuthentication(){
		return new PasswordAuthentication(username, password);
		
	}

}
