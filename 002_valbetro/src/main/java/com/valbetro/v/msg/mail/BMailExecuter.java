package com.valbetro.v.msg.mail;

import com.valbetro.display.web.MailSender;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.msg.common.MsgFileManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The "BEmail" executer, bulk mail as BSmsExecuter sends bulk SMS: a receiver file
 * &lt;id&gt;_&lt;attempt&gt;_0.txt in the "mail" folder of fo_bmsg (rows with receiver and id)
 * is sent once its msg row (type 6, id_msg = id) is due, with that row's title and memo. The
 * results go to &lt;id&gt;_&lt;attempt&gt;.log, _1.txt (sent) and _3.txt (failed), the failures
 * to the next attempt's file while attempts remain, and the row's state is updated. One file a
 * call.
 */
public class BMailExecuter implements MsgExecuterI {
	static Logger log = Logger.getLogger(BMailExecuter.class.getName());
	MailSender sender = null;
	MsgFileManager files = null;

	public void runSendOnce() {
		try {
			if (files == null) {
				files = new MsgFileManager();
				files.init("mail", "fo_bmsg");
			}
			String[] names = files.listFiles();
			for (int i = 0; names != null && i < names.length; i++) {
				String id = files.getBid(names[i]);
				String attempt = files.getSeq(names[i]);
				if (id == null)
					continue;
				ArrayList rows = MailExecuter.dueRows("6", id);
				if (rows.size() == 0)
					continue;
				MyHashMap row = (MyHashMap) rows.get(0);
				if (sender == null) {
					sender = new MailSender();
					sender.initSession();
				}
				ArrayList receivers = (ArrayList) files.readRows(names[i]).get(0);
				ArrayList ok = new ArrayList(), bad = new ArrayList();
				for (int j = 0; j < receivers.size(); j++) {
					MyHashMap cc = (MyHashMap) receivers.get(j);
					String msg = MailExecuter.send(sender, row, cc.get2("receiver"));
					cc.put("msg", msg);
					("_OK_".equals(msg) ? ok : bad).add(cc);
				}
				files.writeRows(id + "_" + attempt + ".log", receivers);
				files.writeRows(id + "_" + attempt + "_1.txt", ok);
				files.writeRows(id + "_" + attempt + "_3.txt", bad);
				int n = Integer.valueOf(attempt).intValue();
				int retry = row.get2("retry_cnt").trim().length() == 0 ? 0 : Integer.valueOf(row.get2("retry_cnt")).intValue();
				if (bad.size() > 0 && n <= retry)
					files.writeRows(id + "_" + (n + 1) + "_0.txt", bad);
				files.finishFile(names[i]);

				DoRequestI doReq = new DoRequestLocal("do_msg");
				doReq.setParameter("action", "updateByIndexField");
				doReq.setParameter("indexId", id);
				doReq.setParameter("id_msg", id);
				doReq.setParameter("id_msg_state", bad.size() == 0 ? "1" : n <= retry ? "2" : "3");
				doReq.setParameter(bad.size() == 0 ? "date_sent" : "date_fail", DateHelper.getCurDate());
				doReq.setParameter(bad.size() == 0 ? "time_sent" : "time_fail", DateHelper.getCurTime());
				doReq.setParameter("msg", row.get2("msg") + "第" + n + "次成功:" + ok.size() + "个,失败:" + bad.size() + "个;");
				new DoService().execute(doReq, new DoResponse());
				return;
			}
		} catch (Exception e) {
			log.error(" BMailExecuter:runSendOnce:" + e);
		}
	}

	public void addMsgDB(CRequest req) {
	}

	public void addRcvMsgDB(CRequest req) {
	}

	public void runSendOnce(Object o1, Object o2) {
	}

	public void runRcvOnce() {
	}

	public String getBal() {
		return null;
	}
}
