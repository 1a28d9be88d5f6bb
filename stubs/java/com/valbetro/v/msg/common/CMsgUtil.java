package com.valbetro.v.msg.common;

import com.valbetro.util.RO;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Stand-in for the SMS modem library (the native wrapper over a GSM modem on a COM port that
 * SmsSender drives). It keeps every message sent, as "number text", in outbox (a number that is
 * not digits is refused), and hands back the
 * messages put in inbox, each "sender@7Z6X9LH@yyMMddHHmmss+zz@7Z6X9LH@text" as the modem reads
 * them; an empty inbox answers "sms rcv no msg".
 */
public class CMsgUtil {
	public ArrayList outbox = new ArrayList();
	public LinkedList inbox = new LinkedList();
	String token = null;

	public synchronized int openPort(int msgType, int port, String key, RO ro) {
		token = "COM" + port + "_" + msgType;
		byte[] b = token.getBytes();
		ro.setByteArray1(b, b.length);
		return 0;
	}

	public synchronized int sendMsg(int msgType, String to, String text, String token, int flag, RO ro) {
		if (this.token == null || !this.token.equals(token))
			return error(ro, -2, "port not open");
		if (!to.matches("\\+?[0-9]+"))
			return error(ro, -4, "invalid number " + to);
		outbox.add(to + " " + text);
		return 0;
	}

	public synchronized int rcvMsg(int msgType, RO ro) {
		if (token == null)
			return error(ro, -2, "port not open");
		if (inbox.isEmpty())
			return error(ro, -1, "sms rcv no msg");
		StringBuffer sb = new StringBuffer();
		int n = inbox.size();
		while (!inbox.isEmpty())
			sb.append(inbox.removeFirst()).append(inbox.isEmpty() ? "" : "@9XL8HY#Z@");
		try {
			byte[] b = sb.toString().getBytes("GBK");
			ro.setByteArray1(b, b.length);
		} catch (Exception e) {
			return error(ro, -3, e.toString());
		}
		return n;
	}

	public synchronized void closePort(int msgType) {
		token = null;
	}

	int error(RO ro, int code, String text) {
		byte[] b = text.getBytes();
		ro.setByteArray1(b, b.length);
		return code;
	}
}
