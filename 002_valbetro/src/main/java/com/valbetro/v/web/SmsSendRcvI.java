package com.valbetro.v.web;

import java.util.ArrayList;

/**
 * An SMS gateway (SmsSender over the modem, NullSmsSender, or a class named by AP.smsSender,
 * smsReceiver or smsBal). sendSMS answers "_OK_" when sent, else the error text; rcvSMS gives
 * MyHashMaps of sender, date_rcv, time_rcv and memo.
 */
public interface SmsSendRcvI {
	public void setContext(Object o);

	public void init() throws Exception;

	public void reset();

	public void setBody(String body);

	public void setTo(String to);

	public String sendSMS() throws Exception;

	public ArrayList rcvSMS() throws Exception;

	public void close();

	public String getBal();
}
