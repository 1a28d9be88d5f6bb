package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.voice.common.LicenseInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Operator sign-on, request authorisation and sign-out through SignOnFilter and
 * SignOnController on the shipped operators table, and VSignOnController (the app login class)
 * signing a seat operator on and out at the CTI node while the licence has not expired.
 */
public class SignOnTest {
	static HttpServer cti;
	static StringBuffer posted = new StringBuffer();
	static String v2url;

	/** The web node, and a local server in the CTI node's place (seat operators sign on there). */
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
		cti = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cti.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				posted.append(new Scanner(ex.getRequestBody(), "GBK").useDelimiter("\\A").next()).append('\n');
				byte[] b = "<?xml version=\"1.0\" encoding=\"GBK\"?><ack rcode=\"0\" msg=\"ok\"/>".getBytes("GBK");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		cti.start();
		v2url = AP.v2url;
		AP.v2url = "http://localhost:" + cti.getAddress().getPort() + "/v/vack";
	}

	@AfterClass
	public static void stop() {
		AP.v2url = v2url;
		cti.stop(0);
	}

	static WebNode.Reply logon(String oper, String password) throws Exception {
		WebNode.newSession();
		return WebNode.post("/logon", "sysId", String.valueOf(SysPara.getId()), "j_username", oper, "j_password",
				password);
	}

	@Test
	public void aWrongPasswordEndsOnTheErrorPage() throws Exception {
		WebNode.Reply r = logon("1000", "bad");
		assertEquals(302, r.status);
		assertTrue(r.location, r.location.endsWith("/error.jsp"));
		assertTrue(WebNode.post("/error.jsp").body.indexOf("工号或密码错误") != -1);
		// not signed on: a protected page shows the sign-on form
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf("j_password") != -1);
	}

	@Test
	public void anOperatorSignsOnIsCheckedPerActionAndSignsOut() throws Exception {
		WebNode.Reply r = logon("1000", "1000");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.indexOf("id=\"oper\">1000<") != -1);
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf(">1000<") != -1);
		r = WebNode.post("/jsp/main.jsp", "_idaction_", "9001", "ifAjax", "true");
		assertTrue(r.body, r.body.indexOf("rcode=\"-1\"") != -1);
		// an insert by the signed-on operator goes to the operation log
		SysPara.operLog = 1;
		try {
			WebNode.post("/doAck", "do_id", "do_msg", "action", "Insert", "id_msg", "自动", "memo", "logged");
		} finally {
			SysPara.operLog = 0;
		}
		QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
		q.setParameter("_statement_", "select * from oper_log where request_type = 'do_id' and id_oper = '1000'");
		ArrayList log = (ArrayList) new QueryService().getMultipleRows(q).get(0);
		assertTrue(((MyHashMap) log.get(log.size() - 1)).get2("memo").indexOf("memo:logged;") != -1);
		r = WebNode.post("/j_signout");
		assertEquals(302, r.status);
		assertTrue(WebNode.post("/jsp/main.jsp").body.indexOf("j_password") != -1);
	}

	/** Test code only: a licence state of LicenseInfo, and its days count computed anew. */
	static void lic(String field, Object value) throws Exception {
		for (String name : new String[] { field, "daysCheckCounter" }) {
			Field fd = LicenseInfo.class.getDeclaredField(name);
			fd.setAccessible(true);
			fd.set(null, name.equals(field) ? value : Long.valueOf(-1));
		}
	}

	/** A request to the CTI node that holds all the parts. */
	static boolean sent(String... parts) {
		for (String line : (posted + "").split("\n")) {
			boolean all = true;
			for (String p : parts)
				all &= (line + "&").indexOf(p) != -1;
			if (all)
				return true;
		}
		return false;
	}

	@Test
	public void aSeatOperatorSignsOnAtTheCtiNodeUnlessTheLicenceHasExpired() throws Exception {
		try {
			g one = f.a("default");
			one.a.createStatement().execute("insert into oper (id_oper, passwd, id_area, ch) values ('3001', '3001', '10010101', '3')");
			f.if__2(one);
			lic("limitType", "b");
			lic("expireDate", DateHelper.addDays(DateHelper.getCurDate(), -1));
			WebNode.Reply r = logon("3001", "3001");
			assertTrue(r.location, r.location.endsWith("/error.jsp"));
			assertTrue(WebNode.post("/error.jsp").body.indexOf("软件已经过期") != -1);
			assertFalse(sent("oper=3001"));

			lic("expireDate", DateHelper.addDays(DateHelper.getCurDate(), 30));
			assertEquals(200, logon("3001", "3001").status);
			assertTrue(posted.toString(), sent("vo_id=agentLogin", "oper=3001", "ch=3&"));
			// a sign-on with a channel has the CTI node reload its operators (BParaW, run by this node too)
			assertTrue(WebNode.post("/vack", "vo_id", "reloadPhoneManager", "vtype", "Para", "_secs_", AP.secs, "repType", "xml").body
					.indexOf("rcode=\"0\"") != -1);
			WebNode.post("/j_signout");
			assertTrue(posted.toString(), sent("vo_id=agentLogout", "oper=3001", "ch=3&"));
		} finally {
			lic("limitType", "");
			lic("expireDate", null);
		}
	}
}
