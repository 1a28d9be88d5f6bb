package com.valbetro.v.cutil;

/**
 * Hands out the one CUtil (the instance CUtil's static initialiser creates, whose chStatus
 * CtiStarter sets) and the shared PlayText and MemTts that drive the board through it.
 */
public class CUtilFactory {
	static PlayText playText = null;
	static MemTts memTts = null;

	/** Called once, by CUtil's static initialiser. */
	static CUtil create() {
		return new CUtil();
	}

	public static CUtil getInstance() {
		return CUtil.instance;
	}

	public static CUtil getCUtil() {
		return CUtil.instance;
	}

	public static synchronized PlayText getPlayText() {
		if (playText == null)
			playText = new PlayText(CUtil.instance);
		return playText;
	}

	public static synchronized MemTts getMemTts() {
		if (memTts == null)
			memTts = new MemTts(CUtil.instance);
		return memTts;
	}
}
