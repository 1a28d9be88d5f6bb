package com.valbetro.qo.dbo;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

/**
 * A do request made in the program; its config is the do of that id in the do config.
 */
public class DoRequestLocal implements DoRequestI {
	String doId;
	MyHashMap hp = new MyHashMap();

	public DoRequestLocal(String doId) {
		this.doId = doId;
	}

	public String getParameter(String name) {
		return (String) hp.get(name);
	}

	public void setParameter(String name, Object value) {
		hp.put(name, value == null ? null : value.toString());
	}

	public String getDoId() {
		return doId;
	}

	public String getDbId() throws Exception {
		String dbid = getDoConfig().getValue("db_id");
		return dbid == null ? "default" : dbid;
	}

	public QueryConfig getDoConfig() throws Exception {
		return SysPara.loadDoConfig(getDoId());
	}

	public String toString() {
		return doId + hp;
	}
}
