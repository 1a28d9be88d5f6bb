/*
 * Adapts RequestExecuter to the ServiceHandler interface: the constructor builds it around the
 * request, and execute returns whatever its execute produces.
 */
package com.valbetro.v.web;

import com.valbetro.voice.server.RequestExecuter;
import com.valbetro.voice.server.ServiceHandler;

import org.apache.log4j.Logger;

public class ServerExecuterWrapper implements ServiceHandler {
	static Logger logger = Logger.getLogger(ServerExecuterWrapper.class.getName());

	RequestExecuter server = null;

	public ServerExecuterWrapper(VRequest req) {
		server = new RequestExecuter(req);
	}

	public VResponse execute() throws Exception {
		VResponse rs = new VResponse(-1);
		return server.execute();
	}
}
