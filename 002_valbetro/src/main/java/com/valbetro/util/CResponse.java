package com.valbetro.util;

import java.util.HashMap;

/** The answer to a CRequest: a result code, a message and named values. */
public class CResponse {
	private int rcode;
	private String msg = "";
	private HashMap hp = new HashMap();

	public CResponse(int rcode) {
		this.rcode = rcode;
	}

	public int getRCode() {
		return rcode;
	}

	public void setRCode(int rcode) {
		this.rcode = rcode;
	}

	public String getmsg() {
		return msg;
	}

	public void setmsg(String msg) {
		this.msg = msg;
	}

	public Object getParameter(String key) {
		return hp.get(key);
	}

	public void setParameter(String key, Object value) {
		hp.put(key, value);
	}
}
