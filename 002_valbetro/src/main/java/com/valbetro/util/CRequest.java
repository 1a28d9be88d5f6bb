package com.valbetro.util;

import java.util.HashMap;
import java.util.Set;

/** A request handed between components: named parameters and a result code. */
public class CRequest {
	public HashMap hp = new HashMap();
	public int rcode = 0;

	public Object getParameter(String key) {
		return hp.get(key);
	}

	public void setParameter(String key, Object value) {
		hp.put(key, value);
	}

	public Set keySet() {
		return hp.keySet();
	}
}
