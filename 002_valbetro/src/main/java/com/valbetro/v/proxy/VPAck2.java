/*
 * Servlet entry point that screens a request by its vo_id parameter, wraps the request, the
 * response and the saved servlet config in a VRequest, and hands it to a new DisplayHandler. Any
 * failure along the way, including a rejected vo_id, is logged. Its message is stored in the
 * session under ERRMSG and the request is forwarded to /error.jsp.
 */
package com.valbetro.v.proxy;

import com.valbetro.v.web.DisplayHandler;
import com.valbetro.v.web.VListener;
import com.valbetro.v.web.VRequest;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VPAck2 extends HttpServlet {
    ArrayList mainal = null;
    static VListener listener = null;
    static Logger log = Logger.getLogger(VPAck2.class.getName());
    /**
     * Shared by all servlet instances and threads, and only read and incremented under the class
     * lock in service, so each request gets a distinct count.
     */
    static int requestCount = 0;
    private ServletConfig config;
    /**
     * Keeps the config so that service can pass it to each request's VRequest.
     */
    public final void init(ServletConfig config) throws ServletException {
         this.config = config;
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String voId = request.getParameter("vo_id");
            log.debug("vpack VoId=" + voId + " "
                      + " remoteUser=" + request.getRemoteUser()
                      + " remoteAddr=" + request.getRemoteAddr()
                     );
            log.debug("vpack requestUrl=" + request.getRequestURL()
                      + " serverletpath=" + request.getServletPath()
                      + "  URI=" + request.getRequestURI()
                      + " queryString=" + request.getQueryString()
                      + " contextpath=" + request.getContextPath()
                      );
            int count;
            // Locking on the class object makes the read-and-increment atomic across concurrent
            // requests, since requestCount++ on its own is not.
            synchronized (VPAck2.class) {
                count = requestCount++;
            }
            log.debug("here count=   " + count + "........................." +
                      count);
            // A missing vo_id passes this check. A present one must match one of the three names,
            // ignoring case, or the request goes straight to the error page.
            if (voId != null && !voId.equalsIgnoreCase("callustop") &&
                !voId.equalsIgnoreCase("fetchDataFromP") &&
                !voId.equalsIgnoreCase("callusByFetcher")) {
                Exception e2 = new Exception("invalid vpack request vo_id=" +
                                             voId);
                throw e2;
            }
            VRequest vr = new VRequest(request,
                                       response);
            vr.setServletConfig(this.config);
            DisplayHandler dh = new DisplayHandler();
            dh.handle(vr);
        } catch (Exception e) {
            log.error("VPAck err!" + e.getMessage());
            // Forwarding can itself fail, for example when the response is already committed. That
            // second failure is only logged, so the client may receive no error page.
            try {
                request.getSession().setAttribute("ERRMSG", e.getMessage());
                request.getSession().getServletContext().getRequestDispatcher("/error.jsp").
                        forward(request,
                                response);
            } catch (Exception e1) {
                log.error("VPAck2 err!" + e1.getMessage());
            }
        }
    }

}
