package com.valbetro.v.web;

import java.util.HashMap;

/**
 * Makes the message executers (MsgExecuterI) by the keys MsgServerThread, BatchCallThread and
 * BSmsRun ask for. A class that is not in the build throws, which its callers log as "not found".
 */
public class VMsgFactory {
	static HashMap executers = new HashMap();
	static {
		executers.put("SMS", "com.valbetro.v.msg.sms.SmsExecuter");
		executers.put("BSMS", "com.valbetro.v.msg.sms.BSmsExecuter");
		executers.put("MQ", "com.valbetro.v.msg.mq.MqExecuter");
		executers.put("FAX", "com.valbetro.v.msg.fax.FaxExecuter");
		executers.put("NFAX", "com.valbetro.v.msg.fax.FaxExecuter2");
		executers.put("Email", "com.valbetro.v.msg.mail.MailExecuter");
		executers.put("BEmail", "com.valbetro.v.msg.mail.BMailExecuter");
		executers.put("Msgfile", "com.valbetro.v.msg.common.MsgFileExecuter");
		executers.put("Bcall2", "com.valbetro.voice.server.BatchCallExecuter");
	}

	public Object createExecuter(String key) throws Exception {
		String name = (String) executers.get(key);
		if (name == null)
			throw new Exception("no message executer for " + key);
		return Class.forName(name).newInstance();
	}
}
