/*
 * Runs one business request by choosing an executor from the type code given at construction and
 * letting it fill a VResponse built with -1. Any failure, including a class that cannot be loaded,
 * is only logged, and that response is returned as the executor left it.
 */
package com.valbetro.v.web;

import com.valbetro.b.b.web.BParaW;
import com.valbetro.b.b.web.BSerW;
import com.valbetro.voice.server.ServiceHandler;

import org.apache.log4j.Logger;

public class BizExecuter implements ServiceHandler {
	static Logger logger = Logger.getLogger(BizExecuter.class.getName());
	static ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

	VRequest request = null;

	int type = 0;

	public BizExecuter(int type, VRequest req) {
		request = req;
		this.type = type;
	}

	public VResponse execute() throws Exception {
		VResponse rep = new VResponse(-1);
		Object w = null;
		try {
			Class cs = null;
			// Types 0 and 2 select fixed executors; every other value, negatives included, falls
			// through to BParaW.
			if (type == 0) {
				w = new BSerW();
			} else if (type == 2) {
				w = (VBizExecuterI) classLoader.loadClass("com.valbetro.lcall.web.LSerW").newInstance();
			} else {
				w = new BParaW();
			}
			((VBizExecuterI) w).execute(request, rep);
		} catch (Exception e1) {
			logger.error("VBSerW e=" + e1);
		}
		return rep;
	}
}
