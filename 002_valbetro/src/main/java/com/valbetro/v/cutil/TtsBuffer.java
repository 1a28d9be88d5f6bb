package com.valbetro.v.cutil;

/** What MemTts made of a text, kept until it is played or written out. */
public class TtsBuffer {
	byte[] bytes = null;

	public byte[] getBytes() {
		return bytes;
	}
}
