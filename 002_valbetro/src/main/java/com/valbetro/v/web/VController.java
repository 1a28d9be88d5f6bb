package com.valbetro.v.web;

import com.valbetro.v.proxy.VProxyService;
import com.valbetro.voice.server.AgentChannelController;
import com.valbetro.voice.server.ServiceHandler;
import com.valbetro.voice.server.TransactionHandler;

import org.apache.log4j.Logger;

/**
 * Picks the handler of a V request by its vtype: the posted "vtype", else the one in the vo
 * config of its vo_id. B runs BSerW, BPara and Para run BParaW, P VProxyService, E the executor
 * named in the vo config (ServerExecuterWrapper), T its pre, main and post executors in one
 * transaction (TransactionHandler), V the agent and channel service (AgentChannelController).
 */
public class VController {
	static Logger log = Logger.getLogger(VController.class.getName());

	public VResponse getResultByReq(VRequest req) throws Exception {
		log.debug("VController begin create Executer");
		ServiceHandler handler = createHandler(req);
		log.debug("VController begin Execute");
		return handler.execute();
	}

	ServiceHandler createHandler(VRequest req) throws Exception {
		String vtype = req.getParameter("vtype");
		if ((vtype == null || vtype.trim().length() == 0) && req.qc != null)
			vtype = req.qc.getValue("vtype");
		if (vtype == null)
			throw new Exception("vtype is null! vo_id=" + req.getParameter("vo_id"));
		if (vtype.equals("B"))
			return new BizExecuter(0, req);
		if (vtype.equals("BPara") || vtype.equals("Para"))
			return new BizExecuter(1, req);
		if (vtype.equals("P"))
			return new VProxyService(req);
		if (vtype.equals("E"))
			return new ServerExecuterWrapper(req);
		if (vtype.equals("T"))
			return new TransactionHandler(req);
		if (vtype.equals("V"))
			return new AgentChannelController(req);
		throw new Exception("v config type error! vtype=" + vtype);
	}
}
