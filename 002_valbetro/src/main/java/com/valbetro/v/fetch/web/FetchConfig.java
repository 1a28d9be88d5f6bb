package com.valbetro.v.fetch.web;

import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.v.fetch.server.FetchProcessor;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Settings of the fetcher, read from app_config.xml, and its thread: every fetcherLoopInterval
 * seconds a FetchProcessor fetches the pending callback requests from the proxy (url) and hands
 * them to this node's V server (vserverAddress).
 */
public class FetchConfig {
	static Logger log = Logger.getLogger(FetchConfig.class.getName());

	public static String appId = "";
	public static String appPwd = "";
	public static String url = "http://localhost:7627/v/vpack";
	public static String vserverAddress = "http://localhost:7627/v/vack";
	public static int maxCallbackTimesIp = 10;
	public static int maxCallbackTimesPhone = 10;
	public static double loopInterval = 5;
	public static String workTimeFlow = "";
	public static String offTimeFlow = "";
	static String[] restrictedPhones = new String[0];
	static Thread thread = null;

	public FetchConfig(ServletContext context) throws Exception {
		reload();
	}

	public static void reload() throws Exception {
		appId = SysPara.getStringConfig("appId", "");
		appPwd = SysPara.getStringConfig("appPwd", "");
		url = SysPara.getStringConfig("vproxyURL", url);
		vserverAddress = SysPara.getStringConfig("vserverURL", vserverAddress);
		maxCallbackTimesIp = SysPara.getIntConfig("MaxCallbackTimesIP", 10);
		maxCallbackTimesPhone = SysPara.getIntConfig("MaxCallbackTimesPhone", 10);
		loopInterval = SysPara.getDoubleConfig("fetcherLoopInterval", 5);
		workTimeFlow = SysPara.getStringConfig("workTimeFlow", "");
		offTimeFlow = SysPara.getStringConfig("offTimeFlow", "");
		restrictedPhones = MySplit.splitComma(SysPara.getStringConfig("restrictedPhones", ""));
	}

	/**
	 * True when the number starts with one of the restrictedPhones prefixes.
	 */
	public static boolean isRestrictedPhone(String phone) {
		for (int i = 0; i < restrictedPhones.length; i++) {
			if (restrictedPhones[i].trim().length() > 0 && phone.startsWith(restrictedPhones[i].trim()))
				return true;
		}
		return false;
	}

	public static synchronized void start() throws Exception {
		if (thread != null)
			return;
		thread = new Thread("FetchProcessor") {
			public void run() {
				while (true) {
					try {
						new FetchProcessor().run();
					} catch (Exception e) {
						log.error("fetcher run error " + e);
					}
					try {
						Thread.sleep((long) (loopInterval * 1000));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
