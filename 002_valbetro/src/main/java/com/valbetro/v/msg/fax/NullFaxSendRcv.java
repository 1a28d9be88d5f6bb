package com.valbetro.v.msg.fax;

import com.valbetro.v.web.NFaxSendRcvI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The network fax service when none is configured: every fax counts as sent and none arrives.
 */
public class NullFaxSendRcv implements NFaxSendRcvI {
	static Logger logger = Logger.getLogger(NullFaxSendRcv.class.getName());
	ArrayList faxes = new ArrayList();

	public NullFaxSendRcv() {
		logger.debug("NFaxSendRcvNULL  created!");
	}

	public void init() throws Exception {
	}

	public void reset() {
	}

	public void setBody(String body) {
	}

	public void setTo(String to) {
	}

	public String sendFax() throws Exception {
		return "_OK_";
	}

	public ArrayList rcvFax() throws Exception {
		return faxes;
	}

	public void close() {
	}

	public String getBal() {
		return null;
	}
}
