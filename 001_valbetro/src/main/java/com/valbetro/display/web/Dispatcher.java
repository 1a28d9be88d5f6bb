/*
 * Servlet that routes each request by its servlet path to an internal forward: /queryAck, /doAck
 * and /foAck go to the same path with a "2" suffix, /vack goes to /VAck2, and anything else goes
 * to /login.jsp. GET is handled exactly like POST. Each branch returns after its forward. Forward
 * failures are logged, except in the fallback where they are dropped silently, and nothing else is
 * written to the response.
 */
package com.valbetro.display.web;

import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 功能分发
 */

public class Dispatcher extends HttpServlet {
	static Logger log = Logger.getLogger(Dispatcher.class.getName());

	public Dispatcher() {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		ResourceBundle resourceBundle = (ResourceBundle) request.getSession()
				.getAttribute("messages");
		RequestDispatcher rd = null;

		String screen = request.getServletPath();
		// Set before routing so the forwarded target can read which path was first requested.
		request.setAttribute("selectedScreen", screen);
		if (screen == null) {
			log.error("Vdispatcher error! invalid screen=" + screen);
			return;

		}

		if (screen.equals("/queryAck")) {
			rd = null;
			try {
				log.debug("queryack forward" + request.getQueryString());
				rd = getServletContext().getRequestDispatcher("/queryAck2");
				rd.forward(request, response);

			} catch (Exception e) {
				log.error("queryack forward error" + e.getMessage());
			}
			return;
		}

		if (screen.equals("/doAck")) {
			rd = null;
			try {
				log.debug("doack forward" + request.getQueryString());
				rd = getServletContext().getRequestDispatcher("/doAck2");
				rd.forward(request, response);

			} catch (Exception e) {
				log.error("doack forward error" + e.getMessage());
			}
			return;
		}


		if (screen.equals("/foAck")) {
			rd = null;
			try {
				log.debug("foack forward" + request.getQueryString());
				rd = getServletContext().getRequestDispatcher("/foAck2");
				rd.forward(request, response);

			} catch (Exception e) {
				log.error("doack forward error" + e.getMessage());
			}
			return;
		}
    // Only this path is matched ignoring case: /VACK forwards to /VAck2, while /DOACK falls
    // through to /login.jsp.
    if (screen.equalsIgnoreCase("/vack")) {
      rd = null;
      try {
        rd = getServletContext().getRequestDispatcher("/VAck2");
        rd.forward(request, response);

      }
      catch (Exception e) {
        log.error("vack forward error" + e.getMessage());
      }
      return;
    }
		

		// Any unmatched path ends here, and an exception from this forward is ignored without
		// logging.
		log.info("dispaccher ack forward error! invalid screen=" + screen);
		rd = null;
		try {
			rd = getServletContext().getRequestDispatcher("/login.jsp");
			rd.forward(request, response);

		} catch (Exception e) {
		}

	}

}
