package com.valbetro.qo.util;

/**
 * A column whose name ends in _df holds more fields, packed as "name=value;name=value".
 */
public class DField {
	String name;
	String value;

	public DField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** Puts each packed field into the row. */
	public void a(MyHashMap row) {
		String[] items = MySplit.splitSColon(value);
		for (int i = 0; i < items.length; i++) {
			String[] kv = MySplit.splitBasic(items[i], "=");
			if (kv.length == 2)
				row.put(kv[0], kv[1]);
		}
	}
}
