package com.valbetro.voice.common;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

/**
 * Wraps the "flow" entry of v_flow.xml whose flow_id matches. reloadFlowConfig re-reads it with
 * the same id.
 */
public class FlowConfig2 {
	public QueryConfig flowConfig = null;
	private String flowId = null;
	public FlowConfig2(String flow_id) throws Exception {
		this.flowConfig = SysPara.loadCommonConfig(flow_id,"flow","flow_id",
				"v_flow.xml");
		this.flowId=flow_id;
	}
	public void reloadFlowConfig()throws Exception{
		this.flowConfig = SysPara.loadCommonConfig(flowId,"flow","flow_id",
		"v_flow.xml");
	}
}
