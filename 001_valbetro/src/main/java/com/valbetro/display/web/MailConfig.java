package com.valbetro.display.web;

import com.valbetro.qo.util.SysPara;

import org.apache.log4j.Logger;

/**
 * The mail settings MailSender reads, from app_config.xml: mailNeedAuth (SMTP login, default
 * true), mailFrom (the sender when a mail names none), mailHost and mailPort (the SMTP server).
 */
public class MailConfig {
	static Logger log = Logger.getLogger(MailConfig.class.getName());
	public static boolean needAuth = true;
	public static String defaultFrom = "";
	public static String host = "";
	public static String port = "";

	static {
		try {
			needAuth = !"false".equals(SysPara.getStringConfig("mailNeedAuth"));
			defaultFrom = SysPara.getStringConfig("mailFrom");
			host = SysPara.getStringConfig("mailHost");
			port = SysPara.getStringConfig("mailPort");
		} catch (Exception e) {
			log.error("MailConfig: " + e);
		}
	}
}
