package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

/**
 * A query by id made in the program; its config is the query of that id in the query config.
 */
public class QueryRequestLocal implements QueryRequestI {
	String qid;
	MyHashMap hp = new MyHashMap();
	QueryConfig qc = null;

	public QueryRequestLocal(String qid) {
		this.qid = qid;
	}

	public String getParameter(String name) {
		return (String) hp.get(name);
	}

	public void setParameter(String name, Object value) {
		hp.put(name, value == null ? null : value.toString());
	}

	public void removeParameter(String name) {
		hp.remove(name);
	}

	public String getQid() {
		return qid;
	}

	/**
	 * The config's db_id, "default" when it names none.
	 */
	public String getDbId() throws Exception {
		String dbid = getQueryConfig().getValue("db_id");
		return dbid == null ? "default" : dbid;
	}

	public QueryConfig getQueryConfig() throws Exception {
		if (qc == null)
			qc = SysPara.loadQoConfig(qid);
		return qc;
	}

	public String toString() {
		return qid + hp;
	}
}
