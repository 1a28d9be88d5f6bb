package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetro.qo.util.SysPara;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5: operator sign-on, request authorisation and sign-out through SignOnFilter and
 * SignOnController on the shipped operators table.
 */
public class SignOnTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
	}

	static WebNode.Reply logon(String password) throws Exception {
		WebNode.newSession();
		return WebNode.post("/logon", "sysId", String.valueOf(SysPara.getId()), "j_username", "1000", "j_password",
				password);
	}

	@Test
	public void aWrongPasswordEndsOnTheErrorPage() throws Exception {
		WebNode.Reply r = logon("bad");
		assertEquals(302, r.status);
		assertTrue(r.location, r.location.endsWith("/error.jsp"));
		assertTrue(WebNode.post("/error.jsp").body.indexOf("工号或密码错误") != -1);
		// not signed on: a protected page shows the sign-on form
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf("j_password") != -1);
	}

	@Test
	public void anOperatorSignsOnIsCheckedPerActionAndSignsOut() throws Exception {
		WebNode.Reply r = logon("1000");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.indexOf("id=\"oper\">1000<") != -1);
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf(">1000<") != -1);
		r = WebNode.post("/jsp/main.jsp", "_idaction_", "9001", "ifAjax", "true");
		assertTrue(r.body, r.body.indexOf("rcode=\"-1\"") != -1);
		r = WebNode.post("/j_signout");
		assertEquals(302, r.status);
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf("j_password") != -1);
	}
}
