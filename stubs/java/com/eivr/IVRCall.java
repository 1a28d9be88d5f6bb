package com.eivr;

import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CExecutorI;
import com.valbetro.util.CRequest;

import org.apache.log4j.Logger;

/**
 * Stand-in for the IVR plug-in com.eivr.IVRCall that IvrCallThread loads by name. It runs the
 * CExecutorI named as "executor" of the request's vo_id in vo_config.xml (for example
 * IvrBalanceExecuter), which leaves its answer (such as TTS) and rcode in the request; an unknown
 * vo_id gives rcode -1.
 */
public class IVRCall implements CExecutorI {
	static Logger log = Logger.getLogger(IVRCall.class.getName());

	public int execute(CRequest req) {
		String voId = (String) req.getParameter("vo_id");
		try {
			String name = SysPara.loadVoConfig(voId).getValue("executor");
			return ((CExecutorI) Class.forName(name.trim()).newInstance()).execute(req);
		} catch (Exception e) {
			log.error("IVRCall vo_id=" + voId + " error! " + e);
			req.rcode = -1;
			return -1;
		}
	}
}
