package com.valbetro.b.b.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.MBean;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * The application parameters of app_config.xml (v_apppara/app/app_id): SysPara's settings, whose
 * static fields and setValue/saveToFile callers reach through AP, plus the message, fax, mail and
 * billing settings of the web node.
 */
public class AP extends SysPara {

	public static short lang = 0; /*语言0中文，1英文*/
	public static boolean debug = false;
	public static String areaCode = "025";
	public static int monitorCnt = 32; /*监控每页通道数*/
	public static boolean needMQ = false;
	public static MBean mbean = new MBean(); /*代码名称对照, 如通道本地号码 chphone*/

	//message pump intervals, seconds
	public static int mailInterval = 5;
	public static int smsInterval = 5;
	public static int faxInterval = 5;
	public static int msgfileInterval = 5;
	public static int mailRetry = 3;
	public static boolean mailBMailInServer = false;
	public static boolean smsBSMSInServer = false;

	//sms
	public static String smsSender = "";
	public static String smsReceiver = "";
	public static String smsBal = "";
	public static String smsSignor = "";
	public static int smsMsgLen = 140;
	public static int smsComPort = 1;
	public static double smsSendInterval = 1;

	//fax
	public static String nfaxSender = "";
	public static String nfaxReceiver = "";
	public static String nfaxBal = "";

	//notices: operators to inform, and phones for missed-call SMS
	public static String callInform = "";
	public static String faxRcvInform = "";
	public static String smsRcvInform = "";
	public static ArrayList uncallSMSInformAL = new ArrayList();

	//billing
	public static int billMinSec = 0;
	public static int billRule = 60;
	public static String billDDDPrefix = "0";
	public static double billRuleDDD = 0;
	public static double billRuleLD = 0;

	//internet address of the CTI node
	public static String v2internetUrl = "";
	public static boolean v2internetFlag = false;
	public static int v2internetInterval = 600;

	static Logger log = Logger.getLogger(AP.class.getName());

	public AP(ServletContext context) throws Exception {
		super(context);
	}

	/**
	 * For a program outside the container: bcp is the webapp folder, ending with a separator.
	 */
	public AP(String bcp) {
		super(bcp);
	}

	public static void reload() throws Exception {
		SysPara.reload();
		loadApConfig();
	}

	public static void reloadLocal() throws Exception {
		SysPara.reloadLocal();
		loadApConfig();
	}

	private static void loadApConfig() throws Exception {
		lang = getShortConfig("lang", 0);
		debug = getBoolConfig("debug");
		areaCode = getStringConfig("areaCode", "025");
		monitorCnt = getIntConfig("monitorCnt", 32);
		needMQ = getBoolConfig("needMQ");

		mailInterval = getIntConfig("mailInterval", 5);
		smsInterval = getIntConfig("smsInterval", 5);
		faxInterval = getIntConfig("faxInterval", 5);
		msgfileInterval = getIntConfig("msgfileInterval", 5);
		mailRetry = getIntConfig("mailRetry", 3);
		mailBMailInServer = getBoolConfig("mailBMailInServer");
		smsBSMSInServer = getBoolConfig("smsBSMSInServer");

		smsSender = getStringConfig("smsSender");
		smsReceiver = getStringConfig("smsReceiver");
		smsBal = getStringConfig("smsBal");
		smsSignor = getStringConfig("smsSignor");
		smsMsgLen = getIntConfig("smsMsgLen", 140);
		smsComPort = getIntConfig("smsComPort", 1);
		smsSendInterval = getDoubleConfig("smsSendInterval", 1);

		nfaxSender = getStringConfig("nfaxSender");
		nfaxReceiver = getStringConfig("nfaxReceiver");
		nfaxBal = getStringConfig("nfaxBal");

		callInform = getStringConfig("callInform");
		faxRcvInform = getStringConfig("faxRcvInform");
		smsRcvInform = getStringConfig("smsRcvInform");
		ArrayList al = new ArrayList();
		String[] phones = MySplit.splitComma(getStringConfig("uncallSMSInform"));
		for (int i = 0; i < phones.length; i++)
			al.add(phones[i].trim());
		uncallSMSInformAL = al;

		billMinSec = getIntConfig("billMinSec", 0);
		billRule = getIntConfig("billRule", 60);
		billDDDPrefix = getStringConfig("billDDDPrefix", "0");
		billRuleDDD = getDoubleConfig("billRuleDDD", 0);
		billRuleLD = getDoubleConfig("billRuleLD", 0);

		v2internetUrl = getStringConfig("v2internetUrl");
		v2internetFlag = getBoolConfig("v2internetFlag");
		v2internetInterval = getIntConfig("v2internetInterval", 600);
		log.debug("AP loaded lang=" + lang + " v2url=" + v2url);
	}

	/**
	 * Points the host of v2internetUrl at this machine's address and saves it when it changed.
	 */
	public static void refreshWanIP() throws Exception {
		String ip = InetAddress.getLocalHost().getHostAddress();
		String host = getIPbyUrl(v2internetUrl);
		if (host.length() == 0 || host.equals(ip))
			return;
		v2internetUrl = v2internetUrl.replace("//" + host + ":", "//" + ip + ":");
		setValue("v2internetUrl", v2internetUrl);
		saveToFile();
		log.info("v2internetUrl=" + v2internetUrl);
	}

	/**
	 * Logs the libraries of this webapp (WEB-INF/lib); errors are logged only.
	 */
	public static void getJarInfo() {
		try {
			File[] files = new File(baseRealPath + "WEB-INF/lib").listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".jar"))
					log.debug("jar:" + files[i].getName() + " " + DateHelper.formatDate(files[i].lastModified()) + " "
							+ DateHelper.formatTime(files[i].lastModified()) + " " + files[i].length());
			}
		} catch (Exception ex) {
			log.error("getJarinfo err " + ex);
		}
	}
}
