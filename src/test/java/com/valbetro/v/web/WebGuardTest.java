package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.qo.sec.web.MediaRequestFilter;

/**
 * Recording download guard and live session count, through the webapp's own filters and
 * listeners.
 */
public class WebGuardTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
	}

	@Test
	public void recordingNeedsTheSecidOfItsName() throws Exception {
		WebNode.Reply bad = WebNode.post("/rec/a.wav?secid=1");
		assertEquals(302, bad.status);
		assertTrue(bad.location, bad.location.indexOf("/error.jsp?ERRMSG=") != -1);
		// the plain hash of the name, which anyone can make, is refused
		assertEquals(302, WebNode.post("/rec/a.wav?secid=" + "a.wav".hashCode()).status);
		// the secid this server makes passes the guard; the file itself does not exist
		assertEquals(404, WebNode.post("/rec/a.wav?secid=" + MediaRequestFilter.secid("a.wav")).status);
	}

	@Test
	public void sessionsAreCounted() throws Exception {
		WebNode.newSession();
		Object before = WebNode.context.getServletContext().getAttribute("count");
		WebNode.Reply r = WebNode.post("/login.jsp");
		assertEquals(200, r.status);
		Object after = WebNode.context.getServletContext().getAttribute("count");
		assertEquals((before == null ? 0 : Integer.parseInt((String) before)) + 1, Integer.parseInt((String) after));
	}
}
