/*
 * Starts, stops and reports on the web-side services: a message thread, a licensed IVR call
 * thread, a database server thread, an optional netmap thread and a database backup thread.
 * start() reloads settings and rebuilds the message and IVR threads. Then, unless already running,
 * it starts the database and netmap threads, records a partial state, and finishes with the backup
 * thread and the started state. stop() shuts these down and stamps the stop time, and the
 * remaining methods hand the inherited status objects and counters to VServerI callers.
 */
package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.display.web.NetmapServerThread;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VServerI;

import org.apache.log4j.Logger;

public class VWebServer extends ServerStatsBase implements VServerI {
    /**
     * Holds one of the texts that start() and stop() compare against: 已停止 when stopped,
     * 只有CTI-WEB服务器启动 after the database thread starts, and 已启动 once the backup thread is also up;
     * statusSet can overwrite it.
     */
    public String state = "已停止";
    public String startTimeText = "";
    public String endTimeText = "";
    MsgServerThread msgThread = null;
    IvrCallServerThread ivrCallThread = null;
    VDBServerThread vdbThread = null;
    DbBackupThread dbBackupThread = null;
    NetmapServerThread netmapThread = null;

    static Logger log = Logger.getLogger(VWebServer.class);

    public VWebServer() {
    }

    /**
     * Any state other than stopped, partial ones included, goes through stop() first, so start()
     * then sees a stopped server.
     */
    public String restart() throws Exception {

        if (!state.equalsIgnoreCase("已停止"))
            stop();
        return start();
    }

    public String start() throws Exception {

        log.info("ap reload...");
        AP.reload();
        log.info("after ap reload...");

        // Shuts down any earlier message thread, then registers the new one under ComMsgThread
        // before init runs; a failed init is logged and start() carries on.
        try {
            if (msgThread != null)
                msgThread.shutdown();
            msgThread = new MsgServerThread();
            VBeanManager.addServerByName("ComMsgThread", msgThread);
            msgThread.init();
            log.info("msgThread started!");
        } catch (Exception e) {
            msgThread.shutdown();
            log.error("msgThread start failed!" + e.toString());
        }

        // This block and the one above run on every start() call, even when the server is already
        // started, because the already-started check comes after them.
        if (LicenseInfo.hasPro() || LicenseInfo.hasEnterprise() || 
                DefaultCallFlow.hasFeature("aq")) {
            try {
                if (ivrCallThread != null)
                    ivrCallThread.interruptThread();
                ivrCallThread = new IvrCallServerThread();
                VBeanManager.addServerByName("IVRCallServerThread",
                        ivrCallThread);
                ivrCallThread.startThread();
                log.info("IVRCallServerThread started!");
            } catch (Exception e) {
                ivrCallThread.interruptThread();
                log.error("IVRCallServerThread start failed!" + e.toString());
            }
        }
        // 只有CTI服务器启动 is never set by this class, but statusSet can set it.
        if (state != null && (state.equalsIgnoreCase("已启动") || 
                state.equalsIgnoreCase("只有CTI服务器启动"))) {
            return "已经启动!";
        }

        log.info("start vdbs...");
        // Reached after an earlier start() left the partial state because the backup thread
        // failed; the old database and netmap threads are stopped before new ones replace them.
        if (vdbThread != null && state != null && state.equalsIgnoreCase("只有CTI-WEB服务器启动")) {
            vdbThread.stopThread();
            if (netmapThread != null)
                netmapThread.stopT();
        }
        try {
            vdbThread = new VDBServerThread();
            vdbThread.startThread();

            VBeanManager.addServerByName("VDBServerThread", vdbThread);
            if (DefaultCallFlow.hasFeature("aw")) {
                log.info("start netmapServer...");
                netmapThread = new NetmapServerThread();
                netmapThread.startT();
                VBeanManager.addServerByName("NetmapServerThread", netmapThread);
            }

            // If the backup thread fails below, start() returns with this partial state and the
            // start time already set.
            state = "只有CTI-WEB服务器启动";
            this.startTimeText = DateHelper.getCurDateLongestString2();
            endTimeText = "";

            log.info("vThread started!");

        } catch (Exception e) {
            log.error("vThread start failed!" + e);
            return "vThread start failed!" + e;
        }

        try {
            dbBackupThread = new DbBackupThread();
            dbBackupThread.startThread();
            log.info("dBbackupThread started!");
        } catch (Exception e) {
            log.info("dBbackupThread start failed!" + e);
            dbBackupThread.stopBackup();
            return "dBbackupThread started failed!" + e.toString();
        }
        log.info("vwebserver started!");
        state = "已启动";
        this.startTimeText = DateHelper.getCurDateLongestString2();
        endTimeText = "";
        return "启动成功";
    }

