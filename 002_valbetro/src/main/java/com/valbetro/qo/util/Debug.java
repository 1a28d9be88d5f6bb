package com.valbetro.qo.util;

/** Debug output on the console. */
public class Debug {
	public static void print2(String msg) {
		System.out.println(msg);
	}
}
