package com.valbetro.v.msg.common;

import com.valbetro.qo.util.SysPara;
import com.valbetro.util.RO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Stand-in for the SMS modem library (the native wrapper over a GSM modem on a COM port that
 * SmsSender drives). It keeps every message sent, as "number text", in outbox (a number that is
 * not digits is refused), and hands back the
 * messages that arrive, each "sender@7Z6X9LH@yyMMddHHmmss+zz@7Z6X9LH@text" as the modem reads
 * them; none answers "sms rcv no msg". Messages arrive in runenv/CMsgUtil.in, "sender text" a
 * line, taken (and so cleared) when the modem is polled.
 */
public class CMsgUtil {
	public ArrayList outbox = new ArrayList();
	LinkedList inbox = new LinkedList();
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
		arrivals();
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

	/** Moves the lines of runenv/CMsgUtil.in into the inbox, received now. */
	void arrivals() {
		File in = new File(SysPara.baseRealParentPath + "runenv/CMsgUtil.in"), taken = new File(in.getPath() + ".taken");
		if (!in.renameTo(taken))
			return;
		String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + "+32";
		try {
			for (String line : Files.readAllLines(taken.toPath(), StandardCharsets.UTF_8)) {
				String[] m = line.trim().split(" ", 2);
				if (m.length == 2)
					inbox.add(m[0] + "@7Z6X9LH@" + time + "@7Z6X9LH@" + m[1].trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		taken.delete();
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
