package com.valbetro.voice.common;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;

/**
 * Wraps the "flow" entry of v_flow.xml whose flow_id matches; an unknown flow throws.
 * reloadFlowConfig re-reads it with the same id. The flow's settings: voice_file (the prompt
 * played first, none for no prompt), input ("1" collects keys), input_timeout (seconds),
 * play_count, dtmf_rule ("1": keys end with #), user_transfer ("1": an extension number may be
 * keyed), input_mode. Its &lt;action&gt; children are the actions, by input key; "_other_" is
 * taken for any other key, "_timeout_" when no key comes.
 */
public class FlowConfig {
	/** Input mode of a flow whose key comes with the request, not as DTMF. */
	public static int MODE_CALL = 1;

	public QueryConfig flowConfig = null;
	private String flowId = null;
	public int inputMode = 0;
	ArrayList actions = null;

	public FlowConfig(String flow_id) throws Exception {
		this.flowConfig = SysPara.loadCommonConfig(flow_id,"flow","flow_id",
				"v_flow.xml");
		this.flowId=flow_id;
		load();
	}

	public FlowConfig(String flow_id, int mode) throws Exception {
		this(flow_id);
		this.inputMode = mode;
	}

	public void reloadFlowConfig()throws Exception{
		this.flowConfig = SysPara.loadCommonConfig(flowId,"flow","flow_id",
		"v_flow.xml");
		load();
	}

	void load() {
		inputMode = getInt("input_mode", 0);
		actions = new ArrayList();
		ArrayList rows = flowConfig.getAllRows("action");
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap m = (MyHashMap) rows.get(i);
			RouteEntry a = new RouteEntry(m.get2("kind"), m.get2("action_id"), m.get2("input"), m.get2("value"),
					m.get2("type"), "", "", m.get2("comment"));
			a.flowId = flowId;
			a.successFlowId = m.get2("success_flow");
			a.failFlowId = m.get2("fail_flow");
			a.busyFlowId = m.get2("busy_flow");
			a.noAnswerFlowId = m.get2("noanswer_flow");
			actions.add(a);
		}
	}

	String get(String name) {
		String v = flowConfig.getValue(name);
		return v == null ? "" : v.trim();
	}

	int getInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getFlowId() {
		return flowId;
	}

	public String getVoiceFile() {
		return get("voice_file");
	}

	public boolean isVoiceEnabled() {
		return getVoiceFile().length() > 0;
	}

	public boolean isInputEnabled() {
		return get("input").equals("1");
	}

	/** Keys without a prompt: the input timeout runs from the start. */
	public boolean isInputOnly() {
		return isInputEnabled() && !isVoiceEnabled();
	}

	public boolean isVoiceNoInput() {
		return isVoiceEnabled() && !isInputEnabled();
	}

	public boolean isExecEnabled() {
		return actions.size() > 0;
	}

	public boolean hasDtmfRule() {
		return get("dtmf_rule").equals("1");
	}

	public boolean hasUserDefTransfer() {
		return get("user_transfer").equals("1");
	}

	public int getInputTimeout() {
		return getInt("input_timeout", 10);
	}

	public int getPlayCount() {
		return getInt("play_count", 1);
	}

	/**
	 * The first step of the call engines: 109 plays the prompt and goes on to the key input, 122
	 * runs the action of a flow that neither plays nor waits.
	 */
	public int getPromptType() {
		return isVoiceEnabled() || isInputEnabled() ? 109 : 122;
	}

	/** True when these keys (a trailing # dropped) have an action of their own. */
	public boolean hasInputAction(String input) {
		return find(input) != null;
	}

	/** The action for these keys, else the "_other_" action, else null. */
	public RouteEntry getActionForInput(String input) {
		RouteEntry a = find(input);
		return a != null ? a : find("_other_");
	}

	public RouteEntry getTimeoutAction() {
		return find("_timeout_");
	}

	RouteEntry find(String input) {
		if (input == null)
			return null;
		if (input.endsWith("#"))
			input = input.substring(0, input.length() - 1);
		for (int i = 0; i < actions.size(); i++) {
			RouteEntry a = (RouteEntry) actions.get(i);
			if (a.getName().equals(input))
				return a;
		}
		return null;
	}

	public String toString() {
		return flowId;
	}
}
