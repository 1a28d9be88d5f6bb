/*
 * Exposes license facts through static methods, each forwarding straight to LicenseInfo with no
 * state of its own. init must run before the getters, as the web listener does at startup. The
 * setters let startup copy card configuration values into LicenseInfo after loading.
 */
package com.valbetro.v.web;

import com.valbetro.voice.common.LicenseInfo;

import org.apache.log4j.Logger;

public class VersionManager {
	static Logger logger = Logger.getLogger(VersionManager.class.getName());

	public VersionManager() throws Exception {
	}

	/**
	 * LicenseInfo is initialised and then loaded. An exception from either step reaches the
	 * caller, which at startup ends the JVM.
	 */
	public static void init() throws Exception {
		LicenseInfo.init();
		LicenseInfo.load();
	}

	public static boolean isLCallplus() {
		return LicenseInfo.hasCallPlus();
	}

	public static boolean isLCall() {
		return LicenseInfo.hasCall();
	}

	public static boolean isLCallback() {
		return LicenseInfo.hasCallback();
	}

	public static boolean isLCallbackProxy() {
		return LicenseInfo.hasCallbackProxy();
	}

	public static boolean isLBox() {
		return LicenseInfo.hasBox();
	}

	public static boolean isLBoxPbx() {
		return LicenseInfo.hasBoxMode();
	}

	public static boolean isLV() {
		return LicenseInfo.hasTalk();
	}

	public static boolean isLOffice() {
		return LicenseInfo.hasOffice();
	}

	public static boolean isP() {
		return LicenseInfo.hasPro();
	}

	public static boolean isD() {
		return LicenseInfo.hasDemo();
	}

	public static boolean isE() {
		return LicenseInfo.hasEnterprise();
	}

	public static boolean isF() {
		return LicenseInfo.hasFull();
	}

	public static boolean isS() {
		return LicenseInfo.hasStandard();
	}

	public static boolean isas() {
		return LicenseInfo.hasAnyCallType();
	}

	public static boolean iscs() {
		return LicenseInfo.hasAnyOtherType();
	}

	public static String getExpireDate() {
		return LicenseInfo.getExpireDate();
	}

	public static String getProductVersion() {
		return LicenseInfo.getSnVersion();
	}

	public static String getProductName() {
		return LicenseInfo.getProductName();
	}

	public static String getProductNameShort() {
		return LicenseInfo.getProductType();
	}

	/**
	 * Returns the license's authorisation level under the market-version name.
	 */
	public static String getProductMarketVersion() {
		return LicenseInfo.getAuthLevel();
	}

	public static boolean isExpired() {
		return LicenseInfo.isExpired();
	}

	public static long getEDays() {
		return LicenseInfo.getDaysLeft();
	}

	public static String getBuildVersion() {
		return LicenseInfo.getBuildVersion();
	}

	public static String getBuildDate() {
		return LicenseInfo.getBuildDate();
	}

	public static long getMaxRunTimes() {
		return LicenseInfo.getMaxCount();
	}

	public static int getMaxUseChs() {
		return LicenseInfo.getUserCount();
	}

	/**
	 * Looks up a feature by key; startup uses 'bb' to decide whether fetch configuration runs.
	 */
	public static boolean val(String key) {
		return LicenseInfo.hasFeature(key);
	}

	public static String getLType() {
		return LicenseInfo.getLimitType();
	}

	public static String getLData() {
		return LicenseInfo.getLimitData();
	}

	/**
	 * isv and isv2 query two separate LicenseInfo flags, and setV2 marks the initial state done.
	 */
	public static boolean isv() {
		return LicenseInfo.isInitial();
	}

	public static boolean isv2() {
		return LicenseInfo.isNotInitial();
	}

	public static void setV2() {
		LicenseInfo.markInitialDone();
	}

	public static int pvi() {
		return LicenseInfo.getVersionNumber();
	}

	/**
	 * Board id, last number and SN come from the customer, region and first raw serial fields
	 * respectively.
	 */
	public static String getBoardId() {
		return LicenseInfo.getCustomer();
	}

	public static String getAllSn3() {
		return LicenseInfo.getFeatureMapText();
	}

	public static String getLastNumber() {
		return LicenseInfo.getRegion();
	}

	public static String getSN() {
		return LicenseInfo.getRawSn1();
	}

	public static String getCardIds() {
		return LicenseInfo.getSn2MapText();
	}

	public static String getBuildEPDate() {
		return LicenseInfo.getEpDate();
	}

	/**
	 * The names cross here: getProductCode returns the product letter, while getCtypes and
	 * setCtypes read and write LicenseInfo's product code.
	 */
	public static String getProductCode() {
		return LicenseInfo.getProductLetter();
	}

	public static String getFirstCardId() {
		return LicenseInfo.getFirstSn2();
	}

	public static String getIdMeb() {
		return LicenseInfo.getMemberId();
	}

	/**
	 * Ctype is the license edition; startup overwrites it with the configured card series.
	 */
	public static String getCtype() {
		return LicenseInfo.getEdition();
	}

	public static void setCtype(String ctype) {
		LicenseInfo.setEdition(ctype);
	}

	public static String getCtypes() {
		return LicenseInfo.getProductCode();
	}

	public static void setCtypes(String ctypes) {
		LicenseInfo.setProductCode(ctypes);
	}

	/**
	 * O is the offline mode flag, set at startup from CardConfig.isOtherProduct.
	 */
	public static boolean isO() {
		return LicenseInfo.isOfflineMode();
	}

	public static void setO(boolean O) {
		LicenseInfo.setOfflineMode(O);
	}

	/**
	 * OC reads the enabled flag, set at startup from CardConfig.isCallKing.
	 */
	public static boolean isOC() {
		return LicenseInfo.isEnabled();
	}

	public static void setOC(boolean v) {
		LicenseInfo.setEnabled(v);
	}

	/**
	 * SH reads the read-only flag, which startup switches on for 'SHT-' card types.
	 */
	public static boolean isSH() {
		return LicenseInfo.isReadOnly();
	}

	public static void setSH(boolean v) {
		LicenseInfo.setReadOnly(v);
	}

}
