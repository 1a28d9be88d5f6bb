package com.valbetro.voice.common;

import com.valbetro.qo.util.MySplit;
import com.valbetro.v.web.VP;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Inbound flow by called number: a line group's row in v_lineg_config.xml lists its numbers in
 * "sphone" (";" separated); calls to them take the group's "flow" and "flow_notworktime". Other
 * numbers use VP's main flows.
 */
public class SPhoneFlowManager {
	static HashMap flows = new HashMap();
	static HashMap notWorktimeFlows = new HashMap();

	/** Reads the rows LinegConfig has loaded. */
	public static synchronized void reload() throws Exception {
		flows = new HashMap();
		notWorktimeFlows = new HashMap();
		Iterator it = LinegConfig.linegConfigs.values().iterator();
		while (it.hasNext()) {
			HashMap row = (HashMap) it.next();
			String[] phones = MySplit.splitSColon((String) row.get("sphone"));
			for (int i = 0; i < phones.length; i++) {
				LineFlowManager.putFlow(flows, phones[i].trim(), (String) row.get("flow"));
				LineFlowManager.putFlow(notWorktimeFlows, phones[i].trim(), (String) row.get("flow_notworktime"));
			}
		}
	}

	public static synchronized FlowConfig getFlow(String called) {
		FlowConfig f = called == null ? null : (FlowConfig) flows.get(called);
		return f == null ? VP.flowConfigGlobal : f;
	}

	public static synchronized FlowConfig getNotWorktimeFlow(String called) {
		FlowConfig f = called == null ? null : (FlowConfig) notWorktimeFlows.get(called);
		return f == null ? VP.flowConfigGlobalNotWorktime : f;
	}
}
