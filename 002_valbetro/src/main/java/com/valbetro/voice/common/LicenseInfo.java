/*
 * Parses an encrypted serial number from runenv/SN.txt into licence state held entirely in static
 * fields, which static getters then expose. load runs loadLicense, which reads the SN segment and
 * passes SN2 and SN4 to loadSn2 and loadSn4. It then decrypts SN1 into a 15-character string and
 * slices it by position into version, limit, expiry, product, auth level, region and user count.
 * Next it reads runenv/build.txt and may write an EPDate back to it. reloadSn rereads SN3 into an
 * account map for DefaultCallFlow and depends on snVersion and region from an earlier load; until
 * markInitialDone, messages take their language from AP.lang, afterwards from VP.lang.
 */
package com.valbetro.voice.common;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * All state is static and the constructor does nothing, so every caller in the process shares one
 * licence.
 */
public class LicenseInfo {
	public LicenseInfo() throws Exception {

	}

	/**
	 * Scans segments in order and returns the first non-empty value for key sn, or an empty string
	 * when none has one; loadBuildInfo uses it so EPDate can come from any segment, not just
	 * BUILD.
	 */
	private static String findValue(String sn, ArrayList arList) throws Exception {
		for (int i = 0; i < arList.size(); i++) {
			MyHashMap myHashMapT = (MyHashMap) arList.get(i);
			if (myHashMapT.get2(sn).length() > 0) {
				return myHashMapT.get2(sn);
			}
		}
		return "";
	}

	/**
	 * The body is empty, so calling it clears none of the fields below.
	 */
	private static void reset() throws Exception {
	}

