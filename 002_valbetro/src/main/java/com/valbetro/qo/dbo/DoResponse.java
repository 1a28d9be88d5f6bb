package com.valbetro.qo.dbo;

import com.valbetro.qo.util.MyHashMap;

public class DoResponse implements DoResponseI {
	MyHashMap hp = new MyHashMap();

	public String getParameter(String name) {
		return (String) hp.get(name);
	}

	public void setParameter(String name, String value) {
		hp.put(name, value);
	}

	public String toString() {
		return hp.toString();
	}
}
