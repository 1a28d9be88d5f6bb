package com.valbetro.v.cutil;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * In-memory text-to-speech: a text is synthesised once into a wav (by the espeak-ng program,
 * Mandarin voice) and kept in a TtsBuffer, which play hands to the board's memory play on a
 * channel and BatchCallExecuter writes out as a .wav file.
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
			File wav = File.createTempFile("memtts", ".wav");
			Process p = new ProcessBuilder("espeak-ng", "-v", "cmn", "-w", wav.getPath()).redirectErrorStream(true).start();
			p.getOutputStream().write(text.getBytes("UTF-8"));
			p.getOutputStream().close();
			while (p.getInputStream().read() != -1)
				;
			int r = p.waitFor();
			buf.bytes = r == 0 ? Files.readAllBytes(wav.toPath()) : null;
			wav.delete();
			return r == 0 ? 0 : -1;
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
		int r = cutil.LcPlayMemC(ch, 1, buf.bytes, buf.bytes.length, 1, -1);
		if (r < 0)
			logger.error("memtts play error ch=" + ch + " " + cutil.LcGetLastErr());
		return r;
	}
}
