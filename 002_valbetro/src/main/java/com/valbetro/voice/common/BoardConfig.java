package com.valbetro.voice.common;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.VP;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The board config file (VC.encodedKey + VC.botConfigFileName) and the prompt index file
 * (VC.configFileName), INI files read through FoService "f_shConfig". The config holds
 * [SystemConfig] TotalBoards, one [BoardId] section per board (BoardId=n, BoardModel,
 * BoardSerialNumber) and [AppChToBoardChTable] with TotalAppCh and AppCh[n]=board,channel for
 * each channel in use. The index has one section per prompt alias, with file (the wav file) and
 * optionally threads and limit, the play arguments.
 */
public class BoardConfig {
	static Logger log = Logger.getLogger(BoardConfig.class.getName());
	static String configFile = null;
	static ArrayList configItems = new ArrayList();
	static ArrayList indexItems = new ArrayList();

	static ArrayList read(String file) throws Exception {
		FoRequestI request = new FoRequestLocal("f_shConfig");
		request.setParameter("action", "batchRead");
		request.setParameter("_filename_", file);
		FoResponseI response = new FoResponse();
		new FoService().execute(request, response);
		return (ArrayList) ((ArrayList) response.getParameter("ArrayList")).get(0);
	}

	public static void loadChannelConfig(String file) throws Exception {
		configFile = file;
		configItems = read(file);
		log.debug("board config " + file + " sections=" + configItems.size());
	}

	public static void loadIndex(String file) throws Exception {
		indexItems = read(file);
	}

	/**
	 * Boards of card type 5 keep their channel config in CARD_CFG.txt under the Windows system
	 * folder, which then stands in for the board config.
	 */
	public static void loadConfig5() throws Exception {
		if (VP.ctype == 5)
			loadChannelConfig(VP.winsystemPath + "/CARD_CFG.txt");
	}

	static MyHashMap find(ArrayList items, String section, String idValue) {
		for (int i = 0; i < items.size(); i++) {
			MyHashMap m = (MyHashMap) items.get(i);
			if (m.get2("_indexId_").equals(section) && (idValue == null || m.get2(section).equals(idValue)))
				return m;
		}
		return null;
	}

	/** The value of key in the idKey section whose own idKey field is idValue, or "". */
	public static String getConfigValueWhere(String idKey, String key, String idValue) {
		MyHashMap m = find(configItems, idKey, idValue);
		return m == null ? "" : m.get2(key);
	}

	public static void saveValue(String section, String key, String value) throws Exception {
		saveValue(section, null, key, value);
	}

	/**
	 * Sets key in the section (with keyValue: the one whose own section field is keyValue, added
	 * when missing) and writes the file back, after reading it again so that what others wrote
	 * stays.
	 */
	public static synchronized void saveValue(String section, String keyValue, String key, String value)
			throws Exception {
		configItems = read(configFile);
		MyHashMap m = find(configItems, section, keyValue);
		if (m == null) {
			m = new MyHashMap();
			m.put("_indexId_", section);
			if (keyValue != null)
				m.put(section, keyValue);
			configItems.add(m);
		}
		m.put(key, value);
		Writer out = new OutputStreamWriter(new FileOutputStream(configFile), "UTF-8");
		try {
			for (int i = 0; i < configItems.size(); i++) {
				MyHashMap s = (MyHashMap) configItems.get(i);
				out.write("[" + s.get2("_indexId_") + "]\n");
				Iterator it = s.keySet().iterator();
				while (it.hasNext()) {
					String k = (String) it.next();
					if (!k.equals("_indexId_"))
						out.write(k + "=" + s.get2(k) + "\n");
				}
			}
		} finally {
			out.close();
		}
	}

	public static boolean isChannelEnabled(int ch) {
		return getConfigValueWhere("AppChToBoardChTable", "AppCh[" + ch + "]", null).length() > 0;
	}

	public static int getTotalAppCh() {
		try {
			return Integer.parseInt(getConfigValueWhere("AppChToBoardChTable", "TotalAppCh", null).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The wav file and play arguments of a prompt alias, or null for an unknown alias. */
	public static ParseOptions getIndexEntry(String alias) {
		MyHashMap m = find(indexItems, alias, null);
		if (m == null)
			return null;
		ParseOptions options = new ParseOptions();
		options.prefix = m.get2("file");
		if (m.get2("threads").length() > 0)
			options.threads = Integer.parseInt(m.get2("threads").trim());
		if (m.get2("limit").length() > 0)
			options.limit = Integer.parseInt(m.get2("limit").trim());
		return options;
	}
}
