/*
 * Background worker that collects outbound requests and call records from other threads and
 * forwards them by HTTP POST to the URL in VP.vurl. Producers call the enqueue methods, which
 * append to one LinkedList per kind under that list's lock; the run loop wakes every 3 seconds and
 * drains the lists on different tick multiples. Mail, SMS, message-file and MQ items are posted
 * one request each, while call-in, call-out, IP call-in and call-record items are each turned into
 * a pipe-separated line and posted ten lines per request in a "data" parameter. Each send method
 * catches its own exceptions, so a failed post does not keep an item queued. Every 100 ticks the
 * loop also checks the recording drives' free space, raising an alarm and deleting the oldest
 * dated directories when no drive has enough room.
 */
package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.FlaggedValue;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.RuleAcdManager;
import com.valbetro.voice.common.SerNoManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * startSender starts the thread and stopSender interrupts it; an interrupt that lands in any of
 * run's sleeps ends run through its outer catch.
 */
public class SenderServerThread extends Thread { // 工作线程

    static Logger log = Logger.getLogger(SenderServerThread.class
            .getName());

    LinkedList mailQueue = new LinkedList();// 声明一个链表（队列）

    LinkedList smsQueue = new LinkedList();

    LinkedList mqQueue = new LinkedList();

    LinkedList msgFileQueue = new LinkedList();

    /**
     * The call-related lists hold session or channel objects rather than CRequests, and their
     * flush methods lock them only for the size snapshot and each removal.
     */
    LinkedList callinQueue = new LinkedList();

    LinkedList callplusinIPQueue = new LinkedList();

    LinkedList calloutQueue = new LinkedList();

    LinkedList faxQueue = new LinkedList();

    LinkedList callrecQueue = new LinkedList();

    LinkedList pendingQueue = new LinkedList();

    /**
     * Used only by checkVoiceDrives to accept directory names that parse as a yyyyMMdd date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    CUtil cUtil = CUtilFactory.getInstance();

    /**
     * Stays null until run creates it after the initial 4-second pause, so a public send call made
     * earlier fails inside its own try and is only logged.
     */
    MyHttpPost httpPost = null;

    /**
     * Starts at -1 so the first increment yields 0, a multiple of every period; the first pass
     * therefore runs both flush groups, the drive check and a reload.
     */
    long tickCount = -1; // tick counter

    long lastActivity = 0;

    long lastUpdate = 0;

    long lastSent = 0;

    long lastReceived = 0;

    /**
     * Static, so it is shared by every instance; it is refreshed at the start of each drive check
     * and again after a cleanup.
     */
    static DriveInfo driveInfo = new DriveInfo();

    /**
     * Static millisecond timestamp of the last alarm, limiting alarms to one per hour across all
     * instances.
     */
    static long lastDiskCheck = 0;

