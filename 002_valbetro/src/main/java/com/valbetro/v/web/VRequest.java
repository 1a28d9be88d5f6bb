package com.valbetro.v.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * One V request: the servlet request and response, the vo config of its vo_id (qc, null when
 * the vo_id has no entry in vo_config.xml), parameters set by the handlers over the posted ones,
 * and data handed between the handlers.
 */
public class VRequest {
	public HttpServletRequest req;
	public HttpServletResponse res;
	public ServletConfig servletConfig;
	public QueryConfig qc;
	HashMap para = new HashMap();
	HashMap data = new HashMap();
	static Logger log = Logger.getLogger(VRequest.class.getName());

	public VRequest(HttpServletRequest req, HttpServletResponse res) {
		this.req = req;
		this.res = res;
		String voId = req.getParameter("vo_id");
		if (voId != null) {
			try {
				qc = SysPara.loadVoConfig(voId);
			} catch (Exception e) {
				log.debug("no vo config for vo_id=" + voId + " " + e.getMessage());
			}
		}
	}

	public HttpServletRequest getReq() {
		return req;
	}

	public HttpServletResponse getRes() {
		return res;
	}

	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	/**
	 * A value set by setParameter wins over the posted one.
	 */
	public String getParameter(String name) {
		if (para.containsKey(name))
			return (String) para.get(name);
		return req.getParameter(name);
	}

	/**
	 * Also set as a request attribute, where a DoRequestHttp made from getReq() finds it.
	 */
	public void setParameter(String name, String value) {
		para.put(name, value);
		req.setAttribute(name, value);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/**
	 * The vo config's db_id, "default" when it names none.
	 */
	public String getDbId() {
		String dbid = qc == null ? null : qc.getValue("db_id");
		return dbid == null ? "default" : dbid;
	}
}
