package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J10: a callback request from a third-party page (callustop) and the proxy hand-out
 * (fetchDataFromP) as FetchProcessor asks for it, through the V servlet and VProxyService.
 */
public class ProxyTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
		g one = f.a("default");
		one.a.createStatement().execute("insert into s_app (app_id, app_pwd, is_valid) values ('a1', 'p1', '1')");
		f.if__2(one);
	}

	static ArrayList fetch() throws Exception {
		CRequest cr = new CRequest();
		cr.setParameter("vo_id", "fetchDataFromP");
		cr.setParameter("app_id", "a1");
		cr.setParameter("app_pwd", "p1");
		cr.setParameter("_secs_", SysPara.secs);
		CResponse rp = new MyHttpPost().sendRequest(cr, WebNode.base + "/vack");
		assertEquals(0, rp.getRCode());
		return (ArrayList) ((ArrayList) rp.getParameter("ArrayList")).get(0);
	}

	@Test
	public void aCallbackRequestIsStoredAndHandedOutOnce() throws Exception {
		WebNode.Reply r = WebNode.post("/vack", "vo_id", "callustop", "_secs_", SysPara.secs, "app_id", "a1", "phone",
				"", "time_type", "1");
		assertTrue(r.body, r.body.indexOf("无效电话号码") != -1);
		r = WebNode.post("/vack", "vo_id", "callustop", "_secs_", SysPara.secs, "app_id", "a1", "phone",
				"12345678", "phone_area", "010", "time_type", "1", "contact", "Li");
		assertTrue(r.body, r.body.indexOf("rcode=\"0\" msg=\"执行成功\"") != -1);
		ArrayList rows = fetch();
		assertEquals(1, rows.size());
		assertEquals("12345678", ((MyHashMap) rows.get(0)).get2("phone"));
		assertEquals("010", ((MyHashMap) rows.get(0)).get2("phone_area"));
		assertEquals(0, fetch().size());
	}
}
