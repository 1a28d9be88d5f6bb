package com.valbetro.v.cutil;

import org.apache.log4j.Logger;

/**
 * In-memory text-to-speech: a text is turned once into the board's memory form (GBK, ending in a
 * zero byte) and kept in a TtsBuffer, which play hands to the board's memory play on a channel.
 */
public class MemTts {
	static Logger logger = Logger.getLogger(MemTts.class.getName());
	CUtil cutil;

	MemTts(CUtil cutil) {
		this.cutil = cutil;
	}

	public int synthesize(String text, TtsBuffer buf) {
		return convert(text, buf);
	}

	public int convert(String text, TtsBuffer buf) {
		try {
			byte[] b = text.getBytes("GBK");
			buf.bytes = new byte[b.length + 1];
			System.arraycopy(b, 0, buf.bytes, 0, b.length);
			return 0;
		} catch (Exception e) {
			logger.error("memtts convert error " + e);
			return -1;
		}
	}

	public int play(int ch, TtsBuffer buf) {
		if (buf == null || buf.bytes == null) {
			logger.error("memtts play ch=" + ch + " empty buffer");
			return -1;
		}
		int r = cutil.LcPlayMemC(ch, 1, buf.bytes, buf.bytes.length, 0, -1);
		if (r < 0)
			logger.error("memtts play error ch=" + ch + " " + cutil.LcGetLastErr());
		return r;
	}
}
