package com.valbetro.qo.sec.web;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MediaRequestFilter implements Filter {
	private FilterConfig config = null;
	/** the key of this server's media tokens, made at its start */
	private static final byte[] SECID_KEY = new byte[32];
	static {
		new SecureRandom().nextBytes(SECID_KEY);
	}

	public MediaRequestFilter() {
	}

	public void init(FilterConfig config) throws ServletException {
		this.config = config;
	}

	public void destroy() {
		config = null;
	}

	// Process the web request and pass it on down the filter chain
	public void doFilter33(ServletRequest request, ServletResponse response,
			FilterChain chain) throws java.io.IOException, ServletException {
		System.out.println("MediaFilter ..");

		chain.doFilter(request, response);

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws java.io.IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest) request;
		HttpServletResponse hres = (HttpServletResponse) response;

		// Get the request URL
		String currentURL = hreq.getRequestURI();
		if (currentURL == null)
			currentURL = "";
		// check media requests for a valid secid
		boolean valid = true;

		if (currentURL.indexOf(".wav") != -1
				|| currentURL.indexOf(".mp3") != -1
				|| currentURL.indexOf(".voc") != -1) {
			valid = validateURL(currentURL, hreq.getQueryString());
		}

		if (!valid) {
			hres.sendRedirect("/v/error.jsp?ERRMSG=invalid media request!");
			return;
		}

		// Continue with the next entity in the filter chain
		chain.doFilter(request, response);
	}

	boolean validateURL(String currentURL, String queryString) {
		// check invalid query string format
		if (queryString == null || queryString.length() == 0)
			return false;

		// get filename from URL
		int lastIndex = currentURL.lastIndexOf("/");
		if (lastIndex == -1)
			return false;

		String filename = currentURL.substring(lastIndex + 1);
		if (filename == null || filename.length() == 0 || filename.equals("/"))
			return false;

		String[] query = queryString.split("=");
		if (query.length != 2)
			return false;
		if (query[0] == null || query[0].length() == 0 || query[1] == null
				|| query[1].length() == 0) {
			return false;
		}

		if (!query[0].equalsIgnoreCase("secid"))
			return false;

		if (!secid(filename).equals(query[1]))
			return false;

		return true;
	}

	/** the secid of a media file: a keyed hash of its name, which only this server can make */
	public static String secid(String filename) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECID_KEY, "HmacSHA256"));
			return new BigInteger(1, mac.doFinal(filename.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
