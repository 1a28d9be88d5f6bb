package com.valbetro.b.b.web;

import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.IVRCallServerI;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.voice.server.MsgServerThread;

import java.io.File;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The vo_ids posted to the web node with vtype B: each hands the posted request on to the
 * worker thread that does the work.
 */
public class BSerW implements VBizExecuterI {
	static Logger log = Logger.getLogger(BSerW.class.getName());

	public int execute(VRequest req, VResponse rep) throws Exception {
		String voId = req.getParameter("vo_id");
		log.debug("BSerW vo_id=" + voId);
		if ("sendIVR".equals(voId)) {
			IVRCallServerI ivr = (IVRCallServerI) VBeanManager.getServerByName("IVRCallServerThread");
			if (ivr == null)
				return fail(rep, "IVRCallServerThread not started");
			ivr.addCR(toCRequest(req));
		} else if ("sendMail".equals(voId) || "sendMsgFile".equals(voId) || "sndFaxsnd2V".equals(voId)
				|| "sndFaxrcv2V".equals(voId)) {
			MsgServerThread msg = (MsgServerThread) VBeanManager.getServerByName("ComMsgThread");
			if (msg == null)
				return fail(rep, "ComMsgThread not started");
			CRequest cr = toCRequest(req);
			if ("sendMail".equals(voId))
				msg.queueMailRequest(cr);
			else if ("sendMsgFile".equals(voId))
				msg.queueMsgfileRequest(cr);
			else {
				if ("sndFaxrcv2V".equals(voId))
					cr.setParameter("file0", saveFax(req));
				msg.queueFaxReceive(cr);
			}
		} else {
			throw new Exception("invalid vo_id=" + voId);
		}
		rep.setRCode(0);
		rep.setXMLmsg("执行成功");
		return 0;
	}

	static int fail(VResponse rep, String error) {
		rep.setRCode(-1);
		rep.setXMLerror(error);
		return -1;
	}

	/**
	 * A received fax the CTI node uploads: saved in the "fax" folder of the attachments, its name
	 * given back.
	 */
	static String saveFax(VRequest req) throws Exception {
		SmartUpload su = new SmartUpload();
		su.initialize(req.servletConfig, req.req, req.res);
		su.upload();
		File dir = new File(SysPara.attachPath, "fax");
		dir.mkdirs();
		su.save(dir.getPath() + File.separator);
		return su.getFiles().getFile(0).getFileName();
	}

	/**
	 * Every posted parameter, as the worker threads read their requests.
	 */
	static CRequest toCRequest(VRequest req) {
		CRequest cr = new CRequest();
		Enumeration names = req.req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			cr.setParameter(name, req.getParameter(name));
		}
		return cr;
	}
}
