package com.valbetro.v.web;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.SysPara;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.voice.common.CardConfig;
import com.valbetro.voice.server.VoiceServer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the CTI node: does for VoiceServer what VWebListener does for VWebServer. Named by the CTI
 * node's deployment descriptor (WEB-INF/web-cti.xml) in place of VWebListener.
 */
public class VListener implements ServletContextListener {
	VoiceServer server = null;
	static Logger logger = Logger.getLogger(VListener.class.getName());

	public void contextInitialized(ServletContextEvent event) {
		try {
			ServletContext context = event.getServletContext();
			PropertyConfigurator.configure(context.getRealPath("/WEB-INF/") + "/Log4J.lcf");
			logger = Logger.getLogger(VListener.class.getName());
			logger.info("[启动CTI服务]starting CTI .... " + context.getRealPath("/"));
			new AP(context);
			AP.reload();
			FetchConfig.reload();
			new VP(context);
			try {
				VersionManager.init();
				CardConfig.loadConfig(SysPara.baseRealParentPath + "runenv/config.ini");
				VersionManager.setCtype(CardConfig.cardSeries);
				VersionManager.setCtypes(CardConfig.cardType);
				VersionManager.setO(CardConfig.isOtherProduct);
				VersionManager.setOC(CardConfig.isCallKing);
				if (CardConfig.cardType.startsWith("SHT-")) {
					VersionManager.setSH(true);
				}
			} catch (Exception e) {
				logger.error("VersionManager init failed,shutdown! " + e);
				System.exit(1);
			}
			if (VersionManager.isExpired() && VersionManager.getLType().equals("a")) {
				logger.error("sp error 200 " + VersionManager.getExpireDate());
				System.exit(1);
			}
			VersionManager.setV2();
			server = new VoiceServer();
			VBeanManager.setVServer(server);
			logger.info("VListener start completed. " + server + " " + server.start());
		} catch (Exception ex) {
			logger.error("VListener start failed!" + ex);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			if (server != null)
				server.stop();
		} catch (Exception e) {
		}
	}
}