	private static void loadLicense() throws Exception {
		ArrayList arList = null;

		// A batchRead through FoService returns the file as parsed segments; the code takes
		// element 0 of the reply's ArrayList as the list of MyHashMap segments, each tagged by
		// _indexId_.
		FoRequestI foRequest = new FoRequestLocal("versionManager");
		foRequest.setParameter("action", "batchRead");
		foRequest.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/SN.txt");
		FoService fos = new FoService();
		FoResponseI foResponse = new FoResponse();
		fos.execute(foRequest, foResponse);

		arList = (ArrayList) foResponse.getParameter("ArrayList");

		arList = (ArrayList) arList.get(0);
		for (int i = 0; i < arList.size(); i++) {
			MyHashMap myHashMapT = (MyHashMap) arList.get(i);
			// The loop does not stop at a match, so if several segments are indexed SN the last
			// one supplies SN1, SN2 and SN4.
			if (myHashMapT.get2("_indexId_").equalsIgnoreCase("SN")) {
				rawSn1 = myHashMapT.get2("SN1");
				rawSn2 = myHashMapT.get2("SN2");
				rawSn4 = myHashMapT.get2("SN4");
			}
		}
		// SN2 and SN4 are handled before SN1 is checked, and both methods swallow their own
		// errors, so a bad SN2 or SN4 never stops the load.
		loadSn2();
		loadSn4();
		rawSn1 = rawSn1.trim();
		if (rawSn1.length() == 0) {
			throw new Exception(initial ? (AP.lang == 0 ? "序列号为空" : "sn is null")
					: (VP.lang == 0 ? "序列号为空" : "sn is null"));
		}

		// The decrypted SN1 must be exactly 15 characters because every substring below reads a
		// fixed position: 0-3 date, 4 limit type, 5 limit data, 6 product, 7-9 version, 10 auth
		// level, 11-12 region, 13-14 user count.
		String mySn = Crypt.decrypt_2(Crypt.getKey(), rawSn1);
		if (mySn == null || mySn.length() != 15) {
			throw new Exception(initial ? (AP.lang == 0 ? "序列号输入错 101" : "sn is error")
					: (VP.lang == 0 ? "序列号输入错 101" : "sn is error"));
		}

		// A dot in the version field is read as a zero, so 3.6 becomes 306; any other non-digit
		// left over makes Integer.valueOf throw NumberFormatException.
		snVersion = mySn.substring(7, 10);
		if (snVersion.indexOf(".") != -1) {
			snVersion = snVersion.replace(".", "0");
		}
		if (snVersion.equals("300") || snVersion.equals("000")) {
			throw new Exception("sp error too old sn " + snVersion);
		}
		else {
			versionNumber = Integer.valueOf(snVersion);
		}

		// From version 306 on, position 4 must be a limit type a to e and position 5 is its limit
		// digit; older versions default to type b with data 1. For types a to d the digit must be
		// 1 to 9. Type e is not range-checked here, but a non-digit still fails the isNumber test
		// below with error 102.
		if (versionNumber >= 306) {
			limitType = mySn.substring(4, 5);
			if (limitType.equals("a") || limitType.equals("b") || limitType.equals("c") || limitType.equals("d") || limitType.equals("e")) {
			}
			else {
				throw new Exception("sp error invalid Limit type[abcde]");
			}

			limitData = mySn.substring(5, 6);
			if (limitType.equals("a") || limitType.equals("b") || limitType.equals("c") || limitType.equals("d")) {
				if (Integer.valueOf(limitData).intValue() > 9 || Integer.valueOf(limitData).intValue() < 1) {
					throw new Exception("sp error invalid Limit data");
				}
			}
		}
		else {
			limitType = "b";
			limitData = "1";
		}

		// The date string is the first four SN characters, a zero and the limit digit, so an SN
		// starting 2512 with limit 3 gives 251203. A leading 9 means no real expiry: the date is
		// fixed at 2099-01-01 and the remaining five digits become maxCount, so 951203 gives
		// 51203.
		String dateString = mySn.substring(0, 4) + "0" + limitData;
		if (ComUtil.isNumber(dateString) && dateString.length() == 6) {
			if (dateString.startsWith("9")) {
				expireDate = "2099-01-01";
				maxCount = Long.valueOf(dateString.substring(1)).longValue();
			}
			else {
				// The month is characters 2-3 and the day is a zero plus the limit digit, so
				// 251203 yields 2025-12-03 with maxCount 10000000.
				if (Integer.valueOf(dateString.substring(2, 4)).intValue() > 12
						|| Integer.valueOf(dateString.substring(4, 6)).intValue() > 31) {
					throw new Exception(initial ? (AP.lang == 0 ? "序列号输入错 103" : "sn is error")
							: (VP.lang == 0 ? "序列号输入错 103" : "sn is error"));
				}

				String yearString = dateString.substring(0, 2);
				String monthString = dateString.substring(2, 4);
				String dayString = dateString.substring(4, 6);

				expireDate = "20" + yearString + "-" + monthString + "-" + dayString;
				maxCount = 10000000;
			}

			// These four fields are set only when the date string passes; otherwise error 102 is
			// thrown before they are reached.
			productType = mySn.substring(6, 7);
			authLevel = mySn.substring(10, 11);
			region = mySn.substring(11, 13);
			userCount = Integer.valueOf(mySn.substring(13, 15));
		}
		else {
			throw new Exception(initial ? (AP.lang == 0 ? "序列号输入错 102" : "sn is error")
					: (VP.lang == 0 ? "序列号输入错 102" : "sn is error"));
		}
		// Each product letter sets one feature flag and a product name; M sets both hasBoxMode and
		// hasCall. Flags in this class are only ever set to true, so a second load with a
		// different letter leaves the earlier flag set as well.
		if (productType.equals("A")) { //LCall
			hasCall = true;
			productName = "LCall";
		}
		else if (productType.equals("B")) { //LCallback
			hasCallback = true;
			productName = "LCallback";
		}
		else if (productType.equals("C")) { //LTalk
			hasTalk = true;
			productName = "LTalk";
		}
		else if (productType.equals("D")) { //LSale
			hasSale = true;
			productName = "LSale";
		}
		else if (productType.equals("E")) { //LQuery
			hasQuery = true;
			productName = "LQuery";
		}
		else if (productType.equals("F")) { //LCRM
			hasCrm = true;
			productName = "LCRM";
		}
		else if (productType.equals("G")) { //LCallplus
			hasCallPlus = true;
			productName = "LCallplus";
		}
		else if (productType.equals("H")) { //LOffice
			hasOffice = true;
			productName = "LOffice";
		}
		else if (productType.equals("J")) { //LCallbackproxy
			hasCallbackProxy = true;
			productName = "LCallbackproxy";
		}
		else if (productType.equals("K")) { //LBox
			hasBox = true;
			productName = "LBox";
		}
		else if (productType.equals("M")) { //LBox
			hasBoxMode = true;
			hasCall = true;
			productName = "LBox";
		}
		else {
			throw new Exception(initial ? (AP.lang == 0 ? "序列号输入错 104" : "sn is error")
					: (VP.lang == 0 ? "序列号输入错 104" : "sn is error"));
		}
		productLetter = productType;
		// Position 10 selects one auth-level flag; isValid reports true only when one of these six
		// has been set.
		if (authLevel.equals("E")) {
			hasEnterprise = true;
		}
		else if (authLevel.equals("P")) {
			hasPro = true;
		}
		else if (authLevel.equals("S")) {
			hasStandard = true;
		}
		else if (authLevel.equals("D")) {
			hasDemo = true;
		}
		else if (authLevel.equals("F")) {

			hasFull = true;
		}
		else if (authLevel.equals("I")) {
			hasInternal = true;
		}
		else {
			throw new Exception(initial ? (AP.lang == 0 ? "序列号输入错 105" : "sn is error")
					: (VP.lang == 0 ? "序列号输入错 105" : "sn is error"));
		}
		// build.txt is read only after SN1 is parsed, because the EPDate checks below compare
		// against expireDate.
		loadBuildInfo();
		//处理版本的时间范围
			if (VersionManager.getBuildEPDate()!=null){
			// When the build supplies its own EPDate, the build date is 10 characters long and
			// DateHelper.dayDiff between expireDate and that EPDate is positive, the EPDate stored
			// in build.txt is cleared to an empty string.
			if (VersionManager.getBuildDate().trim().length() == 10
							&& DateHelper.dayDiff(expireDate, VersionManager.getBuildEPDate()) > 0) {
				updateEpDate("");
			}
		}
		// On the first load after expiry, expireDate is written to build.txt as EPDate; once
		// EPDate is non-empty, later loads skip this write.
		if (isExpired() && (epDate == null || epDate.trim().length() == 0)) {
			updateEpDate(expireDate);
		}
	}

