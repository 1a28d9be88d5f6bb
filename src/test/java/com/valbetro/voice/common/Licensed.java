package com.valbetro.voice.common;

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
}
