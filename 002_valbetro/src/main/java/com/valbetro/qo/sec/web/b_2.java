package com.valbetro.qo.sec.web;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads WEB-INF/signon-config.xml:
 * <pre>
 * &lt;signon-config&gt;
 *   &lt;sign-on-page&gt;login.jsp&lt;/sign-on-page&gt;
 *   &lt;sign-on-error-page&gt;error.jsp&lt;/sign-on-error-page&gt;
 *   &lt;app-login-class&gt;...&lt;/app-login-class&gt;
 *   &lt;app-start-page&gt;/jsp/main.jsp&lt;/app-start-page&gt;
 *   &lt;protected-resource name="query" url-pattern="queryAck"/&gt;
 *   &lt;unprotected-resource name="login" url-pattern="login.jsp"/&gt;
 *   &lt;unprotected-request type="vo_id" value="callustop"/&gt;
 * &lt;/signon-config&gt;
 * </pre>
 * Resources are keyed by name; request types by type, request values by type+value.
 */
public class b_2 {
	Element root;

	public b_2(URL url) throws java.net.MalformedURLException {
		try {
			InputStream in = url.openStream();
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				root = doc.getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new java.net.MalformedURLException("signon config " + url + ": " + e);
		}
	}

	String text(String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	HashMap resources(String tag) {
		HashMap hp = new HashMap();
		NodeList nl = root.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			hp.put(e.getAttribute("name"), new ProtectedResource(e.getAttribute("name"), e.getAttribute("url-pattern")));
		}
		return hp;
	}

	HashMap requests(boolean withValue) {
		HashMap hp = new HashMap();
		NodeList nl = root.getElementsByTagName("unprotected-request");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String key = e.getAttribute("type") + (withValue ? e.getAttribute("value") : "");
			hp.put(key, key);
		}
		return hp;
	}

	public String getSignOnPage() {
		return text("sign-on-page");
	}

	public String getSignOnErrorPage() {
		return text("sign-on-error-page");
	}

	public String getAppLoginClass() {
		return text("app-login-class");
	}

	public String getAppStartPage() {
		return text("app-start-page");
	}

	public HashMap getProtectedResources() {
		return resources("protected-resource");
	}

	public HashMap getUnProtectedResources() {
		return resources("unprotected-resource");
	}

	public HashMap getUnprotectedRequestTypes() {
		return requests(false);
	}

	public HashMap getUnprotectedRequestValues() {
		return requests(true);
	}
}
