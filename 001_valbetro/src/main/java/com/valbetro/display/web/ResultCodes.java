package com.valbetro.display.web;

public class ResultCodes {

	final static public String CODE_10010000 = "10010000";
	final static public String CODE_10010100 = "10010100";
	final static public String CODE_10010101 = "10010101";
	final static public String CODE_ROOT = "1";
	final static public String FLAG_ON = "1";
	final static public String CODE_SUFFIX = "01";
	final static public String CODE_1000 = "1000";
	final static public String CODE_100100 = "100100";
	final static public String CODE_100101 = "100101";
	final static public String CODE_DEFAULT = "1000";
	final static public String CODE_1001 = "1001";
	final static public String FLAG_ENABLED = "1";
	final static public String FLAG_ACTIVE = "1";
	final static public String CODE_BASE = "1000";
	final static public String FLAG_TRUE = "1";
	final static public String FLAG_YES = "1";
	
}
