package b;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfigException;
import com.valbetro.qo.util.SysPara;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The engine behind FoService: reads and updates INI-like text files (UTF-8) of "[segment]"
 * lines followed by "key=value" lines. The file is "_filename_", else the fo config's "file" of
 * the fo id, relative to SysPara.baseRealParentPath. Actions:
 * <ul>
 * <li>batchRead: "ArrayList" holds one list whose rows are the segments, each a MyHashMap of its
 * fields with "_indexId_" = the segment name; a missing file gives no rows.</li>
 * <li>updateSegmentByIndex, updateByIndexField: writes the fields of the request (all but action
 * and names like "_x_") into segment "_indexId_", adding the segment or the fields when missing.
 * When the parameter named as the segment is "_null_", the segment's other fields are dropped
 * first.</li>
 * <li>clearAllFieldsInSegmentByIndexService: drops every field of segment "_indexId_".</li>
 * </ul>
 */
public class h {
	static Logger log = Logger.getLogger(h.class.getName());

	public int char_(FoRequestI req, FoResponseI rsp) throws Exception {
		String action = req.getParameter("action");
		File file = fileOf(req);
		ArrayList lines = read(file);
		if ("batchRead".equals(action)) {
			ArrayList all = new ArrayList();
			all.add(segments(lines));
			rsp.setParameter("ArrayList", all);
			return 0;
		}
		String index = req.getParameter("_indexId_");
		if (index == null)
			throw new Exception("fo " + req.getFoId() + " " + action + ": _indexId_ is null");
		boolean clear = "clearAllFieldsInSegmentByIndexService".equals(action);
		if (!clear && !"updateSegmentByIndex".equals(action) && !"updateByIndexField".equals(action))
			throw new Exception("fo " + req.getFoId() + ": unsupported action " + action);
		if ("_null_".equals(req.getParameter(index)))
			clear = true;

		int start = -1;
		for (int i = 0; i < lines.size() && start == -1; i++) {
			if (index.equals(segmentName((String) lines.get(i))))
				start = i;
		}
		if (start == -1) {
			lines.add("[" + index + "]");
			start = lines.size() - 1;
		}
		int end = start + 1;
		while (end < lines.size() && segmentName((String) lines.get(end)) == null)
			end++;
		if (clear) {
			for (int i = end - 1; i > start; i--) {
				if (((String) lines.get(i)).indexOf('=') != -1) {
					lines.remove(i);
					end--;
				}
			}
		}
		Iterator it = req.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = req.getParameter(key);
			if (key.equals("action") || key.equals(index) || value == null || key.startsWith("_") && key.endsWith("_"))
				continue;
			int at = -1;
			for (int i = start + 1; i < end && at == -1; i++) {
				if (key.equals(keyOf((String) lines.get(i))))
					at = i;
			}
			if (at == -1) {
				lines.add(end++, key + "=" + value);
			} else {
				lines.set(at, key + "=" + value);
			}
		}
		write(file, lines);
		return 0;
	}

	File fileOf(FoRequestI req) throws Exception {
		String fn = req.getParameter("_filename_");
		if (fn == null || fn.trim().length() == 0) {
			fn = SysPara.loadFoConfig(req.getFoId()).getValue("file");
			if (fn == null)
				throw new QueryConfigException("fo " + req.getFoId() + " names no file");
			fn = SysPara.baseRealParentPath + fn.trim();
		}
		return new File(fn);
	}

	static ArrayList read(File file) throws Exception {
		ArrayList lines = new ArrayList();
		if (!file.isFile()) {
			log.debug("fo file not found " + file);
			return lines;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String s = in.readLine(); s != null; s = in.readLine())
				lines.add(s);
		} finally {
			in.close();
		}
		return lines;
	}

	static void write(File file, ArrayList lines) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			for (int i = 0; i < lines.size(); i++)
				out.write(lines.get(i) + "\n");
		} finally {
			out.close();
		}
	}

	static ArrayList segments(ArrayList lines) {
		ArrayList rows = new ArrayList();
		MyHashMap row = null;
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.get(i);
			String name = segmentName(s);
			if (name != null) {
				row = new MyHashMap();
				row.put("_indexId_", name);
				rows.add(row);
			} else if (row != null && keyOf(s) != null) {
				row.put(keyOf(s), s.substring(s.indexOf('=') + 1).trim());
			}
		}
		return rows;
	}

	static String segmentName(String line) {
		String s = line.trim();
		if (s.startsWith("[") && s.endsWith("]"))
			return s.substring(1, s.length() - 1).trim();
		return null;
	}

	/** The key of a "key=value" line; null for other lines and for ";" or "#" comments. */
	static String keyOf(String line) {
		String s = line.trim();
		if (s.startsWith(";") || s.startsWith("#") || s.indexOf('=') <= 0)
			return null;
		return s.substring(0, s.indexOf('=')).trim();
	}
}