	/**
	 * Calls reset, whose body is empty, so init changes no state; load does the parsing.
	 */
	public static void init() throws Exception {
		reset();
	}

	/**
	 * Throws on any SN1 problem; fields assigned before the failing check keep their new values.
	 */
	public static void load() throws Exception {
		loadLicense();
	}

	/**
	 * Same read pattern as SN.txt but for the BUILD segment of build.txt; EPDate is looked up
	 * across all segments through findValue.
	 */
	private static void loadBuildInfo() throws Exception {
		FoRequestI foRequest = new FoRequestLocal("buildTXT");
		foRequest.setParameter("action", "batchRead");
		foRequest.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/build.txt");
		FoService fos = new FoService();
		FoResponseI foResponse = new FoResponse();
		fos.execute(foRequest, foResponse);

		ArrayList arList = (ArrayList) foResponse.getParameter("ArrayList");
		arList = (ArrayList) arList.get(0);
		for (int i = 0; i < arList.size(); i++) {
			MyHashMap myHashMapT = (MyHashMap) arList.get(i);
			if (myHashMapT.get2("_indexId_").equalsIgnoreCase("BUILD")) {
				buildVersion = myHashMapT.get2("BuildVersion");
				buildDate = myHashMapT.get2("BuildDate");
				epDate = findValue("EPDate", arList);
			}
		}
	}

	/**
	 * True once a licence with a known auth level is loaded, expired or not.
	 */
	public static boolean isValid() {
		return hasEnterprise || hasPro || hasStandard || hasDemo || hasFull || hasInternal;
	}

