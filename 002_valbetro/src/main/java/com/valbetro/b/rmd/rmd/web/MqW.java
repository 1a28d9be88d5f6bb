package com.valbetro.b.rmd.rmd.web;

import com.valbetro.b.b.web.AP;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.PhoneManager;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * The operator notices (MQ) of the web node, as VDBServerThread and MqExecuter hand them on (an
 * SMS or fax received, a notice the CTI node posts with sendMQ). A notice goes to the seat of its
 * id_area (PhoneManager.getChByArea) as a popMQ request to the CTI node, which writes its title
 * to that agent's pop connection. A notice that finds no seat online waits in pending, which
 * RmdProW tries again.
 */
public class MqW {
	static Logger log = Logger.getLogger(MqW.class.getName());
	static LinkedList pending = new LinkedList();

	public void addMq(CRequest mq) throws Exception {
		if (!pop(mq)) {
			synchronized (pending) {
				pending.addLast(mq);
			}
		}
	}

	/**
	 * True when the seat of the notice's area took it.
	 */
	static boolean pop(CRequest mq) {
		try {
			String ch = PhoneManager.getChByArea((String) mq.getParameter("id_area"));
			if (ch == null || ch.trim().length() == 0)
				return false;
			CRequest cr = new CRequest();
			cr.setParameter("vo_id", "popMQ");
			cr.setParameter("vtype", "V");
			cr.setParameter("repType", "xml");
			cr.setParameter("_secs_", AP.secs);
			cr.setParameter("ch", ch.trim());
			cr.setParameter("msg", mq.getParameter("title"));
			CResponse rep = new MyHttpPost().sendRequest_XML_V1(cr, AP.v2url);
			log.debug("popMQ ch=" + ch + " rep=" + rep.getmsg());
			return rep.getRCode() == 0;
		} catch (Exception e) {
			log.error("popMQ error! " + e + " mq=" + mq);
			return false;
		}
	}
}
