package com.valbetro.v.msg.mail;

import com.valbetro.b.b.web.AP;
import com.valbetro.display.web.MailSender;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The "Email" executer: a queued mail (fastMail, MsgServerThread.queueMail) becomes an outgoing
 * msg row of type 5 (receiver, title, memo, if_bcc, schedule, retry_cnt); runSendOnce sends the
 * rows that are due through MailSender and marks them as the SMS rows are marked: 1 sent, 2 to
 * send again, 3 failed once fail_cnt reaches retry_cnt.
 */
public class MailExecuter implements MsgExecuterI {
	static Logger log = Logger.getLogger(MailExecuter.class.getName());
	static final String TYPE = "5";
	MailSender sender = null;
	DoService doService = new DoService();
	QueryService queryService = new QueryService();

	public void addMsgDB(CRequest req) {
		try {
			DoRequestI doReq = new DoRequestLocal("do_msg");
			doReq.setParameter("action", "Insert");
			doReq.setParameter("id_msg", "自动");
			doReq.setParameter("id_msg_type", TYPE);
			doReq.setParameter("id_msg_inout", "0");
			doReq.setParameter("id_msg_state", "0");
			doReq.setParameter("if_bcc", "1".equals(req.getParameter("if_bcc")) ? "1" : "0");
			doReq.setParameter("id_area", req.getParameter("id_area") == null ? "10010101" : req.getParameter("id_area"));
			doReq.setParameter("id_oper", req.getParameter("id_oper") == null ? "1000" : req.getParameter("id_oper"));
			doReq.setParameter("cust_id", "1000");
			doReq.setParameter("date_submit", DateHelper.getCurDate());
			doReq.setParameter("time_submit", DateHelper.getCurTime());
			doReq.setParameter("date_schedule", req.getParameter("date_schedule"));
			doReq.setParameter("time_schedule", req.getParameter("time_schedule"));
			doReq.setParameter("retry_cnt", req.getParameter("retry_cnt") == null ? String.valueOf(AP.mailRetry) : req.getParameter("retry_cnt"));
			doReq.setParameter("fail_cnt", "0");
			doReq.setParameter("receiver", req.getParameter("receiver"));
			doReq.setParameter("title", req.getParameter("title"));
			doReq.setParameter("memo", req.getParameter("memo"));
			doService.execute(doReq, new DoResponse());
		} catch (Exception e) {
			log.error("add mail MsgDB to DB error: " + e);
		}
	}

	/**
	 * Rows of state 0 or 2 whose schedule (date and time) is before now.
	 */
	static ArrayList dueRows(String type, String idMsg) throws Exception {
		QueryRequestI req = new QueryRequestLocal("qo_msg");
		req.setParameter("id_msg_inout", "0");
		req.setParameter("id_msg_type", type);
		req.setParameter("_log_", "0");
		req.setParameter("id_msg_state_submit", "0");
		req.setParameter("id_msg_state_waitresend", "2");
		if (idMsg != null)
			req.setParameter("id_msg", idMsg);
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(req).get(0);
		String now = DateHelper.getCurDate() + " " + DateHelper.getCurTime();
		ArrayList due = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap row = (MyHashMap) rows.get(i);
			if ((row.get2("date_schedule") + " " + row.get2("time_schedule")).compareTo(now) < 0)
				due.add(row);
		}
		return due;
	}

	static String send(MailSender sender, MyHashMap row, String receiver) {
		sender.reset();
		sender.setSubject(row.get2("title"));
		sender.setBody(row.get2("memo"));
		sender.setRecipients(receiver);
		sender.setBccFlag(row.get2("if_bcc"));
		return sender.send();
	}

	public void runSendOnce() {
		try {
			ArrayList rows = dueRows(TYPE, null);
			if (rows.size() == 0)
				return;
			if (sender == null) {
				sender = new MailSender();
				sender.initSession();
			}
			for (int i = 0; i < rows.size(); i++) {
				MyHashMap row = (MyHashMap) rows.get(i);
				String msg = send(sender, row, row.get2("receiver"));
				log.debug("sendOneMail id_msg=" + row.get2("id_msg") + " msg=" + msg);
				updateSendResult(msg, row);
			}
		} catch (Exception e) {
			log.error(" MailExecuter:runSendOnce:" + e);
		}
	}

	private void updateSendResult(String msg, MyHashMap row) throws Exception {
		DoRequestI doReq = new DoRequestLocal("do_msg");
		doReq.setParameter("action", "updateByIndexField");
		doReq.setParameter("indexId", row.get2("id_msg"));
		doReq.setParameter("id_msg", row.get2("id_msg"));
		if (msg != null && msg.startsWith("_OK_")) {
			doReq.setParameter("id_msg_state", "1");
			doReq.setParameter("date_sent", DateHelper.getCurDate());
			doReq.setParameter("time_sent", DateHelper.getCurTime());
		} else {
			int retry = row.get2("retry_cnt").trim().length() == 0 ? 0 : Integer.valueOf(row.get2("retry_cnt")).intValue();
			int fail = row.get2("fail_cnt").trim().length() == 0 ? 0 : Integer.valueOf(row.get2("fail_cnt")).intValue();
			if (fail >= retry) {
				doReq.setParameter("id_msg_state", "3");
			} else {
				doReq.setParameter("id_msg_state", "2");
				doReq.setParameter("fail_cnt", String.valueOf(fail + 1));
			}
			doReq.setParameter("date_fail", DateHelper.getCurDate());
			doReq.setParameter("time_fail", DateHelper.getCurTime());
		}
		if (msg != null && msg.length() > 120)
			msg = msg.substring(0, 120);
		doReq.setParameter("msg", msg);
		doService.execute(doReq, new DoResponse());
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
