package com.valbetro.b.b.web;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * The look-ups the CTI node asks the web node for (vtype BPara or Para).
 */
public class BParaW implements VBizExecuterI {
	static Logger log = Logger.getLogger(BParaW.class.getName());

	public int execute(VRequest req, VResponse rep) throws Exception {
		String voId = req.getParameter("vo_id");
		log.debug("BParaW vo_id=" + voId);
		if ("getCommonXML".equals(voId)) {
			return getCommonXML(req, rep);
		}
		throw new Exception("invalid vo_id=" + voId);
	}

	/**
	 * The whole text of the config file named by xmlfile (a file of WEB-INF) as the message.
	 */
	int getCommonXML(VRequest req, VResponse rep) throws Exception {
		String fn = req.getParameter("xmlfile");
		if (fn == null || fn.indexOf('/') != -1 || fn.indexOf('\\') != -1)
			throw new Exception("invalid xmlfile=" + fn);
		File f = new File(ConstantUtil.getCommonConfigURL(fn));
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try {
			int n = 0;
			while (n < b.length)
				n += in.read(b, n, b.length - n);
		} finally {
			in.close();
		}
		rep.setRCode(0);
		rep.setmsg(new String(b, "UTF-8"));
		return 0;
	}
}
