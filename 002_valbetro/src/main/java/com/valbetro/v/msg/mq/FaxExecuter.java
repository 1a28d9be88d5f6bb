/*
 * Queues outgoing faxes as rows in the message store, submits the rows that are due through a
 * FaxSender, and writes results and received faxes back into the same store. addMsgDB splits a
 * receiver list and inserts one outgoing row per number. runSendOnce selects the due outgoing rows
 * and passes each to sendFax and then updateSendResult. Later results arrive through addRcvMsgDB,
 * which either sets a row's final state through updateRcvResult or inserts an incoming fax and
 * pushes area notifications to a VDBServerThread. The sender, the VDBServerThread and the two
 * service objects are fields shared by all these calls.
 */
package com.valbetro.v.msg.mq;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.voice.server.VDBServerThread;
import com.valbetro.v.web.VBeanManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FaxExecuter implements MsgExecuterI {
	static Logger logger = Logger.getLogger(FaxExecuter.class.getName());
	/**
	 * Created lazily by runSendOnce. Its per-fax fields are overwritten for each message, so one
	 * instance serves a whole batch.
	 */
	FaxSender sender = null;
	/**
	 * Looked up by name from VBeanManager on the first received-fax notification and reused
	 * afterwards.
	 */
	VDBServerThread vdbServer = null;
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	public FaxExecuter() {

	}

	public void runRcvOnce(){};
	public void runSendOnce(Object d1, Object s1_8){};
	public void initSender() {
		sender = new FaxSender();
	}
	public String getBal() {
		return null;
	}
	/**
	 * Meant to be called repeatedly; each call handles every outgoing fax row that is due at that
	 * moment.
	 */
	public void runSendOnce() {
		try {
			if (sender == null) {
				initSender();
			}
			if (sender == null) {
				logger.error("FaxExecuter:sender 没有初始化");
				return;
			}

			QueryService o = new QueryService();
			// Selects only rows with id_msg_inout 0 and id_msg_type 2, the same codes that
			// insertSingleMsg writes.
			QueryRequestI icr = new QueryRequestLocal("qo_msg");
			icr.setParameter("id_msg_inout", "0");
			icr.setParameter("id_msg_type", "2");
			icr.setParameter("_log_", "0");

			// Both branches build the same condition and differ only in the null test on msg. By
			// SQL precedence it reads: state 2, or state 0 with an empty or null msg; and either
			// scheduled today before the current time or on an earlier date. A state 0 row is
			// picked only while msg is empty, so the text updateSendResult writes after a submit
			// keeps the row from being sent again. State 3 rows are never picked.
			if(AP.dbType.equals("mssql")){
				icr.setParameter("_additional_con_",
						"(id_msg_state=2"+
						" or  id_msg_state=0 and (len(msg)=0 or msg is null ) ) and (date_schedule= '"
								+ DateHelper.getCurDate() + "'" +
												" and time_schedule <  '"
								+ DateHelper.getCurTime() + "' " +
												"or date_schedule < '"
								+ DateHelper.getCurDate() + "')");
			}else{
				icr.setParameter("_additional_con_",
						"(id_msg_state=2"+
						" or  id_msg_state=0 and (len(msg)=0 or isnull( msg)  ) ) and (date_schedule= '"
								+ DateHelper.getCurDate() + "'" +
												" and time_schedule <  '"
								+ DateHelper.getCurTime() + "' " +
												"or date_schedule < '"
								+ DateHelper.getCurDate() + "')");
			}
			// Element 0 of the result holds the row list, and each row is a MyHashMap.
			ArrayList tempMsgDB = (ArrayList) (o.getMultipleRows(icr).
											   get(0));
			if (tempMsgDB.size() == 0) {
				return;
			} else {
				int len1 = tempMsgDB.size();
				// init must run before any send, because FaxSender.send uses the HTTP poster and
				// the FileBean that init creates.
				if(len1>0) sender.init();
				// One request object is reused; both keys are overwritten on every row before
				// updateSendResult reads them.
				CRequest req = new CRequest();
				for (int i = 0; i < len1; i++) {
					MyHashMap msgHashTable1 = (MyHashMap) (tempMsgDB.get(i));
					// FaxSender.send catches its own exceptions and returns them as text, so a bad
					// row normally yields a failure message rather than ending the loop.
					String msg = sendFax(msgHashTable1);
					logger.debug("sendOneFax id_msg=" +
								 msgHashTable1.get2("id_msg") + " msg=" + msg);
					req.setParameter("msg",msg);
					req.setParameter("id_msg",msgHashTable1.get2("id_msg"));
					updateSendResult(req);
				}
				if(len1 >0) sender.finish();
			}

		}
		catch (Exception e) {
			logger.error(" FaxExecuter:runSendOnce:"+e);
			sender.finish();
		}
	}

	private String sendFax(MyHashMap msgHashTable) throws Exception{
		// reset clears only the file, phone and id. Speed and page range are replaced by
		// setSendOptions on every call, so no value carries over from the previous row.
		sender.reset();
		sender.setFileName(msgHashTable.get2("file0"));
		sender.setPhone(msgHashTable.get2("receiver"));
		// d1, s1_8 and s2_8 are the columns that insertSingleMsg filled from speed, startPage and
		// endPage.
		sender.setSendOptions(msgHashTable.get2("d1"),msgHashTable.get2("s1_8"),msgHashTable.get2("s2_8"));
		sender.setMsgId(msgHashTable.get2("id_msg"));
		return sender.send();
	}
	/**
	 * 根据提交结果，更新消息库
	 * @param req CRequest
	 */
	public void updateSendResult(CRequest req) {
		// Re-reads the row by id_msg to get retry_cnt and fail_cnt, then updates it by index
		// field. A missing row is only logged.
		try {
			QueryRequestI icr =
					 new QueryRequestLocal("qo_msg");

			String id_msg = (String)req.getParameter("id_msg");
			icr.setParameter("id_msg", id_msg);

			ArrayList list = (ArrayList) (queryService.getMultipleRows(icr).
										  get(0));
			if (list.size() == 0) {
				logger.error("update fax rcv MsgDB to DB error:cant find id_msg=" +
							 req.getParameter("id_msg"));
				return;
			}
			MyHashMap msgDB = (MyHashMap) list.get(0)  ;

			String msg = "";

			DoRequestI doReq = new DoRequestLocal("do_msg");
			DoResponse doRes = new DoResponse();

			doReq.setParameter("action", "updateByIndexField");
			doReq.setParameter("indexId", id_msg);
			doReq.setParameter("id_msg", id_msg);
			msg = (String)req.getParameter("msg");
			// A result starting with _OK_ only replaces the text. id_msg_state is left as it was,
			// so the row keeps its state until updateRcvResult records the delivery result.
			if (msg != null && msg.startsWith("_OK_")) {
				msg="提交传真服务器成功";
			}
			else {
				msg="提交传真服务器失败:"+msg;
				// Blank counters count as 0, and a non-numeric counter throws, so the whole update
				// is only logged. Example: retry_cnt 3 and fail_cnt 1 give state 2 and fail_cnt 2,
				// so the row is retried on a later run. At fail_cnt 3 the state becomes 3 and the
				// count stays. With a blank retry_cnt the first failure already gives state 3,
				// because 0 >= 0.
				int retry_cnt = (msgDB.get2("retry_cnt").trim().
								 length() == 0) ? 0 :
					Integer.valueOf(msgDB.get2("retry_cnt")).intValue();
				int fail_cnt = (msgDB.get2("fail_cnt").trim().
								length() == 0) ? 0 :
					Integer.valueOf(msgDB.get2("fail_cnt")).intValue();
				if (fail_cnt >= retry_cnt) {
					doReq.setParameter("id_msg_state", "3");
				}
				else {
					doReq.setParameter("id_msg_state", "2");
					doReq.setParameter("fail_cnt",
									   String.valueOf(fail_cnt + 1));
				}
				doReq.setParameter("date_fail", DateHelper.getCurDate());
				doReq.setParameter("time_fail", DateHelper.getCurTime());
			}
			logger.debug("msg=" + msg);
			if(msg !=null){
				// Removes the full exception class name before the shorter java token, then strips
				// single quotes, so the stored text carries no quote characters.
				msg = msg.replaceAll("java.lang.Exception","").replaceAll("java","").
						replaceAll("\\'","").replaceAll("'","");
			}
			doReq.setParameter("msg", msg);
			doService.execute(doReq, doRes);
		}
		catch (Exception e) {
			logger.error("update fax send MsgDB to DB error: "+e);
		}

	}

	/**
	 * 只处理一个号码的传真，使用一个CRequest数据
	 * @param msgHashTable CRequest
	 */
	private void insertSingleMsg(CRequest msgHashTable) {
		// Each call inserts one queued outgoing fax row. The number to dial comes from
		// receiverOne, which addMsgDB sets.
		try {
			DoRequestI doReq = new DoRequestLocal("do_msg");
			DoResponse doRes = new DoResponse();

			doReq.setParameter("action", "Insert");
			doReq.setParameter("id_msg", "自动");
			doReq.setParameter("id_msg_type", "2");
			doReq.setParameter("id_msg_inout", "0");
			doReq.setParameter("id_msg_state", "0");
			// id_area and id_oper fall back to fixed codes when the request lacks them.
			if(msgHashTable.getParameter("id_area")==null){
				doReq.setParameter("id_area", "10010101");
			}else{
				doReq.setParameter("id_area", msgHashTable.getParameter("id_area"));
			}
			if(msgHashTable.getParameter("id_oper")==null){
				doReq.setParameter("id_oper", "1000");
			}else{
				doReq.setParameter("id_oper", msgHashTable.getParameter("id_oper"));
			}
			boolean getCustIdFromDB = false;
			// 根据号码(receiverOne)确定cust_id,contact
			String phone= (String) msgHashTable.getParameter("receiverOne");
			// When receiverOne is present, the customer comes from the phone lookup and any
			// cust_id or contact in the request is ignored. getCustIdByPhone never returns null,
			// so get2 is always called on a map.
			if(phone!=null){
				MyHashMap cust = getCustIdByPhone(phone);
				doReq.setParameter("cust_id", cust.get2("cust_id"));
				doReq.setParameter("contact", cust.get2("contact"));

				getCustIdFromDB=true;
			}

			if(!getCustIdFromDB){
				if(msgHashTable.getParameter("cust_id")==null){
					doReq.setParameter("cust_id", "1000");
				}else{
					doReq.setParameter("cust_id", msgHashTable.getParameter("cust_id"));
				}
				doReq.setParameter("contact", msgHashTable.getParameter("contact"));
			}
			doReq.setParameter("date_submit", DateHelper.getCurDate());
			doReq.setParameter("time_submit", DateHelper.getCurTime());
			doReq.setParameter("date_schedule",
							   msgHashTable.getParameter(
									   "date_schedule"));
			doReq.setParameter("time_schedule",
							   msgHashTable.getParameter(
									   "time_schedule"));
			// retry_cnt defaults to AP.mailRetry and fail_cnt starts at 0. These two counters
			// drive the state changes after each failed submit or delivery.
			doReq.setParameter("retry_cnt",
							   (msgHashTable.getParameter("retry_cnt") == null)?String.valueOf(AP.mailRetry):msgHashTable.getParameter(
									   "retry_cnt"));
			doReq.setParameter("fail_cnt", "0");

			doReq.setParameter("receiver",
							   msgHashTable.getParameter(
									   "receiverOne"));
			doReq.setParameter("other",
							   msgHashTable.getParameter("other"));
			// Speed and page range are stored under d1, s1_8 and s2_8, which sendFax later reads
			// back.
			doReq.setParameter("d1",
							   msgHashTable.getParameter("speed"));
			doReq.setParameter("s1_8",
							   msgHashTable.getParameter("startPage"));
			doReq.setParameter("s2_8",
							   msgHashTable.getParameter("endPage"));
			doReq.setParameter("file0",
							   msgHashTable.getParameter("file0"));

			 doReq.setParameter("memo",msgHashTable.getParameter("memo"));
			doService.execute(doReq, doRes);
		}
		catch (Exception e) {
			logger.error("add fax MsgDB One to DB error: "+e);
		}

	}
	/**
	 * 将要发送的信息插入数据库
	 * @param msgHashTable CRequest
	 */
	public void addMsgDB(CRequest msgHashTable) {
		// The caller's request is modified: receiverOne is set to each number in turn and keeps
		// the last one afterwards. A null receiver inserts nothing; three numbers insert three
		// separate rows.
		try{
			String receiver = (String) (msgHashTable.getParameter("receiver"));
			String phoneList = "";
			if (receiver != null) {
				String[] retList = MySplit.splitSColon(receiver);
				int count = retList.length;
				for (int i = 0; i < count; i++) {
					msgHashTable.setParameter("receiverOne",retList[i]);
					insertSingleMsg(msgHashTable);
				}
			}
		}catch(Exception e){
			logger.error("add fax MsgDB to DB error: "+e);
		}
	}

	private String nullToEmpty(String s0){
		return (s0==null)?"":s0;
	}

	/**
	 * Any lookup failure or missing row yields cust_id 1000 and an empty contact instead of an
	 * exception.
	 */
	private MyHashMap getCustIdByPhone(String phone) throws Exception{
		MyHashMap cust = new MyHashMap();
		try{
			QueryRequestI cr = new QueryRequestLocal("5001");
			cr.setParameter("phone1",phone);
			// Query 5001 is matched on phone1; only one row's values are used.
			cust = queryService.getOneRowValue(cr);
			if(cust==null){
				cust = new MyHashMap();
				cust.put("cust_id","1000");
				cust.put("contact","");
			}
		}catch(Exception e){
			logger.error("getCustIdByPhone error:phone= "+phone+e);
			cust = new MyHashMap();
			cust.put("cust_id","1000");
			cust.put("contact","");
		}
		return cust;
	}

	public void doNothing(){

	}

	/**
	 * inUse为11时更新发送结果，否则将收到的传真存入数据库
	 * @param msgHashTable CRequest
	 */
	public void addRcvMsgDB(CRequest msgHashTable) {
		// Routing depends only on inUse being the string 11. Any other value is treated as a newly
		// received fax.
		if (((String) msgHashTable.getParameter("inUse")).equals(String.valueOf(11))) {
			//发送结果
			updateRcvResult(msgHashTable);
		}
		else {
			//收到新传真
			insertRcvMsg(msgHashTable);
		}
	}

	/**
	 * 根据发送结果，更新消息库
	 * @param req CRequest
	 */
	public void updateRcvResult(CRequest req) {
		// Records the final delivery result for a fax that runSendOnce submitted earlier, keyed by
		// id_msg.
		try {
			QueryRequestI icr =
					 new QueryRequestLocal("qo_msg");

			String id_msg = (String)req.getParameter("id_msg");
			icr.setParameter("id_msg", id_msg);

			ArrayList list = (ArrayList) (queryService.getMultipleRows(icr).
										  get(0));
			if (list.size() == 0) {
				logger.error("update fax rcv MsgDB to DB error:cant find id_msg=" +
							 req.getParameter("id_msg"));
				return;
			}
			MyHashMap msgDB = (MyHashMap) list.get(0)  ;

			String msg = "";
			String msg_state = (String)req.getParameter("msg_state");
			String id_result = (String)req.getParameter("id_result");

			DoRequestI doReq = new DoRequestLocal("do_msg");
			DoResponse doRes = new DoResponse();

			doReq.setParameter("action", "updateByIndexField");
			doReq.setParameter("indexId", id_msg);
			doReq.setParameter("id_msg", id_msg);
			// Only msg_state 1 counts as delivered: the state becomes 1 and the sent date and time
			// are stored. Any other value, including null, goes through the same retry counting as
			// updateSendResult.
			if(msg_state!=null && msg_state.equals("1")){
				msg = "_OK_";
			}else {
				msg="发送失败 id_result="+id_result;
			}
			if (msg != null && msg.startsWith("_OK_")) {
				doReq.setParameter("id_msg_state", "1");
				doReq.setParameter("date_sent", DateHelper.getCurDate());
				doReq.setParameter("time_sent", DateHelper.getCurTime());
			}
			else {
				int retry_cnt = (msgDB.get2("retry_cnt").trim().
								 length() == 0) ? 0 :
					Integer.valueOf(msgDB.get2("retry_cnt")).intValue();
				int fail_cnt = (msgDB.get2("fail_cnt").trim().
								length() == 0) ? 0 :
					Integer.valueOf(msgDB.get2("fail_cnt")).intValue();
				if (fail_cnt >= retry_cnt) {
					doReq.setParameter("id_msg_state", "3");
				}
				else {
					doReq.setParameter("id_msg_state", "2");
					doReq.setParameter("fail_cnt",
									   String.valueOf(fail_cnt + 1));
				}
				doReq.setParameter("date_fail", DateHelper.getCurDate());
				doReq.setParameter("time_fail", DateHelper.getCurTime());
			}
			logger.debug("msg=" + msg);
			if(msg !=null){
				msg = msg.replaceAll("java.lang.Exception","").replaceAll("java","").
						replaceAll("\\'","").replaceAll("'","");
			}
			doReq.setParameter("msg", msg);
			// memo gets the same character stripping as msg; a null memo is passed on as null.
			String memo = (String)req.getParameter("memo");
			if(memo!=null)memo =  memo.replaceAll("java.lang.Exception","").replaceAll("java","").
					replaceAll("\\'","").replaceAll("'","");
			doReq.setParameter("memo", memo);
			doService.execute(doReq, doRes);
		}
		catch (Exception e) {
			logger.error("update fax send MsgDB to DB error: "+e);
		}

	}

	/**
	 * 将收到的传真插入数据库
	 * @param msgHashTable CRequest
	 */
	public void insertRcvMsg(CRequest msgHashTable) {
		// Inserts an incoming row with id_msg_inout 1, then notifies every area configured by
		// AP.faxRcvInform.
		try{
			DoRequestI doReq = new DoRequestLocal("do_msg");
			DoResponseI doRes = new DoResponse();

			doReq.setParameter("action", "Insert");
			doReq.setParameter("id_msg", "自动");
			doReq.setParameter("id_msg_type", "2");
			doReq.setParameter("id_msg_state", "0");
			doReq.setParameter("id_msg_inout", "1");
			doReq.setParameter("sender",msgHashTable.getParameter("sender"));

			if(msgHashTable.getParameter("id_area")==null){
				doReq.setParameter("id_area", "10010101");
			}else{
				doReq.setParameter("id_area", msgHashTable.getParameter("id_area"));
			}
			if(msgHashTable.getParameter("id_oper")==null){
				doReq.setParameter("id_oper", "1000");
			}else{
				doReq.setParameter("id_oper", msgHashTable.getParameter("id_oper"));
			}
			boolean getCustIdFromDB = false;
			// 只有一个发送者号码时，根据号码确定cust_id,contact
			String sender= (String) msgHashTable.getParameter("sender");
			// The customer lookup is used only when the sender string splits into exactly one
			// number. With several numbers, the request's cust_id and contact, or the defaults,
			// are used.
			if(sender !=null) {String[] senders = MySplit.splitSColon(sender);
				if (senders.length == 1) {
					MyHashMap cust = getCustIdByPhone(senders[0]);
					doReq.setParameter("cust_id", cust.get2("cust_id"));
					doReq.setParameter("contact", cust.get2("contact"));
					getCustIdFromDB = true;
				}
			}

			if(!getCustIdFromDB){
				if(msgHashTable.getParameter("cust_id")==null){
					doReq.setParameter("cust_id", "1000");
				}else{
					doReq.setParameter("cust_id", msgHashTable.getParameter("cust_id"));
				}
				doReq.setParameter("contact", msgHashTable.getParameter("contact"));
			}

			String date_submit = DateHelper.getCurDate();
			doReq.setParameter("date_submit", date_submit);
			String time_submit = DateHelper.getCurTime();
			doReq.setParameter("time_submit", time_submit);

			doReq.setParameter("file0",msgHashTable.getParameter("file0"));
			logger.debug("file0="+msgHashTable);

			 String memo = (String)msgHashTable.getParameter("memo");
			// memo is stored only when present and is stripped like message text. The notification
			// below reads the stored value back from doReq.
			if(memo!=null){
				doReq.setParameter("memo",memo.replaceAll("java.lang.Exception","").replaceAll("java","").
					replaceAll("\\'","").replaceAll("'",""));
			}
			doService.execute(doReq, doRes);


			// The key generated by the insert is read from the response after execute and links
			// each notification to the new row.
			String id_msg_generated = doRes.getParameter("id_msg_generated");

			//向faxRcvInform指定的区域发送收到传真通知
			ArrayList id_areas = PhoneManager.getAreaByOpersStr(AP.faxRcvInform);
			// Sends one notification per area, each a fresh CRequest of type 11. nullToEmpty keeps
			// a missing contact, customer or memo from appearing as null in the text.
			for(int m=0;m< id_areas.size();m++){
				CRequest tempMsgHashTable = new CRequest();
				logger.debug("add -vdbServer=" +vdbServer + "----------- id_area="+id_areas.get(m));
				tempMsgHashTable.setParameter("dt_create", DateHelper.getCurDate());
				tempMsgHashTable.setParameter("tm_create", DateHelper.getCurTime());
				tempMsgHashTable.setParameter("id_msg", id_msg_generated);
				tempMsgHashTable.setParameter("id_area", id_areas.get(m));
				tempMsgHashTable.setParameter("id_msg_type", "11");

				tempMsgHashTable.setParameter("title",
								"收到传真"+" "+sender+" "+nullToEmpty(doReq.getParameter("contact")));
				tempMsgHashTable.setParameter("memo",
							   "收到传真，发送者"
							   +sender
							   +"姓名:"+ nullToEmpty(doReq.getParameter("contact"))
							   +" 客户号:"+ nullToEmpty(doReq.getParameter("cust_id"))
							   +" 内容:"+ nullToEmpty(doReq.getParameter("memo")));
					tempMsgHashTable.setParameter("id_area_creator", "10010101");

				// Resolved once and kept in the field. An exception anywhere in this loop is only
				// logged by the outer catch, and the remaining areas are then skipped.
				if (vdbServer == null) {
					vdbServer = (VDBServerThread) VBeanManager.getServerByName("VDBServerThread");
				}
				vdbServer.addMq(tempMsgHashTable);
			}
		}catch(Exception e){
			logger.error("add fax rcv MsgDB One to DB error: "+e);
		}
	}
}
