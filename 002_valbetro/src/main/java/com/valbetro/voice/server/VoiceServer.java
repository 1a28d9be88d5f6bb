/*
 * Starts, stops and reports on the call-side services: batch call, monitor, sender and IVR sender
 * workers, the main call loop, a POP socket server and a socket checker. start() reloads settings,
 * may copy voice files, stops any leftover workers, starts the licensed workers, then hands the
 * shared queues and channel lists to the main loop and computes the channel counts. It moves state
 * from stopped through a CTI-only value to started, and an early return on failure leaves the
 * partial state in place. stop() tears down in reverse and closes agent sockets, and the accessors
 * expose the same shared objects.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VServerI;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class VoiceServer extends ServerStatsBase implements VServerI {
    /**
     * Bound to VP.popPort in start() and handed to the POP server thread.
     */
    ServerSocket serverSocket = null;
    public String state = "已停止";
    public String startTimeText = "";
    public String endTimeText = "";
    public VoiceServer() {
        // DefaultCallFlow.initFlow() loads the SN3 features at construction, before start() asks them.
        DefaultCallFlow.initFlow();
    }

    /**
     * Workers that stopWorkers() stops and sets back to null; any of them stays null when its
     * license check fails.
     */
    BatchCallThread bCallThread = null;
    MonitorServerThread monitor = null;
    SenderServerThread sender = null;
    IvrSenderServerThread ivrsender = null;
    MainLoopThread calloutThread = null;
    PopServerThread popThread = null;
    SocketCheckerThread socketChecker = null;

    /**
     * Any state other than stopped goes through stop() first, whose stopWorkers() call also covers
     * workers from a start that failed part way.
     */
    public String restart() throws Exception {

        if (!state.equalsIgnoreCase("已停止"))
            stop();
        return start();
    }

    public String start() throws Exception {

        log.info("VP参数重载...");
        VP.reload();
        log.info("VP参数重载...");
        // Runs on every start() call, before the already-started check, so voice files are copied
        // even when the server is already running.
        if (VP.ctype == 5) {
            copyVoiceFiles();
        }

        // The workers, the call loop and the sockets start only when state is not one of these
        // two; the workers of an earlier start that got no further are stopped first. A new
        // worker is not stopped before its start: an interrupt before start() ends it at once.
        if (state != null && (state.equalsIgnoreCase("已启动") || 
                state.equalsIgnoreCase("只有CTI服务器启动"))) {
            return "已经启动!";
        }
        stopWorkers();

        // Batch calling needs some call type licensed plus an enterprise or pro license, or the
        // "al" feature; a failed start is logged and start() continues.
        if (LicenseInfo.hasAnyCallType() &&
                (LicenseInfo.hasEnterprise() || LicenseInfo.hasPro() || 
                DefaultCallFlow.hasFeature("al"))) {
            try {
                bCallThread = new BatchCallThread();
                VBeanManager.addServerByName("BCallThread", bCallThread);

                bCallThread.startExecuter();
                log.info("calloutbThread started!");
            } catch (Exception e) {
                bCallThread.stopExecuter();
                log.error("calloutbThread start failed!" + e.toString());
            }
        }

        // Monitor and sender failures are only logged, so the main loop below still starts without
        // them.
        try {
            monitor = new MonitorServerThread();
            VBeanManager.addServerByName("MonitorServerThread", monitor);

            monitor.startMonitor();

            log.info("MonitorServerThread started!");
        } catch (Exception e) {
            monitor.stopMonitor();
            log.error("monitorServerThread start failed!" + e.toString());
        }

        try {
            sender = new SenderServerThread();
            VBeanManager.addServerByName("SenderServerThread", sender);

            sender.startSender();
            log.info("SenderServerThread started!");
        } catch (Exception e) {
            sender.stopSender();
            log.error("SenderServerThread start failed!" + e.toString());
        }

        // Same license gate as batch calling, but with the "aq" feature in place of "al".
        if (LicenseInfo.hasAnyCallType() &&
                (LicenseInfo.hasEnterprise() || LicenseInfo.hasPro() || 
                DefaultCallFlow.hasFeature("aq"))) {
            try {
                ivrsender = new IvrSenderServerThread();
                VBeanManager.addServerByName("IVRSenderServerThread",
                        ivrsender);

                ivrsender.startThread();
                log.info("ivrsenderServerThread started!");
            } catch (Exception e) {
                ivrsender.stopThread();
                log.error("ivrsenderServerThread start failed!" +
                        e.toString());
            }
        }

        log.info("start vdbs...");
        try {
            calloutThread = new MainLoopThread();

            // Passes the inherited queues and lists, so the loop and the accessors below share the
            // same objects; chStats, rchStats and ichStats must be filled by the time the counts
            // are read below.
            calloutThread.start2(callbackReqs, calloutReqs, calloutbReqs,
                    chStats, agentStats, null, rchStats, ichStats,
                    faxoutReqs, fchStats);

            // Partial state: the main loop runs, but the POP server and checker are not yet up.
            state = "只有CTI服务器启动";
            this.startTimeText = DateHelper.getCurDateLongestString2();
            endTimeText = "";

            chCount = chStats.channelCount();
            agentchCount = agentStats.agentCount();
            ichCount = ichStats.getCount();
            rchCount = rchStats.size();
            // With another licensed type the total is the rch count alone; otherwise it sums the
            // other three, for example 8 channels, 4 agents and 2 ich channels give 14.
            if (LicenseInfo.hasAnyOtherType()) {
                allchCount = rchCount;
            } else {
                allchCount = chCount + agentchCount + ichCount;
            }
            log.info("vThread started!");
        } catch (Exception e) {
            // Returns without changing state, so a stopped server still reads as stopped and the
            // next stop() stops the workers through stopWorkers().
            calloutThread.stopThread();
            log.error("vThread start failed!" + e);
            return "vThread start failed!" + e;
        }

        try {
            popThread = new PopServerThread();
            serverSocket = new ServerSocket(VP.popPort);
            popThread.startServer(serverSocket, agentStats, rchStats);
            log.info("popThread started! at " + VP.popPort);
        } catch (Exception e) {
            log.info("popThread start failed!" + e);
            popThread.stopServer();
            // Leaves state at the CTI-only value with the main loop running; a later stop() passes
            // the stopped check and tears it down.
            return "vThread started. popThread started failed!" + e.toString();
        }

        try {

            // A checker failure likewise returns with the partial state and the POP server still
            // running.
            socketChecker = new SocketCheckerThread();
            socketChecker.startChecker(agentStats, rchStats);
            log.info("socketCheckerThread started!");
        } catch (Exception e) {
            log.info("socketCheckerThread start failed!" + e);
            socketChecker.stopChecker();
            return "socketCheckerThread started failed!" + e.toString();
        }
        log.info("vserver started!");
        state = "已启动";
        this.startTimeText = DateHelper.getCurDateLongestString2();
        endTimeText = "";

        return "启动成功";
    }

    /**
     * In a partial state, stop() still calls stopServer and stopThread on popThread and
     * calloutThread, so both must have been created by an earlier start().
     */
    public String stop() throws Exception {

        // The workers run also after a start that failed further on, while state says stopped.
        stopWorkers();
        if (state != null
                && (state.equalsIgnoreCase("已停止"))) {
            return "已经停止!";
        }
        if (socketChecker != null)
            socketChecker.stopChecker();
        popThread.stopServer();
        calloutThread.stopThread();
        // Closes each connected agent socket; the socket field stays set, and a close that throws
        // ends stop() before state changes.
        for (int i = 0; i < this.agentStats.agentCount(); i++) {
            ChannelState chstate = this.agentStats.getAgent(i);
            if (chstate.socket != null) {
                Socket socket = chstate.socket;
                if (socket.isConnected())
                    socket.close();
            }
        }
        state = "已停止";
        endTimeText = DateHelper.getCurDateLongestString2();
        return "系统 " + state;
    }

    /** Stops the batch call, monitor, sender and IVR sender threads that start() began. */
    void stopWorkers() throws Exception {
        if (bCallThread != null)
            bCallThread.stopExecuter();
        if (monitor != null)
            monitor.stopMonitor();
        if (sender != null)
            sender.stopSender();
        if (ivrsender != null)
            ivrsender.stopThread();
        bCallThread = null;
        monitor = null;
        sender = null;
        ivrsender = null;
    }

    /**
     * Gives, for example, "已启动    启动时间:<start text>   停止时间:" after a start, since start() clears
     * endTimeText.
     */
    public String getServerStatus() {

        return state + "    启动时间:" + startTimeText + "   停止时间:" + endTimeText;
    }

    /**
     * This getter and the ones below return the inherited objects and counters themselves, so
     * callers see the main loop's live changes.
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

    public CallInfoQueue allFaxoutReq() {

        return faxoutReqs;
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

    static Logger log = Logger.getLogger(VoiceServer.class);

    /** Copies the IVR .wav files into the Windows system directory and the cont2\bin directory. */
    void copyVoiceFiles() {
        try {
            // baseRealParentPath is joined with no separator, so it must end in a separator.
            String voicePath = SysPara.baseRealParentPath + "voice";
            String ctiPath = SysPara.baseRealParentPath;
            // Cuts back to the parent of the last directory, keeping its trailing separator. For
            // example, /app/web/ gives /app/, and cont2\bin is appended to that.
            ctiPath = ctiPath.substring(0, ctiPath.lastIndexOf(File.separator));
            ctiPath = ctiPath.substring(0, ctiPath.lastIndexOf(File.separator) + 1);
            ctiPath = ctiPath + "/cont2/bin";
            String sysPath = ComUtil.getWinSystemPath();

            // File.list returns null when the voice directory is missing or unreadable; the loop
            // then throws, and the catch logs it.
            String[] cSubFiles = (new File(voicePath)).list();
            for (int i = 0; i < cSubFiles.length; i++) {
                // Matches ".wav" anywhere in the name, case-insensitively, so both a.WAV and
                // a.wav.bak are copied.
                if (cSubFiles[i].toLowerCase().indexOf(".wav") != -1) {
                    String fromFile = voicePath + "/" + cSubFiles[i];
                    String toFile = sysPath + "/" + cSubFiles[i];
                    // Each match is copied twice, first into the Windows system path and then into
                    // the cont2/bin directory built above.
                    ComUtil.copyFile(fromFile, toFile);
                    toFile = ctiPath + "/" + cSubFiles[i];
                    ComUtil.copyFile(fromFile, toFile);
                }
            }
            log.debug("IVR语音文件目录 " + voicePath);
        } catch (Exception e) {
             log.error("copyVoice failed!" + e);
        }
    }
}