    public void run() {

        try {
            // Loads configuration and managers before any send; initServices logs and swallows its
            // own errors, so a failed load does not stop the thread.
            initServices();

            Thread.sleep(4000); // 暂停4秒钟

            log
                    .info(this + " Hello from a SenderServerThread Thread!..........");
            // Created on this worker thread before the loop, so every flush and send shares this
            // one poster.
            httpPost = new MyHttpPost();
            while (true) {

                Thread.sleep(3000); // 每3秒钟发送一次数据
                tickCount++;
                // Ticks are about 3 seconds apart plus the work time: t0 hits every 3rd tick
                // (about 9 s), t1 every 2nd (about 6 s), t3 every 100th (about 5 min), and the
                // reload below every 6th (about 18 s).
                long t0 = tickCount % 3;
                long t1 = tickCount % 2;
                long t3 = tickCount % 100;
                if (tickCount % 6 == 0) {
                    initServices();
                }
                if (t0 == 0) {
                    // Each group has its own try, so an exception in the message group cannot skip
                    // the call group; within a group, an exception skips the rest of that group
                    // until its next tick.
                    try {
                        flushMailQueue();
                        flushSmsQueue();
                        flushMsgFileQueue();
                        flushMQQueue();
                    } catch (Exception e) {
                        log.error("SenderServerThread error! " + e);
                    }
                }
                if (t1 == 0) {
                    try {
                        flushCallin();
                        flushCallout();
                        flushFax();
                        flushCallrec();
                        flushCallplusinIP();
                    } catch (Exception e) {
                        log.error("SenderServerThread error! " + e);
                    }
                }
                if (t3 == 0) {
                    try {
                        checkVoiceDrives(1);
                    } catch (Exception e) {
                        log.error("checkVoiceDrive error! " + e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached when stopSender interrupts a sleep, which ends the thread.
            log.info("SenderServerThread  interrupted! " + e);
        }
    }

    public void startSender() throws Exception {

        start(); // 线程开始

        // The priority is lowered only after start, so the thread may briefly run at its inherited
        // priority.
        this.setPriority(Thread.MIN_PRIORITY);
    }

    public void stopSender() throws Exception {
        log.info("SenderServerThread begin do interrupt");
        // Only sets the interrupt flag; the loop ends when a sleep sees it.
        interrupt();
    }

    private void initServices() throws Exception {
        try {
            // The four loads run in this order and share one try, so a failure skips the later
            // ones until the next reload tick; the log text names PhoneManager whichever call
            // failed.
            VP.reloadAP();
            PhoneManager.init();
            RuleAcdManager.ensureLoaded();
            SerNoManager.init();
        } catch (Exception e) {
            log.error("PhoneManager init error! " + e);
        }
    }

    /**
     * Holds the instance monitor and the list lock; the monitor serializes all synchronized
     * enqueue methods across queues, and the list lock coordinates with flushMailQueue. The
     * schedule date and time are stamped when the item is queued, not when it is sent.
     */
    public synchronized void enqueueMail(String receiver, String title,
            String memo) throws Exception {
        synchronized (mailQueue) {
            CRequest cr = new CRequest();
            cr.setParameter("receiver", receiver);
            cr.setParameter("title", title);

            cr.setParameter("date_schedule", DateHelper.getCurDate());
            cr.setParameter("time_schedule", DateHelper.getCurTime());

            cr.setParameter("memo", memo);

            mailQueue.addLast(cr);
        }
    }

    /**
     * The request is queued as given; sendMail later writes its envelope parameters into this same
     * object.
     */
    public synchronized void enqueueMailRequest(CRequest cr) throws Exception {
        synchronized (mailQueue) {
            mailQueue.addLast(cr);
        }
    }

    /**
     * Holds the list lock for the whole drain, HTTP posts included, so an enqueueMail caller
     * blocks until the drain ends. Only the items present at the size snapshot are sent, each in
     * its own request.
     */
    private void flushMailQueue() throws Exception {
        int k = 0, len;
        CRequest cr;
        synchronized (mailQueue) {
            len = mailQueue.size();
            for (k = 0; k < len; k++) {
                cr = (CRequest) mailQueue.getFirst();
                sendMail(cr);
                // Removal follows the send, and sendMail never lets an Exception out, so a failed
                // post is dropped rather than retried.
                mailQueue.remove(cr);
            }
        }
    }

    /**
     * Public, so it can also be called directly without the queue; it adds the envelope parameters
     * to the caller's request and uses vtype "B".
     */
    public void sendMail(CRequest cr) {
        try {

            cr.setParameter("vo_id", "sendMail");
            cr.setParameter("vtype", "B");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendMail rep=" + rep.getmsg());
        } catch (Exception e) {
            log.error("sendOneMailToV error! " + e + " cr=[" + cr
                    + "]");
        }

    }

    /**
     * Builds an SMS request stamped with the enqueue date and time; enqueueTypedSms does the same
     * and also sets "type".
     */
    public synchronized void enqueueSms(String receiver, String memo)
            throws Exception {
        synchronized (smsQueue) {
            CRequest cr = new CRequest();

            cr.setParameter("receiver", receiver);
            cr.setParameter("date_schedule", DateHelper.getCurDate());
            cr.setParameter("time_schedule", DateHelper.getCurTime());
            cr.setParameter("memo", memo);

            smsQueue.addLast(cr);
        }
    }

    public synchronized void enqueueTypedSms(String receiver, String memo, String type)
            throws Exception {
        synchronized (smsQueue) {
            CRequest cr = new CRequest();

            cr.setParameter("receiver", receiver);
            cr.setParameter("type", type);
            cr.setParameter("date_schedule", DateHelper.getCurDate());
            cr.setParameter("time_schedule", DateHelper.getCurTime());
            cr.setParameter("memo", memo);

            smsQueue.addLast(cr);
        }
    }

    public synchronized void enqueueSmsRequest(CRequest cr) throws Exception {
        synchronized (smsQueue) {
            smsQueue.addLast(cr);
        }
    }

    /**
     * Also used by checkVoiceDrives to queue its drive alarm messages.
     */
    public synchronized void enqueueMQRequest(CRequest cr) throws Exception {
        synchronized (mqQueue) {
            mqQueue.addLast(cr);
        }
    }

    /**
     * Same pattern as flushMailQueue: the lock is held while each item is posted, and each item is
     * removed after its send whether or not the post succeeded.
     */
    private void flushSmsQueue() throws Exception {
        int k, len;
        CRequest cr;
        synchronized (smsQueue) {
            len = smsQueue.size();
            for (k = 0; k < len; k++) {
                cr = (CRequest) smsQueue.getFirst();
                sendSms(cr);
                smsQueue.remove(cr);
            }
        }
    }

    private void flushMQQueue() throws Exception {
        int k, len;
        CRequest cr;

        synchronized (mqQueue) {
            len = mqQueue.size();
            for (k = 0; k < len; k++) {
                cr = (CRequest) mqQueue.getFirst();
                sendMQ(cr);
                mqQueue.remove(cr);
            }
        }
    }

    /**
     * Same envelope as sendMail except vtype "V"; exceptions, including a null httpPost, are
     * logged with the request and swallowed.
     */
    public void sendSms(CRequest cr) {
        try {
            cr.setParameter("vo_id", "sendSms");
            cr.setParameter("vtype", "V");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendOneSmsToV rep=" + rep.getmsg());
        } catch (Exception e) {
            log.error("sendOneSmsToV error! " + e + " cr=["
                    + cr + "]");
        }

    }

    public void sendMQ(CRequest cr) {
        try {
            cr.setParameter("vo_id", "sendMQ");
            cr.setParameter("vtype", "V");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendOneMQToV rep=" + rep.getmsg());
        } catch (Exception e) {
            log.error("sendOneMQToV error! " + e + " cr=["
                    + cr + "]");
        }

    }

    /**
     * The request is built outside the list lock; only the append is guarded by it.
     */
    public synchronized void enqueueMsgFile(String id, String memo)
            throws Exception {
        CRequest cr = new CRequest();
        cr.setParameter("id", id);
        cr.setParameter("memo", memo);
        synchronized (msgFileQueue) {
            msgFileQueue.addLast(cr);
        }
    }

    public synchronized void enqueueMsgFileRequest(CRequest cr)
            throws Exception {
        synchronized (msgFileQueue) {
            msgFileQueue.addLast(cr);
        }
    }

    private void flushMsgFileQueue() throws Exception {
        int k, len;
        CRequest cr;
        synchronized (msgFileQueue) {
            len = msgFileQueue.size();
            for (k = 0; k < len; k++) {
                cr = (CRequest) msgFileQueue.getFirst();
                sendMsgFile(cr);
                msgFileQueue.remove(cr);
            }
        }
    }

    /**
     * Uses vtype "B", like sendMail.
     */
    private void sendMsgFile(CRequest cr) {
        try {
            cr.setParameter("vo_id", "sendMsgFile");
            cr.setParameter("vtype", "B");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendOneMsgFileToV rep=" + rep.getmsg());
        } catch (Exception e) {
            log.error("sendOneMsgFileToV error! " + e + " cr=["
                    + cr + "]");
        }

    }

    /**
     * Only the list lock is taken, not the instance monitor, so call producers do not wait on the
     * synchronized message enqueue methods.
     */
    public void enqueueCallin(CallSession ps) throws Exception {
        synchronized (callinQueue) {
            callinQueue.addLast(ps);
        }
    }

    public void enqueueFax(ChannelStatus cs) throws Exception {
        synchronized (faxQueue) {
            faxQueue.addLast(cs);
        }
    }

    public void enqueueCallplusinIP(Channel cs) throws Exception {
        synchronized (callplusinIPQueue) {
            callplusinIPQueue.addLast(cs);
        }
    }

    public void enqueueCallrec(ChannelSession cs) throws Exception {
        synchronized (callrecQueue) {
            callrecQueue.addLast(cs);
        }
    }

    /**
     * Guarded only by the instance monitor, not by a lock on pendingQueue itself.
     */
    public synchronized void enqueuePending(CRequest cr) throws Exception {
        pendingQueue.addLast(cr);
    }

    public void enqueueCallout(ChannelState cs) throws Exception {
        synchronized (calloutQueue) {
            calloutQueue.addLast(cs);
        }
    }

    /**
     * getFirst runs outside the lock; the shown code removes from this list only here, and
     * producers only append at the tail. Records added after the size snapshot wait for the next
     * flush.
     */
    private void flushCallin() throws Exception {
        int k = 0, len;
        CallSession cr;

        synchronized (callinQueue) {
            len = callinQueue.size();
        }
        if (len == 0)
            return;
        int step = 0;
        StringBuffer xml = new StringBuffer(2560);
        for (k = 0; k < len; k++) {
            cr = (CallSession) callinQueue.getFirst();
            // Every record, including the last in a batch, is followed by the separator literal.
            xml.append(buildCallinLine(cr)).append("XITLC900Y");

            synchronized (callinQueue) {
                callinQueue.remove(cr);
            }
            step++;
            // With 23 records, sends happen after records 10, 20 and 23, giving batches of 10, 10
            // and 3; the buffer is cleared after each send.
            if (step % 10 == 0 || k == (len - 1)) {
                // -- 10条发送一次
                sendCallin(xml);
                xml.delete(0, xml.length());
            }
        }
    }

    /**
     * Keeps a null string field from being written as "null" and shifting nothing else, since the
     * slot stays present but empty.
     */
    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Writes 27 pipe-separated fields in a fixed order from type to duration; only the fields
     * passed through orEmpty are guaranteed empty instead of "null" when unset.
     */
    private String buildCallinLine(CallSession cr) {
        StringBuffer xml = new StringBuffer(256);
        xml.append(cr.type).append("|").append(cr.state).append("|");
        xml.append(cr.volume).append("|").append(cr.flags).append("|");
        xml.append(orEmpty(cr.callerId)).append("|").append(cr.maxWait)
                .append("|");
        xml.append(cr.loopCount).append("|").append(cr.dtmfMode).append("|");
        xml.append(orEmpty(cr.waitType)).append("|").append(orEmpty(cr.extra))
                .append("|");
        xml.append(cr.createTime).append("|").append(cr.expireTime).append("|");
        xml.append(cr.lastActive).append("|").append(cr.lastSend).append("|");
        xml.append(cr.interval).append("|").append(cr.step).append("|");
        xml.append(cr.unit).append("|").append(orEmpty(cr.ttsText)).append("|");
        xml.append(cr.dialState).append("|").append(cr.newStatus).append("|");
        xml.append(cr.offset).append("|").append(cr.retryTimes).append("|");
        xml.append(orEmpty(cr.uuid)).append("|").append(orEmpty(cr.params))
                .append("|");
        xml.append(orEmpty(cr.tag)).append("|").append(orEmpty(cr.calledNumber))
                .append("|");
        xml.append(cr.duration);
        // Only when loopCount is 8 and a request is attached are eight more fields added, so those
        // records are longer. The leading "|" joins them to serialNo.
        if (cr.loopCount == 8 && cr.request != null) {
            xml.append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_3_16")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_4_16")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_5_16")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_6_16")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_7_8")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_8_8")))
                    .append("|");
            xml
                    .append(
                            orEmpty((String) cr.request
                                    .getParameter("custcall_9_8")))
                    .append("|");
            xml.append(orEmpty((String) cr.request.getParameter("custcall_10_8")));
        }
        // The "sn" in this log is the duration field.
        log.debug("buildOneCallin xmllen=" + xml.length() + " sn="
                + cr.duration + " ch=" + cr.type);
        return xml.toString();
    }

    /**
     * Wraps one batch in the "data" parameter; the records were already removed from the queue, so
     * a failed post loses the whole batch.
     */
    private void sendCallin(StringBuffer xml) {

        CRequest cr = new CRequest();
        try {
            cr.setParameter("vo_id", "sendCallin");

            cr.setParameter("_operlog_", "0");
            cr.setParameter("vtype", "V");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);
            cr.setParameter("data", xml.toString());

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendOneCallinToV rep=" + rep.getmsg());

        } catch (Exception e) {
            log.error("sendOneCallinToV error! "
                    + e + " cr=[" + cr + "]");
        }

    }

    /**
     * The first loop runs once, for k = 49, so exactly two sessions are queued: one with id 49 and
     * one with id 1. Neither has loopCount 8, so both produce the 27-field callin line on the next
     * call flush.
     */
    private void seedTestData() {
        log.error("buldtest");
        for (int k = 49; k < 50; k++) {
            CallSession cr = new CallSession(k);
            cr.reset();

            cr.state = 0;
            cr.loopCount = 1;
            cr.mode = 0;
            cr.duration = 120;
            cr.callerId = "02512345678";

            cr.threadId = 8;
            cr.resultCode = -1;
            cr.volume = "1000";
            cr.uuid = null;
            cr.createTime = 124564656;
            cr.expireTime = 124564690;
            cr.lastActive = 124564656;
            cr.waitType = null;
            cr.extra = null;
            cr.params = "adfadfadfaadfadkfa;dfak, adfa";
            cr.ttsText = "1;23232;222;";
            try {

                this.enqueueCallin(cr);
            } catch (Exception e) {
                log.error("buldtest error! ");
            }
        }
        CallSession cr = new CallSession(1);
        cr.reset();
        cr.state = 0;
        cr.loopCount = 3;
        cr.mode = 0;
        cr.duration = 119;
        cr.callerId = "***";

        cr.threadId = -1;
        cr.resultCode = 3;
        cr.volume = "803";
        cr.uuid = "20080812_015022_3_02812345678.wav";
        cr.createTime = 124564656;
        cr.expireTime = 124564900;
        cr.lastActive = -1;
        cr.waitType = "1";
        cr.extra = "3";
        try {
            this.enqueueCallin(cr);
        } catch (Exception e) {
            log.error("buldtest error! ");
        }
    }

    /**
     * Same snapshot, separator and ten-per-request batching as flushCallin, applied to call-out
     * records.
     */
    private void flushCallout() throws Exception {
        int k = 0, len;
        StringBuffer xml;
        ChannelState cr;

        synchronized (calloutQueue) {
            len = calloutQueue.size();
        }
        if (len == 0)
            return;
        int step = 0;
        xml = new StringBuffer(2560);

        for (k = 0; k < len; k++) {
            cr = (ChannelState) calloutQueue.getFirst();
            xml.append(buildCalloutLine(cr)).append("XITLC900Y");

            synchronized (calloutQueue) {
                calloutQueue.remove(cr);
            }
            step++;
            if (step % 10 == 0 || k == (len - 1)) {
                // -- 10条发送一次
                sendCallout(xml);
                xml.delete(0, xml.length());
            }
        }
    }

    /**
     * Writes 25 fields. Fields 9 and 10 are always empty, fields 13 to 16 are the constants 0, 0,
     * 0, 1, and fields 19 to 22 are zeros, with channel values filling the other slots.
     */
    private String buildCalloutLine(ChannelState cr) {
        StringBuffer xml;

        xml = new StringBuffer(256);
        xml.append(cr.channelNo).append("|").append(cr.flags).append("|");
        xml.append(cr.oper).append("|").append(cr.operMask).append("|");
        xml.append(orEmpty(cr.destNum)).append("|").append(cr.resultId)
                .append("|");
        xml.append(cr.useFlag).append("|").append(cr.busyMode).append("|");
        xml.append("").append("|").append(orEmpty("")).append("|");
        xml.append(cr.endSec).append("|").append(cr.lastSec).append("|");
        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("1").append("|");

        log.debug("send .. satis=" + cr.stepCount);

        xml.append(cr.stepCount).append("|").append(cr.callId).append("|");
        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("0").append("|");
        xml.append(orEmpty(cr.calleeNo)).append("|").append(orEmpty(cr.callerNo))
                .append("|");

        xml.append(cr.seq);
        log.debug("buildOneCallout xmllen=" + xml.length());
        return xml.toString();
    }

    /**
     * Posts one call-out batch under vo_id "sendCallout"; errors are logged and the batch is not
     * requeued.
     */
    private void sendCallout(StringBuffer xml) {
        CRequest cr = new CRequest();
        try {
            cr.setParameter("vo_id", "sendCallout");
            cr.setParameter("vtype", "V");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);
            cr.setParameter("data", xml.toString());

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendCalloutToV rep=" + rep.getmsg());

        } catch (Exception e) {
            log.error("sendCalloutToV error! " + e + " cr=[" + cr
                    + "]");
        }

    }

    /**
     * Same batching as flushCallin, sent through sendCallinIP.
     */
    private void flushCallplusinIP() throws Exception {
        int k = 0, len;
        Channel cr;
        StringBuffer xml;

        synchronized (callplusinIPQueue) {
            len = callplusinIPQueue.size();
        }
        if (len == 0)
            return;
        int step = 0;
        xml = new StringBuffer(2560);
        for (k = 0; k < len; k++) {
            cr = (Channel) callplusinIPQueue.getFirst();
            xml.append(buildCallplusinIPLine(cr)).append("XITLC900Y");

            synchronized (callplusinIPQueue) {
                callplusinIPQueue.remove(cr);
            }
            step++;
            if (step % 10 == 0 || k == (len - 1)) {
                // -- 10条发送一次
                sendCallinIP(xml);
                xml.delete(0, xml.length());
            }
        }
    }

    /**
     * Writes 24 fields with constant 0, 0, 0, 1, 1 and 0, 0, 0, 0 blocks; callerId is appended
     * without orEmpty.
     */
    private String buildCallplusinIPLine(Channel cr) {
        StringBuffer xml;

        xml = new StringBuffer(256);
        xml.append(cr.channelNo).append("|").append(cr.flags).append("|");
        xml.append(cr.state).append("|").append(cr.peerCode).append("|");

        xml.append(orEmpty(cr.newNumber)).append("|").append(cr.beginCount)
                .append("|");
        xml.append(cr.inUse).append("|").append(cr.forState).append("|");
        xml.append(orEmpty(cr.partyNumber)).append("|")
                .append(orEmpty(cr.sideNumber)).append("|");
        xml.append(cr.ifMillis).append("|").append(cr.voidMillis).append("|");
        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("1").append("|");
        xml.append("1").append("|").append(cr.callerId).append("|");

        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("0").append("|");

        xml.append(orEmpty(cr.ivrCode)).append("|")
                .append(orEmpty(cr.number));

        log.debug("buildOneCallplusinIP xmllen=" + xml.length());
        return xml.toString();
    }

    /**
     * The vo_id is "sendCallinIP", while the log text says CallplusinIP.
     */
    private void sendCallinIP(StringBuffer xml) {
        CRequest cr = new CRequest();
        try {
            cr.setParameter("vo_id", "sendCallinIP");
            cr.setParameter("vtype", "V");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);
            cr.setParameter("data", xml.toString());

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendCallplusinIPToV rep=" + rep.getmsg());

        } catch (Exception e) {
            log.error("sendCallplusinIPToV error! " + e + " cr=["
                    + cr + "]");
        }

    }

    /**
     * Same batching as the other call flushes, with an optional file conversion applied to each
     * record before its line is built.
     */
    private void flushCallrec() throws Exception {

        int k = 0, len;
        ChannelSession cr;
        StringBuffer xml;

        synchronized (callrecQueue) {
            len = callrecQueue.size();
        }
        if (len == 0)
            return;
        int step = 0;
        xml = new StringBuffer(2560);
        for (k = 0; k < len; k++) {
            cr = (ChannelSession) callrecQueue.getFirst();

            // Conversion runs only when VP.ctype is 5 and a file is set, and the new name replaces
            // the last three characters with "wav": "rec/a.dat" becomes "rec/a.wav". The substring
            // is outside the try, so a name shorter than three characters throws out of this flush
            // and leaves that record at the head of the queue.
            if ((cr.playFile != null) && (VP.ctype == 5)) {
                // 录音文件转换为wav格式
                String fn = cr.playFile;

                String fn1 = fn.substring(0, fn.length() - 3) + "wav";

                try {
                    cUtil.LcConvertDat2Wav(fn, fn1);

                    cr.playFile = fn1;
                    // The source file is deleted once LcConvertDat2Wav returns. If the conversion
                    // throws, the record keeps the original file name and is sent as is.
                    ComUtil.delFile(fn);
                } catch (Exception e) {
                    log.error("LcConvertDat2Wav error! " + e + " file=" + fn);
                }
            }

            // Built after the conversion, so the line carries the .wav name whenever the
            // conversion succeeded.
            xml.append(buildCallrecLine(cr)).append("XITLC900Y");
            synchronized (callrecQueue) {
                callrecQueue.remove(cr);
            }

            step++;
            if (step % 10 == 0 || k == (len - 1)) {
                // -- 10条发送一次
                sendCallrec(xml);
                xml.delete(0, xml.length());
            }
        }
    }

    /**
     * Writes 25 fields. Fields 8 to 10 are always empty and the rest mix channel values with
     * constant 0 and 1 slots, ending with play file, caller and begin.
     */
    private String buildCallrecLine(ChannelSession cr) {
        StringBuffer xml;

        xml = new StringBuffer(256);
        xml.append(cr.channelNo).append("|").append(cr.status).append("|");
        xml.append(cr.calledPrefix).append("|").append(cr.sampleRate).append("|");

        xml.append(orEmpty(cr.called)).append("|").append(cr.forState)
                .append("|");
        xml.append(cr.state).append("|").append("").append("|");
        xml.append(orEmpty("")).append("|").append(orEmpty(""))
                .append("|");
        xml.append(cr.callBeginTick).append("|").append(cr.connectTick).append("|");
        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("1").append("|");
        xml.append("1").append("|").append(cr.tranTo).append("|");

        xml.append("0").append("|").append("0").append("|");
        xml.append("0").append("|").append("0").append("|");

        xml.append(orEmpty(cr.playFile)).append("|");
        xml.append(orEmpty(cr.caller)).append("|");
        xml.append(cr.begin);

        log.debug("buildOneCallrec xmllen=" + xml.length());
        return xml.toString();
    }

    private void sendCallrec(StringBuffer xml) {
        CRequest cr = new CRequest();
        try {
            cr.setParameter("vo_id", "sendCallrec");
            cr.setParameter("vtype", "V");
            cr.setParameter("repType", "xml");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("_secs_", VP.secs);
            cr.setParameter("data", xml.toString());

            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);
            log.debug("sendOneCallrecToV rep=" + rep.getmsg());

        } catch (Exception e) {
            log.error("sendOneCallrecToV error! " + e + " cr=[" + cr
                    + "]");
        }
    }

    /**
     * Faxes are posted one per request with no batching; a record whose kind is neither 11 nor 12
     * is removed without being sent.
     */
    private void flushFax() throws Exception {

        int k = 0, len;
        ChannelStatus cr;

        synchronized (faxQueue) {
            len = faxQueue.size();
        }
        if (len == 0)
            return;
        for (k = 0; k < len; k++) {
            cr = (ChannelStatus) faxQueue.getFirst();
            if (cr.kind == 11) {
                sendFaxSnd(cr);
            } else if (cr.kind == 12) {
                // A status string other than "_OK_" returned by sendFaxRcv is logged.
                String res = sendFaxRcv(cr);
                if (!"_OK_".equals(res))
                    log.error("sndFaxrcv2V error! " + res + " cr=[" + cr + "]");
            }
            synchronized (faxQueue) {
                faxQueue.remove(cr);
            }
        }
    }

    /**
     * Maps label to id_msg, sessionId to id_result, kind to inUse, priority to msg_state and
     * address to msg, all as strings.
     */
    private void sendFaxSnd(ChannelStatus cs) {
        CRequest cr = new CRequest();
        try {
            cr.setParameter("vo_id", "sndFaxsnd2V");
            cr.setParameter("vtype", "B");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("repType", "xml");
            cr.setParameter("_secs_", VP.secs);
            cr.setParameter("id_msg", cs.label);
            cr.setParameter("id_result", String.valueOf(cs.sessionId));
            cr.setParameter("inUse", String.valueOf(cs.kind));
            cr.setParameter("msg_state", String.valueOf(cs.priority));
            cr.setParameter("msg", String.valueOf(cs.address));

            log.debug("sndFaxsnd2V sending cr=" + cr);
            CResponse rep = httpPost.sendRequest_XML_V1(cr, VP.vurl);

            log.debug("sndFaxsnd2V rep=" + rep.getmsg());
        } catch (Exception e) {
            log.error("sndFaxsnd2V error! " + e + " cr=[" + cr
                    + "]");
        }
    }

    /**
     * Uses AP.secs for _secs_ while posting to VP.vurl. The file name comes from the extra field,
     * and an empty CRequest is passed as the file part. Returns "_OK_" on success, otherwise the
     * response message or the exception text, so it never throws.
     */
    private String sendFaxRcv(ChannelStatus cs) {
        log.debug("sndFaxrcv2V 1");
        try {
            CRequest cr = new CRequest();
            cr.setParameter("vo_id", "sndFaxrcv2V");
            cr.setParameter("_operlog_", "0");
            cr.setParameter("_secs_", AP.secs);
            cr.setParameter("vtype", "B");
            cr.setParameter("repType", "xml");
            cr.setParameter("_filename_", cs.extra);
            cr.setParameter("msg_state", String.valueOf(cs.priority));
            cr.setParameter("sender", cs.text);
            cr.setParameter("getid", cs.code);
            cr.setParameter("inUse", String.valueOf(cs.kind));
            cr.setParameter("id_result", String.valueOf(cs.sessionId));
            cr.setParameter("msg", String.valueOf(cs.address));

            CRequest fileCR = new CRequest();

            log.debug("sndFaxrcv2V sending cr=" + cr);
            CResponse rep = httpPost.sendFileRequest_XML_V1(cr, fileCR,
                    VP.vurl);
            // Any nonzero return code is treated as failure and its message is returned to
            // flushFax for logging.
            int rCode = rep.getRCode();
            if (rCode != 0)
                return rep.getmsg();
            log.debug("after sndFaxrcv2V REquest rcode=" + rCode);
            log.debug("sndFaxrcv2V  ...ok");
            return "_OK_";
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Pairs a date-named subdirectory with its File so entries from all drives can be sorted
     * together by name.
     */
    class DirEntry {
        String name = null;

        String flag = null;
        File dir = null;

        DirEntry(String n, File d) {
            name = n;
            dir = d;
        }
    }

    /**
     * Because the names are yyyyMMdd, string order equals date order: "20080812" sorts before
     * "20080901", so the oldest directory comes first.
     */
    class DirNameComparator implements Comparator {
        public int compare(Object a, Object b) {
            DirEntry da = (DirEntry) a;
            DirEntry db = (DirEntry) b;
            return da.name.compareTo(db.name);
        }
    }

    /**
     * Level 1 runs the full check, which can include an alarm and a cleanup; level 2 only
     * re-evaluates each drive's flag and is used for the recheck after a cleanup.
     */
    private void checkVoiceDrives(int level) throws Exception {
        driveInfo.refresh();
        boolean flag = true; // 为true表示所有录音盘都无效
        FlaggedValue fv;
        int n = VP.voiceDriveAL.size();
        for (int i = 0; i < n; i++) {
            fv = (FlaggedValue) VP.voiceDriveAL.get(i);
            // mkdir creates only the last path element, so a missing parent makes it return false;
            // the drive is then flagged unusable and skipped.
            if (!ComUtil.checkFileExisted(fv.value, "")) {
                try { // 自动创建录音盘
                    if (!new File(fv.value).mkdir())
                        throw new Exception("mkdir " + fv.value);
                    fv.flag = true;
                    log.error("自动创建录音盘 " + fv.value + " 成功");
                } catch (Exception e) {
                    log.error("自动创建录音盘" + fv.value + " 失败");
                    fv.flag = false;
                    continue;
                }
            } else {
                fv.flag = true;
            }
            // The first test asks for 300 above the threshold; with a threshold of 500, a drive
            // that passes 800 counts as available, while one that fails 800 but passes 500 stays
            // flagged usable without counting as available.
            boolean valid = driveInfo.checkFreeSpace(fv.value,
                    VP.voiceDriveThreshold + 300);
            if (!valid) {
                valid = driveInfo.checkFreeSpace(fv.value,
                        VP.voiceDriveThreshold);
                if (!valid) { // 低于录音盘阀值了
                    fv.flag = false;
                } else { // 介于阀值和阀值以上300之间
                    fv.flag = true;
                }
            } else { // 录音盘可用
                fv.flag = true;
                flag = false;
            }
        }// for
        // A single drive with margin is enough to stop here, with no alarm and no cleanup.
        if (!flag) { // 还有可用的录音盘
            return;
        }
        // Returning here keeps the recheck at depth one and prevents a second alarm or cleanup.
        if (level == 2)
            return;
        long now = System.currentTimeMillis();
        // n > 0 keeps an empty drive list from alarming. lastDiskCheck is updated before any
        // message is queued, so the next alarm waits an hour even if none is queued now.
        if (flag && n > 0 && (now - lastDiskCheck) > 3600000L) { // 1小时
            lastDiskCheck = now;
            // One alarm message is built for each area that PhoneManager returns for the
            // configured recipients.
            ArrayList al = PhoneManager
                    .getAreaByOpersStr(VP.recDiskFullInform);
            for (int k = 0; k < al.size(); k++) {
                CRequest cr = new CRequest();
                String date = DateHelper.getCurDate();
                String time = DateHelper.getCurTime();
                cr.setParameter("dt_create", date);
                cr.setParameter("tm_create", time);
                cr.setParameter("id_area", al.get(k));
                log.error("所有录音盘无效 add id_area" + al.get(k));
                cr.setParameter("id_msg_type", "9");// 9类消息
                cr.setParameter("title", "录音盘告警," + date + " " + time);
                cr.setParameter("memo", "所有录音盘无效,已经低于阀值或路径设置错误, 阀值="
                        + VP.voiceDriveThreshold);
                cr.setParameter("id_area_creator", "10010101");
                // The alarm goes to whichever instance is registered under this name, which need
                // not be this one; if none is registered, the message is dropped.
                SenderServerThread t = (SenderServerThread) VBeanManager
                        .getServerByName("SenderServerThread");
                if (t != null) {
                    t.enqueueMQRequest(cr);
                }
            }

        }
        // 清理录音盘
        if (flag && n > 0 && VP.recDiskFullCleanDays > 0) {
            // Directories from every drive are collected into one list, so the cleanup deletes the
            // oldest dates across all drives, not per drive.
            ArrayList alDirs = new ArrayList();
            DirNameComparator cmp = new DirNameComparator();
            for (int i = 0; i < n; i++) {
                fv = (FlaggedValue) VP.voiceDriveAL.get(i);
                // A drive that vanished since the first pass is flagged unusable and skipped.
                if (!ComUtil.checkFileExisted(fv.value, "")) {
                    fv.flag = false;
                    continue;
                }
                File fList[] = (new File(fv.value)).listFiles();
                for (int k = 0; k < fList.length; k++) {
                    if (!fList[k].isDirectory())
                        continue;
                    String name = fList[k].getName();
                    try { // check name is date type?
                        // The parse result is ignored and only a ParseException matters; a
                        // directory whose name it accepts is a cleanup candidate, and anything
                        // else is skipped.
                        dateFormat.parse(name);
                        DirEntry de = new DirEntry(name, fList[k]);
                        alDirs.add(de);
                    } catch (Exception e) {
                        continue;
                    }
                }// k
            }
            if (alDirs.size() > 0) {
                if (alDirs.size() > 1) {
                    Collections.sort(alDirs, cmp);
                }
                // Deletes at most recDiskFullCleanDays of the oldest entries. With a value of 2
                // and the directories 20080810 on drive A, 20080811 on drive B and 20080812 on
                // drive A, the first two are removed; a date present on two drives counts twice.
                for (int i = 0; i < VP.recDiskFullCleanDays; i++) {
                    if (i == alDirs.size())
                        break;
                    DirEntry de = (DirEntry) alDirs.get(i);
                    log.debug("recdisk delete " + de.dir.getAbsolutePath());
                    // The contents are removed first, then the directory itself.
                    ComUtil.deleteDirFile(de.dir);
                    de.dir.delete();
                }
                // Free space is re-read after the deletions, and the level-2 call updates the
                // drive flags without alarming or cleaning again.
                driveInfo.refresh();
                checkVoiceDrives(2);
            }
        }
    }

}
