package com.valbetro.voice.common;

import java.util.HashMap;

/** Test code only: sets LicenseInfo's state, as a loaded licence would, to begin behind the check. */
public class Licensed {
	/** Back to no licence. */
	public static void none() {
		cti(0, "");
	}

	/** A CTI node (v2) licensed for the given products, e.g. "call,pro", without accounts. */
	public static void cti(int channels, String products) {
		LicenseInfo.initial = products.length() == 0;
		LicenseInfo.hasCall = products.indexOf("call") != -1;
		LicenseInfo.hasOffice = products.indexOf("office") != -1;
		LicenseInfo.hasPro = products.indexOf("pro") != -1;
		LicenseInfo.hasFull = products.indexOf("full") != -1;
		LicenseInfo.userCount = channels;
		DefaultCallFlow.setAccountMap(new HashMap());
	}
}
