package com.valbetro.qo.sec.web;

/**
 * A resource named in signon-config.xml: its name and URL pattern (exact, or "*suffix").
 */
public class ProtectedResource {
	String name;
	String urlPattern;

	public ProtectedResource(String name, String urlPattern) {
		this.name = name;
		this.urlPattern = urlPattern;
	}

	public String getURLPattern() {
		return urlPattern;
	}
}