	public static boolean hasEnterpriseOrPro() {
		return (hasEnterprise || hasPro);
	}

	public static boolean hasEnterprise() {
		return hasEnterprise;
	}

	public static boolean hasStandard() {
		return hasStandard;
	}

	public static boolean hasPro() {
		return hasPro;
	}

	public static boolean hasDemo() {
		return hasDemo;
	}

	public static boolean hasFull() {
		return hasFull;
	}

	public static boolean hasCall() {
		return hasCall;
	}

	public static boolean hasCallPlus() {
		return hasCallPlus;
	}

	public static boolean hasCallback() {
		return hasCallback;
	}

	public static boolean hasCallbackProxy() {
		return hasCallbackProxy;
	}

	public static boolean hasBox() {
		return hasBox;
	}

	public static boolean hasBoxMode() {
		return hasBoxMode;
	}

	public static boolean hasTalk() {
		return hasTalk;
	}

	public static boolean hasOffice() {
		return hasOffice;
	}

	public static String getExpireDate() {
		return expireDate;
	}

	public static String getSnVersion() {
		return snVersion;
	}

	public static String getProductName() {
		return productName;
	}

	public static String getProductType() {
		return productType;
	}

	public static String getAuthLevel() {
		return authLevel;
	}

	public static String getBuildVersion() {
		return buildVersion;
	}

	public static String getBuildDate() {
		return buildDate;
	}

