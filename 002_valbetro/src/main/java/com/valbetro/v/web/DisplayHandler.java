/*
 * Turns a web request into a rendered page. It gets a VResponse from the controller, stores it
 * with the request's vo_id in the session DataBean, and forwards to a JSP chosen from request
 * parameters or from the query configuration. A non-zero result code with a plain message raises
 * an exception instead of forwarding, but only after the response has been stored.
 */
package com.valbetro.v.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.DataBean;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**控制器HANDLER
 */
public class DisplayHandler {
	ArrayList list = null;

	static Logger logger = Logger.getLogger(DisplayHandler.class.getName());

	public void handle(VRequest req) throws Exception {
		handleRequest(req);
	}

	public void handleRequest(VRequest req) throws Exception {
		// The level is set on the class logger shared by all requests, so it stays in effect until
		// a later request sets it again.
		String dolog = req.getParameter("_log_");
		if (dolog != null && dolog.equals("0"))
			logger.setLevel(Level.INFO);
		else
			logger.setLevel(Level.DEBUG);
		VBeanManager manager = new VBeanManager();

		DataBean dataBean = (DataBean) req.req.getSession().getAttribute("dataBean");
		if (dataBean == null) {
			dataBean = new DataBean();
			req.req.getSession().setAttribute("dataBean", dataBean);
		}
		logger.debug("VDisplayImpl begin getbyreq....................");
		VResponse rs = manager.getVController().getResultByReq(req);
		logger.debug("VDisplayImpl after getbyreq.................... rep=" + rs);
		String repType = req.getParameter("repType");
		// rep2xml marks the response as Ajax before the error test below, so such responses are
		// forwarded even with a non-zero code.
		if (repType != null && repType.equals("rep2xml")) {
			rs.setAjax(true);
		}

		// Throws only when all four conditions hold: the code is not 0, a message is present, it
		// holds no XML prolog, and the response is not Ajax. For example, code 3 with message 'x'
		// throws 'error code=3 x'.
		if (rs.getRCode() != 0 && rs.getmsg() != null && rs.getmsg().indexOf("<?xml") == -1 && !rs.ifAjax()) {
			dataBean.setData("vo_id", req.getParameter("vo_id"));
			dataBean.setData("VResponse", rs);
			throw new Exception("error code=" + rs.getRCode() + " " + rs.getmsg());
		} else {
			dataBean.setData("vo_id", req.getParameter("vo_id"));
			dataBean.setData("VResponse", rs);
			String forward = "";
			String ifAjaxResp = req.getParameter("ifAjaxResp");
			logger.debug("repType=" + req.getParameter("repType"));
			if (ifAjaxResp != null && ifAjaxResp.equals("true")) {
				rs.setXMLmsg(rs.getmsg());
				forward = "/jsp/WriteXML.jsp";
			} else if (repType != null && repType.trim().length() != 0) {
				if (repType.equals("rep2xml")) {
					rs.setXMLmsg(rs.getmsg());
					forward = "/jsp/WriteXML.jsp";
				} else if (repType.equals("xml")) {
					forward = "/jsp/WriteXML.jsp";
				} else if (repType.equals("xml2")) {
					forward = "/jsp/WriteXML.jsp";
				} else if (repType.equals("ackjsp")) {
					forward = req.getParameter("ackjsp");
					if (forward == null) {
						throw new Exception("未定义的ackjsp");
					}
					// The caller-supplied page must pass isPublicPath before it becomes a
					// dispatcher target.
					if (!isPublicPath(forward)) {
						throw new Exception("无效的ackjsp");
					}
				} else {
					forward = "/jsp/WriteXML.jsp";
				}
			} else {
				forward = resolveForward(req.qc, req);
			}
			req.getReq().getSession().setAttribute("RESPONSE", rs.getmsg());

			if (logger.isDebugEnabled()) {
				logger.debug("VDisplayImpl forward to " + forward);
			}
			PrintWriter pw = null;
			req.req.getSession().getServletContext().getRequestDispatcher(forward).forward(req.req, req.res);
			logger.debug("VDisplayImpl forwarded");
			return;
		}
	}

	/**
	 * Accepts a path only if it starts with '/' and none of its segments is '..', WEB-INF or
	 * META-INF in any case. Segments are checked after dropping the query string, turning
	 * backslashes into slashes and cutting ';' parameters. For example, '/a/..;x/b.jsp' is refused
	 * because one segment reads '..'.
	 */
	private static boolean isPublicPath(String path) {
		if (!path.startsWith("/")) {
			return false;
		}
		int q = path.indexOf('?');
		String p = (q == -1 ? path : path.substring(0, q)).replace('\\', '/');
		for (String seg : p.split("/")) {
			int sc = seg.indexOf(';');
			String name = sc == -1 ? seg : seg.substring(0, sc);
			if (name.equals("..") || name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Without a forward parameter, or when no 'forward' config entry has a matching code, the
	 * query config's default ack page is returned; a match returns that entry's ack value instead.
	 */
	private String resolveForward(QueryConfig qc, VRequest req) throws Exception {
		String forwardid = req.getParameter("forward");
		if (forwardid == null) {
			return qc.getAckJsp();
		}
		String s;
		qc.beginGetConfig("forward");
		while (qc.fetchOneCondition() != null) {
			s = qc.getConfigValue("code");
			if (s != null && s.equals(forwardid)) {
				return qc.getConfigValue("ack");
			}
		}
		qc.endGetConfig();
		return qc.getAckJsp();

	}
}
