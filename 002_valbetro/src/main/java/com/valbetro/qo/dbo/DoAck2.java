package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryAck2;
import com.valbetro.v.web.VResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * /doAck2 (reached through Dispatcher's /doAck): runs the insert or update named by do_id with
 * the posted values through DoService.
 */
public class DoAck2 extends HttpServlet {
	static Logger log = Logger.getLogger(DoAck2.class.getName());

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		VResponse rs = new VResponse(0);
		QueryConfig qc = null;
		try {
			DoRequestHttp dr = new DoRequestHttp(request, response);
			qc = dr.getDoConfig();
			int n = new DoService().execute(dr, new DoResponse());
			rs.setmsg("执行成功 " + n);
		} catch (Exception e) {
			log.error("doAck2 error " + e);
			rs.setRCode(-1);
			rs.setmsg(String.valueOf(e.getMessage()));
		}
		QueryAck2.reply(request, response, qc, rs);
	}
}
