/*
 * Pairs a string with a caller-set flag and an active marker that always starts false.
 */
package com.valbetro.voice.common;

public class FlaggedValue {
	public String value = null;
	public boolean flag = false;

	public boolean active = false;

	public FlaggedValue(String v, boolean f) {
		this.value = v;
		this.flag = f;
		this.active = false;
	}
}
