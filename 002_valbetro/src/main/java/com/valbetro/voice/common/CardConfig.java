/*
 * Loads voice-card and product settings into static fields that the whole process shares.
 * loadConfig reads the given ini file through an FoService "batchRead" request, derives cardType,
 * cardSeries and the product flags from section "All", then calls initCardInfo, which reads
 * lcall_cardno_tmp.txt into the same configItems list and fills validCardIds and cardCount. The
 * getters query whichever file was read last. Errors are logged rather than thrown, so fields keep
 * whatever values were set before the failure.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CardConfig {
	VRequest request;

	VResponse response = new VResponse(-1);

	static Logger log;

	static {
		log = Logger.getLogger(CardConfig.class.getName());
	}

	/**
	 * Holds one MyHashMap per section, each tagged with "_indexId_"; every load replaces it. It
	 * must be loaded before any getter is called.
	 */
	static ArrayList configItems = null;

	static String configFileName = null;

	static String winSystemPath = null;

	/**
	 * Default series and type, kept when loading fails before they are set.
	 */
	public static String cardSeries = "2";

	public static String cardType = "LC-2116";

	// 其它产品(非小灵呼)
	public static boolean isOtherProduct = false;

	public static boolean isCallKing = false;

	public static boolean isInitialized = false;

	public static boolean isDisabled = false;

	public static int cardCount = 0;

	/**
	 * Entries are appended and never cleared, so calling initCardInfo again adds them a second
	 * time.
	 */
	public static ArrayList validCardIds = new ArrayList();

	public static void loadConfig(String configFileName) {
		try {
			log.debug("ConfigIni ini ..");
			log.debug("读取安装时卡配置信息...");
			FoRequestI request = null;
			winSystemPath = ComUtil.getWinSystemPath();
			CardConfig.configFileName = configFileName;
			request = new FoRequestLocal("config.ini");			
			request.setParameter("action", "batchRead");
			request.setParameter("_filename_", configFileName);
			FoService service = new FoService();
			FoResponseI response = new FoResponse();
			service.execute(request, response);
			ArrayList list = (ArrayList) response.getParameter("ArrayList");
			if (list == null) {
				throw new Exception("ConfigIni init error " + configFileName);
			}
			// The first element of the returned list is taken as the list of sections.
			configItems = (ArrayList) list.get(0);
			if (configItems == null || configItems.size() == 0) {
				throw new Exception("ConfigIni init error " + configFileName);
			}

			// An empty ctype falls back to the defaults. Prefixes are tested in this order, so
			// "LC-2116" matches "LC-2" and gives series "2", and "LO-5xx" gives "5". An unknown
			// type throws, which also skips the product flags and card loading.
			cardType = getConfigValue("All", "ctype");
			if (cardType.trim().length() == 0) {
				cardType = "LC-2116";
				cardSeries = "2";
			} else if (cardType.startsWith("LC-2")) {
				cardSeries = "2";
			} else if (cardType.startsWith("LO-2")) {
				cardSeries = "2";
			} else if (cardType.startsWith("LO-5")) {
				cardSeries = "5";
			} else if (cardType.startsWith("LO-6")) {
				cardSeries = "6";
			} else if (cardType.startsWith("LC-6")) {
				cardSeries = "6";
			} else if (cardType.startsWith("LC-3")) {
				cardSeries = "3";
			} else if (cardType.startsWith("LB-3001")) {
				cardSeries = "3001";
			} else if (cardType.startsWith("SHT-")) {
				cardSeries = "2";
			} else if (cardType.equals("3001")) {
				cardSeries = "3001";
			} else if (cardType.equals("5")) {
				cardSeries = "5";
			} else if (cardType.equals("2")) {
				cardSeries = "2";
			} else {
				throw new Exception("error ctype in config.ini " + cardType);
			}
			log.debug("卡型号=" + cardType + " 卡系列=" + cardSeries);
			log.debug("Config.ini ctypes=" + cardType + " ctype=" + cardSeries);
			// isOtherProduct is set when the name lacks the marker text; isCallKing needs an exact
			// match. Neither flag is ever reset to false here.
			String llrequence = CardConfig.getConfigValue("All", "product_name");
			if (llrequence.indexOf("小灵呼") == -1) {
				CardConfig.isOtherProduct = true;
			}
			if (llrequence.equals("呼叫王")) {
				CardConfig.isCallKing = true;
			}
			// Must come after every ini lookup, because initCardInfo overwrites configItems with
			// the card-number file.
			initCardInfo();
			init();
		} catch (Exception e) {
			log.error("Config init " + e);
		}
	}

	public static void initCardInfo() {
		try {
			log.debug("initCardInfo ini ..");
			FoRequestI request = null;
			request = new FoRequestLocal("lcall_cardno_tmp.txt");			
			request.setParameter("action", "batchRead");
			request.setParameter("_filename_", ComUtil.getWinPath() + "/lcall_cardno_tmp.txt");
			FoService service = new FoService();
			FoResponseI response = new FoResponse();
			service.execute(request, response);
			ArrayList list = (ArrayList) response.getParameter("ArrayList");
			if (list == null) {
				throw new Exception("initCardInfo init error lcall_cardno_tmp.txt");
			}
			configItems = (ArrayList) list.get(0);
			if (configItems == null || configItems.size() == 0) {
				throw new Exception("initCardInfo init error lcall_cardno_tmp.txt");
			}
			// cardNum is parsed first but then overridden by the count of kept ids. A non-numeric
			// cardNum throws before any ids are read.
			String s1 = getConfigValue("All", "cardNo");
			String cardNumStr = getConfigValue("All", "cardNum");
			if (cardNumStr.trim().length() == 0) {
				cardCount = 0;
			} else {
			    cardCount = Integer.valueOf(cardNumStr).intValue();
			}
			if (s1.trim().length() != 0) {
				String[] cardNo = MySplit.splitComma(s1);
				for (int i = 0; i < cardNo.length; i++) {
					// Entries of two characters or fewer after trimming are dropped; kept entries
					// are stored untrimmed.
					if (cardNo[i].trim().length() <= 2) {
						continue;
					} else {
						validCardIds.add(cardNo[i]);
					}
				}
				// For example, "1001,7,1002" keeps two ids and gives cardCount 2.
				cardCount = validCardIds.size();
			} else {
			    cardCount = 0;
			}
			log.debug("initCardInfo card numbers:" + cardCount + " valid card id:" + validCardIds);
			log.debug("卡个数:" + cardCount + " 有效卡号:" + validCardIds);
		} catch (Exception e) {
			log.error("initCardInfo error " + e);
		}
	}

	static void init() {
	}

	// Returns the value of key s1 in the section whose index id is s, or "" if absent
	static String getConfigValue(String s, String s1) {
		for (int i = 0; i < configItems.size(); i++) {
			MyHashMap map =  (MyHashMap) configItems.get(i);
			// The first section with a matching index id wins, even when it lacks key s1.
			if (map.get2("_indexId_").equals(s))
				return map.get2(s1);
		}

		return "";
	}

	/**
	 * Like getConfigValue, but the section must also hold key s equal to s2.
	 */
	static String getConfigValueWhere(String s, String s1, String s2) {
		for (int i = 0; i < configItems.size(); i++) {
			MyHashMap map = (MyHashMap) configItems.get(i);
			if (map.get2("_indexId_").equals(s) && map.get2(s).equals(s2))
				return map.get2(s1);
		}

		return "";
	}

	/**
	 * Returns 0 when the value is missing ("") or not a whole number.
	 */
	public static int getConfigInt(String s0, String s1) {
		try {
			Integer i = Integer.valueOf(getConfigValue(s0, s1));
			return i.intValue();
		} catch (Exception e) {
			return 0;
		}
	}

}
