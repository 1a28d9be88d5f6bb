package com.valbetro.voice.common;

import com.valbetro.qo.util.MySplit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Outbound line routing by line group: a group's row in v_lineg_config.xml names in "opers" the
 * operators and rule keys (faxout, callback, calloutb, callauto, callout, rule names) and in
 * "prefix" the number prefixes that go out on its lines (v_lineg.xml), ";" separated. An empty
 * list means no restriction.
 */
public class LineOperRouter {
	static Logger log = Logger.getLogger(LineOperRouter.class.getName());
	static HashMap linesByOper = new HashMap();
	static HashMap linesByPrefix = new HashMap();

	public static synchronized void load() throws Exception {
		LinegConfigManager.loadLineg();
		LinegConfig.loadConfigs();
		linesByOper = new HashMap();
		linesByPrefix = new HashMap();
		Iterator it = LinegConfig.linegConfigs.values().iterator();
		while (it.hasNext()) {
			HashMap row = (HashMap) it.next();
			ArrayList lines = getLines((String) row.get("lineg_id"));
			addAll(linesByOper, (String) row.get("opers"), lines);
			addAll(linesByPrefix, (String) row.get("prefix"), lines);
		}
		log.debug("line routing opers=" + linesByOper + " prefixes=" + linesByPrefix);
	}

	/** The lines of a line group, ascending. */
	static ArrayList getLines(String lineg_id) {
		ArrayList lines = new ArrayList();
		Iterator it = LinegConfigManager.linegById.keySet().iterator();
		while (it.hasNext()) {
			Integer line = (Integer) it.next();
			if (LinegConfigManager.linegById.get(line).equals(lineg_id))
				lines.add(line);
		}
		Collections.sort(lines);
		return lines;
	}

	static void addAll(HashMap map, String keys, ArrayList lines) {
		String[] k = MySplit.splitSColon(keys);
		for (int i = 0; i < k.length; i++) {
			ArrayList l = (ArrayList) map.get(k[i].trim());
			if (l == null)
				map.put(k[i].trim(), l = new ArrayList());
			l.addAll(lines);
		}
	}

	public static synchronized ArrayList getLinesForOper(String key) {
		ArrayList l = (ArrayList) linesByOper.get(key);
		return l == null ? new ArrayList() : new ArrayList(l);
	}

	/** The lines of the longest configured prefix of the number. */
	public static synchronized ArrayList getLinesForPrefix(String phone) {
		String best = null;
		Iterator it = linesByPrefix.keySet().iterator();
		while (it.hasNext()) {
			String p = (String) it.next();
			if (phone != null && phone.startsWith(p) && (best == null || p.length() > best.length()))
				best = p;
		}
		return best == null ? new ArrayList() : new ArrayList((ArrayList) linesByPrefix.get(best));
	}
}
