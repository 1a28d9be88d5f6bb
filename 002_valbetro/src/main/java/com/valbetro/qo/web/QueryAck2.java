package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.v.web.VResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * /queryAck2 (reached through Dispatcher's /queryAck): runs the query named by query_id with the
 * posted values through QueryController and shows the rows.
 */
public class QueryAck2 extends HttpServlet {
	static Logger log = Logger.getLogger(QueryAck2.class.getName());

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		VResponse rs = new VResponse(0);
		QueryConfig qc = null;
		try {
			QueryRequestLocal qr = new QueryRequestLocal(request.getParameter("query_id"));
			for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				qr.setParameter(name, request.getParameter(name));
			}
			// SignOnFilter hands the operator's roles on as a request attribute
			if (request.getAttribute("_code_role_") != null)
				qr.setParameter("_code_role_", request.getAttribute("_code_role_"));
			qc = qr.getQueryConfig();
			ArrayList al = new QueryController().query(qr);
			rs.setData("ArrayList", al);
			rs.setmsg("执行成功");
		} catch (Exception e) {
			log.error("queryAck2 error " + e);
			rs.setRCode(-1);
			rs.setmsg(String.valueOf(e.getMessage()));
		}
		reply(request, response, qc, rs);
	}

	/**
	 * Puts the reply in the session's dataBean and forwards: XML (repType xml or rep2xml,
	 * ifAjaxResp=true) to /jsp/WriteXMLVResponse.jsp, an error to /error.jsp, else to the
	 * config's ack page.
	 */
	public static void reply(HttpServletRequest request, HttpServletResponse response, QueryConfig qc, VResponse rs)
			throws ServletException, IOException {
		DataBean dataBean = (DataBean) request.getSession().getAttribute("dataBean");
		if (dataBean == null) {
			dataBean = new DataBean();
			request.getSession().setAttribute("dataBean", dataBean);
		}
		dataBean.setData("VResponse", rs);
		dataBean.setData("ArrayList", rs.getData("ArrayList"));
		String repType = request.getParameter("repType");
		boolean xml = "true".equals(request.getParameter("ifAjaxResp")) || "xml".equals(repType)
				|| "rep2xml".equals(repType);
		String forward = qc == null ? null : qc.getAckJsp();
		if (xml || (forward == null && rs.getRCode() == 0)) {
			forward = "/jsp/WriteXMLVResponse.jsp";
		} else if (rs.getRCode() != 0) {
			request.getSession().setAttribute("ERRMSG", rs.getmsg());
			forward = "/error.jsp";
		}
		request.getRequestDispatcher(forward).forward(request, response);
	}
}
