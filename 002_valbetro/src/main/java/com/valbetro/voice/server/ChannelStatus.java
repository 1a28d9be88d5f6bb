/*
 * Holds one channel's status as public, mutable fields with no locking, which callers read and
 * write directly. The monitor thread reads channelId, state, kind, group, level and text from
 * these objects to build its fax section. reset and copy are two ways to return fields to their
 * defaults.
 */
package com.valbetro.voice.server;

public class ChannelStatus {
	public int channelId;
	public int state;
	public long lastActive = 0L;
	public int group;
	public int level = 0;
	public String address;
	public String text;
	public int slot = -1;
	public String label = null;
	public String extra = null;
	public int kind;
	public int count = 0;
	public String code = null;
	public int index = 0;
	public int flag = 0;
	public int mode = 0;
	public int port;
	public int rate = 0;
	public int errors = 0;
	public int duration = 0;
	public int weight = 0;
	public int timeout = 0;
	public int retries = 0;
	public int priority = 3;
	public int sessionId = -1;

	public ChannelStatus(int cid) {
		this.channelId = cid;
	}

	/**
	 * Restores defaults for everything except channelId, state, address and port, which keep their
	 * values. slot and sessionId go back to -1 and priority goes back to 3.
	 */
	public void reset() {
		this.group = 0;
		this.lastActive = 0L;
		this.level = 0;
		this.label = null;
		this.text = null;
		this.slot = -1;
		this.extra = null;
		this.kind = 0;
		this.sessionId = -1;
		this.count = 0;
		this.code = null;
		this.index = 0;
		this.flag = 0;
		this.mode = 0;
		this.rate = 0;
		this.errors = 0;
		this.duration = 0;
		this.weight = 0;
		this.timeout = 0;
		this.retries = 0;
		this.priority = 3;
		this.sessionId = -1;
	}

	/**
	 * Copies only the identifying fields, so state, count, mode, rate and the other counters
	 * start at their defaults. The copy's address has "." appended.
	 */
	public ChannelStatus copy() {
		ChannelStatus b = new ChannelStatus(this.channelId);
		b.group = this.group;
		b.level = this.level;
		b.address = this.address;
		// When address is null, string concatenation makes the copy's address the text null
		// followed by the dot.
		b.address += ".";
		b.text = this.text;
		b.slot = this.slot;
		b.extra = this.extra;
		b.kind = this.kind;
		b.sessionId = this.sessionId;
		b.label = this.label;
		b.code = this.code;
		b.priority = this.priority;
		return b;
	}
}
