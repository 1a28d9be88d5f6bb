package com.valbetro.voice.common;

import java.util.HashMap;

/**
 * Test code behind the licence check: LicenseInfo's state as a loaded SN.txt leaves it, so tests
 * begin behind the check. The one licence helper of the tests.
 */
public class Licensed {
	/** A licence for calls (Pro) with these features (SN3 accounts such as "ar"), on the node the test runs as. */
	public static void grant(String... features) {
		LicenseInfo.hasCall = true;
		LicenseInfo.hasPro = true;
		for (int i = 0; i < features.length; i++)
			LicenseInfo.featureMap.put(features[i], "1");
	}

	/**
	 * A CTI node (v2) licensed for the given products, e.g. "office,full,pro" or "call,callback,pro"
	 * (also "callplus"), with these accounts only.
	 */
	public static void cti(int channels, String products, String... accounts) {
		String p = "," + products + ",";
		LicenseInfo.initial = products.length() == 0;
		LicenseInfo.hasCall = p.indexOf(",call,") != -1;
		LicenseInfo.hasCallback = p.indexOf(",callback,") != -1;
		LicenseInfo.hasCallPlus = p.indexOf(",callplus,") != -1;
		LicenseInfo.hasOffice = p.indexOf(",office,") != -1;
		LicenseInfo.hasPro = p.indexOf(",pro,") != -1;
		LicenseInfo.hasFull = p.indexOf(",full,") != -1;
		LicenseInfo.userCount = channels;
		HashMap m = new HashMap();
		for (int i = 0; i < accounts.length; i++)
			m.put(accounts[i], accounts[i]);
		DefaultCallFlow.setAccountMap(m);
	}

	/** Back to no licence. */
	public static void none() {
		cti(0, "");
	}
}
