package com.valbetro.v.msg.common;

import com.valbetro.util.CRequest;

/**
 * A message executer of the message pump (MsgServerThread, BatchCallThread): stores the requests
 * handed to it, sends what is due and takes in what arrives.
 */
public interface MsgExecuterI {
	public void addMsgDB(CRequest req);

	public void addRcvMsgDB(CRequest req);

	public void runSendOnce();

	public void runSendOnce(Object o1, Object o2);

	public void runRcvOnce();

	public String getBal();
}
