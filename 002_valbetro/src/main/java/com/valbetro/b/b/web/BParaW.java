package com.valbetro.b.b.web;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.voice.common.PhoneManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The look-ups the CTI node asks the web node for (vtype BPara or Para), and the operators'
 * reload (reloadPhoneManager) the web node asks the CTI node for after a sign-on with a channel.
 */
public class BParaW implements VBizExecuterI {
	static Logger log = Logger.getLogger(BParaW.class.getName());

	public int execute(VRequest req, VResponse rep) throws Exception {
		String voId = req.getParameter("vo_id");
		log.debug("BParaW vo_id=" + voId);
		if ("getCommonXML".equals(voId))
			return getCommonXML(req, rep);
		if ("reloadPhoneManager".equals(voId)) {
			PhoneManager.Reload();
			rep.setRCode(0);
			rep.setXMLmsg("执行成功");
			return 0;
		}
		ArrayList rows;
		if ("getDBOper".equals(voId)) {
			rows = query("dm_oper", null);
		} else if ("getRuleAcd".equals(voId)) {
			rows = query("rule_acd", null);
		} else if ("getShortPhone".equals(voId)) {
			rows = query("qo_fastsql", "select * from shortphone  where id_type=0");
		} else if ("getSerNo".equals(voId)) {
			rows = getSerNo();
		} else {
			throw new Exception("invalid vo_id=" + voId);
		}
		rep.setData("ArrayList", rows);
		rep.setRCode(0);
		rep.setmsg("执行成功");
		return 0;
	}

	/**
	 * The rows of the query as QueryService gives them: the row list is element 0.
	 */
	ArrayList query(String queryId, String statement) throws Exception {
		QueryRequestLocal qr = new QueryRequestLocal(queryId);
		if (statement != null)
			qr.setParameter("_statement_", statement);
		return new QueryService().getMultipleRows(qr);
	}

	/**
	 * One row whose ser_no is the greatest call-record serial number so far, 1 when there is none;
	 * the CTI node numbers its calls on from it.
	 */
	ArrayList getSerNo() throws Exception {
		ArrayList all = (ArrayList) query("qo_fastsql", "select ser_no from cust_call").get(0);
		long max = 1;
		for (int i = 0; i < all.size(); i++) {
			String s = ((MyHashMap) all.get(i)).get2("ser_no");
			if (s.matches("[0-9]{1,18}") && Long.parseLong(s) > max)
				max = Long.parseLong(s);
		}
		MyHashMap row = new MyHashMap();
		row.put("ser_no", String.valueOf(max));
		ArrayList one = new ArrayList();
		one.add(row);
		ArrayList rows = new ArrayList();
		rows.add(one);
		return rows;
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
		rep.setCharset("UTF-8");
		rep.setmsg(new String(b, "UTF-8"));
		return 0;
	}
}
