/*
 * Renders a request's result. dispatch gets a VResponse from the controller and stores it, with
 * the vo_id parameter, in the session's DataBean. It then forwards to a JSP: ajax callers asking
 * for XML go to WriteXML.jsp, and all others go to the page configured for the "forward"
 * parameter, or to the default ack page.
 */
package com.valbetro.display.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.DataBean;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class VDisplay {
	ArrayList pending = null;
	static Logger logger = Logger.getLogger(VDisplay.class.getName());

	public VDisplay() {

	}

	public void handle(VRequest context) throws Exception {
		dispatch(context);
	}

	public void dispatch(VRequest context) throws Exception{
		VBeanManager manager = new VBeanManager();

		// make sure the session holds a dataBean
		DataBean dataBean = (DataBean)context.req.getSession().getAttribute("dataBean");
		
		if(dataBean == null) {
			dataBean = new DataBean();
			context.req.getSession().setAttribute("dataBean", dataBean);
		}
		
		VResponse response = manager.getVController().getResultByReq(context);
		// a non-XML error of a non-ajax request is raised as an exception
        if (response.getRCode() != 0 && response.getmsg() != null && response.getmsg().indexOf("<?xml") == -1 && !response.ifAjax()) {
        	// The values are stored before the throw, so the session holds this response on the
        	// error path too.
        	dataBean.setData("vo_id", context.getParameter("vo_id"));
			dataBean.setData("VResponse", response);
    		throw new Exception("error code="+response.getRCode()+" "+response.getmsg());
        }
		dataBean.setData("vo_id", context.getParameter("vo_id"));
		dataBean.setData("VResponse", response);

		String ifAjaxResp = "";
		String forwardJsp;
		ifAjaxResp = context.getParameter("ifAjaxResp");
		if (ifAjaxResp != null && ifAjaxResp.equals("true")) {
			// Copies the message into the response's XML message before forwarding to
			// WriteXML.jsp.
			response.setXMLmsg(response.getmsg());
			forwardJsp = "/jsp/WriteXML.jsp";
		} else {
			forwardJsp = resolveForwardTarget(context.qc, context);
		}

		// The message is stored in the session under "RESPONSE" on both forward paths.
		context.getReq().getSession().setAttribute("RESPONSE", response.getmsg());

		logger.debug("VDisplayImpl forward to " + forwardJsp);
		javax.servlet.RequestDispatcher dispatcher = null;
		dispatcher = context.req.getSession().getServletContext().
		getRequestDispatcher(forwardJsp); 
		dispatcher.forward(context.req, context.res);

	}

	private String resolveForwardTarget(QueryConfig config, VRequest context) throws Exception {
		String code = "";
		code = context.getParameter("forward");
		// With no forward parameter, the config lookup is skipped and the default ack page is
		// used.
		if(code==null) return config.getAckJsp();
		config.beginGetConfig("forward");

		// look up the "ack" page configured for the requested forward code
		String cur;
		while (true) {
			// The first entry whose code equals the parameter supplies its "ack" page. A null from
			// fetchOneCondition ends the scan and falls back to the default ack page.
			cur = config.fetchOneCondition();
			if (cur == null) {
				config.endGetConfig();
				cur = config.getAckJsp();
				break;
			} else {
				String jspCode = config.getConfigValue("code");
				if (jspCode != null && jspCode.equals(code)) {
					cur = config.getConfigValue("ack");
					break;
				}
			}
		}
		return cur;
	}
}
