package com.valbetro.v.web;

import com.valbetro.util.CRequest;

/**
 * The IVR call server of the web node (IvrCallServerThread).
 */
public interface IVRCallServerI {
	public void addCR(CRequest cr) throws Exception;

	public String logcr();

	public String stopThread(int index);
}
