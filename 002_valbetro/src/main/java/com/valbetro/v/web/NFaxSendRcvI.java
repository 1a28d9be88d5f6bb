package com.valbetro.v.web;

import java.util.ArrayList;

/**
 * A network fax service (NullFaxSendRcv, or a class named by AP.nfaxSender, nfaxReceiver or
 * nfaxBal). sendFax answers "_OK_" when sent, else the error text; rcvFax gives MyHashMaps of
 * sender, date_rcv, time_rcv, memo, title and file0 (the received file's name).
 */
public interface NFaxSendRcvI {
	public void init() throws Exception;

	public void reset();

	public void setBody(String body);

	public void setTo(String to);

	public String sendFax() throws Exception;

	public ArrayList rcvFax() throws Exception;

	public void close();

	public String getBal();
}
