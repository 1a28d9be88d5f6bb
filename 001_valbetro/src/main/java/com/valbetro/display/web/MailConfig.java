package com.valbetro.display.web;

import com.valbetro.qo.util.SysPara;

import org.apache.log4j.Logger;

/**
 * The mail settings MailSender reads, from app_config.xml: mailNeedAuth (SMTP login, default
 * true) and mailFrom (the sender when a mail names none).
 */
public class MailConfig {
	static Logger log = Logger.getLogger(MailConfig.class.getName());
	public static boolean needAuth = true;
	public static String defaultFrom = "";

	static {
		try {
			needAuth = !"false".equals(SysPara.getStringConfig("mailNeedAuth"));
			defaultFrom = SysPara.getStringConfig("mailFrom");
		} catch (Exception e) {
			log.error("MailConfig: " + e);
		}
	}
}
