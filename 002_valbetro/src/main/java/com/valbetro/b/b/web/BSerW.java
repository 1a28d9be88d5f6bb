package com.valbetro.b.b.web;

import com.valbetro.util.CRequest;
import com.valbetro.v.web.IVRCallServerI;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The vo_ids posted to the web node with vtype B: each hands the posted request on to the
 * worker thread that does the work.
 */
public class BSerW implements VBizExecuterI {
	static Logger log = Logger.getLogger(BSerW.class.getName());

	public int execute(VRequest req, VResponse rep) throws Exception {
		String voId = req.getParameter("vo_id");
		log.debug("BSerW vo_id=" + voId);
		if ("sendIVR".equals(voId)) {
			IVRCallServerI ivr = (IVRCallServerI) VBeanManager.getServerByName("IVRCallServerThread");
			if (ivr == null)
				return fail(rep, "IVRCallServerThread not started");
			ivr.addCR(toCRequest(req));
		} else {
			throw new Exception("invalid vo_id=" + voId);
		}
		rep.setRCode(0);
		rep.setXMLmsg("执行成功");
		return 0;
	}

	static int fail(VResponse rep, String error) {
		rep.setRCode(-1);
		rep.setXMLerror(error);
		return -1;
	}

	/**
	 * Every posted parameter, as the worker threads read their requests.
	 */
	static CRequest toCRequest(VRequest req) {
		CRequest cr = new CRequest();
		Enumeration names = req.req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			cr.setParameter(name, req.getParameter(name));
		}
		return cr;
	}
}
