package com.valbetro.v.cutil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The board's text-to-speech: loadTts checks the voice library files (CHAR.SND, HZK.SND,
 * HZK.TAB), play speaks a text on a channel through the board's memory play, and CUtil's
 * LcCheckPlay tells when it has ended. update releases the plays that have ended; reset loads
 * the voice library again.
 */
public class PlayText {
	static Logger logger = Logger.getLogger(PlayText.class.getName());
	CUtil cutil;
	String[] ttsFiles = null;
	/** Channel to text, for each text play not yet released. */
	HashMap playing = new HashMap();

	PlayText(CUtil cutil) {
		this.cutil = cutil;
	}

	public synchronized void init() {
		ttsFiles = null;
		playing.clear();
	}

	/** 0 when the three voice library files can be read, -1 otherwise. */
	public synchronized int loadTts(String charSnd, String hzkSnd, String hzkTab) {
		String[] files = new String[] { charSnd, hzkSnd, hzkTab };
		for (int i = 0; i < files.length; i++) {
			if (!new File(files[i]).canRead()) {
				logger.error("tts file not found " + files[i]);
				return -1;
			}
		}
		ttsFiles = files;
		return 0;
	}

	public String getChInfo() {
		return cutil.LcGetChinfo();
	}

	public synchronized int play(int ch, String text, int mode) {
		logger.debug("playtext ch=" + ch + " text=" + text + " mode=" + mode);
		int r = cutil.LcPlayMem(ch, text, mode);
		if (r >= 0)
			playing.put(Integer.valueOf(ch), text);
		return r;
	}

	public int play(int ch, String operId) {
		return playOperId(ch, operId);
	}

	/** Announces the agent's operator id to the caller. */
	public int playOperId(int ch, String operId) {
		return play(ch, "工号" + operId, 1);
	}

	public synchronized void update() {
		ArrayList ended = new ArrayList();
		for (Object ch : playing.keySet()) {
			if (cutil.LcCheckPlay(((Integer) ch).intValue()) != 0)
				ended.add(ch);
		}
		for (int i = 0; i < ended.size(); i++) {
			cutil.LcStopPlayMem(((Integer) ended.get(i)).intValue());
			playing.remove(ended.get(i));
		}
	}

	public synchronized void reset() {
		if (ttsFiles != null)
			loadTts(ttsFiles[0], ttsFiles[1], ttsFiles[2]);
	}
}
