package com.valbetro.util;

/** Hands out the one CWinUtil that ComUtil, DriveInfo, SPrint and ResService share. */
public class f {
	static CWinUtil winUtil = null;

	public static synchronized CWinUtil a() {
		if (winUtil == null)
			winUtil = new CWinUtil();
		return winUtil;
	}
}