	/**
	 * Uses string compareTo, so the result follows date order only while both sides use the
	 * zero-padded yyyy-MM-dd form built in loadLicense. The expiry day itself already counts as
	 * expired, and a null expireDate, as before load, makes compareTo throw.
	 */
	public static boolean isExpired() {
		if (DateHelper.getCurDate().compareTo(expireDate) >= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Starts at -1 and is set back to -1 whenever the date difference cannot be computed.
	 */
	static long cachedDaysLeft = -1;
	/**
	 * Starts at -1 so the first call increments it to 0 and computes a fresh value; calls 2 to 50
	 * then return the cache, and call 51 recomputes.
	 */
	static long daysCheckCounter = -1;

	// recomputed only on every 50th call, otherwise the cached value is returned
	public static long getDaysLeft() {
		daysCheckCounter++;
		if (daysCheckCounter % 50 != 0)
			return cachedDaysLeft;

		try {
			// Both dates get the same time suffix, so the difference is in whole days of
			// milliseconds; dividing and adding 1 counts the expiry day too, so dates exactly 10
			// days apart give 11.
			long timeDiff = DateHelper.getTimeDiffByLongestStr(DateHelper.getCurDate() + "00:00:01", expireDate + "00:00:01");//毫秒数
			logger.debug("expireDate=" + expireDate);
			cachedDaysLeft = timeDiff / (24 * 3600 * 1000) + 1;
			return cachedDaysLeft;
		}
		catch (Exception e) {
			cachedDaysLeft = -1;
			return cachedDaysLeft;
		}
	}

	public static long getMaxCount() {
		return maxCount;
	}

	public static int getUserCount() {
		return userCount;
	}

	public static void setFeatureMap(HashMap hashMap) {
		featureMap = hashMap;
	}

	/**
	 * Only keys are checked; featureMap is empty until setFeatureMap is called, so every feature
	 * reads as absent before then.
	 */
	public static boolean hasFeature(String featureName) {
		return featureMap.containsKey(featureName);
	}

	/**
	 * Region 00 is the default; a null region, as before load, counts as not default.
	 */
	public static boolean isDefaultRegion() {
		if (region != null && region.equals("00")) {
			return true;
		}
		return false;
	}

	//判断产品支持的区域是否包含在hashMap中。
	public static boolean hasRegionKey(HashMap hashMap) {
		return (hashMap.containsKey(region));
	}

	public static boolean hasAnyCallType() {
		return (hasCall() || hasCallback() || hasCallPlus());
	}

	/**
	 * A product whose only flag is hasSale, hasQuery, hasCrm or hasCallbackProxy falls in neither
	 * this group nor hasAnyCallType.
	 */
	public static boolean hasAnyOtherType() {
		return (hasTalk() || hasOffice() || hasBox());
	}

	/**
	 * Needs a prior load, because loadSn3 reads snVersion and region set there.
	 */
	public static void reloadSn() throws Exception {
		loadSn3(); //重新加载 sn3
	}

	//重新加载sn3
	static void loadSn3() throws Exception {
		HashMap hashMap = new HashMap();

		try {
			ArrayList arList = null;

			FoRequestI foRequest = new FoRequestLocal("versionManager");
			foRequest.setParameter("action", "batchRead");
			foRequest.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/SN.txt");
			FoService fos = new FoService();
			FoResponseI foResponse = new FoResponse();
			fos.execute(foRequest, foResponse);

			arList = (ArrayList) foResponse.getParameter("ArrayList");

			String rawSn = "";
			arList = (ArrayList) arList.get(0);
			for (int i = 0; i < arList.size(); i++) {
				MyHashMap myHashMapT = (MyHashMap) arList.get(i);
				if (myHashMapT.get2("_indexId_").equalsIgnoreCase("SN")) {
					rawSn = myHashMapT.get2("SN3");
				}
			}
			rawSn = rawSn.trim();
			if (rawSn.length() == 0) {
				throw new Exception("sn3 is null");
			}

			// SN3 is a comma-separated list, and each item is decrypted on its own with the same
			// key as SN1.
			String[] sns = MySplit.splitComma(rawSn);

			for (int i = 0; i < sns.length; i++) {
				String sn = Crypt.decrypt_2(Crypt.getKey(), sns[i].trim());

				// entries are a 2-digit region followed by a 2-character account
				if (snVersion.compareTo("502") >= 0) {
					// snVersion is always three characters, so the string comparison above follows
					// numeric order. Any item that does not decrypt to exactly four characters is
					// logged and skipped, not fatal.
					if (sn.length() != 4) {
						if (initial) {
							if (AP.lang == 0) {
								logger.error("SN3 " + sn + " 无效");
							}
							else {
								logger.error("sn3 " + sn + " ignored");
							}
						}
						else {
							if (VP.lang == 0) {
								logger.error("SN3 " + sn + " 无效");
							}
							else {
								logger.error("sn3 " + sn + " ignored");
							}
						}
					}
					else {
						String region = sn.substring(0, 2);
						String account = sn.substring(2);
						// Only accounts whose two-digit region equals the licence region are
						// stored; the map uses the two-character account as both key and value.
						if (region.equals(LicenseInfo.region)) {
							hashMap.put(account, account);

							if (initial) {
								if (AP.lang == 0) {
									logger.info("SN3 " + account + "[" + sn + "] 有效");
								}
								else {
									logger.info("sn3 " + account + "[" + sn + "] stored");
								}
							}
							else {
								if (VP.lang == 0) {
									logger.info("SN3 " + account + "[" + sn + "] 有效");
								}
								else {
									logger.info("sn3 " + account + "[" + sn + "] stored");
								}
							}
						}
						else {
							if (initial) {
								if (AP.lang == 0) {
									logger.error("SN3 " + sn + " 无效");
								}
								else {
									logger.error("sn3 " + sn + " ignored");
								}
							}
							else {
								if (VP.lang == 0) {
									logger.error("SN3 " + sn + " 无效");
								}
								else {
									logger.error("sn3 " + sn + " ignored");
								}
							}
						}
					}
				}
				else {
					// Before version 502, the whole decrypted item is stored with no length or
					// region check.
					hashMap.put(sn, sn);//跟老的版本兼容。
					logger.info("sn3 " + sn + " stored");
				}
			}
		}
		catch (Exception exp) {
			DefaultCallFlow.setAccountMap(hashMap);
			return;
		}
		DefaultCallFlow.setAccountMap(hashMap);
	}

	public static String getLimitType() {
		return limitType;
	}

	public static String getLimitData() {
		return limitData;
	}

	static Logger logger = Logger.getLogger(LicenseInfo.class.getName());

	public static boolean isInitial() {
		return initial;
	}

	public static boolean isNotInitial() {
		return !initial;
	}

	/**
	 * After this call, messages switch from AP.lang to VP.lang.
	 */
	public static void markInitialDone() {
		initial = false;
	}

	public static int getVersionNumber() {
		return versionNumber;
	}

	public static void setCustomer(String customer1) {
		customer = customer1;
	}

	public static String getCustomer() {
		return customer;
	}

	public static String getFeatureMapText() {
		return featureMap.toString();
	}

	static boolean initial = true;
	static boolean hasCall = false; //是否支持呼出功能
	static boolean hasCallback = false; //是否回拨功能
	static boolean hasTalk = false;
	static boolean hasSale = false;
	static boolean hasQuery = false;
	static boolean hasCrm = false; //是否支持CRM接口
	static boolean hasCallPlus = false; //是否支持CallPlus版
	static boolean hasOffice = false; //是否支持Office接口
	static boolean hasSpecial = false;
	static boolean hasCallbackProxy = false;
	static boolean hasBox = false; //是否普通盒子功能
	static boolean hasBoxMode = false;
	static boolean hasStandard = false;
	static boolean hasEnterprise = false;
	static boolean hasPro = false;
	static boolean hasDemo = false;
	static boolean hasFull = false;
	static boolean hasInternal = false;
	static String region;
	static String productType;
	static String productLetter;

	static String productCode = "LC-2116";

	static String snVersion;
	static String productName;
	static String expireDate;
	static int versionNumber;
	static int userCount;
	static String customer = "";
	static HashMap featureMap = new HashMap();
	static long maxCount;
	/**
	 * These hold the encrypted values read from SN.txt; rawSn1 is trimmed in place during load, so
	 * getRawSn1 returns the trimmed text afterwards.
	 */
	static String rawSn1 = "";
	static String rawSn2 = "";
	static String rawSn4 = "";
	static String authLevel;

	static String edition = "2";
	static String firstSn2 = "";
	static String placeholder = "";
	static String memberId = "";

	/**
	 * Mirrors the EPDate in build.txt: loadBuildInfo reads it, and updateEpDate writes both the
	 * file and this field.
	 */
	static String epDate = "";
	//sn是否是Limit授权
	static String limitType = "";
	static String limitData = "";
	static String buildVersion = "";
	static String buildDate = "";

	public static String getRegion() {
		return region;
	}

	public static String getRawSn1() {
		return rawSn1;
	}

	/**
	 * Filled by loadSn2 and never cleared in this class, so repeated loads add to the entries
	 * already present.
	 */
	static HashMap sn2Map = new HashMap();

	/**
	 * Decrypts each comma-separated SN2 item into sn2Map and keeps the first as firstSn2. Any
	 * exception ends the loop silently, leaving the items already decrypted in place.
	 */
	static void loadSn2() {
		String rawSn = "";
		try {
			String[] strSn2s = MySplit.splitComma(rawSn2);
			int len = 0;
			for (int i = 0; i < strSn2s.length; i++) {
				String sn2 = Crypt.decrypt_2(Crypt.getKey(), strSn2s[i].trim());
				sn2Map.put(sn2, sn2);
				if (i == 0) {
					firstSn2 = sn2;
				}
				len++;
			}

			// While initial is true, messages take their language from AP.lang; after
			// markInitialDone they use VP.lang. A lang of 0 selects the Chinese text.
			if (initial && len == 0) {
				String strT = "";
				strT = AP.lang == 0 ? "序列号SN2输入错 " : "sn2 is error";
				logger.warn(strT);
			}
			else {
				if (len == 0) {
					String strT = "";
					strT = VP.lang == 0 ? "序列号SN2输入错" : "sn2 is error";
					logger.warn(strT);
				}
			}
		}
		catch (Exception exp) {
			return;
		}
	}

	static void loadSn4() {
		try {
			// An empty SN4 only logs a warning and leaves memberId unchanged.
			rawSn4 = rawSn4.trim();
			if (rawSn4.length() == 0) {
				if (initial) {
					String strT = "";
					strT = AP.lang == 0 ? "SN4序列号为空" : "SN4 is null";
					logger.warn(strT);
					return;
				}
				else {
					String strT = "";
					strT = VP.lang == 0 ? "SN4序列号为空" : "SN4 is null";
					logger.warn(strT);
					return;
				}
			}
			String sn4 = Crypt.decrypt_2(Crypt.getKey(), rawSn4);

			// The exception thrown here is caught by this method's own catch, so an SN4 that
			// decrypts to null or to fewer than four characters produces no log line and memberId
			// keeps its prior value.
			if (sn4 == null || sn4.length() < 4) {
				String strT = "";
				if (initial) {
					strT = AP.lang == 0 ? "SN4序列号无效" : "sp error invalid SN4";
				}
				else {
					strT = VP.lang == 0 ? "SN4序列号无效" : "sp error invalid SN4";
				}
				throw new Exception(strT);
			}
			else {
				memberId = sn4;
				if (initial) {
					if (AP.lang == 0) {
						logger.debug("会员号=" + memberId);
					}
					else {
						logger.debug("member id_meb=" + memberId);
					}
				}
				else {
					if (VP.lang == 0) {
						logger.debug("会员号=" + memberId);
					}
					else {
						logger.debug("member id_meb=" + memberId);
					}
				}
			}
		}
		catch (Exception exp) {
			return;
		}
	}

	public static String getSn2MapText() {
		return sn2Map.toString();
	}

	/**
	 * The action is set to batchRead and then replaced before execute, so only
	 * updateSegmentByIndex runs, setting EPDate in the BUILD segment of build.txt. Passing an
	 * empty string clears it. The in-memory epDate changes only after execute returns, so a failed
	 * write leaves it as it was.
	 */
	public static void updateEpDate(String date) throws Exception {

		FoRequestI foRequest = new FoRequestLocal("buildTXT");
		foRequest.setParameter("action", "batchRead");
		foRequest.setParameter("_filename_", SysPara.baseRealParentPath + "runenv/build.txt");
		FoService fos = new FoService();
		FoResponse foResponse = new FoResponse();

		foRequest.setParameter("action", "updateSegmentByIndex");
		foRequest.setParameter("_indexId_", "BUILD");
		foRequest.setParameter("BUILD", "");
		foRequest.setParameter("EPDate", date);
		fos.execute(foRequest, foResponse);
		epDate = date;
	}

	public static String getEpDate() {
		return epDate;
	}

	/**
	 * Takes effect in isExpired at once, but in getDaysLeft only when its cache next refreshes.
	 */
	public static void setExpireDate(String expireDate1) {
		expireDate = expireDate1;
	}

	public static String getProductLetter() {
		return productLetter;
	}

	public static String getFirstSn2() {
		return firstSn2;
	}

	public static String getMemberId() {
		return memberId;
	}

	public static String getEdition() {
		return edition;
	}

	public static void setEdition(String s) {
		edition = s;
	}

	public static String getProductCode() {
		return productCode;
	}

	public static void setProductCode(String productCode) {
		LicenseInfo.productCode = productCode;
	}

	static boolean offlineMode = false;

	public static boolean isOfflineMode() {
		return offlineMode;
	}

	public static void setOfflineMode(boolean offlineMode) {
		LicenseInfo.offlineMode = offlineMode;
	}

	/**
	 * Public and writable directly as well as through setEnabled; readOnly below follows the same
	 * pattern.
	 */
	public static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		LicenseInfo.enabled = enabled;
	}

	public static boolean readOnly = false;

	public static boolean isReadOnly() {
		return readOnly;
	}

	public static void setReadOnly(boolean readOnly) {
		LicenseInfo.readOnly = readOnly;
	}
}
