package com.valbetro.qo.web;

import java.util.HashMap;

/**
 * Session bean that hands a request's results to the page that shows them.
 */
public class DataBean implements java.io.Serializable {
	HashMap data = new HashMap();

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public Object getData(String name) {
		return data.get(name);
	}
}
