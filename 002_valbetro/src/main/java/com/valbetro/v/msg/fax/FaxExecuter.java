/*
 * Records outgoing and incoming fax messages in the message table and drives the sending of queued
 * outgoing faxes. addMsgDB splits the receiver string and inserts one queued row per number.
 * runSendOnce later polls the rows that are due, submits each through a shared FaxSender between
 * init and finish, and records each submission with updateSendStatus. Later reports reach
 * addRcvMsgDB: an inUse of "11" updates the outgoing row's final state through updateRcvStatus,
 * and any other value inserts an incoming fax row and queues a type-11 notice for each informed
 * area. Both status updaters share one retry rule: fail_cnt grows until it reaches retry_cnt, and
 * then the row is set to state 3.
 */
package com.valbetro.v.msg.fax;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.msg.mq.FaxSender;
import com.valbetro.voice.server.VDBServerThread;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FaxExecuter implements MsgExecuterI {
  /**
   * Created on the first runSendOnce call and reused for every row after that, which is why
   * sendFax resets it before each fax.
   */
  FaxSender sender = null;
  DoService doService = new DoService();
  QueryService queryService = new QueryService();

  static Logger log = Logger.getLogger(FaxExecuter.class.getName());

  /**
   * Looked up by name on the first notice that insertRcvFax queues, then cached. If the lookup
   * returns null, it is tried again on the next notice.
   */
  VDBServerThread vdbServer = null;

  public FaxExecuter() {

  }

  public void runRcvOnce() {

  }

  public void runSendOnce(Object o, Object o1) {

  }

  public void initSender() {
    sender = new FaxSender();

  }

  public String getBal() {
    String bal = null;

    return bal;
  }

  /**
   * Makes one pass over the queue. Rows that fail outside the per-row handling stay unchanged and
   * are picked up again on a later pass.
   */
  public void runSendOnce() {
    try {
      if (sender == null)
        initSender();
      if (sender == null) {
        log.error("FaxExecuter:sender 没有初始化");
        return;

      }
      QueryService queryService = new QueryService();
      QueryRequestLocal queryRequestLocal = new QueryRequestLocal("qo_msg");

      // Direction 0 and type 2 match the rows written by insertOutgoingFax, which uses the same
      // codes. Incoming faxes use direction 1.
      queryRequestLocal.setParameter("id_msg_inout", "0");
      queryRequestLocal.setParameter("id_msg_type", "2");
      queryRequestLocal.setParameter("_log_", "0");
      // Selects rows in state 2 (waiting for retry), or in state 0 with an empty msg, which means
      // never submitted. updateSendStatus always writes a non-empty msg. Rows must also have
      // if_bcc 1 and a schedule already past. Example: at 10:00 today, a row scheduled today at
      // 09:30 or on any earlier date qualifies, while today at 10:30 waits.
      String _additional_con_;
      // The two branches differ only in the null test on msg: "msg is null" for mssql and
      // isnull(msg) for other database types.
      if (AP.dbType.equals("mssql")) {
        _additional_con_ =
            "(id_msg_state=2 or id_msg_state=0 and (len(msg)=0 or msg is null ) ) and if_bcc = 1 and (date_schedule= '" +
            DateHelper.
            getCurDate() + "' and time_schedule <  '" + DateHelper.getCurTime() +
            "' or date_schedule < '" + DateHelper.getCurDate() + "')";
      }
      else {
        _additional_con_ =
            "(id_msg_state=2 or  id_msg_state=0 and (len(msg)=0 or isnull( msg)  ) ) and if_bcc = 1 and (date_schedule= '" +
            DateHelper.
            getCurDate() + "' and time_schedule <  '" + DateHelper.getCurTime() +
            "' or date_schedule < '" + DateHelper.getCurDate() + "')";

      }
      queryRequestLocal.setParameter("_additional_con_", _additional_con_);

      ArrayList multipleRows;
      // The first element of the query result holds the list of matching rows.
      multipleRows = (ArrayList) queryService.getMultipleRows(queryRequestLocal).get(0);

      if (multipleRows.size() == 0)
        return;

//获取所有满足条件的信息，并获取它的请求。
      MyHashMap msg0;
      int cnt = multipleRows.size();

      // Every init is paired with a finish, both after the loop and in the catch block
      // below.
      if (cnt > 0)
        sender.init();

      // A single request object is reused. Both msg and id_msg are overwritten on every iteration,
      // so no value leaks from one row to the next.
      CRequest info = new CRequest();
      String msg;
      for (int i = 0; i < cnt; i++) {
        msg0 = (MyHashMap) multipleRows.get(i);
        // An exception for one row becomes its message text. That text lacks the "_OK_" prefix, so
        // the row is recorded as failed and the loop moves on to the next row.
        try {
          msg = sendFax(msg0);
        }
        catch (Exception e) {
          msg = String.valueOf(e);
        }
        log.debug("sendOneFax id_msg=" + msg0.get2("id_msg") + " msg=" + msg);
        info.setParameter("msg", msg);
        info.setParameter("id_msg", msg0.get2("id_msg"));
        updateSendStatus(info);

      }
      if (cnt > 0) sender.finish();
    }
    catch (Exception e) {
      // Any failure outside the per-row try ends the pass here, and the rows not yet processed
      // keep their state.
      log.error(" FaxExecuter:runSendOnce:" + e);
      sender.finish();
      return;

    }
  }

  /**
   * Sends one queued row. reset() runs first so that settings from the previous row do not carry
   * over. d1, s1_8 and s2_8 hold the speed, start page and end page stored by insertOutgoingFax. A
   * reply starting with "_OK_" counts as accepted.
   */
  private String sendFax(MyHashMap msg) throws Exception {

    String msgRet = null;

    // Without this reset, options such as the start and end page could carry over from the
    // previous row when the current row leaves them empty.
    sender.reset();

    sender.setFileName(msg.get2("file0"));
    sender.setPhone(msg.get2("receiver"));
    sender.setSendOptions(msg.get2("d1"), msg.get2("s1_8"), msg.get2("s2_8"));
    sender.setMsgId(msg.get2("id_msg"));
    msgRet = sender.send();
    return msgRet;

  }

  /**
   * Records the outcome of submitting one fax. On success msg is written and id_msg_state
   * is set to 0. The non-empty msg then keeps a state-0 row out of the runSendOnce query, and
   * the final state comes later through updateRcvStatus.
   */
  public void updateSendStatus(CRequest indexInfo) {
    // Reads the stored row first, because the retry decision needs its current retry_cnt and
    // fail_cnt.
    try {
      QueryRequestLocal qr = new QueryRequestLocal("qo_msg");

      String id_msg = (String) indexInfo.getParameter("id_msg");

      qr.setParameter("id_msg", id_msg);
      ArrayList multipleRows = (ArrayList) queryService.getMultipleRows(qr).get(0);
      if (multipleRows.size() == 0) {
        log.error("update fax rcv MsgDB to DB error:cant find id_msg=" +
                  indexInfo.getParameter("id_msg"));
        return;
      }
      MyHashMap msg0 = (MyHashMap) multipleRows.get(0);

      String action = "updateByIndexField";
      DoRequestLocal doRequestLocal = null;
      DoResponse doResponse = new DoResponse();
      doRequestLocal = new DoRequestLocal("do_msg");
      doRequestLocal.setParameter("action", action);
      doRequestLocal.setParameter("indexId", id_msg);
      doRequestLocal.setParameter("id_msg", id_msg);
      String msg = (String) indexInfo.getParameter("msg");

      // A null reply counts as a failure. The stored message keeps the reply text after the
      // failure prefix.
      if (msg == null || !msg.startsWith("_OK_")) {
        msg = "提交传真服务器失败:" + msg;
        int retry_cnt, fail_cnt;
        // Empty counters count as 0, so a row with an empty retry_cnt goes to state 3 on its first
        // failure. A non-numeric value throws, the outer catch logs it, and the row is left
        // unchanged.
        retry_cnt = (msg0.get2("retry_cnt").trim().length() == 0) ? 0 : Integer.valueOf( (
            msg0.get2("retry_cnt").trim())).intValue();
        fail_cnt = (msg0.get2("fail_cnt").trim().length() == 0) ? 0 : Integer.valueOf( (
            msg0.get2("fail_cnt").trim())).
            intValue();
        // Example with retry_cnt 3: failures at fail_cnt 0, 1 and 2 set state 2 and raise fail_cnt
        // to 1, 2 and 3. The next failure, at fail_cnt 3, sets state 3 and leaves fail_cnt at 3.
        if (fail_cnt >= retry_cnt) {
          doRequestLocal.setParameter("id_msg_state", "3");
        }
        else {
          doRequestLocal.setParameter("id_msg_state", "2");
          doRequestLocal.setParameter("fail_cnt",
                                      String.valueOf(fail_cnt + 1));
        }
        doRequestLocal.setParameter("date_fail", DateHelper.getCurDate());
        doRequestLocal.setParameter("time_fail", DateHelper.getCurTime());
      }
      else {
        msg = "提交传真服务器成功";
        // State 0 with a non-empty msg keeps the row out of the runSendOnce query until
        // updateRcvStatus sets its final state.
        doRequestLocal.setParameter("id_msg_state", "0");
      }

      log.debug("msg=" + msg);

      // Removes exception class names, every "java" substring and all single quotes before the
      // text is stored. The "\\'" pattern and the "'" pattern both match a single quote.
      if (msg != null) {
        msg = msg.
            replaceAll("java.lang.Exception", "").
            replaceAll("java", "").replaceAll("\\'", "").replaceAll("'", "");
      }

      doRequestLocal.setParameter("msg", msg);
      doService.execute(doRequestLocal, doResponse);
    }
    catch (Exception e) {
      log.error("update fax send MsgDB to DB error: " + e);
    }
  }

  /**
   * Builds one outgoing row for the number in receiverOne. It is queued in state 0 with an empty
   * msg, so runSendOnce picks it up once its schedule time has passed.
   */
  private void insertOutgoingFax(CRequest info) {
    try {
      DoRequestLocal doRequestLocal = null;
      DoResponse doResponse = new DoResponse();
      doRequestLocal = new DoRequestLocal("do_msg");
      doRequestLocal.setParameter("action", "Insert");
      doRequestLocal.setParameter("id_msg", "自动");
      doRequestLocal.setParameter("id_msg_type", "2");
      doRequestLocal.setParameter("id_msg_inout", "0");
      doRequestLocal.setParameter("id_msg_state", "0");
      doRequestLocal.setParameter("if_bcc", "1");

      // An area, operator or customer that the caller did not supply gets a fixed default code.
      if (info.getParameter("id_area") == null)
        doRequestLocal.setParameter("id_area", "10010101");
      else
        doRequestLocal.setParameter("id_area", info.getParameter("id_area"));
      if (info.getParameter("id_oper") == null)
        doRequestLocal.setParameter("id_oper", "1000");
      else
        doRequestLocal.setParameter("id_oper", info.getParameter("id_oper"));

      boolean exists = false;

      String phone = (String) info.getParameter("receiverOne");
      // When a receiver number is present, the customer looked up by phone replaces any cust_id
      // and contact given by the caller. getCustByPhone always returns a map, falling back to
      // customer "1000".
      if (phone != null) {
        MyHashMap myHashMap = getCustByPhone(phone);
        doRequestLocal.setParameter("cust_id", myHashMap.get2("cust_id"));
        doRequestLocal.setParameter("contact", myHashMap.get2("contact"));
        exists = true;
      }
      if (!exists) {
        if (info.getParameter("cust_id") == null)
          doRequestLocal.setParameter("cust_id", "1000");
        else
          doRequestLocal.setParameter("cust_id",
                                      info.getParameter("cust_id"));
        doRequestLocal.setParameter("contact", info.getParameter("contact"));
      }

      doRequestLocal.setParameter("date_submit", DateHelper.getCurDate());
      doRequestLocal.setParameter("time_submit", DateHelper.getCurTime());
      doRequestLocal.setParameter("date_schedule", info.getParameter("date_schedule")); //定时日期
      doRequestLocal.setParameter("time_schedule", info.getParameter("time_schedule")); //定时时间

      // A missing retry_cnt defaults to AP.mailRetry. Together with fail_cnt 0, this sets how many
      // failed submissions the row gets before it reaches state 3.
      doRequestLocal.setParameter("retry_cnt",
                                  (info.getParameter("retry_cnt") == null) ?
                                  String.valueOf(AP.mailRetry) :
                                  info.getParameter("retry_cnt"));
      doRequestLocal.setParameter("fail_cnt", "0");
      doRequestLocal.setParameter("receiver",
                                  info.getParameter("receiverOne")); //对方传真号码

      doRequestLocal.setParameter("other", info.getParameter("other"));
      // Speed, start page and end page are kept in the generic columns d1, s1_8 and s2_8. sendFax
      // reads them back from the same columns.
      doRequestLocal.setParameter("d1", info.getParameter("speed"));
      doRequestLocal.setParameter("s1_8", info.getParameter("startPage"));
      doRequestLocal.setParameter("s2_8", info.getParameter("endPage"));
      doRequestLocal.setParameter("file0", info.getParameter("file0")); //文件名称
      doRequestLocal.setParameter("memo", info.getParameter("memo"));
      doService.execute(doRequestLocal, doResponse);

    }
    catch (Exception e) {
      // Errors are only logged, so addMsgDB goes on with the next receiver.
      log.error("add fax MsgDB One to DB error: " + e);
    }
  }

  /**
   * Inserts one row per part of the split receiver string. A null receiver inserts nothing.
   * receiverOne is written into the caller's request, so after the call it holds the last
   * receiver.
   */
  public void addMsgDB(CRequest info) {
    try {

      String receiver = (String) info.getParameter("receiver");
      String receivers[];
      if (receiver != null) {
        receivers = MySplit.splitSColon(receiver);
        for (int i = 0; i < receivers.length; i++) {
          info.setParameter("receiverOne", receivers[i]); //对方传真号码
          insertOutgoingFax(info);
        }

      }
      return;
    }
    catch (Exception e) {
      log.error("add fax MsgDB to DB error: " + e);
    }
  }

  private String nonNull(String str) {
    return (str == null ? "" : str);

  }

  /**
   * Tries query "5001" first and then qo_cust_detl. Each is given the raw number and the number
   * normalized with VP.areaCode. If neither finds a row, or if anything throws, it returns cust_id
   * "1000" with an empty contact, so it never returns null.
   */
  private MyHashMap getCustByPhone(String phone) throws Exception {
    MyHashMap myHashMap = new MyHashMap();
    try {
      QueryRequestLocal queryRequestLocal = null;
      MyHashMap custRow;
      queryRequestLocal = new QueryRequestLocal("5001");
      queryRequestLocal.setParameter("phone1", phone);
      queryRequestLocal.setParameter("phone11",
                                     ComUtil.getPhone11(phone, VP.areaCode));
      custRow = queryService.getOneRowValue(queryRequestLocal);
      if (custRow == null) {
        queryRequestLocal = new QueryRequestLocal("qo_cust_detl");
        queryRequestLocal.setParameter("phone1", phone);
        queryRequestLocal.setParameter("phone11", ComUtil.getPhone11(phone, VP.areaCode));
        custRow = queryService.getOneRowValue(queryRequestLocal);
      }
      if (custRow == null) {
        myHashMap.put("cust_id", "1000");
        myHashMap.put("contact", "");
      }
      else
        myHashMap = custRow;
    }
    catch (Exception e) {
      log.error("getCustIdByPhone error:phone= " + phone + e);
      myHashMap = new MyHashMap();
      myHashMap.put("cust_id", "1000");
      myHashMap.put("contact", "");
    }
    return myHashMap;
  }

  public void reset() {

  }

  /**
   * inUse must be set, because a null value throws before any branch runs. "11" marks a status
   * report for an existing outgoing row, and anything else records a new incoming fax.
   */
  public void addRcvMsgDB(CRequest indexInfo) {
    if ( ( (String) indexInfo.getParameter("inUse")).equals(String.valueOf(11))) {
      updateRcvStatus(indexInfo);
    }
    else {
      insertRcvFax(indexInfo);
    }

  }

  /**
   * Sets the final outcome of an outgoing fax. A msg_state of "1" sets state 1 and records the
   * sent date and time. Any other value records the failure together with id_result.
   */
  public void updateRcvStatus(CRequest indexInfo) {
    try {
      QueryRequestLocal qr = new QueryRequestLocal("qo_msg");

      String id_msg = (String) indexInfo.getParameter("id_msg");

      qr.setParameter("id_msg", id_msg);
      ArrayList multipleRows = (ArrayList) queryService.getMultipleRows(qr).get(0);
      if (multipleRows.size() == 0) {
        log.error("update fax rcv MsgDB to DB error:cant find id_msg=" +
                  indexInfo.getParameter("id_msg"));
        return;
      }
      MyHashMap msg0 = (MyHashMap) multipleRows.get(0);

      String action = "updateByIndexField";
      DoRequestLocal doRequestLocal = null;
      DoResponse doResponse = new DoResponse();
      doRequestLocal = new DoRequestLocal("do_msg");
      doRequestLocal.setParameter("action", action);
      doRequestLocal.setParameter("indexId", id_msg);
      doRequestLocal.setParameter("id_msg", id_msg);
      String msg_state = (String) indexInfo.getParameter("msg_state");
      String id_result = (String) indexInfo.getParameter("id_result");
      String msg = "";

      if (msg_state != null && msg_state.equals("1")) {
        msg = "_OK_";
      }
      else {
        msg = "发送失败 id_result=" + id_result;
      }

      if (msg != null && msg.startsWith("_OK_")) {
        doRequestLocal.setParameter("id_msg_state", "1");
        doRequestLocal.setParameter("date_sent", DateHelper.getCurDate());
        doRequestLocal.setParameter("time_sent", DateHelper.getCurTime());
      }
      else {
        // Uses the same retry rule as updateSendStatus. A row set back to state 2 matches the
        // runSendOnce query again and is resubmitted.
        int retry_cnt, fail_cnt;
        retry_cnt = (msg0.get2("retry_cnt").trim().length() == 0) ? 0 : Integer.valueOf( (
            msg0.get2("retry_cnt").trim())).intValue();
        fail_cnt = (msg0.get2("fail_cnt").trim().length() == 0) ? 0 : Integer.valueOf( (
            msg0.get2("fail_cnt").trim())).
            intValue();
        if (fail_cnt >= retry_cnt) {
          doRequestLocal.setParameter("id_msg_state", "3");
        }
        else {
          doRequestLocal.setParameter("id_msg_state", "2");
          doRequestLocal.setParameter("fail_cnt",
                                      String.valueOf(fail_cnt + 1));
        }
        doRequestLocal.setParameter("date_fail", DateHelper.getCurDate());
        doRequestLocal.setParameter("time_fail", DateHelper.getCurTime());
      }
      log.debug("msg=" + msg);
      if (msg != null) {
        msg = msg.
            replaceAll("java.lang.Exception", "").
            replaceAll("java", "").replaceAll("\\'", "").replaceAll("'", "");
      }
      doRequestLocal.setParameter("msg", msg);

      // The memo is written even when it is absent, so a report without a memo replaces the stored
      // memo.
      String memo = (String) indexInfo.getParameter("memo");
      if (memo != null) {
        memo = memo.
            replaceAll("java.lang.Exception", "").
            replaceAll("java", "").replaceAll("\\'", "").replaceAll("'", "");
      }
      doRequestLocal.setParameter("memo", memo);

      doService.execute(doRequestLocal, doResponse);
    }
    catch (Exception e) {
      log.error("update fax send MsgDB to DB error: " + e);
    }
  }

  /**
   * Inserts an incoming row with direction 1 and state 0, then queues a notice for each area
   * configured to be informed. Errors at any step are logged, and the notices after the failing
   * step are not queued.
   */
  public void insertRcvFax(CRequest info) {
    try {
      DoRequestLocal doRequestLocal = null;
      DoResponse doResponse = new DoResponse();
      doRequestLocal = new DoRequestLocal("do_msg");
      doRequestLocal.setParameter("action", "Insert");
      doRequestLocal.setParameter("id_msg", "自动");
      doRequestLocal.setParameter("id_msg_type", "2");
      doRequestLocal.setParameter("id_msg_state", "0");
      doRequestLocal.setParameter("id_msg_inout", "1");

      doRequestLocal.setParameter("sender", info.getParameter("sender"));

      if (info.getParameter("id_area") == null)
        doRequestLocal.setParameter("id_area", "10010101");
      else
        doRequestLocal.setParameter("id_area", info.getParameter("id_area"));
      if (info.getParameter("id_oper") == null)
        doRequestLocal.setParameter("id_oper", "1000");
      else
        doRequestLocal.setParameter("id_oper", info.getParameter("id_oper"));

      boolean exists = false;
      String receivers[];
      String receiver = (String) info.getParameter("sender");
      // Only a single sender number is looked up. Several numbers, or none, fall back to the
      // cust_id and contact given by the caller.
      if (receiver != null) {
        receivers = MySplit.splitSColon(receiver);
        if (receivers.length == 1) {
          MyHashMap myHashMap = getCustByPhone(receivers[0]);
          doRequestLocal.setParameter("cust_id", myHashMap.get2("cust_id"));
          doRequestLocal.setParameter("contact", myHashMap.get2("contact"));
          exists = true;
        }
      }
      if (!exists) {
        if (info.getParameter("cust_id") == null)
          doRequestLocal.setParameter("cust_id", "1000");
        else
          doRequestLocal.setParameter("cust_id",
                                      info.getParameter("cust_id"));
        doRequestLocal.setParameter("contact", info.getParameter("contact"));
      }

      doRequestLocal.setParameter("date_submit", DateHelper.getCurDate());
      doRequestLocal.setParameter("time_submit", DateHelper.getCurTime());

      doRequestLocal.setParameter("file0", info.getParameter("file0")); //文件名称
      log.debug("file0=" + info);

      String memo = (String) info.getParameter("memo");
      // The memo column is set only when a memo was supplied.
      if (memo != null) {
        memo = memo.
            replaceAll("java.lang.Exception", "").
            replaceAll("java", "").replaceAll("\\'", "").replaceAll("'", "");
        doRequestLocal.setParameter("memo", memo);
      }
      doService.execute(doRequestLocal, doResponse);
      // The generated id links each notice to the row just inserted.
      String id_msg = doResponse.getParameter("id_msg_generated");

      // The list of areas to inform is built from AP.faxRcvInform, and one notice with type 11 is
      // queued for each area.
      ArrayList retInform = PhoneManager.getAreaByOpersStr(AP.faxRcvInform);
      //增加mq
      for (int i = 0; i < retInform.size(); i++) {
        CRequest cr2 = new CRequest();
        log.debug("add -vdbServer=" + vdbServer + "-----------" + " id_area=" +
                  retInform.get(i));
        cr2.setParameter("dt_create", DateHelper.getCurDate());
        cr2.setParameter("tm_create", DateHelper.getCurTime());
        cr2.setParameter("id_msg", id_msg);
        cr2.setParameter("id_area", retInform.get(i));
        cr2.setParameter("id_msg_type", "11");
        // The title and memo use the sender string as received, and the contact and customer
        // chosen above, with nonNull turning missing values into empty text.
        cr2.setParameter("title", "收到传真" + " " +
                         receiver +
                         " " + nonNull(doRequestLocal.getParameter("contact")));
        cr2.setParameter("memo", "收到传真，发送者" + receiver + "姓名:" +
                         nonNull(doRequestLocal.getParameter("contact")) +
                         " 客户号:" +
                         nonNull(doRequestLocal.getParameter("cust_id")) +
                         " 内容:" +
                         nonNull(doRequestLocal.getParameter("memo")));
        cr2.setParameter("id_area_creator", "10010101");
        // If no VDBServerThread is registered, the notice is only written to the debug log and not
        // queued.
        if (vdbServer == null)
          vdbServer = (VDBServerThread) VBeanManager.getServerByName(
              "VDBServerThread");
        if (vdbServer != null)
          vdbServer.addMq(cr2);
        log.debug("add fax-mq---收到传真------- cr2=" + cr2);
      }
    }
    catch (Exception e) {
      log.error("add fax rcv MsgDB One to DB error: " + e);
    }
  }

}
