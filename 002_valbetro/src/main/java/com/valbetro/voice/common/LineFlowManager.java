package com.valbetro.voice.common;

import com.valbetro.v.web.VP;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Inbound flow by line: a line group's row in v_lineg_config.xml names its "flow" and
 * "flow_notworktime". A line without a group, or a group without a flow, uses VP's main flows.
 */
public class LineFlowManager {
	static Logger log = Logger.getLogger(LineFlowManager.class.getName());
	static HashMap flows = new HashMap();
	static HashMap notWorktimeFlows = new HashMap();

	public static synchronized void loadLineFlows() throws Exception {
		LinegConfigManager.loadLineg();
		LinegConfig.loadConfigs();
		flows = new HashMap();
		notWorktimeFlows = new HashMap();
		Iterator it = LinegConfig.linegConfigs.values().iterator();
		while (it.hasNext()) {
			HashMap row = (HashMap) it.next();
			putFlow(flows, (String) row.get("lineg_id"), (String) row.get("flow"));
			putFlow(notWorktimeFlows, (String) row.get("lineg_id"), (String) row.get("flow_notworktime"));
		}
	}

	/** Builds the flow for the key; a flow that does not exist is logged and left out. */
	static void putFlow(HashMap map, String key, String flowId) {
		if (key == null || flowId == null || flowId.trim().length() == 0)
			return;
		try {
			map.put(key, new FlowConfig(flowId.trim()));
		} catch (Exception e) {
			log.error("flow " + flowId + " of " + key + " invalid: " + e);
		}
	}

	public static synchronized FlowConfig getFlow(int ch) {
		FlowConfig f = (FlowConfig) flows.get(LinegConfigManager.getLineg(ch));
		return f == null ? VP.flowConfigGlobal : f;
	}

	public static synchronized FlowConfig getNotWorktimeFlow(int ch) {
		FlowConfig f = (FlowConfig) notWorktimeFlows.get(LinegConfigManager.getLineg(ch));
		return f == null ? VP.flowConfigGlobalNotWorktime : f;
	}
}
