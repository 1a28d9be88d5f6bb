package com.valbetro.v.cutil;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.valbetro.qo.util.SysPara;
import com.valbetro.util.RO;
import com.valbetro.v.web.VP;
import com.valbetro.voice.server.CallSession;
import com.valbetro.voice.server.ChannelManager2;

/** CUtil's own wrappers over the board stand-in that its static block loads from runenv/. */
public class CUtilTest {

	@Test
	public void boardStartDebugRingAndPlay() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + File.separator;
		CUtil cutil = CUtilFactory.getCUtil();
		assertSame(cutil, CUtilFactory.getInstance());
		assertEquals(0, cutil.LcStartCti("bconf.ini", "vfile.ini"));
		assertEquals(4, cutil.LcGetMaxCh());
		assertEquals(0, cutil.LcGetChType(0));
		assertEquals(2, cutil.LcGetChType(3));
		assertTrue(cutil.LcGetChType(9) < 0);

		// a ring with caller id and keys, written as the debug handlers write them
		VP.debug = true;
		try {
			ChannelManager2 channels = new ChannelManager2();
			channels.putChannel(new CallSession(0));
			channels.putChannel(new CallSession(1));
			cutil.setChstatus(channels);
			channels.setMode(0, 2);
			channels.setRingCount(0, 2);
			channels.setPhone(0, "13800001111");
			channels.setData(0, "12#");
			RO ro = new RO();
			assertEquals(2, cutil.LcGetChState(0));
			assertEquals(2, cutil.LcGetRingCount(0));
			cutil.LcGetCallerId(0, ro);
			assertEquals("13800001111", ro.getStr1());
			assertEquals(3, cutil.LcGetRxDtmfLen(0));
			cutil.LcGetDtmfStr(0, ro);
			assertEquals("12#", ro.getStr1());
			cutil.LcPickup(0);
			assertEquals(3, cutil.LcGetChState(0));
			cutil.LcHangup(0);
			assertEquals(0, cutil.LcGetChState(0));
			assertEquals(0, cutil.LcGetHookState(500));
		} finally {
			VP.debug = false;
		}

		// a prompt plays, then check-play reports it ended
		assertEquals(0, cutil.LcPlayIndexString(2, "S_WELCOME"));
		assertTrue(cutil.isPlaying(2));
		Thread.sleep(1600);
		assertFalse(cutil.isPlaying(2));
		assertEquals(0, CUtilFactory.getPlayText().play(2, "欢迎", 1));
		assertEquals(0, cutil.LcCheckPlay(2));

		assertEquals(0, cutil.reinitialize());
		assertEquals(4, cutil.LcGetMaxCh());
	}
}
