package com.valbetro.v.msg.common;

import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.SysPara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The batch files of one kind ("sms" bulk SMS, "call" batch calls, "mail", "file") in the folder
 * that the fo config entry names, under the webapp's parent folder. A file is named
 * &lt;id&gt;_&lt;attempt&gt;_&lt;state&gt;.txt; state 0 waits to be sent, the other states hold
 * results. Its rows are the segments of an INI-like file as FoService reads it: "[name]" and then
 * the row's "key=value" lines, in UTF-8.
 */
public class MsgFileManager {
	static Logger log = Logger.getLogger(MsgFileManager.class.getName());
	String foId = null;
	File dir = null;

	public void init(String kind, String foId) {
		this.foId = foId;
		try {
			dir = new File(SysPara.baseRealParentPath + SysPara.loadFoConfig(foId).getValue("file").trim(), kind);
			dir.mkdirs();
		} catch (Exception e) {
			log.error("MsgFileManager init " + kind + " error! " + e);
		}
	}

	/**
	 * The waiting files (state 0) in name order; null before init.
	 */
	public String[] listFiles() {
		if (dir == null)
			return null;
		String[] names = dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith("_0.txt");
			}
		});
		if (names != null)
			Arrays.sort(names);
		return names;
	}

	public String getBid(String fileName) {
		return part(fileName, 0);
	}

	public String getSeq(String fileName) {
		return part(fileName, 1);
	}

	public String getFileTag(String fileName) {
		return part(fileName, 2);
	}

	/** Part i of &lt;id&gt;_&lt;attempt&gt;_&lt;state&gt;.txt; null for any other name. */
	String part(String fileName, int i) {
		if (!fileName.matches("[^_]+_\\d+_\\d+\\.txt"))
			return null;
		return fileName.substring(0, fileName.length() - 4).split("_")[i];
	}

	/**
	 * As FoService's batchRead gives them: a list holding one list of MyHashMap rows.
	 */
	public ArrayList readRows(String fileName) throws Exception {
		FoRequestLocal req = new FoRequestLocal(foId);
		req.setParameter("action", "batchRead");
		req.setParameter("_filename_", new File(dir, fileName).getPath());
		FoResponse rsp = new FoResponse();
		new FoService().execute(req, rsp);
		return (ArrayList) rsp.getParameter("ArrayList");
	}

	public void finishFile(String fileName) throws Exception {
		if (!new File(dir, fileName).delete())
			throw new Exception("cannot remove " + fileName);
	}

	/**
	 * One segment a row, named by the row's "_indexId_" as it was read, else by its number.
	 */
	public void writeRows(String fileName, ArrayList rows) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			Object name = row.get("_indexId_");
			sb.append("[").append(name == null ? String.valueOf(i + 1) : name).append("]\n");
			for (Iterator it = row.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				if (!"_indexId_".equals(key) && row.get(key) != null)
					sb.append(key).append("=").append(row.get(key)).append("\n");
			}
		}
		writeText(fileName, sb.toString());
	}

	public void writeText(String fileName, String text) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
		try {
			out.write(text);
		} finally {
			out.close();
		}
	}
}
