package com.valbetro.v.web;

import com.valbetro.util.CRequest;

/**
 * The web node's database writer (VDBServerThread), registered as "VDBServerThread".
 */
public interface VDBServerI {
	public void addPopModifyCustCall(CRequest mcc) throws Exception;

	public void addMq(CRequest mcc) throws Exception;
}
