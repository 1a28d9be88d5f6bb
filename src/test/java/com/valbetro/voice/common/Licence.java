package com.valbetro.voice.common;

import java.util.HashMap;

/** Test code only: the licence state a loaded SN.txt would leave, so tests start behind the check. */
public class Licence {
	public static void set(boolean call, boolean callback, boolean callPlus, String... accounts) {
		LicenseInfo.hasCall = call;
		LicenseInfo.hasCallback = callback;
		LicenseInfo.hasCallPlus = callPlus;
		LicenseInfo.hasPro = call || callback || callPlus;
		HashMap m = new HashMap();
		for (String a : accounts)
			m.put(a, a);
		DefaultCallFlow.setAccountMap(m);
	}
}
