package com.valbetro.display.web;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UrlSuffixes {
	static ArrayList htmlSuffixes=new ArrayList();
	static ArrayList scriptSuffixes=new ArrayList();
	static boolean initialized=false;
	static void initSuffixes(){
		if(initialized)return;
		htmlSuffixes.add(".html");
		htmlSuffixes.add(".htm");
		htmlSuffixes.add(".shtml");
		htmlSuffixes.add(".shtm");
		htmlSuffixes.add(".hta");
		htmlSuffixes.add(".htc");
		htmlSuffixes.add(".xht");
		
		scriptSuffixes.add(".jsp");
		scriptSuffixes.add(".asp");
		scriptSuffixes.add(".aspx");
		scriptSuffixes.add(".cgi");
		scriptSuffixes.add(".php");
		scriptSuffixes.add(".php3");
		scriptSuffixes.add(".php4");
		scriptSuffixes.add(".php5");
		initialized=true;
		
	}
	static Logger logger=Logger.getLogger((UrlSuffixes.class).getName());
	public static boolean isDynamicUrl(String url){
		initSuffixes();
		if(url==null)return false;
		url=url.toLowerCase();
		for(int i=0;i<htmlSuffixes.size();i++){
			String ss=(String)htmlSuffixes.get(i);
			if(url.endsWith(ss))
				return true;
		}
		for(int i=0;i<scriptSuffixes.size();i++){
			String ss=(String)scriptSuffixes.get(i);
			if(url.endsWith(ss)||(url.indexOf(ss)!=-1 && url.indexOf("?")!=-1))
				return true;
		}
		return false;
	}
	public static String extractDomain(String url){
		initSuffixes();
		if(url==null)return null;
		int idx=url.indexOf("/");
		String ss=null;
		if(idx!=-1)
			ss=url.substring(0, idx);
		else
			ss=url;
		return ss;	
	}
	

}
