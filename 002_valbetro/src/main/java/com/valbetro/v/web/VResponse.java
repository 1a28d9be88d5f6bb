package com.valbetro.v.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The result of one V request: a return code, a message, the ajax flag and named data for the
 * views. setXMLmsg and setXMLerror build the <result> reply that util.MyHttpPost reads.
 */
public class VResponse {
	int rcode = 0;
	String msg = "";
	boolean ifAjax = false;
	String charset = "gb2312";
	HashMap data = new HashMap();

	public VResponse(int code) {
		rcode = code;
	}

	public void setRCode(int rcode) {
		this.rcode = rcode;
	}

	public int getRCode() {
		return rcode;
	}

	public void setmsg(String msg) {
		this.msg = msg;
	}

	public String getmsg() {
		return msg;
	}

	public void setAjax(boolean ifAjax) {
		this.ifAjax = ifAjax;
	}

	public boolean ifAjax() {
		return ifAjax;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/**
	 * E.g. rcode 0, "ok" gives <result generated="..." rcode="0" msg="ok">ok</result> after the
	 * XML declaration.
	 */
	public void setXMLmsg(String message) {
		msg = buildResult("msg", message);
	}

	/**
	 * Same layout, with the text in an "error" attribute instead of "msg".
	 */
	public void setXMLerror(String error) {
		msg = buildResult("error", error);
	}

	private String buildResult(String attr, String text) {
		ifAjax = true;
		String t = escape(text);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>")
				.append("<result generated=\"").append(System.currentTimeMillis()).append("\"")
				.append(" rcode=\"").append(rcode).append("\"")
				.append(" ").append(attr).append("=\"").append(t).append("\"")
				.append(">").append(t).append("</result>");
		return sb.toString();
	}

	/**
	 * The reply as <result rcode msg> with one <_row_> per row of the "ArrayList" data (its first
	 * element is the row list, each row a map of field to value), as util.MyHttpPost reads it.
	 * Written by /jsp/WriteXMLVResponse.jsp.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		sb.append("<result generated=\"").append(System.currentTimeMillis()).append("\" rcode=\"").append(rcode)
				.append("\" msg=\"").append(escape(msg)).append("\">");
		ArrayList al = (ArrayList) data.get("ArrayList");
		List rows = al == null || al.isEmpty() ? null : (List) al.get(0);
		for (int i = 0; rows != null && i < rows.size(); i++) {
			sb.append("<_row_>");
			Map row = (Map) rows.get(i);
			for (Iterator it = row.keySet().iterator(); it.hasNext();) {
				String k = (String) it.next();
				Object v = row.get(k);
				sb.append("<").append(k).append(">").append(escape(v == null ? "" : v.toString())).append("</")
						.append(k).append(">");
			}
			sb.append("</_row_>");
		}
		return sb.append("</result>").toString();
	}

	public static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
