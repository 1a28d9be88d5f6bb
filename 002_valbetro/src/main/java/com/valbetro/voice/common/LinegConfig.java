/*
 * Loads per-line-group settings from v_lineg_config.xml into a static map keyed by lineg_id, and
 * looks up the SMS call-in text for a line number. Each constructor call reloads the shared static
 * state. If the file cannot be loaded, the map stays empty and every lookup returns null.
 * getSmsCallinText maps a line number to its group through LinegConfigManager.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 记录每个呼入线路的配置信息
 * </p>
 */
public class LinegConfig {
	public static QueryConfig config = null;
	private String pendingId = null;
	private String configName = null;
	static HashMap linegConfigs = null;

	public static Logger log = Logger.getLogger(LinegConfig.class.getName());

	public LinegConfig() throws Exception {
		LinegConfig.loadConfigs();
	}

	public static void loadConfigs() throws Exception {
		// A new map is created before loading, so a failed load leaves an empty map rather than
		// the old entries.
		LinegConfig.linegConfigs = new HashMap();
		try {
			LinegConfig.config = SysPara
					.loadCommonConfig("v_lineg_config.xml");
			if (LinegConfig.config == null) {
				LinegConfig.log
						.error("LinegConfig init is null! just use default flow config");
				return;
			}
		} catch (Exception ex) {
			LinegConfig.config = null;
			LinegConfig.log.error("LinegConfig init is null! " + ex);
			return;
		}

		ArrayList al = LinegConfig.config.getAllRows("lineg_conf");
		for (int i = 0; i < al.size(); i++) {
			HashMap hm = (HashMap) al.get(i);

			// If two rows share a lineg_id, the later row replaces the earlier one.
			LinegConfig.linegConfigs.put((String) hm.get("lineg_id"), hm);
			LinegConfig.log.debug("LinegConfig put "
					+ (String) hm.get("lineg_id") + " conf data＝" + hm);
		}
	}

	/**
	 * loadConfigs must have run first, because linegConfigs starts null.
	 */
	public static String getSmsCallinText(int lineNum){
		String lineg_id0 = LinegConfigManager
				.getLineg(lineNum);
		if (lineg_id0 == null) {
			return null;
		}
		HashMap smscfg = (HashMap) linegConfigs.get(lineg_id0);
		if (smscfg == null) {
			return null;
		}
		String smsflag=(String) smscfg.get("smsPhoneCallin");
		// The text is returned only when the flag is exactly "1"; a missing flag or any other
		// value gives null.
		if((smsflag!=null)&&(smsflag.equals("1")))
		{
			smsflag=(String)smscfg.get("smsPhoneCallinTxt");
			return smsflag;
		}
		else
		return null;
		
	}
}
