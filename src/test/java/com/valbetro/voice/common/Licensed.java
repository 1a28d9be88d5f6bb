package com.valbetro.voice.common;

import java.util.HashMap;

/**
 * Test code behind the licence check: LicenseInfo's state as a licence for calls (Pro) with these
 * features leaves it.
 */
public class Licensed {
	public static void grant(String... features) {
		LicenseInfo.hasCall = true;
		LicenseInfo.hasPro = true;
		for (int i = 0; i < features.length; i++)
			LicenseInfo.featureMap.put(features[i], "1");
	}

	/** A CTI node (v2) licensed for the given products, e.g. "office,full,pro", without features. */
	public static void cti(int channels, String products) {
		LicenseInfo.initial = products.length() == 0;
		LicenseInfo.hasCall = products.indexOf("call") != -1;
		LicenseInfo.hasOffice = products.indexOf("office") != -1;
		LicenseInfo.hasPro = products.indexOf("pro") != -1;
		LicenseInfo.hasFull = products.indexOf("full") != -1;
		LicenseInfo.userCount = channels;
		DefaultCallFlow.setAccountMap(new HashMap());
	}

	/** Back to no licence. */
	public static void none() {
		cti(0, "");
	}
}
