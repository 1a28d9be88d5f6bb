package com.valbetro.v.web;

import com.valbetro.qo.util.SysPara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The web node's webapp in an embedded Tomcat 7 on an ephemeral port, at a context other than
 * /v, so VWebListener returns at once and the tests begin behind the licence check. One cookie
 * store (one session) for all requests until newSession().
 */
public class WebNode {
	public static Tomcat tomcat;
	public static Context context;
	public static String base;
	static CookieManager cookies = new CookieManager();

	static String parent;

	/** Starts the node once; each call points SysPara at the webapp and a fresh run folder. */
	public static synchronized void start() throws Exception {
		String webapp = new File("002_valbetro/src/main/webapp").getAbsolutePath();
		if (parent == null)
			parent = Files.createTempDirectory(new File("target").toPath(), "webnode").toString() + "/";
		SysPara.baseRealPath = webapp + "/";
		SysPara.baseRealParentPath = parent;
		SysPara.reloadLocal();
		new File(parent, "runenv").mkdirs();
		if (tomcat != null)
			return;
		CookieHandler.setDefault(cookies);
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
		tomcat.setPort(0);
		context = tomcat.addWebapp("/vt", webapp);
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/vt";
	}

	public static void newSession() {
		cookies.getCookieStore().removeAll();
	}

	/** A reply: status, Location header and body. */
	public static class Reply {
		public int status;
		public String location;
		public String body;
	}

	/** Posts the name/value pairs to the path under the context. */
	public static Reply post(String path, String... nv) throws Exception {
		StringBuffer q = new StringBuffer();
		for (int i = 0; i < nv.length; i += 2)
			q.append(i == 0 ? "" : "&").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], "GBK"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(q.toString().getBytes("UTF-8"));
		os.close();
		Reply r = new Reply();
		r.status = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;)
			bo.write(b, 0, n);
		String ct = String.valueOf(c.getContentType()).toLowerCase();
		r.body = bo.toString(ct.indexOf("gb") != -1 ? "GBK" : "UTF-8");
		return r;
	}
}
