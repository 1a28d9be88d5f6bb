package com.valbetro.qo.util;

/**
 * Where each configuration file lives: the WEB-INF folder under SysPara.baseRealPath (which ends
 * with a separator). Query and do configs are one file each, whatever the id.
 */
public class ConstantUtil {

	static String webInf() {
		return SysPara.baseRealPath + "WEB-INF/";
	}

	/** The locations follow SysPara.baseRealPath on each call, so nothing is held to reload. */
	public static void reload() {
	}

	public static String getSysConfigURL() {
		return webInf() + "app_config.xml";
	}

	public static String getSysConfigURLV2() {
		return webInf() + "sys_config.xml";
	}

	public static String getCommonConfigURL(String filename) {
		return webInf() + filename;
	}

	public static String getQueryConfigURLByID(String id) {
		return webInf() + "query_config.xml";
	}

	public static String getDoConfigURLByID(String id) {
		return webInf() + "do_config.xml";
	}

	public static String getFoConfigURL() {
		return webInf() + "fo_config.xml";
	}

	public static String getVoConfigURL() {
		return webInf() + "vo_config.xml";
	}

	public static String getMetaConfigURL() {
		return webInf() + "meta_config.xml";
	}

	public static String getDBConfigURL() {
		return webInf() + "db_config.xml";
	}
}
