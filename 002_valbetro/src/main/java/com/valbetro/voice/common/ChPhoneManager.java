package com.valbetro.voice.common;

import com.valbetro.qo.web.MBean;

import java.util.HashMap;

/**
 * Trunk channel to local phone number, from the "chphone" map of the meta config (code = channel
 * number, name = phone number), the same map the call records read.
 */
public class ChPhoneManager {
	static HashMap chPhoneMap = new HashMap();

	public static void reset() {
		HashMap map = new MBean().getTypeList("chphone");
		chPhoneMap = map == null ? new HashMap() : map;
	}

	public static HashMap getChPhoneMap() {
		return chPhoneMap;
	}
}