    /**
     * Runs in any state other than stopped, including the partial one, and stops the message, IVR,
     * backup, database and netmap threads in that order.
     */
    public String stop() throws Exception {

        if (state != null
                && (state.equalsIgnoreCase("已停止"))) {
            return "已经停止!";
        }

        msgThread.shutdown();
        if (ivrCallThread != null)
            ivrCallThread.interruptThread();
        dbBackupThread.stopBackup();
        vdbThread.stopThread();
        if (netmapThread != null)
            netmapThread.stopT();
        state = "已停止";
        endTimeText = DateHelper.getCurDateLongestString2();
        return "系统 " + state;
    }

    /**
     * After a start this gives, for example, "已启动    启动时间:<start text>   停止时间:" with an empty stop
     * time, because start() clears endTimeText.
     */
    public String getServerStatus() {

        return state + "    启动时间:" + startTimeText + "   停止时间:" + endTimeText;
    }

    /**
     * This getter and the ones below return the inherited objects themselves, so callers see later
     * changes made by worker threads. The counts change only through the setters that follow.
     */
    public AgentStatusList agentStatus() {

        return agentStats;
    }

    public ChannelManager2 chStatus() {

        return chStats;
    }

    public ChannelList ichStatus() {

        return ichStats;
    }

    public ChannelManager3 rchStatus() {

        return rchStats;
    }

    public FaxChannelList fchStatus() {

        return fchStats;
    }

    public String status() {

        return state;
    }

    public int allchCnt() {

        return this.allchCount;
    }

    public int ichCnt() {

        return ichCount;
    }

    public int rchCnt() {

        return rchCount;
    }

    public int chCnt() {

        return chCount;
    }

    public int agentchCnt() {

        return agentchCount;
    }

    public TaskQueue allCallbackReq() {

        return callbackReqs;
    }

    public PendingQueue allCalloutReq() {

        return calloutReqs;
    }

    public CallInfoQueue allFaxoutReq() {

        return faxoutReqs;
    }

    public CalloutBQueue allCalloutbReq() {

        return calloutbReqs;
    }

    public int allCallbackReqCnt() {

        return callbackReqCount;
    }

    public int allCalloutReqCnt() {

        return calloutReqCount;
    }

    public int allCalloutbReqCnt() {

        return calloutbReqCount;
    }

    public void allCallbackReqCntSet(int count) {

        this.callbackReqCount = count;
    }

    public void allCalloutReqCntSet(int count) {

        this.calloutReqCount = count;
    }

    public void allCalloutbReqCntSet(int count) {

        this.calloutbReqCount = count;
    }

    public String startTime() {

        return startTimeText;
    }

    public String endTime() {

        return endTimeText;
    }

    public void statusSet(String status) {

        this.state = status;
    }

    public void allchCntSet(int count) {

        this.allchCount = count;
    }

    public void ichCntSet(int count) {

        this.ichCount = count;
    }

    public void rchCntSet(int count) {

        this.rchCount = count;
    }

    public void chCntSet(int count) {

        this.chCount = count;
    }

    public void agentchCntSet(int count) {

        this.agentchCount = count;
    }

    public void startTimeSet(String time) {

        this.startTimeText = time;
    }

    public void endTimeSet(String time) {

        this.endTimeText = time;
    }

}
