package com.valbetro.v.msg.common;

/**
 * Stand-in for the SMS modem library's factory: the one modem (CMsgUtil) of this process.
 */
public class CMsgUtilFactory {
	static CMsgUtil instance = new CMsgUtil();

	public static CMsgUtil getInstance() {
		return instance;
	}
}
