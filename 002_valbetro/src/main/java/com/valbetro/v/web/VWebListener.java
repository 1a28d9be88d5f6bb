/*
 * Starts and stops the voice web server together with the servlet context. Startup configures
 * logging, loads application parameters, rewrites the service URL to the host IP, and checks the
 * license and card configuration, ending the JVM on failure or expiry. It then optionally starts
 * fetch configuration and a pre-start shell command, and finally creates, registers and starts
 * VWebServer. Shutdown stops that server if one was created.
 */
package com.valbetro.v.web;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.CardConfig;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.MobileLocator;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.voice.server.VWebServer;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class VWebListener implements ServletContextListener {
	VWebServer server = null;
	static Logger logger = Logger.getLogger(VWebListener.class.getName());

	public VWebListener() {
	}

	public void contextInitialized(ServletContextEvent event) {
		try {
			ServletContext context = event.getServletContext();
			String contextpath = context.getResource("/").toString();
			// Startup runs only for the deployment whose root resource URL equals this exact
			// value; any other context returns at once and leaves server null.
			if (!contextpath.equals("jndi:/localhost/v/")) {
				return;
			}
			String basepath = context.getRealPath("/WEB-INF/");
			PropertyConfigurator.configure(basepath + "/" + "Log4J.lcf");
			// The logger is fetched again after PropertyConfigurator has loaded the WEB-INF
			// settings.
			logger = Logger.getLogger(VWebListener.class.getName());
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info(" ");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("------------------------------------------------------------------");
			logger.info("[启动LCall服务]starting LCall .... ");

			String insallpath = context.getRealPath("/");
			logger.info("server context resource=" + contextpath + "  [安装目录]insall path=" + insallpath);

			logger.info("[app_config.xml AP参数开始构造]new AP....");
			// AP is built from the context before its static values are read, and reload then
			// refreshes them. Later steps such as resetUrl and the pre-shell command read AP
			// fields.
			new AP(context);
			AP.getJarInfo();
			logger.info("[AP参数开始重载]AP reload ...");
			AP.reload();

			MobileLocator.loadCaches();
			resetUrl();
			// License loading must come before the expiry check below. Any failure here, including
			// in the card config steps, ends the JVM with status 1.
			try {
				VersionManager.init();
				if (AP.lang == 0)
					logger.info("序列号初始化成功. 产品=" + VersionManager.getProductName() + " 版本="
							+ VersionManager.getProductVersion() + " 型号=" + VersionManager.getProductMarketVersion()
							+ " 补丁版本=" + VersionManager.getBuildVersion() + " 补丁日期="
							+ VersionManager.getBuildDate());
				else
					logger.info("VersionManager initalized successfully. Product=" + VersionManager.getProductName()
							+ " Version=" + VersionManager.getProductVersion() + " MarketVersion="
							+ VersionManager.getProductMarketVersion() + " BuildVersion="
							+ VersionManager.getBuildVersion() + " BuildEPDate=" + VersionManager.getBuildEPDate()
							+ " BuildDate=" + VersionManager.getBuildDate());
				DefaultCallFlow.initFlow();
				String cfgf = SysPara.baseRealParentPath + "runenv/config.ini";
				CardConfig.loadConfig(cfgf);
				VersionManager.setCtype(CardConfig.cardSeries);
				VersionManager.setCtypes(CardConfig.cardType);
				VersionManager.setO(CardConfig.isOtherProduct);
				VersionManager.setOC(CardConfig.isCallKing);
				// Card types beginning with 'SHT-' also turn the SH flag on; other types leave it
				// untouched.
				if (CardConfig.cardType.startsWith("SHT-")) {
					VersionManager.setSH(true);
				}
				logger.debug("VersionManager..ctype=" + VersionManager.getCtype() + " isO=" + VersionManager.isO());
			} catch (Exception e) {
				logger.error("VersionManager init failed,shutdown! " + e);
				System.exit(1);
			}
			// 检查有效期提示
			if (VersionManager.isExpired() && VersionManager.getLType().equals("a")) {
				logger.error("sp error 200 " + VersionManager.getExpireDate());
				System.exit(1);
			}
			if (VersionManager.val("bb")) {
				new FetchConfig(context);
				FetchConfig.start();
			}

			try {
				logger.debug("exec pre shell " + AP.preShell);
				// A blank preShell skips the command. Otherwise startup sleeps preShellWaitSec
				// seconds (5 gives 5000 ms) without waiting for the process itself, and any error
				// is only logged.
				if (AP.preShell.trim().length() > 0) {
					Runtime.getRuntime().exec(AP.preShell);
					Thread.sleep(AP.preShellWaitSec * 1000);
				}
			} catch (Exception e1) {
				logger.info("exec pre shell command error " + e1);
			}
			logger.info("vs construct..." + DefaultCallFlow.hasFeature("ao"));
			server = new VWebServer();
			new VBeanManager();

			VBeanManager.setVServer(server);
			// The sync, registry and popup zip steps run only when the ao feature is absent.
			if (!DefaultCallFlow.hasFeature("ao")) { // 配了此属性表示，不工作
				logger.info("vs buildDrive...");
				VoiceFileHelper.syncContextConfigs();
				logger.info("vs buildReg...");
				VoiceFileHelper.buildRegFile();
				VoiceFileHelper.zipPopupDir();
			}

			logger.info("vs start...");
			String rc = server.start();
			logger.info("VWebListener start completed. " + server + " " + rc);
		} catch (Exception ex) {
			// Any failure after the context check ends up here and is only logged, so the web app
			// still deploys, possibly with server null.
			logger.error("VWebListener start failed!" + ex);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			// Errors while stopping are swallowed so the context shutdown continues.
			if (server != null)
				server.stop();
		} catch (Exception e) {
		}
	}

	void resetUrl() {
		try {
			String v2url = AP.v2url.trim();
			String ip = ComUtil.getIP();
			if (AP.lang == 0)
				logger.debug("URL构造...本机IP=" + ip + " LQ服务=" + v2url);
			else
				logger.debug("local ip=" + ip + " v2url=" + v2url);
			if (v2url != null && v2url.toLowerCase().indexOf("localhost") != -1 && !ip.equals("127.0.0.1")) {
				String newv2 = v2url.replaceAll("(?i)localhost", ip);
				AP.v2url = newv2;
				AP.setValue("v2url", newv2);
				AP.saveToFile();
			} else if (v2url != null && v2url.indexOf("127.0.0.1") != -1 && !ip.equals("127.0.0.1")) {
				String newv2 = v2url.replaceAll("127.0.0.1", ip);
				AP.v2url = newv2;
				AP.setValue("v2url", newv2);
				AP.saveToFile();
			} else {
				// For other http URLs, the host is the text after '//' up to the first ':', or up
				// to the first '/' when there is no port. If that host differs from the local IP,
				// every occurrence of it is replaced.
				if (v2url.length() > 0 && v2url.toLowerCase().indexOf("http://") != -1) {
					String curIp = v2url.substring(v2url.indexOf("//") + 2);
					String tail = "";
					if (curIp.indexOf(":") != -1)
						curIp = curIp.substring(0, curIp.indexOf(":"));
					else if (curIp.indexOf("/") != -1)
						curIp = curIp.substring(0, curIp.indexOf("/"));
					logger.debug("local curip=" + curIp);
					// Both values being loopback means no real IP was found; this only logs a
					// warning.
					if (curIp.equals(ip) && curIp.equals("127.0.0.1")) {
						logger.error("严重警告:LCall启动时未能获取有效IP地址，将导致客户机无法播放录音，请重新启动");
					}
					if (!curIp.equals(ip)) {
						String newv2 = v2url.replaceAll(curIp, ip);
						AP.v2url = newv2;
						AP.setValue("v2url", newv2);
						AP.saveToFile();
					}
				}
			}
			if (AP.lang == 0)
				logger.debug("URL构造结束,确定LQ服务=" + AP.v2url);
			else
				logger.debug("ap.v2url=" + AP.v2url);
		} catch (Exception e) {
			logger.error("reset url failed!" + e);
		}
	}

	/**
	 * Rewrites WEB-INF/Log4J.lcf through a timestamped temporary copy, which is then copied back
	 * over the original. Comment lines are kept as they are. Any other line containing
	 * catalina.base becomes an appender R file setting pointing at ../cont/logs/v.log under the
	 * parent path.
	 */
	void resetLog4j() {
		try {
			String configfile = AP.baseRealPath + "WEB-INF/Log4J.lcf";
			String tempfile = AP.baseRealPath + "WEB-INF/Log4J.lcf" + DateHelper.getCurDateLongestString();
			String newpath = AP.baseRealParentPath + "../cont/logs/v.log";
			FileWriter fout = new FileWriter(tempfile);
			FileReader fin = new FileReader(configfile);
			LineNumberReader lnin = new LineNumberReader(fin);
			String cnt = null;

			while ((cnt = lnin.readLine()) != null) {
				if (cnt.trim().startsWith("#"))
					fout.write(cnt + "\r\n");
				else if (cnt.indexOf("catalina.base") != -1) {
					logger.debug("newpath=" + newpath);
					// Backslashes are doubled because the properties format treats a single one as
					// an escape; for example, 'C:\a\v.log' is written as 'C:\\a\\v.log'.
					newpath = newpath.replaceAll("\\\\", "\\\\\\\\");
					fout.write("  log4j.appender.R.File=" + newpath + "\r\n");
				} else
					fout.write(cnt + "\r\n");

			}
			fout.close();
			lnin.close();
			fin.close();
			ComUtil.copyFile(tempfile, configfile);
			ComUtil.delFile(tempfile);
		} catch (Exception e) {
			logger.error("reset resetLog4j failed!" + e);
		}
	}

}
