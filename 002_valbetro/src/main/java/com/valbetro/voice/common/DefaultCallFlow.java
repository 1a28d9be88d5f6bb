package com.valbetro.voice.common;

import com.valbetro.qo.util.DateHelper;

import java.util.HashMap;

/**
 * The feature and mode questions the call engine asks. Every answer comes from the licence state
 * held by LicenseInfo (the SN3 accounts handed over through setAccountMap, the SN2 main card, the
 * edition and expiry) and the card config: without a loaded licence each one refuses.
 */
public class DefaultCallFlow {
	static String mainSerial = null;

	/**
	 * Loads the SN3 accounts of the licence that LicenseInfo has read; it must follow the licence
	 * load. Without SN3 the account map is empty.
	 */
	public static void initFlow() {
		try {
			LicenseInfo.reloadSn();
		} catch (Exception e) {
			LicenseInfo.setFeatureMap(new HashMap());
		}
	}

	/**
	 * The SN3 accounts are the licensed feature codes ("ar" fax, "al" batch callout, ...).
	 */
	public static void setAccountMap(HashMap accounts) {
		LicenseInfo.setFeatureMap(accounts);
	}

	public static boolean hasFeature(String code) {
		return LicenseInfo.hasFeature(code);
	}

	/**
	 * The first decrypted SN2 serial, the main card of the licence.
	 */
	public static void setMainSerial(String serial) {
		mainSerial = serial;
	}

	/**
	 * The main card must be the licence's first SN2 serial and be among the licensed cards, which
	 * the map holds by their last two characters.
	 */
	public static boolean checkMainCards(HashMap lastTwoChars) {
		if (mainSerial == null || mainSerial.length() < 2 || !mainSerial.equals(LicenseInfo.getFirstSn2()))
			return false;
		return lastTwoChars.containsKey(mainSerial.substring(mainSerial.length() - 2));
	}

	/**
	 * Days since the licence expired, 0 while it is in force: from 7 days the caller number is
	 * masked in pops, from 15 days in the records.
	 */
	public static long getPhoneMaskLevel() {
		if (LicenseInfo.getExpireDate() == null || !LicenseInfo.isExpired())
			return 0;
		try {
			return DateHelper.dayDiff(DateHelper.getCurDate(), LicenseInfo.getExpireDate());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Demo and free licences: no external dialling and no dialling from the web console.
	 */
	public static boolean isLimitedMode() {
		return LicenseInfo.hasDemo() || LicenseInfo.hasFull();
	}

	/**
	 * A licence with the "ab" account that runs with no card detected at installation.
	 */
	public static boolean isSoftCard() {
		return hasFeature("ab") && CardConfig.cardCount == 0;
	}

	public static String describe() {
		return "product=" + LicenseInfo.getProductName() + " level=" + LicenseInfo.getAuthLevel() + " accounts="
				+ LicenseInfo.getFeatureMapText() + " v2=" + LicenseInfo.isNotInitial();
	}
}
