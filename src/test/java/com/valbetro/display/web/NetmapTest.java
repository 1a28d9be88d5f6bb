package com.valbetro.display.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.WebNode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Site map: the vo_ids buildNetmap, fetchNCR, updateNCR and getNetC posted to /vack as their
 * callers post them, with the NetmapServerThread VWebServer starts behind the licence check.
 */
public class NetmapTest {
	static NetmapServerThread ct;
	static CountDownLatch release = new CountDownLatch(1);

	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
		ct = new NetmapServerThread();
		ct.startT();
		VBeanManager.addServerByName("NetmapServerThread", ct);
	}

	/** A small site on an ephemeral port; /slow.html answers only once release is counted down. */
	static int serve() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				String p = x.getRequestURI().getPath(), body = null;
				if (p.equals("/index.html"))
					body = "<html><head><title>Home</title></head><body><a href=\"page2.html\">2</a>"
							+ "<a href=\"http://elsewhere.example/x.html\">x</a><a href=\"nosuch.html\">n</a></body></html>";
				else if (p.equals("/page2.html"))
					body = "<html><head><title>Two</title></head><body><a href=\"index.html\">1</a></body></html>";
				else if (p.equals("/slow.html")) {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
					body = "<title>Slow</title>";
				}
				byte[] b = body == null ? "none".getBytes() : body.getBytes();
				x.sendResponseHeaders(body == null ? 404 : 200, b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s.getAddress().getPort();
	}

	static CResponse post(String voId, String... nv) throws Exception {
		CRequest cr = new CRequest();
		cr.setParameter("vo_id", voId);
		cr.setParameter("_secs_", SysPara.secs);
		for (int i = 0; i < nv.length; i += 2)
			cr.setParameter(nv[i], nv[i + 1]);
		return new MyHttpPost().sendRequest(cr, WebNode.base + "/vack");
	}

	static String row(CResponse r, String key) {
		return ((MyHashMap) ((ArrayList) ((ArrayList) r.getParameter("ArrayList")).get(0)).get(0)).get2(key);
	}

	static File page(String id) {
		return new File(SysPara.baseRealParentPath + "WebRoot/download/" + id + ".html");
	}

	@Test
	public void aSiteIsCrawledItsMapWrittenAndTheJobDone() throws Exception {
		int port = serve();
		String id = row(post("buildNetmap", "domain", "localhost:" + port + "/index.html"), "id_nm");
		// done and written jobs leave the queue at the scheduler's next cleanup
		for (int i = 0; i < 300 && ct.getRequest(id) != null; i++)
			Thread.sleep(100);
		String html = new String(Files.readAllBytes(page(id).toPath()), "GB2312"); // as the page declares
		assertTrue(html, html.indexOf("<title>网站地图-") != -1);
		assertTrue(html, html.indexOf("1.&nbsp;<a href=\"http://localhost:" + port + "/index.html\">Home</a>") != -1);
		assertTrue(html, html.indexOf("2.&nbsp;<a href=\"http://localhost:" + port + "/page2.html\">Two</a>") != -1);
		assertTrue(html, html.indexOf("3.&nbsp;") == -1);
	}

	@Test
	public void anExternalCrawlerTakesAQueuedJobAndHandsItsMapBack() throws Exception {
		try {
			// three slow sites keep the three workers busy, so the next job waits for a crawler
			for (int i = 0; i < 3; i++)
				post("buildNetmap", "domain", "localhost:" + serve() + "/slow.html");
			String id = row(post("buildNetmap", "domain", "queued.example/index.html"), "id_nm");
			NetmapRequest cr = ct.getRequest(id);
			CResponse got = post("fetchNCR", "pid", "p1");
			assertEquals(id, row(got, "id_nm"));
			assertEquals("http://queued.example/index.html", row(got, "url"));
			assertEquals("-1", row(post("fetchNCR", "pid", "p2"), "r"));

			File map = new File(System.getProperty("java.io.tmpdir"), id + ".html");
			Files.write(map.toPath(), "<html>map</html>".getBytes());
			CRequest q = new CRequest();
			q.setParameter("vo_id", "updateNCR");
			q.setParameter("_secs_", SysPara.secs);
			q.setParameter("id_nm", id);
			q.setParameter("status", "1");
			q.setParameter("msg", "done");
			q.setParameter("_filename_", map.getPath());
			assertEquals(0, new MyHttpPost().sendFileRequest_XML_V1(q, new CRequest(), WebNode.base + "/vack").getRCode());
			map.delete();
			assertEquals(NetmapC.ST_OK, cr.status);
			assertTrue(cr.getCompleted());
			assertEquals("<html>map</html>", new String(Files.readAllBytes(page(id).toPath())));
		} finally {
			release.countDown();
		}
	}

	@Test
	public void getNetCHandsOutTheClassFile() throws Exception {
		// the class file the build ships (target/runenv), in the test node's runenv
		File f = new File(SysPara.baseRealParentPath + "runenv/class/NClass1.class");
		f.getParentFile().mkdirs();
		Files.copy(new File("target/runenv/class/NClass1.class").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		byte[] b = Files.readAllBytes(f.toPath());
		assertEquals("com.valbetro.lcall.NClass1",
				new ClassLoader(null) { Class<?> load() { return defineClass(null, b, 0, b.length); } }.load().getName());
		// vtype T: the executor of the vo config inside one database transaction (TransactionHandler)
		CResponse r = post("getNetC", "vtype", "T");
		assertEquals("com.valbetro.lcall.NClass1", row(r, "classname"));
		assertEquals("" + b.length, row(r, "csize"));
		assertArrayEquals(b, Base64.getDecoder().decode(row(r, "ctxt")));
	}
}
