package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryAck2;
import com.valbetro.v.web.VResponse;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * /foAck2 (reached through Dispatcher's /foAck): reads or updates the INI file named by fo_id
 * through FoService. Over HTTP the file is always the one the fo config names.
 */
public class FoAck2 extends HttpServlet {
	static Logger log = Logger.getLogger(FoAck2.class.getName());

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		VResponse rs = new VResponse(0);
		QueryConfig qc = null;
		try {
			String foId = request.getParameter("fo_id");
			FoRequestLocal fr = new FoRequestLocal(foId);
			for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				// the request's own fields are no data of the file
				if (!"|_filename_|fo_id|repType|ifAjax|ifAjaxResp|".contains("|" + name + "|"))
					fr.setParameter(name, request.getParameter(name));
			}
			qc = SysPara.loadFoConfig(foId);
			FoResponse fp = new FoResponse();
			new FoService().execute(fr, fp);
			rs.setData("ArrayList", fp.getParameter("ArrayList"));
			rs.setmsg("执行成功");
		} catch (Exception e) {
			log.error("foAck2 error " + e);
			rs.setRCode(-1);
			rs.setmsg(String.valueOf(e.getMessage()));
		}
		QueryAck2.reply(request, response, qc, rs);
	}
}
