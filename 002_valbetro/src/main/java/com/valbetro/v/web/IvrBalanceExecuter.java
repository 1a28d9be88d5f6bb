/*
 * Answers a balance query by putting a fixed spoken text into the request under TTS. The outcome
 * goes into req.rcode, 0 on success and 9 on an exception, while execute itself always returns 0.
 */
package com.valbetro.v.web;

import com.valbetro.util.CExecutorI;
import com.valbetro.util.CRequest;

import org.apache.log4j.Logger;

/**余额查询，返回结果放request*/
public class IvrBalanceExecuter implements CExecutorI {
	static Logger logger = Logger.getLogger(IvrBalanceExecuter.class.getName());

	public IvrBalanceExecuter() {
	}

	public int execute(CRequest req) {
		try {
			String card = (String) req.getParameter("USR_CARD");
			logger.error("IVRCallTest  card=" + card);
			req.setParameter("TTS", "您的余额为100元");
			req.rcode = 0;
		} catch (Exception e) {
			logger.error("IVRCallTest  error! " + e);
			req.rcode = 9;
		}

		return 0;
	}
}
