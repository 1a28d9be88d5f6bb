/*
 * Resolves field codes to display names from a named metadata configuration, loading that
 * configuration's code-to-name map on first use and caching it in mainhm under the map name plus
 * "_hp". lookup and lookupWithType share this load-then-read path, n, n2 and getTypeList are the
 * public entry points, and a failed load only logs and stores nothing, so the next call tries to
 * load again.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MBean implements java.io.Serializable {
	QueryController qc;
	/**
	 * Cache of per-configuration maps, keyed as mapname + "_hp"; entries are never removed.
	 */
	HashMap mainhm;

	static Logger LOG = Logger.getLogger(MBean.class.getName());

	public MBean() {
		try {
			mainhm = new HashMap();
		} catch (Exception e) {
			LOG.error("MBean construnction Err! \t");
		}
	}

	/**
	 * Field code and type are trimmed before use, so a typed entry with code "01" and type "sex"
	 * is stored under "01___sex", and an untyped one under "01".
	 */
	private void loadMap(String mapname) {
		try {
			QueryConfig qc1 = SysPara.loadMetaConfig(mapname);
			HashMap hm = new HashMap();
			String ft = null;
			qc1.beginGetField();
			while (qc1.fetchOneField() != null) {
				ft = qc1.getFieldType();
				if (ft != null && ft.trim().length() > 0)
					hm.put(qc1.getFieldCode().trim() + "___" +ft.trim(), qc1.getFieldName()
							.trim());
				else
					hm.put(qc1.getFieldCode().trim(), qc1.getFieldName()
							.trim());
			}
			// Stored only after every field was read, so an exception part way leaves no partial
			// map cached.
			mainhm.put(mapname + "_hp", hm);
		} catch (Exception e) {
			LOG.error("MBean getdim Err! \t" + e.getMessage());
		}
	}

	public String n(String mapname, String key) {
		return lookup(mapname, key);
	}

	/**
	 * Same as n but turns a missing name into "" for callers that print the result directly.
	 */
	public String n2(String mapname, String key) {
		String rc = lookup(mapname, key);
		if (rc == null)
			return "";
		else
			return rc;
	}

	/**
	 * Returns the whole cached code-to-name map, or null when ds is blank or its configuration
	 * cannot be loaded.
	 */
	public HashMap getTypeList(String ds) {
		if (ds == null || ds.trim().length() == 0)
			return null;
		else {
			HashMap hp = (HashMap) mainhm.get(ds + "_hp");
			if (hp == null) {
				loadMap(ds);
				hp = (HashMap) mainhm.get(ds + "_hp");
				if (hp == null)
					return null;
				else
					return hp;
			} else {
				return hp;
			}
		}
	}

	// without a type the key is looked up on its own
	public String n(String mapname, String type, String key) {
		if (type == null || type.trim().length() == 0)
			return lookup(mapname, key);
		else
			return lookupWithType(mapname, type, key);
	}

	/**
	 * The key is not trimmed here although map keys were trimmed on load, so " 01" does not find
	 * "01".
	 */
	String lookup(String mapname, String key) {
		if (mapname == null || key == null || mapname.trim().length() == 0
				|| key.trim().length() == 0)
			return null;
		else {
			HashMap hp = (HashMap) mainhm.get(mapname + "_hp");
			if (hp == null) {
				loadMap(mapname);
				hp = (HashMap) mainhm.get(mapname + "_hp");
				if (hp == null)
					return null;
				return (String) hp.get(key);
			} else {
				return (String) hp.get(key);
			}
		}
	}

	String lookupWithType(String mapname, String type, String key) {
		if (mapname == null || key == null || mapname.trim().length() == 0
				|| key.trim().length() == 0)
			return null;
		else {
			HashMap hp = (HashMap) mainhm.get(mapname + "_hp");
			if (hp == null) {
				loadMap(mapname);
				hp = (HashMap) mainhm.get(mapname + "_hp");
				if (hp == null)
					return null;
				// Builds the same "code___type" key that loadMap stored, e.g. key "01" and type
				// "sex" give "01___sex".
				return (String) hp.get(key + "___" + type);
			} else {
				return (String) hp.get(key + "___" +type);
			}
		}
	}
}
