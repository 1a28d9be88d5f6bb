package com.valbetro.voice.common;

/**
 * A keyed value with a position and a counter (MconfManager: conference id and password, the
 * assigned conference id and the channel count). lastIndex is -1 until one is assigned.
 */
public class RetryState {
	public String key;
	public String value;
	public int lastIndex = -1;
	public int attempts = 0;

	public RetryState(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
