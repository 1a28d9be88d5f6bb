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

	public static synchronized void start() throws Exception {
		if (tomcat != null)
			return;
		String webapp = new File("002_valbetro/src/main/webapp").getAbsolutePath();
		SysPara.baseRealPath = webapp + "/";
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + "/";
		SysPara.reloadLocal();
		CookieHandler.setDefault(cookies);
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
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
			q.append(i == 0 ? "" : "&").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], "UTF-8"));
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
		r.body = bo.toString(ct.indexOf("gb2312") != -1 ? "GB2312" : "UTF-8");
		return r;
	}
}
