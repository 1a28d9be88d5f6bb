package com.valbetro.v.cutil;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.valbetro.qo.util.SysPara;

/**
 * CUtil's own rules over the board stand-in that its static block loads from runenv/ (the call
 * flows drive the rest): one instance for all getters, seats from 500 up are virtual and on hook,
 * reinitialize (ttsReload) restarts the board.
 */
public class CUtilTest {

	@Test
	public void oneBoardVirtualSeatsAndRestart() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + File.separator;
		CUtil cutil = CUtilFactory.getCUtil();
		assertSame(cutil, CUtilFactory.getInstance());
		assertEquals(0, cutil.LcStartCti("bconf.ini", "vfile.ini"));
		assertEquals(0, cutil.LcGetHookState(500));
		assertTrue(cutil.LcGetChType(9) < 0);
		assertEquals(0, cutil.reinitialize());
		assertEquals(5, cutil.LcGetMaxCh());
	}
}
