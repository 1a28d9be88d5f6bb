package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.fetch.server.FetchProcessor;
import com.valbetro.v.fetch.web.FetchConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A callback request from a third-party page (callustop on /vpack), handed out once by the
 * proxy (fetchDataFromP) to the fetcher, which posts it to the CTI node (a local server here) as
 * callusByFetcher and records it.
 */
public class ProxyTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
		g one = f.a("default");
		one.a.createStatement().execute("insert into s_app (app_id, app_pwd, is_valid) values ('a1', 'p1', '1')");
		f.if__2(one);
	}

	@Test
	public void aCallbackRequestIsStoredFetchedOnceAndPostedToTheCtiNode() throws Exception {
		final StringBuffer posted = new StringBuffer();
		HttpServer cti = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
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
		try {
			WebNode.Reply r = WebNode.post("/vpack", "vo_id", "callustop", "app_id", "a1", "phone", "", "time_type", "1");
			assertTrue(r.body, r.body.indexOf("无效电话号码") != -1);
			r = WebNode.post("/vpack", "vo_id", "callustop", "app_id", "a1", "phone", "12345678", "phone_area", "010",
					"time_type", "1", "contact", "Li");
			assertTrue(r.body, r.body.indexOf("rcode=\"0\" msg=\"执行成功\"") != -1);

			FetchConfig.reload();
			assertTrue(FetchConfig.vserverAddress, FetchConfig.vserverAddress.startsWith("http://localhost:7625/"));
			FetchConfig.url = WebNode.base + "/vpack";
			FetchConfig.vserverAddress = "http://localhost:" + cti.getAddress().getPort() + "/v/vack";
			FetchConfig.appId = "a1";
			FetchConfig.appPwd = "p1";
			new FetchProcessor().run();
			new FetchProcessor().run();
			String[] calls = posted.toString().split("\n");
			assertEquals(1, calls.length);
			assertTrue(calls[0], calls[0].indexOf("vo_id=callusByFetcher") != -1 && calls[0].indexOf("phone_cust=01012345678") != -1);
			QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
			q.setParameter("_statement_", "select * from cust_uncall");
			ArrayList rows = (ArrayList) new QueryService().getMultipleRows(q).get(0);
			assertEquals("1", ((MyHashMap) rows.get(rows.size() - 1)).get2("if_callback"));
		} finally {
			cti.stop(0);
		}
	}
}
