package com.valbetro.qo.dbo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A do request posted over HTTP: do_id and the values are the request's parameters. A value set
 * here, or set on the request as an attribute of that name, stands before the posted one.
 */
public class DoRequestHttp extends DoRequestLocal {
	HttpServletRequest req;
	HttpServletResponse res;

	public DoRequestHttp(HttpServletRequest req, HttpServletResponse res) {
		super(null);
		this.req = req;
		this.res = res;
	}

	public String getParameter(String name) {
		if (hp.containsKey(name))
			return (String) hp.get(name);
		Object o = req.getAttribute(name);
		return o != null ? o.toString() : req.getParameter(name);
	}

	public String getDoId() {
		return getParameter("do_id");
	}
}
