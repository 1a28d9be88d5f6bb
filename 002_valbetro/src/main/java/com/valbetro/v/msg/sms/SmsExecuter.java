/*
 * Moves SMS records between the message table and pluggable send, receive and balance
 * implementations. runSendOnce loads outbound records that are due, sends each through the
 * configured sender, stores a balance reading and writes the new state back through
 * updateSendResult. addMsgDB is the entry point that splits a recipient list into batches and
 * inserts them as pending records for a later send pass. runRcvOnce pulls incoming messages from
 * the receiver, skips any already stored, inserts the rest and queues one notification per
 * configured area to the VDBServerThread. The sender, receiver and balance objects are created
 * from AP settings on first use and then kept in fields, so later passes reuse them.
 */
package com.valbetro.v.msg.sms;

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
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.voice.server.VDBServerThread;
import com.valbetro.v.web.SmsSendRcvI;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SmsExecuter implements MsgExecuterI {
    static Logger log = Logger.getLogger(SmsExecuter.class.getName());
    /**
     * Set by initSender, initReceiver and initBalance from AP settings; each stays null until
     * first use, and still null after a failed class load, which makes the run methods log and
     * return.
     */
    SmsSendRcvI sender = null;
    SmsSendRcvI receiver = null;
    SmsSendRcvI balance = null;
    /**
     * Looked up by name from VBeanManager the first time addRcvMsgDB queues a notification, then
     * reused.
     */
    VDBServerThread vdbServer = null;
    /**
     * Shared by every insert and update in this class; queryService likewise serves the duplicate
     * check and the customer lookups.
     */
    DoService doService = new DoService();
    QueryService queryService = new QueryService();

    public SmsExecuter() {
    }

    public void init() {
    }

    public void runSendOnce(Object curReq, Object curRes) {
    }

    /**
     * Reads AP.smsSender: empty or "SmsSend" gives SmsSender, "null" in any letter case gives
     * NullSmsSender, and anything else is treated as a class name loaded through the thread's
     * context class loader and built with its no-argument constructor. If loading, construction or
     * the cast fails, the error is logged and sender keeps its previous value, which on first use
     * is null.
     */
    public void initSender() {
        if (AP.smsSender.trim().length() == 0
                || AP.smsSender.trim().equals("SmsSend")) {
            sender = new SmsSender();
        } else if (AP.smsSender.trim().equalsIgnoreCase("null")) {
            sender = new NullSmsSender();
        } else if (AP.smsSender.trim().length() > 0) {
            try {
                sender = (SmsSendRcvI) (Thread.currentThread().
                                        getContextClassLoader().
                                        loadClass(AP.smsSender.trim()).
                                        newInstance());
            } catch (Exception ex) {
                log.error("SMSExecuter:sender 初始化失败" + ex);
                return;
            }
        }
    }
    /**
     * Same selection as initSender, driven by AP.smsReceiver; empty and "SmsRecv" both produce an
     * SmsSender, the same class used for sending.
     */
    public void initReceiver(){
        if(AP.smsReceiver.trim().length()==0
                ||AP.smsReceiver.trim().equals("SmsRecv")){
            receiver = new SmsSender();
        }else if (AP.smsReceiver.trim().equalsIgnoreCase("null")){
            receiver = new NullSmsSender();
        }else if(AP.smsReceiver.trim().length()>0){
            try {
                receiver = (SmsSendRcvI) (Thread.currentThread().
                                        getContextClassLoader().
                                        loadClass(AP.smsReceiver.trim()).
                                        newInstance());
            } catch (Exception ex) {
                log.error("SMSExecuter:receiver 初始化失败" + ex);
                return;
            }
        }else {
            receiver = new SmsSender();
        }
    }
    /**
     * Same pattern for AP.smsBal, except that empty or "smsBal" also yields NullSmsSender, so a
     * real balance reader is used only when a class name is configured.
     */
    public void initBalance(){
        if(AP.smsBal.trim().length()==0
                ||AP.smsBal.trim().equals("smsBal")){
            balance = new NullSmsSender();
        }else if (AP.smsBal.trim().equalsIgnoreCase("null")){
            balance = new NullSmsSender();
        }else if(AP.smsBal.trim().length()>0){
            try {
                balance = (SmsSendRcvI) (Thread.currentThread().
                                        getContextClassLoader().
                                        loadClass(AP.smsBal.trim()).
                                        newInstance());
            } catch (Exception ex) {
                log.error("SMSExecuter:bal 初始化失败" + ex);
                return;
            }
        }
    }
    /**
     * Creates the balance object on first call, calls its init before every read and returns the
     * text it reports; any exception ends in null, which runSendOnce stores as "0".
     */
    public String getBal(){
        try{
            if(balance==null){
                initBalance();
            }
            balance.init();
            if(balance==null){
                log.error("SMSExecuter:smsBal 没有初始化");
                return null;
            }
            return balance.getBal();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * One send pass: make sure a sender exists, load the due records, open the sender once, send
     * and record each record in turn, then close it. The sender is opened only when at least one
     * record is due.
     */
    public void runSendOnce() {
        try {
            if (sender == null) {
                initSender();
            }
            if (sender == null) {
                log.error("SMSExecuter:sender 没有初始化");
                return;
            }
            QueryService qs = new QueryService();
            // Selects records with the inout and type codes that addSmsToDb inserts, in the
            // submitted or waiting-for-resend states.
            QueryRequestI req = new QueryRequestLocal("qo_msg");
            req.setParameter("id_msg_inout", "0");
            req.setParameter("id_msg_type", "1");
            req.setParameter("_log_", "0");
            req.setParameter("id_msg_state_submit", "0");
            req.setParameter("id_msg_state_waitresend", "2");
            // A record is due when its schedule lies earlier today or on any earlier day: with the
            // current time 14:00, today at 13:59 qualifies and today at 14:01 waits for a later
            // pass. The comparison is textual, so it relies on DateHelper's date and time strings
            // sorting in time order.
            req.setParameter("_additional_con_",
                                "(date_schedule= '" +
                                DateHelper.getCurDate() +
                                "' and time_schedule <  '" +
                                DateHelper.getCurTime() +
                                "' or date_schedule < '" +
                                DateHelper.getCurDate() +
                                "')");                  // 过时的一个记录，当天没发送任务同样会发送
                                // 能够马上发送的条件： (1)只要到了发送的时间且发送失败过，如重发时间为当前时间。 或(2)到了计划时间。
            ArrayList list = (ArrayList) qs.getMultipleRows(req).get(0);
            if (list.size() == 0) {
                return;
            }
            int recCount = list.size();
            if(recCount >0){
                sender.init();
            }
            for (int i = 0; i < list.size(); i++) {
                MyHashMap map = (MyHashMap) list.get(i);
                String sendMessageOK;
                // A thrown exception becomes the result text, so it fails the "_OK_" test in
                // updateSendResult and its message is stored as the failure reason.
                try {
                    sendMessageOK = sendMessage(map);
                } catch (Exception ex) {
                    sendMessageOK = ex.toString();
                }
                log.debug("sendOneSMS id_msg=" + map.get2("id_msg") + " msg=" +
                          sendMessageOK);
                //取短信余额
                String bal = getBal();
                // The balance is read after every message and written to field d1 of that record;
                // anything ComUtil.isNumber rejects is stored as "0".
                if (ComUtil.isNumber(bal)) {
                    log.debug("取短信余额  bal=" + bal);
                    map.put("d1", bal);
                } else {
                    map.put("d1", "0");
                }
                updateSendResult(sendMessageOK, map);
            }
            // Closed only when it was opened above; an exception anywhere in the pass closes it in
            // the handler below.
            if(recCount >0)
            sender.close();

        } catch (Exception ex) {
            log.error(" SMSExecuter:runSendOnce:" + ex);
            sender.close();
        }
    }

    /**
     * reset() runs first because the same sender object serves every record in the pass. The body
     * is the stored text plus the AP.smsSignor suffix. The destination joins receiver and memo2 to
     * memo5, which addMsgDB filled with ';'-terminated number lists, so the sender receives one
     * ';'-separated list of up to 90 numbers.
     */
    private String sendMessage(MyHashMap map) throws Exception {
        sender.reset();
        sender.setBody(map.get2("memo") + AP.smsSignor);
        String to = map.get2("receiver") + map.get2("memo2") +
                map.get2("memo3") + map.get2("memo4") + map.get2("memo5");
        sender.setTo(to);
        return sender.sendSMS();
    }

    /**
     * Writes one send outcome and the d1 balance reading back to the record keyed by id_msg.
     */
    private void updateSendResult(String sendMessageOK, MyHashMap map) {
        try {
            DoRequestI doReq = new DoRequestLocal("do_msg");
            DoResponse doRes = new DoResponse();
            doReq.setParameter("action", "updateByIndexField");
            doReq.setParameter("indexId", map.get2("id_msg"));
            doReq.setParameter("id_msg", map.get2("id_msg"));
            doReq.setParameter("d1", map.get2("d1"));
            // Only a result beginning with "_OK_" counts as success; null or any other text takes
            // the failure branch.
            if (sendMessageOK != null && sendMessageOK.startsWith("_OK_")) {
                doReq.setParameter("id_msg_state", "1"); // 发送OK
                doReq.setParameter("date_sent", DateHelper.getCurDate());
                doReq.setParameter("time_sent", DateHelper.getCurTime());
            } else {
                // Empty retry_cnt or fail_cnt count as 0. While fail_cnt is below retry_cnt a
                // failure sets state 2 and raises fail_cnt, otherwise the state becomes 3: with
                // retry_cnt 2, failures at fail_cnt 0 and 1 requeue the record (fail_cnt becomes
                // 1, then 2) and the next failure at 2 ends it. With retry_cnt empty, the first
                // failure is final. A non-numeric count throws, and the catch below logs it
                // without updating the record.
                int RetryCount = map.get2("retry_cnt").trim().length() == 0 ? 0 :
                                 Integer.valueOf(map.get2("retry_cnt")).
                                 intValue(); // 重发次数
                int fail_cnt = map.get2("fail_cnt").trim().length() == 0 ? 0 :
                               Integer.valueOf(map.get2("fail_cnt")).intValue();
                if (fail_cnt >= RetryCount) {
                    doReq.setParameter("id_msg_state", "3"); // 发送失败
                } else {
                    doReq.setParameter("id_msg_state", "2"); // 准备再发送
                    doReq.setParameter("fail_cnt", String.valueOf(fail_cnt + 1));
                }
                // The failure time is stamped in both the retry and the final case.
                doReq.setParameter("date_fail", DateHelper.getCurDate());
                doReq.setParameter("time_fail", DateHelper.getCurTime());
            }
            // The stored msg text has "java.lang.Exception", then every "java", then all single
            // quotes removed; text longer than 121 characters is cut to its first 120.
            if (sendMessageOK != null) {
                sendMessageOK = sendMessageOK.replaceAll("java.lang.Exception",
                        "").replaceAll(
                        "java", "").replaceAll("\\'","").replaceAll("'","");
                if (sendMessageOK.length() > 121) {
                    sendMessageOK = sendMessageOK.substring(0, 120);
                }
            }
            doReq.setParameter("msg", sendMessageOK);
            doService.execute(doReq, doRes);
        } catch (Exception ex) {
            log.error("update SMS MsgDB to DB error: " + ex);
        }
    }

    /**
     * Inserts one pending outbound record from req, which addMsgDB has loaded with one batch in
     * receiverOne and memo2 to memo5; retry_cnt defaults to AP.mailRetry when the request has
     * none.
     */
    private void addSmsToDb(CRequest req) {
        try {
            DoRequestI newDoReq = new DoRequestLocal("do_msg");
            DoResponse newDoRes = new DoResponse();
            newDoReq.setParameter("action", "Insert");
            newDoReq.setParameter("id_msg", "自动");
            newDoReq.setParameter("id_msg_type", "1");
            newDoReq.setParameter("id_msg_inout", "0");
            newDoReq.setParameter("id_msg_state", "0");
            // Missing id_area and id_oper take fixed defaults; the cust_id default "1000" is also
            // what getCustByPhone returns when no customer matches.
            if (req.getParameter("id_area") == null) {
                newDoReq.setParameter("id_area", "10010101"); // 根地区
            } else {
                newDoReq.setParameter("id_area", req.getParameter("id_area"));
            }
            if (req.getParameter("id_oper") == null) {
                newDoReq.setParameter("id_oper", "1000"); // 不知道操作员就不知道客户了
            } else {
                newDoReq.setParameter("id_oper", req.getParameter("id_oper"));
            }
            boolean clntDetec = false;
            String memo = (String) req.getParameter("receiverOne");
            // Customer and contact come from a phone lookup only when receiverOne splits into
            // exactly one number; a batch of several numbers takes cust_id and contact from the
            // request, with "1000" as the cust_id fallback.
            if (memo != null) {
                String[] receiver = MySplit.splitSColon(memo); // 可能多个手机号用;分割
                if (receiver.length == 1) {
                    MyHashMap cc = getCustByPhone(receiver[0]);
                    newDoReq.setParameter("cust_id", cc.get2("cust_id"));
                    newDoReq.setParameter("contact", cc.get2("contact"));
                    clntDetec = true;
                }
            }
            if (clntDetec == false) {
                if (req.getParameter("cust_id") == null) {
                    newDoReq.setParameter("cust_id", "1000"); // 不知道操作员就不知道客户了
                } else {
                    newDoReq.setParameter("cust_id", req.getParameter("cust_id"));
                }
                newDoReq.setParameter("contact", req.getParameter("contact"));
            }
            // 已知客户的来电问候语不再发送
            if (!newDoReq.getParameter("cust_id").equals("1000")) {
                // This check runs after the lookup above, so a cust_id other than "1000" from
                // either source, combined with type "callin", returns before anything is inserted.
                String type = (String) req.getParameter("type");
                if (type != null && type.equals("callin")) {
                    log.debug("非第一次咨询无需发送问候语" + memo);
                    return;
                }
            }
            newDoReq.setParameter("date_submit", DateHelper.getCurDate());
            newDoReq.setParameter("time_submit", DateHelper.getCurTime());
            newDoReq.setParameter("date_schedule", req.getParameter("date_schedule"));
            newDoReq.setParameter("time_schedule", req.getParameter("time_schedule"));
            newDoReq.setParameter("retry_cnt",
                                  req.getParameter("retry_cnt") == null ?
                                  String.valueOf(AP.mailRetry) :
                                  req.getParameter("retry_cnt"));
            newDoReq.setParameter("fail_cnt", "0");
            // receiver holds only the first 18 numbers of the batch; the rest sit in memo2 to
            // memo5, and sendMessage rejoins all five.
            newDoReq.setParameter("receiver", req.getParameter("receiverOne"));
            newDoReq.setParameter("other", req.getParameter("other"));
            newDoReq.setParameter("title", req.getParameter("title"));
            newDoReq.setParameter("file", req.getParameter("file"));
            newDoReq.setParameter("memo", req.getParameter("memo"));
            newDoReq.setParameter("memo2", req.getParameter("memo2"));
            newDoReq.setParameter("memo3", req.getParameter("memo3"));
            newDoReq.setParameter("memo4", req.getParameter("memo4"));
            newDoReq.setParameter("memo5", req.getParameter("memo5"));

            doService.execute(newDoReq, newDoRes);
        } catch (Exception ex) {
            log.error("add SMS MsgDB One to DB error: " + ex);
        }
    }

    /**
     * Splits a ';'-separated receiver list into batches of 90 and inserts one record per batch.
     * Within a batch, positions 0 to 17 go to receiverOne, 18 to 35 to memo2, 36 to 53 to memo3,
     * 54 to 71 to memo4 and 72 to 89 to memo5, each number followed by ';'. For 200 numbers this
     * inserts three records, numbers 0 to 89, 90 to 179 and 180 to 199, the last with 18 numbers
     * in receiverOne, 2 in memo2 and empty memo3 to memo5. A null receiver inserts nothing.
     */
    public void addMsgDB(CRequest req) {
        try {
            String memo = (String) req.getParameter("receiver");
            String tr = "";
            if (memo != null) {
                String[] receiver = MySplit.splitSColon(memo); // 可能多个手机号用;分割
                String memo2 = "";
                String memo3 = "";
                String memo4 = "";
                String memo5 = "";
                for (int i = 0; i < receiver.length; i++) {
                    // j is the position inside the current batch; j == 0 starts a new batch by
                    // clearing the five accumulators.
                    int j = i % 90;
                    if (j == 0) {
                        tr = "";
                        memo2 = "";
                        memo3 = "";
                        memo4 = "";
                        memo5 = "";
                    }
                    if (j < 18) {
                        tr += receiver[i] + ";";
                    }
                    if (j >= 18 && j < 36) {
                        memo2 += receiver[i] + ";";
                    }
                    if (j >= 36 && j < 54) {
                        memo3 += receiver[i] + ";";
                    }
                    if (j >= 54 && j < 72) {
                        memo4 += receiver[i] + ";";
                    }
                    if (j >= 72 && j < 90) {
                        memo5 += receiver[i] + ";";
                    }
                    // A batch is flushed when it is full or when the list ends. The same req
                    // object is reused, so each flush overwrites the previous batch's fields
                    // before addSmsToDb reads them.
                    if (j == 89 || i == receiver.length - 1) {
                        req.setParameter("receiverOne", tr);
                        req.setParameter("memo2", memo2);
                        req.setParameter("memo3", memo3);
                        req.setParameter("memo4", memo4);
                        req.setParameter("memo5", memo5);
                        addSmsToDb(req);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("add SMS MsgDB to DB error: " + ex);
        }
    }

    /**
     * One receive pass: make sure a receiver exists, open it, turn each received map into a
     * CRequest for addRcvMsgDB, then close the receiver.
     */
    public void runRcvOnce() {
        try {
            if (receiver == null) {
                initReceiver();
            }
            if (receiver == null) {
                log.error("SMSExecuter:smsreceiver 没有初始化");
                return;
            }
            receiver.init();
            ArrayList list = receiver.rcvSMS();
            for (int i = 0; i < list.size(); i++) {
                MyHashMap map = (MyHashMap) list.get(i);
                // map:sender,date_rcv,time_rcv,memo
                CRequest req = new CRequest();
                log.debug("收到短信 sender:" + map.get2("sender") + "|datetime:" +
                          map.get2("date_rcv") + map.get2("time_rcv") +
                          "|memo=" + map.get2("memo"));
                req.setParameter("sender", map.get2("sender"));
                req.setParameter("date_rcv", map.get2("date_rcv"));
                req.setParameter("time_rcv", map.get2("time_rcv"));
                req.setParameter("memo", map.get2("memo"));
                req.setParameter("oldmemo", map.get2("oldmemo"));
                addRcvMsgDB(req);
            }
            receiver.close();
        } catch (Exception ex) {
            String err = ex.toString();
            // An exception whose text contains "sms rcv no msg" is passed over without logging;
            // any other is logged. The receiver is closed in both cases.
            if (err != null && err.indexOf("sms rcv no msg") == -1) {
                log.error(" SMSExecuter:runRcvOnce:" + err);
            }
            receiver.close();
        }
    }

    /**
     * 本方法经核对送来的时间，如果等于数据库中原有的时间将不予过账处理。视为重复数据。
     */
    private boolean isDuplicateRcv(CRequest req) {
        // Counts stored inbound records from the same sender whose submit date and time equal the
        // received date and time; addRcvMsgDB stores the received time in those submit fields, so
        // a message stored on an earlier pass matches. Any count other than "0", and any query
        // failure, is treated as a duplicate, so on error the message is not inserted.
        try {
            QueryRequestI queryReq = new QueryRequestLocal("query_msg_cnt");
            queryReq.setParameter("id_msg_inout", "1");
            queryReq.setParameter("id_msg_type", "1");
            queryReq.setParameter("_log_", "0");
            queryReq.setParameter("sender", req.getParameter("sender"));
            queryReq.setParameter("date_submit", req.getParameter("date_rcv"));
            queryReq.setParameter("time_submit", req.getParameter("time_rcv"));
            String cnt = queryService.getOneFieldValue(queryReq, "cnt");
            if (!cnt.trim().equals("0")) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Stores one received message unless isDuplicateRcv matches it, then notifies each area
     * configured in AP.smsRcvInform.
     */
    public void addRcvMsgDB(CRequest req) {
        try {
            if (isDuplicateRcv(req)) {
                return;
            }
            DoRequestI newDoReq = new DoRequestLocal("do_msg");
            DoResponseI newDoRes = new DoResponse();
            newDoReq.setParameter("action", "Insert");
            newDoReq.setParameter("id_msg", "自动");
            newDoReq.setParameter("id_msg_type", "1");
            newDoReq.setParameter("id_msg_state", "0");
            newDoReq.setParameter("id_msg_inout", "1");
            newDoReq.setParameter("sender", req.getParameter("sender"));
            if (req.getParameter("id_area") == null) {
                newDoReq.setParameter("id_area", "10010101"); // 根地区
            } else {
                newDoReq.setParameter("id_area", req.getParameter("id_area"));
            }

            if (req.getParameter("id_oper") == null) {
                newDoReq.setParameter("id_oper", "1000"); // 不知道操作员就不知道客户了
            } else {
                newDoReq.setParameter("id_oper", req.getParameter("id_oper"));
            }
            boolean clntDetec = false;
            // The sender's number drives the customer lookup; a single number resolves cust_id and
            // contact through getCustByPhone, which falls back to "1000" and an empty contact.
            String memo = (String) req.getParameter("sender");
            if (memo != null) {
                String[] receiver = MySplit.splitSColon(memo); // 可能多个手机号用;分割
                if (receiver.length == 1) {
                    MyHashMap cc = getCustByPhone(receiver[0]);
                    newDoReq.setParameter("cust_id", cc.get2("cust_id"));
                    newDoReq.setParameter("contact", cc.get2("contact"));
                    clntDetec = true;
                }
            }
            if (clntDetec == false) {
                if (req.getParameter("cust_id") == null) {
                    newDoReq.setParameter("cust_id", "1000"); // 不知道操作员就不知道客户了
                } else {
                    newDoReq.setParameter("cust_id", req.getParameter("cust_id"));
                }
                newDoReq.setParameter("contact", req.getParameter("contact"));
            }
            // The received date and time are stored as the submit time, which is what
            // isDuplicateRcv compares against; the original text goes into msg.
            newDoReq.setParameter("date_submit", req.getParameter("date_rcv"));
            newDoReq.setParameter("time_submit", req.getParameter("time_rcv"));
            newDoReq.setParameter("title", req.getParameter("title"));
            newDoReq.setParameter("file", req.getParameter("file"));
            newDoReq.setParameter("memo", req.getParameter("memo"));
            newDoReq.setParameter("msg", req.getParameter("oldmemo"));


            doService.execute(newDoReq, newDoRes);
            // The id generated by the insert links each notification below to the stored message.
            String id_msg = newDoRes.getParameter("id_msg_generated");

            // Each area returned for the operators in AP.smsRcvInform gets its own notification
            // request of type "3", whose title and memo carry sender, contact, customer id and
            // content; nullToEmpty keeps absent values from appearing as the text "null".
            ArrayList arr = PhoneManager.getAreaByOpersStr(AP.smsRcvInform);
            for (int i = 0; i < arr.size(); i++) {
                CRequest areaReq = new CRequest();
                log.debug("add -vdbServer=" + vdbServer + "----------- id_area=" +
                                    arr.get(i));

                areaReq.setParameter("dt_create",req.getParameter("date_rcv"));
                areaReq.setParameter("tm_create",req.getParameter("time_rcv"));
                areaReq.setParameter("id_msg", id_msg);
                log.debug("add ------------ id_area=2");
                areaReq.setParameter("id_area", arr.get(i));
                areaReq.setParameter("id_msg_type", "3");
                areaReq.setParameter("title",
                                     "收到短信" + " " + memo + " " +
                                     nullToEmpty(newDoReq.
                                                 getParameter(
                                                         "contact")
                                                 ));
                areaReq.setParameter("memo","收到短信，"+"发送者"+memo+ "姓名:"+nullToEmpty(newDoReq.getParameter("contact")) +
                                               " 客户号:" +
                                               nullToEmpty(newDoReq.getParameter(
                                                       "cust_id" ))+
                                               " 内容:" +
                                               nullToEmpty(newDoReq.getParameter(
                                                       "memo"))
                        );
                areaReq.setParameter("id_area_creator", "10010101");
                log.debug("add ------------ id_area=120");
                // The server thread is looked up by name only once and then cached in vdbServer
                // for later messages.
                if (vdbServer == null) {
                    vdbServer = (VDBServerThread) VBeanManager.
                                getServerByName("VDBServerThread");
                }
                // 如果客户经理客户端屏上没有该信息通知。请修改smsRcvInform里的内容 注意区号
                vdbServer.addMq(areaReq);
                log.debug("add ------------ id_area=121");

            }

        } catch (Exception ex) {
            log.error("add Rcv SMS MsgDB to DB error: " + ex);
        }
    }

    private String nullToEmpty(String s){
        return s==null? "":s;
    }

    /**
     * Looks up a customer by phone in query "5001", then in "qo_cust_detl" if the first finds no
     * row, passing both the raw number and the form ComUtil.getPhone11 builds with VP.areaCode. A
     * found row is returned as it is; no row, or any exception, yields a map with cust_id "1000"
     * and an empty contact, so callers never receive null.
     */
    private MyHashMap getCustByPhone(String phone) throws Exception {
        MyHashMap ret = new MyHashMap();
        try {
            MyHashMap ol = null;
            QueryRequestI qureq = new QueryRequestLocal("5001"); // 基表资料
            qureq.setParameter("phone1", phone);
            qureq.setParameter("phone11", ComUtil.getPhone11(phone,
                    VP.areaCode));
            ol = queryService.getOneRowValue(qureq);
            if (ol == null) {
                QueryRequestI qu = new QueryRequestLocal("qo_cust_detl"); // 基表资料
                qu.setParameter("phone1", phone);
                qu.setParameter("phone11", ComUtil.getPhone11(phone,
                        VP.areaCode));
                ol = queryService.getOneRowValue(qu);
            }

            if (ol == null) { // 电话没找到，联系人，客户号均为空
                ret.put("cust_id", "1000"); // 什么客户都无法找到
                ret.put("contact", "");
            }else
                ret = ol;
        } catch (Exception ex) {
            log.error("getCustIdByPhone error:phone= " + phone + ex);
            ret = new MyHashMap();
            ret.put("cust_id", "1000"); // 什么客户都无法找到
            ret.put("contact", "");
        }
        return ret;
    }

}
