package com.valbetro.qo.util;

import java.util.ArrayList;

/** Splits text on a literal separator. */
public class MySplit {

	public static String[] splitComma(String s) {
		return splitBasic(s, ",");
	}

	public static String[] splitSColon(String s) {
		return splitBasic(s, ";");
	}

	/** The non-empty pieces of s between the separators; none for null or empty text. */
	public static String[] splitBasic(String s, String sep) {
		ArrayList list = new ArrayList();
		String[] all = splitBasicNull(s, sep);
		for (int i = 0; i < all.length; i++) {
			if (all[i].length() > 0)
				list.add(all[i]);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/** Every piece of s between the separators, empty ones included; none for null or empty text. */
	public static String[] splitBasicNull(String s, char sep) {
		return splitBasicNull(s, String.valueOf(sep));
	}

	private static String[] splitBasicNull(String s, String sep) {
		ArrayList list = new ArrayList();
		if (s == null || s.length() == 0)
			return new String[0];
		int from = 0;
		int at;
		while ((at = s.indexOf(sep, from)) != -1) {
			list.add(s.substring(from, at));
			from = at + sep.length();
		}
		list.add(s.substring(from));
		return (String[]) list.toArray(new String[list.size()]);
	}
}
