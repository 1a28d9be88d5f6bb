package com.valbetro.v.web;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The V servlet (/VAck2, reached through Dispatcher's /vack): every V request goes through
 * DisplayHandler; errors go to /error.jsp with ERRMSG in the session.
 */
public class VAck2 extends HttpServlet {
	static Logger log = Logger.getLogger(VAck2.class.getName());
	static int requestCount = 0;
	private ServletConfig config;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.config = config;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			log.debug("vack requestUrl=" + request.getRequestURL() + " vo_id=" + request.getParameter("vo_id")
					+ " remoteAddr=" + request.getRemoteAddr());
			int count;
			synchronized (VAck2.class) {
				count = requestCount++;
			}
			log.debug("->here count=" + count);
			VRequest vr = new VRequest(request, response);
			vr.setServletConfig(this.config);
			new DisplayHandler().handle(vr);
		} catch (Exception e) {
			log.error("VAck err!" + e.getMessage());
			try {
				request.getSession().setAttribute("ERRMSG", e.getMessage());
				request.getSession().getServletContext().getRequestDispatcher("/error.jsp").forward(request, response);
			} catch (Exception e1) {
				log.error("VAck2 err!" + e1.getMessage());
			}
		}
	}
}
