package com.valbetro.qo.util;

import java.util.HashMap;

/** A HashMap whose get2 answers "" for a missing key. */
public class MyHashMap extends HashMap {
	public String get2(Object key) {
		Object value = get(key);
		return value == null ? "" : value.toString();
	}
}
