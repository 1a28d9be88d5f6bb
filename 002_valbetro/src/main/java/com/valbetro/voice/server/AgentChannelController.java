/*
 * Serves one monitoring or control request. execute() matches the vo_id parameter against fixed
 * command names, runs one private action, and returns that action's result, which is usually the
 * shared response field. Status actions read the live line, agent, intercom, fax and
 * recording-channel lists held by the VBeanManager server and render them as gb2312 XML. The send*
 * actions parse delimited rows pushed by a peer and either write them into those same lists or
 * hand them to background server threads. updateStatus stamps a last-monitor time, and each status
 * builder resets the server status once that stamp is more than ten seconds old. When
 * VersionManager.isv() holds, most commands are forwarded over HTTP to AP.v2url instead of acting
 * locally.
 */
package com.valbetro.voice.server;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.b.b.web.AP;
import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One instance is built for each request, from that request's VRequest. Its instance fields belong
 * to that one request. The static logger and callCounter are shared by all instances, and the
 * channel lists come from the process-wide server. Each action may therefore overwrite the
 * response field freely before returning it, but changes to the lists are seen by every later
 * request.
 */
public class AgentChannelController implements ServiceHandler
{
    VRequest request;
    /**
     * Starts with return code -1. Most actions set 0 before returning. A path that returns before
     * setting any code reports -1, for example submitPopModifyCustCall when its server thread is
     * missing, or any caught failure in sendFax.
     */
    VResponse     response    = new VResponse(-1);
    int           channelIndex;
    /**
     * Holds the command name that execute() switches on. The XML builders echo it in their vo_id
     * attribute, and sendFax reads it again from the request after the upload has been parsed.
     */
    String        voId = null;
    /**
     * Shared by every instance. The level chosen by one request's _log_ parameter stays in force
     * for all later requests until another request sets it again.
     */
    static Logger logger;
    /**
     * Captured once, at construction. startV, restartV, stopV and reloadAutoChannelConf use this
     * reference, while the other actions call VBeanManager.getVServer() afresh each time they need
     * the server.
     */
    VServerI      vServer = VBeanManager.getVServer();
    /**
     * Looked up by name on first use by the data-ingest actions, then reused for the rest of this
     * request.
     */
    VDBServerThread dbServer = null;
    /**
     * Set lazily. queryLineVoltages sets it through CUtilFactory.getInstance() and
     * flashChannelByOper through getCUtil(). queryRchLineVoltages reads it without setting it, so
     * it depends on queryLineVoltages having set it first.
     */
    CUtil      cUtil     = null;

    /**
     * Counts paged status calls across all requests. Each call to allStatusXml or channelStatusXml
     * increments it, and its remainder by the page count picks which page is returned. Successive
     * polls from any client therefore walk through the pages in turn rather than always showing
     * the first page.
     */
    static long   callCounter = 0;
    /**
     * Holds the raw _log_ parameter read in the constructor.
     */
    String pendingText = null;

    static {
        logger = Logger.getLogger(AgentChannelController.class.getName());
        callCounter = 0;
    }

    public AgentChannelController(VRequest request)
    {
        this.request = request;
        // A _log_ value of 0 selects INFO. A value of 1, any other value, or no parameter at all
        // selects DEBUG, so DEBUG is the default.
        pendingText = request.getParameter("_log_");
        if ( pendingText != null && pendingText.equals("0")) {
            logger.setLevel(Level.INFO);
        } else if ( pendingText != null && pendingText.equals("1")) {
            logger.setLevel(Level.DEBUG);
        } else {
            logger.setLevel(Level.DEBUG);
        }
        // vo_id is read after the level has been chosen, so the debug line below obeys the level
        // this request set.
        voId = request.getParameter("vo_id");
        if ( logger.isDebugEnabled()) {
            logger.debug(new StringBuffer("VService create vo_id=").append(voId).toString());
        }
    }

    /**
     * Tests each known command name in order and returns the response of the first matching
     * action. The Lc* channel commands are reachable only through the debug branch at the end of
     * the chain. Any other name throws an Exception that carries the unknown vo_id, rather than
     * returning an XML error.
     */
    public VResponse execute() throws Exception
    {
        // Several command names differ from the action they run. getChStatus builds the
        // type-selected status XML and getQueueStatus builds the waiting-queue XML.
        // callusByFetcher and callusByAgent both queue callbacks. sendCallin, sendCallout,
        // sendCallinIP and sendCallrec ingest line, agent, intercom and recording-channel rows
        // respectively.
        if ( voId != null && voId.equals("sendIVRBack"))
            return ivrCallback();
        else if ( voId.equals("sendMon"))
            return updateStatus();
        else if ( voId != null && voId.equals("getChStatus"))
            return buildStatusByType();
        else if ( voId != null && voId.equals("getQueueStatus"))
            return buildChannelStatus();
        else if ( voId != null && voId.equals("getVStatus"))
            return getVStatus();
        else if ( voId != null && voId.equals("getOperStatus"))
            return buildOperStatusXml();
        else if ( voId != null && voId.equals("callusByFetcher"))
            return queueCallback();
        else if ( voId != null && voId.equals("transfer2Ext"))
            return checkLocalBranchStatus();
        else if ( voId != null && voId.equals("agenthang"))
            return operateTalkingChannel();
        else if ( voId != null && voId.equals("agentdeny"))
            return operateChannel();
        else if ( voId != null && voId.equals("popModifyCustCall"))
            return submitPopModifyCustCall();
        else if ( voId != null && voId.equals("startV"))
            return startV();
        else if ( voId != null && voId.equals("restartV"))
            return restartV();
        else if ( voId != null && voId.equals("stopV"))
            return stopV();
        else if ( voId != null && voId.equals("paraReload"))
            return reloadParams();
        else if ( voId != null && voId.equals("callusByAgent"))
            return callbackPhone();
        else if ( voId != null && voId.equals("callusb"))
            return handleCallout();
        else if ( voId != null && voId.equals("callauto"))
            return dialOut();
        else if ( voId != null && voId.equals("callouterFast"))
            return checkCallInStatus();
        else if ( voId != null && voId.equals("callouterSafe"))
            return checkCallInWithOutCh();
        else if ( voId != null && voId.equals("callouterSafeTalk"))
            return checkTransferStatus();
        else if ( voId != null && voId.equals("callouterSafeReturn"))
            return checkTransferTarget();
        else if ( voId != null && voId.equals("callouterSafeConf"))
            return checkTransferChannel();
        else if ( voId.equals("sendPop"))
            return checkChannelIdle();
        else if ( voId != null && voId.equals("listen"))
            return startListen();
        else if ( voId != null && voId.equals("stoplisten"))
            return stopListen();
        else if ( voId != null && voId.equals("playSelected"))
            return getPlaybackXml();
        else if ( voId != null && voId.equals("getHref"))
            return loadResultList();
        else if ( voId != null && voId.equals("addCust"))
            return addCustomer();
        else if ( voId != null && voId.equals("updateCust"))
            return updateCustomer();
        else if ( voId != null && voId.equals("modifyPWD"))
            return changePassword();
        else if ( voId != null && voId.equals("resetPWD"))
            return resetPassword();
        else if ( voId != null && voId.equals("getVoltage"))
            return queryLineVoltages();
        else if ( voId != null && voId.equals("setBusy"))
            return setBusyByParam();
        else if ( voId != null && voId.equals("setBusyAj"))
            return setBusyByOper();
        else if ( voId != null && voId.equals("getBusy"))
            return queryBusyStatus();
        else if ( voId != null && voId.equals("fastMail"))
            return sendScheduledMail();
        else if ( voId != null && voId.equals("fastSMS"))
            return scheduleSms();
        else if ( voId != null && voId.equals("playTTS"))
            return playTts();
        else if ( voId != null && voId.equals("push2flow"))
            return pushFlow();
        else if ( voId != null && voId.equals("allAgent"))
            return listAllStatus();
        else if ( voId != null && voId.equals("talk3s"))
            return queryCallStatus();
        else if ( voId != null && voId.equals("listenlc"))
            return processCallOperation();
        else if ( voId != null && voId.equals("breakin"))
            return processCallOperationRestricted();
        else if ( voId != null && voId.equals("breakout"))
            return processCallOperationSimple();
        else if ( voId != null && voId.equals("talkkeep"))
            return setTalkingState();
        else if ( voId != null && voId.equals("talkrestore"))
            return holdCall();
        else if ( voId != null && voId.equals("agentLogin"))
            return agentLogin();
        else if ( voId != null && voId.equals("agentLogout"))
            return agentLogout();
        else if ( voId.equals("sendCallin"))
            return addCallIn();
        else if ( voId.equals("sendCallout"))
            return addStatisData();
        else if ( voId.equals("sendCallinIP"))
            return addChannelData();
        else if ( voId.equals("sendCallrec"))
            return addMonitorInfo();
        else if ( voId != null && voId.equals("senddtmf"))
            return sendDtmf();
        else if ( voId != null && voId.equals("sendflash"))
            return flashChannelByOper();
        else if ( voId.equals("sendFax"))
            return sendFax();
        else if ( voId.equals("recTest"))
            return checkChannelIdle2();
        else if ( voId.equals("calloutTest"))
            return dialExternal();
        else if ( voId.equals("ringTest"))
            return checkInternalChannel();
        else if ( voId.equals("sendSms"))
            return queueMessage();
        else if ( voId.equals("sendMQ"))
            return addMqMessage();
        else if ( voId.equals("hangup"))
            return checkOutsideChannel();
        else if ( voId.equals("popTest"))
            return dialChannel();
        else if ( voId.equals("ttsReload"))
            return restartChannels();
        else if ( voId.equals("popMQ"))
            return sendChannelMessage();
        else if ( voId.equals("dtone"))
            return restartChannelStatus();
        else if ( voId.equals("autoChConf"))
            return reloadAutoChannelConf();
        else if ( VersionManager.isv() && AP.debug || VersionManager.isv2() && VP.debug ) {
            // Java binds && tighter than ||. This branch therefore runs when isv() is true with
            // AP.debug set, or when isv2() is true with VP.debug set. Inside it, the Lc* names
            // drive direct manipulation of line channels.
            if ( voId.equals("LcSetChState"))
                return setChannelState();
            else if ( voId.equals("LcSetChState"))
                return setChannelState();
            else if ( voId.equals("LcSetRingCount"))
                return setChannelCount();
            else if ( voId.equals("LcSetCallerId"))
                return setChannelPhone();
            else if ( voId.equals("LcPickup"))
                return resetChannel();
            else if ( voId.equals("LcHangup"))
                return releaseChannel();
            else if ( voId.equals("LcSetDtmf"))
                return sendDtmf2();
            else if ( voId.equals("LcClearDtmf"))
                return ringChannel();
            else {
                // An unknown name inside the debug branch fails exactly as it does outside it: an
                // Exception is thrown and no response is returned.
                throw new Exception(new StringBuffer("invalid vo_id=").append(voId).toString());
            }
        } else {
            throw new Exception(new StringBuffer("invalid vo_id=").append(voId).toString());
        }
    }

    /**
     * In isv mode the remote server's message is copied unchanged, and the local code is set to 0
     * whatever the remote code was. Locally, the message is the server's own status string.
     */
    private VResponse getVStatus() throws Exception
    {
        if ( VersionManager.isv()) {
            MyHttpPost postman = new MyHttpPost();
            CRequest cqrt = new CRequest();
            CResponse cops = new CResponse(0);
            cqrt.setParameter("vo_id", "getVStatus");
            cqrt.setParameter("_secs_", AP.secs);
            cqrt.setParameter("repType", "rep2xml");
            cops = postman.sendRequest_XML_V1(cqrt, AP.v2url);
            response.setRCode(0);
            response.setmsg(cops.getmsg());
            return response;
        } else {
            response.setRCode(0);
            response.setmsg(vServer.getServerStatus());
            return response;
        }
    }

    /**
     * Locally, the string returned by vServer.start() becomes the message, with code 0. A thrown
     * exception becomes code -1 with the exception text. Callers can tell the two outcomes apart
     * only by the code. The isv path always reports 0 together with the remote message.
     */
    private VResponse startV() throws Exception
    {

        if ( VersionManager.isv()) {
            MyHttpPost postman = new MyHttpPost();
            CRequest cqrt = new CRequest();
            CResponse cops = new CResponse(0);
            cqrt.setParameter("vo_id", "startV");
            cqrt.setParameter("_secs_", AP.secs);
            cqrt.setParameter("repType", "rep2xml");
            cops = postman.sendRequest_XML_V1(cqrt, AP.v2url);
            response.setRCode(0);
            response.setmsg(cops.getmsg());
            return response;
        } else {
            String uuid = " ";
            try {
                uuid = vServer.start();
            } catch ( Exception e ) {
                response.setRCode(-1);
                response.setmsg( e.toString());
                return response;
            }
            response.setRCode(0);
            response.setmsg(uuid);
            return response;
        }
    }

    /**
     * Same contract as startV. It uses vServer.restart() locally, or sends the restartV command to
     * the remote server.
     */
    private VResponse restartV() throws Exception
    {
        if ( VersionManager.isv()) {
            MyHttpPost postman = new MyHttpPost();
            CRequest cqrt = new CRequest();
            CResponse cops = new CResponse(0);
            cqrt.setParameter("vo_id", "restartV");
            cqrt.setParameter("_secs_", AP.secs);
            cqrt.setParameter("repType", "rep2xml");
            cops = postman.sendRequest_XML_V1(cqrt, AP.v2url);
            response.setRCode(0);
            response.setmsg(cops.getmsg());
            return response;
        } else {
            String uuid = " ";
            try {
                uuid = vServer.restart();
            } catch ( Exception e ) {
                response.setRCode(-1);
                response.setmsg(e.toString());
                return response;
            }
            response.setRCode(0);
            response.setmsg(uuid);
            return response;
        }
    }

    /**
     * Same contract as startV. It uses vServer.stop() locally, or sends the stopV command to the
     * remote server.
     */
    private VResponse stopV() throws Exception
    {
        if ( VersionManager.isv()) {
            MyHttpPost postman = new MyHttpPost();
            CRequest cqrt = new CRequest();
            CResponse cops = new CResponse(0);
            cqrt.setParameter("vo_id", "stopV");
            cqrt.setParameter("_secs_", AP.secs);
            cqrt.setParameter("repType", "rep2xml");
            cops = postman.sendRequest_XML_V1(cqrt, AP.v2url);
            response.setRCode(0);
            response.setmsg(cops.getmsg());
            return response;
        } else {
            String uuid = " ";
            try {
                uuid = vServer.stop();
            } catch ( Exception e ) {
                response.setRCode(-1);
                response.setmsg(e.toString());
                return response;
            }
            response.setRCode(0);
            response.setmsg(uuid);
            return response;
        }
    }

    /**
     * Substitutes the _NA_ placeholder for null or blank text, so every XML element has content.
     * Non-blank text is returned untrimmed: " 12" stays " 12", while "   " becomes _NA_.
     */
    private String valueOrNa(String s)
    {
        if ( s == null ) {
            return "_NA_";
        } else if ( s.trim().length() == 0 ) {
            return "_NA_";
        } else {
            return s;
        }
    }

    /**
     * Builds one page of a combined listing of outside lines, agents, intercom lines and fax
     * channels, in that order. All rows are numbered by one running counter j across the four
     * lists, and paging is decided by that counter.
     */
    private VResponse allStatusXml() throws Exception
    {
        // When another licence type is present, the recording-channel listing replaces this whole
        // listing.
        if ( LicenseInfo.hasAnyOtherType()) {
            return channelStatusXml();
        }
        response.setRCode(0);
        StringBuffer sb = new StringBuffer(4096);
        ChannelManager2 channelList = VBeanManager.getVServer().chStatus();
        AgentStatusList agentStatuses = VBeanManager.getVServer().agentStatus();
        ChannelList intercomList = VBeanManager.getVServer().ichStatus();
        FaxChannelList faxChanel = VBeanManager.getVServer().fchStatus();
        long unixtime = System.currentTimeMillis();

        // A positive last-monitor time is stamped by updateStatus. When the stamp is more than
        // 10000 ms old, the status is reset and the stamp is set to -1. The reset therefore
        // happens only once, until the next push stamps the time again.
        if ( VBeanManager.getVServer().getLastMontime() > 0) {
            if ( unixtime - VBeanManager.getVServer().getLastMontime() > 10000 ) {
                VBeanManager.getVServer().setLastMontime(-1l);
                VBeanManager.getVServer().resetStatus();
            }
        }
        // For a stopped server the lists are swapped for empty ones. The reply still carries the
        // header and the closing tag, but no rows.
        if ( VBeanManager.getVServer().status().equals("已停止")) {
            channelList = new ChannelManager2();
            agentStatuses = new AgentStatusList();
            intercomList = new ChannelList();
            faxChanel = new FaxChannelList();
        }
        // Ceiling division gives the page count. With 45 channels and monitorCnt 20 it is 44 / 20
        // + 1 = 3 pages. With 0 channels it is still (-1) / 20 + 1 = 1 page, because Java integer
        // division truncates toward zero.
        int totalPages = (VBeanManager.getVServer().allchCnt() - 1) / AP.monitorCnt + 1;
        // The counter is incremented before the remainder is taken. With 3 pages, the first call
        // after start shows page 1, then page 2, then page 0, then page 1 again.
        ++callCounter;
        int currentPage = (int) (callCounter % totalPages);

        sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"");
        sb.append(unixtime);
        sb.append("\"").append(" vo_id=\"").append(voId).append("\"").append(">");

        // Used as a set of channel numbers that appear as the peer of another line or agent. Its
        // values are always null, and only containsKey is ever read.
        HashMap monitoredIds = new HashMap();
        int i;
        // Each outside line contributes both of its peer fields, resultCode and threadId, whenever
        // they are non-negative.
        for ( i = 0; i < channelList.channelCount(); i++ ) {
            CallSession chs = channelList.getChannel(i);
            if ( chs.resultCode >= 0 ) {
                monitoredIds.put(String.valueOf(chs.resultCode), null);
            }
            if ( chs.threadId >= 0 ) {
                monitoredIds.put(String.valueOf(chs.threadId), null);
            }
        }
        // Each agent contributes its outCh and agentCh peers in the same way.
        for ( i = 0; i < agentStatuses.agentCount(); i++ ) {
            ChannelState agentStatus = agentStatuses.getAgent(i);
            if ( agentStatus.outCh >= 0 ) {
                monitoredIds.put(String.valueOf(agentStatus.outCh), null);
            }
            if ( agentStatus.agentCh >= 0 ) {
                monitoredIds.put(String.valueOf(agentStatus.agentCh), null);
            }
        }
        i = 0;
        int j = 0;
        while (i < channelList.channelCount()) {
            CallSession chs = channelList.getChannel(i);
            // Lines whose loopCount is 2 or 4 are skipped without advancing j, so they take no
            // slot on any page.
            if ( chs.loopCount == 2 || chs.loopCount == 4 ) {
                i++;
                continue;
            }
            // 按通道计数
            if ( chs.loopCount == 0 && monitoredIds.containsKey(String.valueOf(chs.type))) {
                // An idle line that is the peer of another channel advances j but emits no row, so
                // it still uses up a place on its page.
                j++;
                i++;
                continue;
            }
            // Only rows whose running index falls on the current page are written. With monitorCnt
            // 20 and page 1, indices 20 to 39 appear, and every other row only advances j.
            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }
            sb.append("<chStatus>");
            sb.append("<ch>").append(chs.type).append("</ch>");
            sb.append("<type>外线</type>");
            // VC turns the numeric codes into display text. loopCount feeds the inUse column,
            // retries feeds status, and dialCount feeds step.
            sb.append("<inUse>").append(valueOrNa(VC.describeCallSource(chs.loopCount))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.describeExtStatus(chs.retries))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.describeState(chs.dialCount))).append("</step>");
            // The peer column uses threadId, with its status taken from priority. When threadId is
            // negative it falls back to resultCode, with its status taken from channel.
            if ( chs.threadId >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(chs.threadId))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(chs.priority))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(chs.resultCode))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(chs.channel))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(chs.callerId)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(chs.speed)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(chs.ringback)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(chs.ttsText)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(chs.params)).append("</msg>");
            // "1000" is the operator value that updateStatus stores when the pushed operator field
            // is blank, so it is displayed as _NA_.
            if ( chs.volume.equals("1000")) {
                sb.append("<oper>_NA_</oper>");
            } else {
                sb.append("<oper>").append(valueOrNa(chs.volume)).append("</oper>");
            }
            // updateStatus keeps uuid only when the pushed field is non-blank. A non-null uuid is
            // shown as the recording-in-progress label, not as a file name.
            if ( chs.uuid == null ) {
                sb.append("<file>_NA_</file>");
            } else {
                sb.append("<file>录音中</file>");
            }
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(chs.createTime))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(chs.expireTime))).append("</endTime>");
            // Lines have no login, idle, listen or busy data. Those agent columns are fixed to
            // _NA_ so that every row has the same set of elements.
            sb.append("<loginTime>_NA_</loginTime>");
            sb.append("<idleTime>_NA_</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>_NA_</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        while (i < agentStatuses.agentCount()) {
            ChannelState agentStatus = agentStatuses.getAgent(i);
            // Agents with useFlag 3, 1, 7 or 6 are hidden. Unlike hidden lines, they still advance
            // j, so each takes a slot on its page.
            if ( agentStatus.useFlag == 3
                 || agentStatus.useFlag == 1 || agentStatus.useFlag == 7
                 || agentStatus.useFlag == 6 ) {
                j++;
                i++;
                continue;
            }
            // An idle agent that is already the peer of a listed channel is counted but not shown.
            // The debug line records which channel was suppressed, with its date and start time.
            if ( agentStatus.useFlag == 0 && monitoredIds.containsKey(String.valueOf(agentStatus.channelNo))) {
                logger.debug(new StringBuffer("getChStatus: ch=").append(agentStatus.channelNo).append(" inUse=").append(
                    agentStatus.useFlag).append(" step=").append(agentStatus.step).append(" call_date=").append(
                    DateHelper.formatDate(agentStatus.endSec)).append(" startTime=").append(
                    DateHelper.formatTime(agentStatus.endSec)).append(" not be monitored cos contained by ch").toString());
                j++;
                i++;
                continue;
            }

            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }

            sb.append("<chStatus>");
            sb.append("<ch>").append(agentStatus.channelNo).append("</ch>");
            sb.append("<type>内线</type>");
            // Agent fields map onto the same columns as line fields. useFlag feeds inUse,
            // hookState feeds status and step feeds step. agentCh, or outCh when agentCh is
            // negative, supplies the peer.
            sb.append("<inUse>").append(valueOrNa(VC.describeCallSource(agentStatus.useFlag))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.describeExtStatus(agentStatus.hookState))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.describeState(agentStatus.step))).append("</step>");
            if ( agentStatus.agentCh >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(agentStatus.agentCh))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(agentStatus.callDirection))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(agentStatus.outCh))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(agentStatus.lineState))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(agentStatus.destNum)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(agentStatus.operAlt)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(agentStatus.dialedNo)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(agentStatus.callId)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(agentStatus.callerNo)).append("</msg>");
            // Agents use the same "1000" convention for "no operator logged in". calleeNo, which
            // updateStatus sets to null when the pushed field is blank, drives the recording
            // label.
            if ( agentStatus.oper.equals("1000")) {
                sb.append("<oper>_NA_</oper>");
            } else {
                sb.append("<oper>").append(valueOrNa(agentStatus.oper)).append("</oper>");
            }
            if ( agentStatus.calleeNo == null ) {
                sb.append("<file>_NA_</file>");
            } else {
                sb.append("<file>录音中</file>");
            }
            // Agent rows also fill loginTime from startSec and idleTime from createTime. setBusy
            // shows the busy label when setBusyFlag is true.
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.endSec))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.lastSec))).append("</endTime>");
            sb.append("<loginTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.startSec))).append("</loginTime>");
            sb.append("<idleTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.createTime))).append("</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>").append(valueOrNa(agentStatus.setBusyFlag ? "示忙" : "_NA_")).append("</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        while (i < intercomList.getCount()) {
            Channel intercomStatus = intercomList.getChannel(i);
            // Intercom lines with inUse 2 are skipped without advancing j. Idle intercom lines
            // that are a peer elsewhere advance j but are hidden, as idle lines are.
            if ( intercomStatus.inUse == 2 ) {
                i++;
                continue;
            }
            if ( intercomStatus.inUse == 0 && monitoredIds.containsKey(String.valueOf(intercomStatus.channelNo))) {
                j++;
                i++;
                continue;
            }
            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }
            sb.append("<chStatus>");
            sb.append("<ch>").append(intercomStatus.channelNo).append("</ch>");
            // The intercom line's weight selects its type label. callCase supplies the peer, or
            // errorCode when callCase is negative, each with its own status field.
            sb.append("<type>").append(valueOrNa(VC.describeLineType(intercomStatus.weight))).append("</type>");
            sb.append("<inUse>").append(valueOrNa(VC.describeCallSource(intercomStatus.inUse))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.describeExtStatus(intercomStatus.beginCount))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.describeState(intercomStatus.busyState))).append("</step>");
            if ( intercomStatus.callCase >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(intercomStatus.callCase))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(intercomStatus.durationCount))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(intercomStatus.errorCode))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(intercomStatus.transferTarget))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(intercomStatus.newNumber)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(intercomStatus.code)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(intercomStatus.charValue)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(intercomStatus.callerId)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(intercomStatus.number)).append("</msg>");
            sb.append("<oper>_NA_</oper>");
            if ( intercomStatus.ivrCode == null ) {
                sb.append("<file>_NA_</file>");
            } else {
                sb.append("<file>录音中</file>");
            }
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(intercomStatus.ifMillis))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(intercomStatus.voidMillis))).append("</endTime>");
            sb.append("<loginTime>_NA_</loginTime>");
            sb.append("<idleTime>_NA_</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>_NA_</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        // Fax channels are never filtered. Each one advances j and is written only when it falls
        // on the current page. Only the type, use, status, step and phone columns are filled.
        while (i < faxChanel.count()) {
            ChannelStatus intercomStatus = faxChanel.get(i);
            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }
            sb.append("<chStatus>");
            sb.append("<ch>").append(intercomStatus.channelId).append("</ch>");
            sb.append("<type>").append(valueOrNa(VC.describeLineType(intercomStatus.state))).append("</type>");
            sb.append("<inUse>").append(valueOrNa(VC.describeCallSource(intercomStatus.kind))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.describeExtStatus(intercomStatus.group))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.describeState(intercomStatus.level))).append("</step>");
            sb.append("<peerCh>").append("-1").append("</peerCh>");
            sb.append("<pstatus>").append("_NA_").append("</pstatus>");
            sb.append("<phone>").append(valueOrNa(intercomStatus.text)).append("</phone>");
            sb.append("<cust_id>").append("_NA_").append("</cust_id>");
            sb.append("<contact>").append("_NA_").append("</contact>");
            sb.append("<dtmf>").append("_NA_").append("</dtmf>");
            sb.append("<msg>").append("_NA_").append("</msg>");
            sb.append("<oper>_NA_</oper>");
            if ( intercomStatus.extra == null ) {
                sb.append("<file>_NA_</file>");
            } else {
                sb.append("<file>_NA_</file>");
            }
            sb.append("<startTime>").append("_NA_").append("</startTime>");
            sb.append("<endTime>").append("_NA_").append("</endTime>");
            sb.append("<loginTime>").append("_NA_").append("</loginTime>");
            sb.append("<idleTime>").append("_NA_").append("</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>_NA_</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }

        sb.append("</result>");

        String xml = sb.toString();
        response.setRCode(0);
        response.setmsg(xml);
        return response;
    }

	// picks the status listing by the "type" parameter; missing or -1 lists everything
	private VResponse buildStatusByType() throws Exception {

		// A box licence always gets the recording-channel listing, whatever type was asked for.
		if (LicenseInfo.hasBox()) {
			return channelStatusXml();
		}

		String type = request.getParameter("type");
		// A type of -1, or no type, gives the paged combined listing. Types 0, 1 and 2 give
		// unpaged single-list listings. Type 3 gives the paged recording-channel listing.
		if(type == null || type.equals("-1")){
			return allStatusXml();
		}
		if(type.equals("0")){
			return buildChStatusXml();
		}
		if(type.equals("1")){
			return buildIchStatusXml();
		}
		if(type.equals("2")){
			return buildAgentStatusXml();
		}
		if(type.equals("3")){
			return channelStatusXml();
		}

		// An unsupported type still returns code 0, with the problem carried as an XML error.
		response.setRCode(0);
		response.setXMLerror("不支持的类型type");

		return response;
	}

	/**
	 * Lists every outside line, then every fax channel, without paging. The chCnt and fchCnt
	 * attributes count the lists actually rendered, so both are 0 for a stopped server. The
	 * staleness reset is the same as in the combined listing.
	 */
	private VResponse buildChStatusXml() throws Exception {

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024 * 4);
		ChannelManager2 chs = VBeanManager.getVServer().chStatus();
		FaxChannelList fchs = VBeanManager.getVServer().fchStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new ChannelManager2();
			fchs = new FaxChannelList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" chCnt=\"").append(chs.channelCount()).append("\"").append(" fchCnt=\"").append(fchs.
	count()).append("\">");
		CallSession data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.channelCount(); i++) {
			data = chs.getChannel(i);
			j = data.loopCount;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.type).append("</ch>");

			//通道类型
			result.append("<type>外线</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.describeCallSource(data.loopCount))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.describeExtStatus(data.retries))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.describeState(data.dialCount))).append("</step>");

			//对端通道
			if (data.threadId >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.threadId + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.priority))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.resultCode + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.channel))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.callerId)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.speed)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.ringback)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.ttsText)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.params)).append("</msg>");

			if(data.volume.equals("1000")){
				result.append("<oper>").append("_NA_").append("</oper>");
			}else{
				result.append("<oper>").append(valueOrNa(data.volume)).append("</oper>");
			}

			if(data.uuid == null){
				result.append("<file>_NA_</file>");
			}else{
				result.append("<file>录音中</file>");
			}

			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.createTime))).append("</startTime>");

			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.expireTime))).append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");

		}

		// Fax channels follow the lines in the same element layout. The peer is fixed to -1 and
		// the other columns are _NA_.
		for (i = 0; i < fchs.count(); i++) {
			ChannelStatus channel = fchs.get(i);
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(channel.channelId).append("</ch>");

			//通道类型
			result.append("<type>").append(valueOrNa(VC.describeLineType(channel.state))).append("</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.describeCallSource(channel.kind))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.describeExtStatus(channel.group))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.describeState(channel.level))).append("</step>");

			//对端通道
			result.append("<peerCh>").append("-1").append("</peerCh>");
			result.append("<pstatus>").append("_NA_").append("</pstatus>");

			result.append("<phone>").append(valueOrNa(channel.text)).append("</phone>");

			//客户id
			result.append("<cust_id>").append("_NA_").append("</cust_id>");

			result.append("<contact>").append("_NA_").append("</contact>");

			result.append("<dtmf>").append("_NA_").append("</dtmf>");

			result.append("<msg>").append("_NA_").append("</msg>");

			result.append("<oper>").append("_NA_").append("</oper>");

			if(channel.extra == null){
				result.append("<file>_NA_</file>");
			}else{
				result.append("<file>_NA_</file>");
			}

			result.append("<startTime>").append("_NA_").append("</startTime>");

			result.append("<endTime>").append("_NA_").append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");
		}
		result.append("</result>");

		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

	/**
	 * Lists every intercom line without paging. ichCnt is the number of lines rendered, which is 0
	 * for a stopped server.
	 */
	private VResponse buildIchStatusXml() throws Exception {

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024 * 4);
		ChannelList chs = VBeanManager.getVServer().ichStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new ChannelList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" ichCnt=\"").append(chs.getCount()).append(
				              "\">");
		Channel data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.getCount(); i++) {
			data = chs.getChannel(i);
			j = data.inUse;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.channelNo).append("</ch>");

			//通道类型
			result.append("<type>").append(valueOrNa(VC.describeLineType(data.weight))).append("</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.describeCallSource(data.inUse))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.describeExtStatus(data.beginCount))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.describeState(data.busyState))).append("</step>");

			//对端通道
			if (data.callCase >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.callCase + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.durationCount))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.errorCode + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.transferTarget))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.newNumber)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.code)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.charValue)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.callerId)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.number)).append("</msg>");

			result.append("<oper>").append("_NA_").append("</oper>");

			if(data.ivrCode == null){
				result.append("<file>_NA_</file>");
			}else{
				result.append("<file>录音中</file>");
			}
			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.ifMillis))).append("</startTime>");
			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.voidMillis))).append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");
		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());
		return response;
	}

	/**
	 * Lists every agent channel without paging. agentchCnt is the number of agents rendered, which
	 * is 0 for a stopped server.
	 */
	private VResponse buildAgentStatusXml() throws Exception {
		response.setRCode(0);
		StringBuffer result = new StringBuffer(1024 * 4);
		AgentStatusList chs = VBeanManager.getVServer().agentStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new AgentStatusList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" agentchCnt=\"").append(chs.agentCount()).append(
				              "\">");
		ChannelState data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.agentCount(); i++) {
			data = chs.getAgent(i);
			j = data.useFlag;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.channelNo).append("</ch>");

			//通道类型
			result.append("<type>内线</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.describeCallSource(data.useFlag))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.describeExtStatus(data.hookState))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.describeState(data.step))).append("</step>");

			//对端通道
			if (data.agentCh >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.agentCh + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.callDirection))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.outCh + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.describeExtStatus(data.lineState))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.destNum)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.operAlt)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.dialedNo)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.callId)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.callerNo)).append("</msg>");

			// "1000" marks that no operator is logged in, so the oper column shows _NA_.
			if(data.oper.equals("1000")){
				result.append("<oper>").append("_NA_").append("</oper>");
			}else{
				result.append("<oper>").append(valueOrNa(data.oper)).append("</oper>");
			}

			if(data.calleeNo == null){
				result.append("<file>_NA_</file>");
			}else{
				result.append("<file>录音中</file>");
			}
			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.endSec))).append("</startTime>");
			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.lastSec))).append("</endTime>");

			result.append("<loginTime>").append(valueOrNa(DateHelper.formatTime(data.startSec))).append("</loginTime>");
			result.append("<idleTime>").append(valueOrNa(DateHelper.formatTime(data.createTime))).append("</idleTime>");

			result.append("<listen>").append("_NA_").append("</listen>");

			result.append("<setBusy>").append(valueOrNa((data.setBusyFlag ? "示忙" : "_NA_"))).append("</setBusy>");

			result.append("</chStatus>");

		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

	/**
	 * Finds the first outside line with loopCount 1, 3 or 7 whose operator field equals oid. It
	 * returns that line's phone and its createTime in raw milliseconds. Both values stay _NA_ when
	 * no line matches or the server is stopped.
	 */
	String[] lookupPhoneAndTime(String oid) {
		String[] rs =
				{
				"_NA_", "_NA_"};
		if(VBeanManager.getVServer().status().equals("已停止")){
			return rs;
		}

		ChannelManager2 chs = VBeanManager.getVServer().chStatus();
		for (int i = 0; i < chs.channelCount(); i++) {
			CallSession data = chs.getChannel(i);
			if ( (data.loopCount == 1 || data.loopCount == 3 || data.loopCount == 7) &&
								  data.volume.equals(oid)) {
				rs[0] = valueOrNa(data.callerId);
				// The time is left as an unformatted millisecond value, which matches the stime
				// element that buildOperStatusXml writes for agents.
				rs[1] = String.valueOf(data.createTime);
				break;
			}
		}

		return rs;
	}

	/**
	 * Reports agent state per operator. A numeric oper returns the one agent on that operator's
	 * configured channel. The word logon returns every agent that has an operator logged in.
	 */
	private VResponse buildOperStatusXml() throws Exception {

		// A box licence answers from the recording channels instead.
		if (LicenseInfo.hasBox()) {
			return operStatusXml();
		}

		String oid = request.getParameter("oper");
		// Any other oper value, including a missing one, is rejected with code 0 and an XML error.
		if(oid == null || !(oid.equals("logon") || ComUtil.isNumberStrict(oid))){

			response.setRCode(0);
			response.setXMLerror("工号取值非法");

			return response;
		}

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024);
		AgentStatusList chs = VBeanManager.getVServer().agentStatus();
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new AgentStatusList();
		}
		long generated = System.currentTimeMillis();
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(">");
		ChannelState data = null;
		int i, j;
		j = 0;

		if(ComUtil.isNumberStrict(oid)){
			int chNo = PhoneManager.getChByOper(oid);
			if(chNo < 0){

				response.setRCode(0);
				response.setXMLerror("工号未配置有效通道");

				return response;
			}
			String pat = request.getParameter("pattern");
			// The optional pattern must be a prefix of the operator's area code. For area 0101,
			// pattern 01 compares 01 with 01 and passes, while pattern 02 is refused as not
			// permitted.
			if(pat != null && PhoneManager.getAreaByOper(oid).substring(0, pat.length()).compareTo(pat) != 0){

				response.setRCode(0);
				response.setXMLerror("无权查看");

				return response;
			}

			boolean found = false;
			for (i = 0; i < chs.agentCount(); i++) {
				data = chs.getAgent(i);
				if(data.channelNo != chNo)
					continue;
				found = true;
				result.append("<operStatus>");
				result.append("<ch>").append(data.channelNo).append("</ch>");
				result.append("<inUseC>").append(data.useFlag).append("</inUseC>");
				result.append("<statusC>").append(data.hookState).append("</statusC>");
				String ph = valueOrNa(data.destNum);
				String si = String.valueOf(data.endSec);
				// When the agent record has no phone and its useFlag is neither 2 nor 4, the phone
				// and start time come from the outside line the operator is on, through
				// lookupPhoneAndTime.
				if(ph.equals("_NA_") && (data.useFlag != 2 && data.useFlag != 4)){
					String[] resu = lookupPhoneAndTime(oid);
					ph = resu[0];
					si = resu[1];
				}
				result.append("<phone>").append(ph).append("</phone>");
				result.append("<stime>").append(si).append("</stime>");
				// ifLoginC is 0 when the agent carries the no-operator value "1000", and 1
				// otherwise.
				if(data.oper.equals("1000")){
					result.append("<ifLoginC>0</ifLoginC>");
				}else{
					result.append("<ifLoginC>1</ifLoginC>");
				}
				result.append("<oper>").append(oid).append("</oper>");
				result.append("<setBusyC>").append(data.setBusyFlag ? "true" : "false").append("</setBusyC>");
				result.append("</operStatus>");
				break;
			}
			// An operator whose channel has no agent record still gets one entry. It has inUseC
			// -1, empty fields, and no stime element.
			if(!found){
				result.append("<operStatus>");
				result.append("<ch>").append(chNo).append("</ch>");
				result.append("<inUseC>").append("-1").append("</inUseC>");
				result.append("<statusC>").append("").append("</statusC>");
				result.append("<phone>").append("").append("</phone>");
				result.append("<ifLoginC>").append("").append("</ifLoginC>");
				result.append("<oper>").append(oid).append("</oper>");
				result.append("<setBusyC>").append("").append("</setBusyC>");
				result.append("</operStatus>");
			}
		}

		else if(oid.equals("logon")){
			// In logon mode, agents with the no-operator value are skipped, and the phone fallback
			// uses each agent's own operator.
			for (i = 0; i < chs.agentCount(); i++) {
				data = chs.getAgent(i);
				if(data.oper.equals("1000")){
					continue;
				}
				result.append("<operStatus>");
				result.append("<ch>").append(data.channelNo).append("</ch>");
				result.append("<inUseC>").append(data.useFlag).append("</inUseC>");
				result.append("<statusC>").append(data.hookState).append("</statusC>");
				String ph = valueOrNa(data.destNum);
				String si = String.valueOf(data.endSec);
				if(ph.equals("_NA_") && (data.useFlag != 2 && data.useFlag != 4)){
					String[] resu = lookupPhoneAndTime(data.oper);
					ph = resu[0];
					si = resu[1];
				}
				result.append("<phone>").append(ph).append("</phone>");
				result.append("<stime>").append(si).append("</stime>");
				result.append("<ifLoginC>1</ifLoginC>");
				result.append("<oper>").append(data.oper).append("</oper>");
				result.append("<setBusyC>").append(data.setBusyFlag ? "true" : "false").append("</setBusyC>");
				result.append("</operStatus>");
			}
		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

// Handles agent channel requests: builds status XML for operators and
// channels, reloads parameters, and queues callback and outbound-call work.
  private VResponse operStatusXml() throws Exception {
    // Recording-channel form of buildOperStatusXml, with the same oper and pattern rules. It has
    // no phone fallback, takes stime from callBeginTick and always leaves setBusyC empty.
    String oper = request.getParameter("oper");
    if (oper == null ||
        !(oper.equals("logon") || ComUtil.isNumberStrict(oper))) {
      response.setRCode(0);
      response.setXMLerror("工号取值非法");
      return response;
    }
    response.setRCode(0);
    StringBuffer xmlBuf = new StringBuffer(1024);
    // For a stopped server an empty list is used, so the numeric form falls through to the
    // placeholder entry.
    ChannelManager3 channelMgr = VBeanManager.getVServer().rchStatus();
    if (VBeanManager.getVServer().status().equals("已停止")) {
      channelMgr = new ChannelManager3();
    }
    long idt = System.currentTimeMillis();
    xmlBuf.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").append("<result").
        append(" generated=\"").append(idt).append("\"")
        .append(" vo_id=\"").append(voId).append("\"").append(">");
    if (ComUtil.isNumberStrict(oper)) { //按工号查询
      int chByOper = PhoneManager.getChByOper(oper);
      if (chByOper < 0) {
        response.setRCode(0);
        response.setXMLerror("工号未配置有效通道");
        return response;
      }
      String pattern = request.getParameter("pattern");
      if (pattern != null &&
          PhoneManager.getAreaByOper(oper).substring(0, pattern.length())
          .compareTo(pattern) != 0) {
        response.setRCode(0);
        response.setXMLerror("无权查看");
        return response;
      }
      boolean whetherBusy = false; //是否找到该工号对应的通道
      for (int i = 0; i < channelMgr.size(); i++) {
        ChannelSession channel = channelMgr.get(i);
        if (channel.channelNo != chByOper) continue;
        whetherBusy = true;
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(channel.channelNo).append("</ch>");
        xmlBuf.append("<inUseC>").append(channel.state).append("</inUseC>"); //是否忙
        xmlBuf.append("<statusC>").append(channel.callState).append("</statusC>"); //占用者角色
        xmlBuf.append("<phone>").append(valueOrNa(channel.called)).append(
            "</phone>"); //通话电话号码
        // calledPrefix holds the operator. updateStatus2 stores "1000" there when the pushed value
        // is blank, and that value reads as not logged in.
        xmlBuf.append("<ifLoginC>").append(channel.
                                           calledPrefix.equals("1000") ? "0" :
                                           "1").append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<stime>")
            .append(channel.callBeginTick).
            append("</stime>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
        break;
      }
      if (whetherBusy == false) {
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(chByOper).append("</ch>");
        xmlBuf.append("<inUseC>").append("-1").append("</inUseC>");
        xmlBuf.append("<statusC>").append("").append("</statusC>");
        xmlBuf.append("<phone>").append("").append("</phone>");
        xmlBuf.append("<ifLoginC>").append("").append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
      }
    }
    else if (oper.equals("logon")) {  //如果是查看全部登录人员
      for (int i = 0; i < channelMgr.size(); i++) {
        ChannelSession channel = channelMgr.get(i);
        // Channels without an operator are skipped, so only logged-in channels are listed.
        if (channel.calledPrefix.equals("1000")) continue;
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(channel.channelNo).append("</ch>");
        xmlBuf.append("<inUseC>")
            .append(channel.state).
            append("</inUseC>"); //是否忙
        xmlBuf.append("<statusC>")
            .append(channel.callState).
            append("</statusC>"); //占用者角色
        xmlBuf.append("<phone>")
            .append(valueOrNa(channel.called)).append("</phone>"); //通话
        xmlBuf.append("<ifLoginC>")
            .append("1")
            .append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<stime>")
            .append(channel.callBeginTick).
            append("</stime>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
      }
    }
    xmlBuf.append("</result>");
    response.setRCode(0);
    response.setmsg(xmlBuf.toString());
    return response;
  }

  /**
   * @todo 提取用户通道信息
   */
  private VResponse channelStatusXml() throws Exception {
    // Pages the recording channels the same way as the combined listing. It pages by list position
    // i instead of a running counter, because no channel here is hidden.
    response.setRCode(0);
    StringBuffer xmlBuf = new StringBuffer(4096);
    ChannelManager3 channelMgr = VBeanManager.getVServer().rchStatus();
    long idt = System.currentTimeMillis();
    if (VBeanManager.getVServer().getLastMontime() > 0 &&
        (idt - VBeanManager.getVServer().getLastMontime() > 10*1000)) {
      VBeanManager.getVServer().setLastMontime( -1L);
      VBeanManager.getVServer().resetStatus();
    }
    int xxCnt = VBeanManager.getVServer().rchCnt();
    // The page count comes from rchCnt pushed by updateStatus2. With 30 channels and monitorCnt 20
    // there are 29 / 20 + 1 = 2 pages, so successive polls alternate between positions 0 to 19 and
    // 20 to 29.
    int finish2 = (xxCnt - 1) /
        AP.monitorCnt + 1; //分页数
    callCounter++; //轮询提取各页信息
    int j = (int) (callCounter % finish2);
    if (VBeanManager.getVServer().status().equals("已停止")) {
      channelMgr = new ChannelManager3();
    }
    xmlBuf.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").append("<result").
        append(" generated=\"").append(idt).append("\"")
        .append(" vo_id=\"").append(voId).append("\"")
        .append(" rchCnt=\"").append(channelMgr.size()).append("\">");
    for (int i = 0; i < channelMgr.size(); i++) {
      ChannelSession channel = channelMgr.get(i);
      if (i / AP.monitorCnt != j) {
        continue;
      }
      xmlBuf.append("<chStatus>");
      xmlBuf.append("<ch>").append(channel.channelNo).append("</ch>");
      xmlBuf.append("<type>录音通道</type>");
      xmlBuf.append("<inUse>").append(valueOrNa(VC.describeCallSource(channel.state))).append(
          "</inUse>");
      xmlBuf.append("<status>").append(valueOrNa(VC.describeExtStatus(channel.callState))).append(
          "</status>");
      xmlBuf.append("<step>").append(valueOrNa(VC.describeState(channel.peerState))).append(
          "</step>");
      xmlBuf.append("<peerCh>").append("-1").append("</peerCh>");
      xmlBuf.append("<pstatus>").append("-1").append("</pstatus>");
      xmlBuf.append("<phone>").append(valueOrNa(channel.called)).append(
          "</phone>");
      xmlBuf.append("<cust_id>").append(valueOrNa(channel.operPrefix)).append(
          "</cust_id>");
      xmlBuf.append("<contact>").append(valueOrNa(channel.clerk)).append(
          "</contact>");
      xmlBuf.append("<dtmf>").append(valueOrNa(channel.tranTo)).append(
          "</dtmf>");
      xmlBuf.append("<msg>").append(valueOrNa(channel.caller)).append(
          "</msg>");
      if (channel.calledPrefix.equals("1000")) { //是否已经登录
        xmlBuf.append("<oper>_NA_</oper>");
      }
      else {
        xmlBuf.append("<oper>").append(valueOrNa(channel.calledPrefix)).append(
            "</oper>");
      }
      if (channel.playFile == null) { //正在录音的文件名
        xmlBuf.append("<file>_NA_</file>");
      }
      else {
        xmlBuf.append("<file>录音中</file>");
      }
      // The four tick fields fill the time columns in order: callBeginTick gives start,
      // connectTick gives end, releaseTick gives login, and hangupTick gives idle.
      xmlBuf.append("<startTime>").append(valueOrNa(DateHelper.formatTime(channel.
          callBeginTick))).append("</startTime>");
      xmlBuf.append("<endTime>").append(valueOrNa(DateHelper.formatTime(channel.
          connectTick))).append("</endTime>");
      xmlBuf.append("<loginTime>").append(valueOrNa(DateHelper.formatTime(channel.
          releaseTick))).append("</loginTime>");
      xmlBuf.append("<idleTime>").append(valueOrNa(DateHelper.formatTime(channel.
          hangupTick))).append("</idleTime>");
      // playRing is set by startListen and by the recording-channel push. When true, the row shows
      // the being-monitored label.
      xmlBuf.append("<listen>").append(valueOrNa(channel.playRing ?
                                                "被监听" : "_NA_")).append(
          "</listen>");
      xmlBuf.append("<setBusy>").append("_NA_").append("</setBusy>");
      xmlBuf.append("</chStatus>");
    }
    xmlBuf.append("</result>");
    response.setRCode(0);
    response.setmsg(xmlBuf.toString());
    return response;
  }

  /**
   * @todo 重新加载服务器配置文件
   */
  private VResponse reloadParams() throws Exception {
    // Returns the plain success text, unless the initial-licence branch forwards the reload to the
    // remote server; in that case the remote reply message is returned. Any exception gives code
    // -1 and the exception text.
    String ret = "执行成功";
    try {
      logger.debug("paraload 1 ");
      // The non-initial branch reloads VP. With a callback licence or the bb version value it also
      // reloads the fetch configuration, then falls through to the success text.
      if (LicenseInfo.isNotInitial()) {
        VP.reload();
        if (LicenseInfo.hasCallback() || VersionManager.val("bb")) {
          FetchConfig.reload();
        }
      }
      if (LicenseInfo.isInitial()) {
        AP.reload();
        if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E") ||
            LicenseInfo.getAuthLevel().equalsIgnoreCase("P") ||
            DefaultCallFlow.hasFeature("ac") ||
            DefaultCallFlow.hasFeature("ad")) {
          // The SP instance is discarded at once, so only its construction has any effect here. It
          // is built for auth levels E or P, or for features ac or ad.
          SP sp = new SP();
        }
        // After the local reload, the same paraReload command is sent to AP.v2url with the shared
        // _secs_ value.
        MyHttpPost mhp = new MyHttpPost();
        CRequest reqV1 = new CRequest();
        CResponse resV1 = new CResponse(0);
        reqV1.setParameter("vo_id", "paraReload");
        reqV1.setParameter("_secs_", AP.secs);
        reqV1.setParameter("repType", "rep2xml");
        resV1 = mhp.sendRequest_XML_V1(reqV1, AP.v2url);
        response.setRCode(0);
        response.setmsg(resV1.getmsg());
        return response;
      }
    }
    catch (Exception ex) {
      response.setRCode(-1);
      response.setmsg(ex.toString());
      return response;
    }
    response.setRCode(0);
    response.setmsg(ret);
    return response;
  }

  /**
   * In isv mode the whole request is forwarded. Locally, the phone must be numeric and must pass
   * PhoneManager.checkPhone before it is put on the callback queue with a timestamp. Errors are
   * returned as XML errors with code 0.
   */
  private VResponse callbackPhone() throws Exception {
    if (VersionManager.isv()) {
      return sendRequestV1();
    }
    response.setRCode(0);
    String phone = request.getParameter("phone");
    if (phone == null || !ComUtil.isNumber(phone)) {
      response.setRCode(0);
      response.setXMLerror("电话号码无效!");
      return response;
    }
    try {
      PhoneManager.checkPhone(phone);
    }
    catch (Exception err) {
      response.setRCode(0);
      response.setXMLerror(err.toString());
      return response;
    }
    VBeanManager.getVServer().allCallbackReq().put(new TimestampedName(phone));
    response.setXMLmsg("执行成功");
    return response;
  }

  /**
   * @todo calloutb 的功能扩展(加入流程id)
   */
  private VResponse handleCallout() throws Exception {
    // Forwards only the fields the remote side needs. time_type 2 keeps the caller's schedule. Any
    // other value is sent as time_type 1 with the current date and time.
    if (VersionManager.isv()) {
      MyHttpPost mhp = new MyHttpPost();
      CRequest reqV1 = new CRequest();
      CResponse resV1 = new CResponse(0);
      reqV1.setParameter("vo_id", "callusb");
      reqV1.setParameter("flow_calloutb",
                         request.getParameter("flow_calloutb"));
      reqV1.setParameter("_secs_", AP.secs);
      reqV1.setParameter("repType", "rep2xml");
      reqV1.setParameter("phone_calloutb",
                         request.getParameter("phone_calloutb"));
      reqV1.setParameter("aboutPool", request.getParameter("aboutPool"));
      String timeTypet = request.getParameter("time_type");
      if (timeTypet != null && timeTypet.equals("2")) {
        reqV1.setParameter("time_type",
                           request.getParameter("time_type"));
        reqV1.setParameter("time_schedule",
                           request.getParameter("time_schedule"));
        reqV1.setParameter("date_schedule",
                           request.getParameter("date_schedule"));
      }
      else {
        reqV1.setParameter("time_type", "1");
        reqV1.setParameter("time_schedule",
                           DateHelper.getCurTime());
        reqV1.setParameter("date_schedule",
                           DateHelper.getCurDate());
      }
      resV1 = mhp.sendRequest_XML_V1(reqV1, AP.v2url);
      logger.debug(new StringBuffer("msg=").append(resV1.getmsg()).toString());
      String aboutPool = request.getParameter("aboutPool");
      String msg = null;
      // For getOnly, the remote reply is reformatted. Records are split on semicolons. The first
      // record holds the maximum length and the current use. Each later record holds serial,
      // batch, phone, flow, date and time, separated by commas.
      if (aboutPool != null && aboutPool.equals("getOnly")) {
        String allMsg[] = MySplit.splitSColon(resV1.getmsg());
        // A single record gives one line ending in CRLF. Several records give HTML lines, each
        // ending in <br>.
        if (allMsg.length == 1) {
          String firstLinet[] = MySplit.splitComma(allMsg[0]);
          msg = new StringBuffer("队列最大长度:").append(firstLinet[0]).append(
              " 当前队列占用:").append(firstLinet[1]).append("\r\n").toString();
        }
        else {
          String firstLine[] = MySplit.splitComma(allMsg[0]);
          msg = new StringBuffer("队列最大长度:").append(firstLine[0]).append(
              " 当前队列占用:").append(firstLine[1]).append("<br>").toString();
          for (int j = 1; j < allMsg.length; j++) {
            String oneSc[] = MySplit.splitComma(allMsg[j]);
            msg = new StringBuffer(msg).append("流水号:").append(oneSc[0]).append(
                " 批次号:").append(oneSc[1]).append(" 电话:").append(oneSc[2]).append(
                " 流程:").append(oneSc[3]).append(" 日期:").append(oneSc[4]).append(
                " 时间:").append(oneSc[5]).append("<br>").toString();
          }
        }
        response.setmsg(msg);
      }
      else {
        response.setmsg(resV1.getmsg());
      }
      response.setRCode(0);
      return response;
    }
    response.setRCode(0);
    // Locally, the command needs a call licence and either auth level E or P or feature al. The
    // empty if body exists only to let those cases through.
    if (!LicenseInfo.hasAnyCallType()) {
      response.setRCode(0);
      response.setmsg("本版本不支持该操作");
      return response;
    }
    if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E") ||
        LicenseInfo.getAuthLevel().equalsIgnoreCase("P") ||
        DefaultCallFlow.hasFeature("al")) {
    }
    else {
      response.setRCode(0);
      response.setmsg("本版本不支持该操作");
      return response;
    }
    CalloutBQueue calloutbQueue = VBeanManager.getVServer().allCalloutbReq();
    String aboutPool = request.getParameter("aboutPool");
    // aboutPool selects how the pool is handled. cleanBeforeAdd clears the pool, then goes on to
    // add. cleanOnly clears it and reports capacity. getOnly returns the queue text without adding
    // anything.
    if (aboutPool != null && aboutPool.equalsIgnoreCase("cleanBeforeAdd")) {
      calloutbQueue.clear();
    }
    else if (aboutPool != null && aboutPool.equalsIgnoreCase("cleanOnly")) {
      calloutbQueue.clear();
      response.setmsg(new StringBuffer("当前外呼队列容量：").append(
          VP.maxCalloutb).append(" 当前占用：").
                      append(calloutbQueue.size()).append(" 已被清空").
                      toString());
      return response;
    }
    else if (aboutPool != null && aboutPool.equalsIgnoreCase("getOnly")) {
      response.setmsg(calloutbQueue.toText());
      logger.debug(new StringBuffer("msg=").append(response.getmsg()).toString());
      return response;
    }
    String pp = request.getParameter("phone_calloutb");
    if (pp == null) {
      response.setmsg("电话号码无效!");
      return response;
    }
    String flowb = request.getParameter("flow_calloutb");
    if (flowb == null || flowb.trim().length() == 0) {
      response.setmsg("外呼流程无效!");
      return response;
    }
    try {
      // Constructing a FlowConfig serves as the check that the flow exists. Its exception text is
      // appended to the error.
      FlowConfig cfg = new FlowConfig(flowb, 1);
    }
    catch (Exception e) {
      response.setmsg(new StringBuffer("外呼流程无效!").append(e.toString()).toString());
      return response;
    }
    // Numbers are separated by semicolons, and an empty split result is rejected.
    String parray[] = MySplit.splitSColon(pp);
    if (parray.length == 0) {
      response.setmsg("电话号码无效!");
      return response;
    }
    String time_type = request.getParameter("time_type"); //回呼类型
    String date_schedule = request.getParameter("date_schedule"); //回叫日期
    String time_schedule = request.getParameter("time_schedule"); //回呼时间
    logger.debug(new StringBuffer("phonelength=").append(parray.length).append(
        " calloutb pool size=").append(calloutbQueue.size()).toString());
    // The batch must leave the queue below capacity. With maxCalloutb 100 and 95 entries queued, 5
    // more would give 100 and are refused. The queue therefore never reaches maxCalloutb through
    // this path.
    if (parray.length + calloutbQueue.size() >= VP.maxCalloutb) {
      response.setmsg("外呼容量超限!");
      return response;
    }
    // Every number is validated before any is enqueued. One bad number rejects the whole batch and
    // leaves the queue untouched.
    for (int i = 0; i < parray.length; i++) {
      if (!ComUtil.isPhoneStrict(parray[i])) {
        response.setmsg(new StringBuffer("电话号码").append(parray[i]).append("无效!").
                        toString());
        return response;
      }
      try {
        PhoneManager.checkPhone(parray[i]);
      }
      catch (Exception err) {
        response.setmsg(err.toString());
        return response;
      }
    }
    for (int i = 0; i < parray.length; i++) {
      // time_type must be a numeric string. A missing or non-numeric value makes Integer.valueOf
      // throw on the first enqueue, before anything has been added.
      calloutbQueue.enqueue(new CallRecord(parray[i], flowb,
                                       "1", "1", "1", "",
                                       Integer.valueOf(time_type).intValue(),
                                       date_schedule,
                                       time_schedule));
    }
    // The reply reports how many numbers were accepted, together with the queue capacity and
    // current use.
    response.setmsg(new StringBuffer(String.valueOf(parray.length)).
                    append("个号码被提交成功,").append("当前外呼队列容量：").
                    append(VP.maxCalloutb).append(" 当前占用：").append(
        calloutbQueue.size()).toString());
    return response;
  }

  /**
   * Unlike callbackPhone, this path never forwards and never calls PhoneManager.checkPhone. A
   * numeric phone is queued directly.
   */
  private VResponse queueCallback() throws Exception {
    response.setRCode(0);
    String phone = request.getParameter("phone");
    if (phone == null || !ComUtil.isNumber(phone)) {
      response.setRCode(0);
      response.setXMLerror("电话号码无效!");
      return response;
    }
    VBeanManager.getVServer().allCallbackReq().put(new TimestampedName(phone));
    response.setXMLmsg("执行成功");
    return response;
  }

  /**
   * @return VResponse
   * @throws Exception
   * @todo 回放选中的录音
   */
  private VResponse getPlaybackXml() throws Exception {
    // Resolves which recordings to play, asks the remote server for their URLs through getHref,
    // and wraps the result as an asxfile element in XML that uses the requested charset.
    String allfile = request.getParameter("allfile");
    String errortext = "";
    String ser_no = "";
    response.setRCode(0);
    String charset = request.getParameter("charset");
    // An unknown or malformed charset name falls back to gb2312. The chosen charset is also
    // written into the XML declaration.
    if (charset == null || !isCharsetName(charset)) {
      charset = "gb2312";
    }
    response.setCharset(charset);
    // Without allfile, the call record named by id is loaded. Its file name, serial number,
    // customer id and customer phone are joined with commas and a fixed end marker, giving the
    // same format a caller would send.
    if (allfile == null) { //如果没有选中个别录音
      CallRecordDao crd = new CallRecordDao();
      MyHashMap cust = crd.getCustCallById(request.getParameter(
          "id")); //提取某个打电话流水
      if (cust == null) {
        errortext = new StringBuffer("呼叫流水id=").append(request.getParameter("id")).
            append("读取错!").toString();
      }
      else {
        allfile = cust.get2("filename");
        if (allfile.trim().length() == 0) {
          errortext = "录音文件不存在!";
        }
      }
      // Returning here when the record is missing or has no file keeps cust non-null for the
      // lookups that follow.
      if (errortext.trim().length() > 0) {
        response.setRCode(0);
        response.setXMLerror(errortext);
        return response;
      }
      String ciditem = allfile + ","; //文件整个id
      ciditem += cust.get2("ser_no") + ","; //文件序列号
      ciditem += cust.get2("cust_id") + ","; //客户流水id
      ciditem += cust.get2("phone_cust") + ",XYZYX"; //客户的电话
      allfile = ciditem;
      // The built string is also written back into the request, where VoiceFileHelper later reads
      // it.
      request.setParameter("allfile", allfile);
    }
    CRequest req = new CRequest();
    req.setParameter("vo_id", "getHref");
    req.setParameter("_secs_", AP.secs);
    req.setParameter("vtype", "");
    req.setParameter("repType", "");
    req.setParameter("allfile", allfile);
    boolean byInternet = false;
    if (request.getParameter("byInternet") != null &&
        request.getParameter("byInternet").equals("true")) {
      byInternet = true;
    }
    // Internet playback needs AP.v2internetUrl to be configured. The URL is passed on so the
    // remote side can build links for it.
    if (byInternet) {
      if (AP.v2internetUrl.trim().length() == 0) {
        errortext = "app_config.xml中v2internetUrl未配置!";
        logger.error(errortext);
      }
      if (errortext.trim().length() > 0) {
        response.setRCode(0);
        response.setXMLerror(errortext);
        return response;
      }
      req.setParameter("byInternet", "true");
      req.setParameter("v2internetUrl", AP.v2internetUrl);
    }

    CResponse resV2 = new MyHttpPost().sendRequest(req, AP.v2url);
    // A non-zero remote code is reported as an XML error with code 0.
    if (resV2.getRCode() != 0) {
      response.setRCode(0);
      response.setXMLerror(resV2.getmsg());
      return response;
    }
    String playConcat = "";
    try {
      // The remote ArrayList is stored on the request because firstUrlFile and VoiceFileHelper
      // both read it from there. Type 2 plays only the first file.
      request.setData("ArrayList", resV2.getParameter("ArrayList"));
      String para_type = request.getParameter("type");
      if (para_type != null && para_type.equals("2")) { //只选择一个
        playConcat = firstUrlFile();
      }
      else {
        VoiceFileHelper vFileHelper = new VoiceFileHelper();
        playConcat = vFileHelper.getPlayUrl(request, response);
      }
    }
    catch (Exception e) {
      response.setRCode(0);
      response.setXMLerror(e.toString());
      return response;
    }
    StringBuffer xmlBuf = new StringBuffer();
    xmlBuf.append(
        new StringBuffer("<playSelected><asxfile>").append(playConcat).append(
        "</asxfile></playSelected>").
        toString());
    long idt = System.currentTimeMillis();
    String text1 = new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(
        charset).
        append("\"?><result").append(" generated=\"").append(idt).append("\"").
        append(" vo_id=\"playSelected\"").append(" rcode=\"0\"").append(
            "  error=\"").append(errortext).append("\"").append(">").
        append(xmlBuf.toString()).append("</result>").toString();
    response.setmsg(text1);
    return response;
  }

  /**
   * Charset.isSupported throws IllegalCharsetNameException for a syntactically bad name, and that
   * case is treated as unsupported. Callers check for null before calling.
   */
  private static boolean isCharsetName(String name) {
    try {
      return Charset.isSupported(name);
    }
    catch (IllegalCharsetNameException e) {
      return false;
    }
  }

  /**
   * @return String
   * @todo 提取第一个录音文件的hhref
   */
  private String firstUrlFile() {
    // Expects a list whose first element is the row list. Returns the urlfile value of the first
    // row, or an empty string when there are no rows. The loop body returns on its first pass.
    ArrayList arr = (ArrayList) request.getData("ArrayList");
    ArrayList arr0 = (ArrayList) arr.get(0);
    for (int k = 0; k < arr0.size(); k++) {
      MyHashMap aRow = (MyHashMap) arr0.get(k);
      String urlfile = aRow.get2("urlfile");
      return urlfile;
    }
    return "";
  }

  /**
   * @return VResponse
   * @throws Exception
   */
  private VResponse loadResultList() throws Exception {
    // Returns the file list built by VoiceFileHelper as data rather than XML. A failure switches
    // the response to Ajax mode, with code -1 and the exception text.
    response.setRCode(0);
    ArrayList arr = null;
    try {
      VoiceFileHelper vFileHelper = new VoiceFileHelper();
      arr = vFileHelper.buildAFile(request);
    }
    catch (Exception e) {
      response.setAjax(true);
      response.setRCode(-1);
      response.setmsg(e.toString());
      return response;
    }
    response.setData("ArrayList", arr);
    return response;
  }

	/**
	 * Queues an outbound call from a local extension. It validates phone, reqType and the calling
	 * channel, and applies outbound permissions. It then either asks the recording-channel list to
	 * start the call or puts a PendingItem on the callout queue.
	 */
	private VResponse dialOut() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType() && !LicenseInfo.hasAnyOtherType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		String sReqType = request.getParameter("reqType");
		if (sReqType == null || sReqType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("reqType无效(为空)!");
			return response;
		}
		// reqType 1 means an internal extension. The number must be exactly VP.extLen characters
		// long: with extLen 4, 8001 passes and 801 fails. Remote operators are told to dial from
		// their handset.
		if (sReqType != null && sReqType.equalsIgnoreCase("1") && phone.trim().length() != VP.extLen) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("内线电话号码无效(长度应该为").append(VP.extLen).append(")!").toString());
			return response;
		}
		if (sReqType != null && sReqType.equalsIgnoreCase("1") && PhoneManager.isRemoteOper(phone)) {
			response.setRCode(0);
			response.setXMLerror("远程坐席分机请直接通过话机呼出!");
			return response;
		}
		String sCh = request.getParameter("ch");
		// A numeric ch without a minus sign is used directly and checked with ifAllowCalloutByCh.
		// Otherwise the oper's permission is checked and its configured channel is used, so ch=-3
		// falls back to oper.
		if (sCh != null && ComUtil.isNumber(sCh) && sCh.indexOf("-") == -1) {
			if (!PhoneManager.ifAllowCalloutByCh(sCh)) {
				response.setRCode(0);
				response.setXMLerror("禁止外呼");
				return response;
			}
		} else {
			String oper = request.getParameter("oper");
			if (!PhoneManager.ifAllowCallout(oper)) {
				response.setRCode(0);
				response.setXMLerror("禁止外呼");
				return response;
			}
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		if (LicenseInfo.hasAnyOtherType()) {
			// markCleared codes map to messages. -1 asks the user to pick up the handset, -2
			// reports an invalid line state, and -3 asks the user to hang up and retry. Any other
			// result counts as success.
			int result = VBeanManager.getVServer().rchStatus().markCleared(Integer.valueOf(sCh).intValue(), phone);
			if (result == -1) {
				response.setRCode(0);
				response.setXMLerror("请先提起话机");
				return response;
			} else if (result == -2) {
				response.setRCode(0);
				response.setXMLerror("线路状态无效");
				return response;
			} else if (result == -3) {
				response.setRCode(0);
				response.setXMLerror("请挂机稍后操作");
				return response;
			}
		} else {
			// reqType is parsed only here. In the recording-channel branch it is checked as
			// non-blank but not as numeric.
			VBeanManager.getVServer().allCalloutReq().put(new PendingItem(phone, Integer.valueOf(sCh).intValue(), Integer.valueOf(sReqType).intValue(), request.getParameter("rule")));
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles callouterFast. After the licence check, the auth level or feature ai check, and the
	 * phone and channel checks, queueTask4 acts on the resolved channel. A negative result is
	 * reported as the extension not being in an inbound call.
	 */
	private VResponse checkCallInStatus() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		// A missing, non-numeric or negative ch is replaced by the channel configured for oper.
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		if (VBeanManager.getVServer().chStatus().queueTask4(Integer.valueOf(sCh), phone) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("分机不处于呼入通话状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles callouterSafe. It works like callouterFast, but passes an extra outch to queueTask5.
	 */
	private VResponse checkCallInWithOutCh() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		ChannelManager2 obj2=VBeanManager.getVServer().chStatus();
		// outch is used only when it is strictly numeric, otherwise -1 is passed.
		String outch = request.getParameter("outch");
		int outCh=-1;
		if(ComUtil.isNumberStrict(outch))
			outCh=Integer.valueOf(outch);
		int result=obj2.queueTask5(Integer.valueOf(sCh).intValue(), phone ,outCh);
		if (result < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("分机不处于呼入通话状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles callouterSafeTalk. No phone is needed; only the resolved channel is passed to
	 * queueTask6. A negative result means the transfer party is not in a valid state.
	 */
	private VResponse checkTransferStatus() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().queueTask6(Integer.valueOf(sCh)) < 0) {
			response.setRCode(0);
			response.setXMLerror("转接方非有效状态!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles callouterSafeReturn with the same checks. It calls queueTask7 and names the channel
	 * in the error.
	 */
	private VResponse checkTransferTarget() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().queueTask7(Integer.valueOf(sCh)) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("转接方非有效状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles callouterSafeConf with the same checks, calling queueTask17.
	 */
	private VResponse checkTransferChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().queueTask17(Integer.valueOf(sCh).intValue()) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("转接方非有效状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles transfer2Ext. The target phone must itself be an operator with a configured channel.
	 */
	private VResponse checkLocalBranchStatus() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0 || PhoneManager.getChByOper(phone) < 0) {
			response.setRCode(0);
			response.setXMLerror("对方分机号码无效!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		// The line list is tried first. The agent list is asked only when the line list refuses,
		// and the error appears only when both refuse.
		if (VBeanManager.getVServer().chStatus().queueTask2(Integer.valueOf(sCh), phone) < 0) {
			if (VBeanManager.getVServer().agentStatus().requestCmd2(Integer.valueOf(sCh), phone) < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机状态无效! ch=").append(sCh).toString());
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles listen. listen_ch1 is the channel to be monitored and listen_ch2 is the monitoring
	 * channel. State changes only with another licence type; without one, the request still
	 * reports success and changes nothing.
	 */
	private VResponse startListen() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		String sListenCh = request.getParameter("listen_ch1");
		if (sListenCh == null || !ComUtil.isNumber(sListenCh) || sListenCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
			return response;
		}
		String sHasBeenListenedCh = request.getParameter("listen_ch2");
		if (sHasBeenListenedCh == null || !ComUtil.isNumber(sHasBeenListenedCh) || sHasBeenListenedCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sHasBeenListenedCh).toString());
			return response;
		}
		if (LicenseInfo.hasAnyOtherType()) {
			ChannelManager3 cm = VBeanManager.getVServer().rchStatus();
			ChannelSession hasBeenListenedChannelSession = cm.findByChannel(Integer.valueOf(sListenCh));
			if (hasBeenListenedChannelSession == null) {// 被监听者
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
				return response;
			}
			// A channel can have only one listener. The loop below also ensures that a listening
			// channel is attached to only one monitored channel.
			if (hasBeenListenedChannelSession.playRing) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道已被监听! ch=").append(sListenCh).toString());
				return response;
			}
			
			// 如果监听方线路已经被监听过了就报错
			for(int i = 0; i < cm.size(); i++) {
				ChannelSession headPhoneChannel = cm.get(i);
				if (headPhoneChannel.playRing && headPhoneChannel.amfHead == Integer.valueOf(sHasBeenListenedCh)) {
					response.setRCode(0);
					response.setXMLerror(new StringBuffer("通道").append(sHasBeenListenedCh).append("已在监听通道").append(headPhoneChannel.channelNo).toString());
					return response;
				}
			}

			// All this action does is mark the session with playRing and record the listener in
			// amfHead. updateStatus2 later overwrites playRing from pushed data.
			hasBeenListenedChannelSession.playRing = true;
			hasBeenListenedChannelSession.amfHead = Integer.valueOf(sHasBeenListenedCh);
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Handles stoplisten. The monitored channel must exist and be idle before its listening flag
	 * and listener are cleared. Without another licence type it reports success and changes
	 * nothing.
	 */
	private VResponse stopListen() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		String sListenCh = request.getParameter("listen_ch1");
		if (sListenCh == null || !ComUtil.isNumber(sListenCh) || sListenCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
			return response;
		}
		if (LicenseInfo.hasAnyOtherType()) {
			ChannelSession cs = VBeanManager.getVServer().rchStatus().findByChannel(Integer.valueOf(sListenCh));
			if (cs == null) {// 被监听者
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
				return response;
			}
			// State 0 is the only state in which the monitoring link may be removed.
			if (cs.state != 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道正在使用中, ch=").append(sListenCh).append(" 请在空闲后执行该操作").toString());
				return response;
			}
			cs.playRing = false;
			cs.amfHead = -1;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

/**
 * 管理控制器。
 * <p>生成通道状态 XML、队列状态 XML，
 * 以及把通话流水记录关联到客户。
 */
	/** 构建通道状态 XML（含 callbackSize、callautoSize 等统计信息） */
	private VResponse buildChannelStatus() throws Exception {
		// Counts come from the counters that updateStatus stores. The rows are the line channels
		// waiting in a queue, each with its wait type, wait value, start time and elapsed time.
		response.setRCode(0);
		StringBuffer buf = new StringBuffer(512);
		StringBuffer bigbuf = new StringBuffer(512);

		int callbackSize = VBeanManager.getVServer().allCallbackReqCnt();
		int callautoSize = VBeanManager.getVServer().allCalloutReqCnt();
		int calloutbSize = VBeanManager.getVServer().allCalloutbReqCnt();
		ChannelManager2 channels = VBeanManager.getVServer().chStatus(); //当前所有通道
		long nowmsec = System.currentTimeMillis();

		int chWaitSize = 0; //等待中的通道数
		CallSession s;
		for (int i = 0; i < channels.channelCount(); i++) {
			//遍历所有通道
			s = channels.getChannel(i);
			// Only dialCount values 119 and 120 select a waiting line. chWaitSize counts exactly
			// those rows.
			if ((s.dialCount == 120) || (s.dialCount == 119)) {
				buf.append("<queueStatus>");
				buf.append("<inUseC>").append(s.loopCount).append("</inUseC>");
				buf.append("<type>").append(valueOrNa(VC.describeCallSource(s.loopCount)))
						.append("</type>");
				buf.append("<phone>").append(valueOrNa(s.callerId))
						.append("</phone>");
				buf.append("<ch>").append(s.type).append("</ch>");
				buf.append("<wt>").append(valueOrNa(s.waitType)).append("</wt>");
				buf.append("<wv>").append(valueOrNa(s.extra)).append("</wv>");

				buf.append("<startTime>")
						.append(valueOrNa(DateHelper
								.formatTime(s.lastActive))).append(
								"</startTime>");
				// Elapsed seconds use integer division: 65400 ms since lastActive gives 65.
				buf.append("<totalTime>").append(
						((nowmsec - s.lastActive) / 1000)).append(
						"</totalTime>");
				buf.append("</queueStatus>");
				chWaitSize++;
			}
		}
		// The header is built after the scan because it carries chWaitSize. The rows are collected
		// in buf first and appended after the opening tag.
		bigbuf.append(
				"<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(nowmsec);
		bigbuf.append("\"").append(" vo_id=\"").append(voId).append("\"");
		bigbuf.append(new StringBuffer(" callbackSize=\"").append(callbackSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" callautoSize=\"").append(callautoSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" chWaitSize=\"").append(chWaitSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" calloutbSize=\"").append(calloutbSize)
				.append("\"").toString());

		bigbuf.append(">");
		bigbuf.append(buf);
		bigbuf.append("</result>");
		response.setRCode(0);
		response.setmsg(bigbuf.toString());
		return response;
	}

	/** 构建完整队列状态 XML（callback 队列 + callout 队列 + 通道队列） */
	private VResponse buildFullStatus() throws Exception {
		// Builds the queue listing from the live queues rather than the pushed counters. It covers
		// callback requests, auto-dial requests and incoming channels, each counted as it is
		// written. It carries no calloutb size.
		response.setRCode(0);

		StringBuffer bigbuf = new StringBuffer(512);
		TimestampedName callbackItem;
		PendingItem calloutItem;
		String key;
		CallSession s;
		int i;

		TaskQueue callbackReq = VBeanManager.getVServer().allCallbackReq();
		PendingQueue autodialReq = VBeanManager.getVServer().allCalloutReq();
		ArrayList<CallSession> chWaitChannels = VBeanManager.getVServer()
				.chStatus().getIncomingChannels();

		long nowmsec = System.currentTimeMillis();

		//网站回呼、自动呼出和通道等待队列
		int callbackSize = 0;
		int calloutSize = 0;
		int chWaitSize = 0;

		// The callback queue's entries map is read directly. Each value is cast to TimestampedName
		// for its name and timestamp.
		Iterator<String> iter = callbackReq.entries.keySet().iterator();
		while (iter.hasNext()) {
			key = (String) iter.next();
			callbackItem = (TimestampedName) callbackReq.entries.get(key);

			bigbuf.append("<queueStatus>");

			bigbuf.append("<type>").append("网站回呼").append("</type>");
			bigbuf.append("<phone>").append(valueOrNa(callbackItem.name))
					.append("</phone>");
			// Callback requests have no channel, so valueOrNa(null) puts _NA_ there.
			bigbuf.append("<ch>").append(valueOrNa(null)).append("</ch>");

			bigbuf.append("<startTime>").append(
					valueOrNa(DateHelper.formatTime(callbackItem.timestamp)))
					.append("</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - callbackItem.timestamp) / 1000)).append(
					"</totalTime>");

			bigbuf.append("</queueStatus>");

			callbackSize++;
		}

		iter = autodialReq.items.keySet().iterator();
		while (iter.hasNext()) {
			key = (String) iter.next();
			calloutItem = (PendingItem) autodialReq.items.get(key);
			bigbuf.append("<queueStatus>");

			bigbuf.append("<type>").append("自动呼出").append("</type>");
			bigbuf.append("<phone>").append(valueOrNa(calloutItem.id))
					.append("</phone>");
			bigbuf.append("<ch>").append(calloutItem.type).append("</ch>");

			bigbuf.append("<startTime>").append(
					valueOrNa(DateHelper.formatTime(calloutItem.timestamp)))
					.append("</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - calloutItem.timestamp) / 1000)).append(
					"</totalTime>");

			bigbuf.append("</queueStatus>");

			calloutSize++;
		}

		// Incoming channels use lastActive as their start, the same as the waiting rows in
		// buildChannelStatus.
		for (i = 0; i < chWaitChannels.size(); i++) {
			s = (CallSession) chWaitChannels.get(i);

			bigbuf.append("<queueStatus>");
			bigbuf.append("<type>").append("通道等待").append("</type>");
			bigbuf.append("<phone>").append(valueOrNa(s.callerId)).append(
					"</phone>");
			bigbuf.append("<ch>").append(s.type).append("</ch>");

			bigbuf.append("<startTime>").append(
					valueOrNa(DateHelper.formatTime(s.lastActive))).append(
					"</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - s.lastActive) / 1000)).append("</totalTime>");

			bigbuf.append("</queueStatus>");

			chWaitSize++;
		}

		StringBuffer buf = new StringBuffer(512);
		buf
				.append(
						"<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(nowmsec);

		buf.append("\"").append(" vo_id=\"").append(voId).append("\"");
		buf.append(new StringBuffer(" callbackSize=\"").append(callbackSize)
				.append("\"").toString());
		buf.append(new StringBuffer(" callautoSize=\"").append(calloutSize)
				.append("\"").toString());
		buf.append(new StringBuffer(" chWaitSize=\"").append(chWaitSize)
				.append("\"").toString());

		buf.append(">");
		buf.append(bigbuf);
		buf.append("</result>");
		response.setRCode(0);
		response.setmsg(buf.toString());
		return response;
	}

	/**
	 * 把客户资料关联到其电话号码（phone1~phone5）对应的通话流水记录
	 */
	private String doAssociateCustCallsX(DoRequestI doReq,
			DoResponseI doResp, DoService service) throws Exception {
		//获取客户号码
		String cust_id = doResp
				.getParameter("cust_id_0_generated");
		// Returns a text fragment with one comma-prefixed sentence for each of phone1 to phone5
		// whose batch update changed rows, or an empty string. The fragment is appended to the
		// caller's count message.
		if (cust_id == null || cust_id.trim().length() == 0) { //未生成客户号时取请求中的客户号
			cust_id = doReq.getParameter("cust_id");
		}
		String phone1 = doReq.getParameter("phone1");
		String phone2 = doReq.getParameter("phone2");
		String phone3 = doReq.getParameter("phone3");
		String phone4 = doReq.getParameter("phone4");
		String phone5 = doReq.getParameter("phone5");

		DoRequestI newDoReq;
		DoResponse newDoResp;

		int cnt = 0;
		String backMsg = "";
		//关联本客户的通话记录
		String assCust_call = doReq
				.getParameter("ifAssociateCustCall");
		// Nothing is linked unless ifAssociateCustCall is true, compared case-insensitively. A
		// null customer id also skips every phone.
		if (assCust_call != null
				&& assCust_call.equalsIgnoreCase("true")) {
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone1);
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					//如果没有记录，那么返回的是Exception，说明本客户没有通话记录
					//处理这种异常，在此，如果此异常不是本客户没有通话记录，那么将此异常继续抛出，否则不报异常
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				//只有当更新的记录数大于0以后，才返回，否则无意义返回，以下相同
				if (cnt > 0) {
					// Example: three matching records for phone1 add a fragment that begins with
					// ",3" and names the phone, the contact and the customer id.
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone1 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone2);
				// cnt is reset before each call, so a swallowed no-rows exception cannot reuse the
				// previous phone's count.
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone2 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone3 != null && phone3.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone3);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone3 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone4 != null && phone4.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone4);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone4 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone5 != null && phone5.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone5);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone5 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
		}
		return backMsg;

	}

	/** 按给定的两个电话号码把通话流水记录关联到客户联系人 */
	private String doAssociateCustCallsByPhone(String cust_id, String contact,
			String phone1, String phone2, DoRequestI doReq, DoService service)
			throws Exception {

		// Same linking, but for a contact's two phones and with an explicit customer id. Returns
		// an empty string when ifAssociateCustCall is not true. The contact written into the
		// update and the message comes from doReq's contact parameter.
		DoRequestI newDoReq;
		DoResponse newDoResp;
		int cnt = 0;
		String backMsg = "";

		String assCust_call = doReq
				.getParameter("ifAssociateCustCall");
		if (assCust_call != null && assCust_call.equalsIgnoreCase("true")) {
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone1);
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone1 + ")被关联到客户联系人信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone2);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone2 + ")被关联到客户联系人信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			return backMsg;
		} else {
			return "";
		}
	}

	/** 把客户电话号码（phone1~phone5）对应的待呼叫流水记录关联到客户 */
	private String unassociateCustCalls(DoRequestI doReq, DoResponseI doResp,
			DoService service) throws Exception {
		// Counterpart of doAssociateCustCallsX for records not yet called. It uses the
		// associateCustUncall service with a phone parameter and is gated by
		// ifAssociateCustUncall.
		String cust_id = doResp
				.getParameter("cust_id_0_generated");
		if (cust_id == null || cust_id.trim().length() == 0) { //未生成客户号时取请求中的客户号
			cust_id = doReq.getParameter("cust_id");
		}
		String phone1 = doReq.getParameter("phone1");
		String phone2 = doReq.getParameter("phone2");
		String phone3 = doReq.getParameter("phone3");
		String phone4 = doReq.getParameter("phone4");
		String phone5 = doReq.getParameter("phone5");

		DoRequestI newDoReq;
		DoResponse newDoResp;

		int cnt = 0;
		String backMsg = "";

		String assCust_unCall = doReq.getParameter("ifAssociateCustUncall");
		if (assCust_unCall != null
				&& assCust_unCall.equalsIgnoreCase("true")) {
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone1);
				try {
					// cnt is cleared inside the try, so a swallowed no-rows exception leaves 0 for
					// this phone.
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone1 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone2);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone2 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone3 != null && phone3.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone3);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone3 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone4 != null && phone4.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone4);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone4 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone5 != null && phone5.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone5);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone5 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
		}
		return backMsg;
	}

	/**
	 * Throws when the phone already belongs to a customer (query 5001) or to a customer contact
	 * (qo_cust_detl). The phone is checked both in raw form and in the form ComUtil.getPhone11
	 * builds with VP.areaCode. The exception text is what addCustomer reports.
	 */
	private void checkPhoneExists(String phone) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			Object o = qs.getMultipleRows(qi);
			// getMultipleRows returns a list whose first element is the row list. Any row at all
			// means a duplicate.
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "已经存在!");
			}

			qi = new QueryRequestLocal("qo_cust_detl");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			o = qs.getMultipleRows(qi);
			vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "在联系人中已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Throws when a customer with the same unit name already exists.
	 */
	private void checkUnitExists(String unit) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("unit",unit);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("单位名称：" + unit + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}    
	/**
	 * Update variant. It runs the same customer query but excludes the edited customer through
	 * cust_id_not, so a customer keeping its own number passes. Contacts are not checked.
	 */
	private void checkPhoneExistsExcept(String phone,String custId) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			qi.setParameter("cust_id_not",custId);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Update variant of the unit check, excluding the edited customer.
	 */
	private void checkUnitExistsExcept(String unit,String custId) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("unit",unit);
			qi.setParameter("cust_id_not",custId);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("单位名称：" + unit + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Creates a customer and optionally refuses duplicates. It then links existing call records,
	 * and finally inserts any contact rows and links their phones. The reply text concatenates the
	 * counts and link messages from each step.
	 */
	private VResponse addCustomer() throws Exception{

		String execS = " ";
		int execN = 0;
		try{
			String ifNoDup = request.req.getParameter("ifNoDup");
			// With ifNoDup true, each of phone1_0 to phone4_0 is checked only when it passes
			// isPhoneStrict, and unit_0 only when non-blank. The first duplicate aborts before any
			// insert.
			if (ifNoDup != null && ifNoDup.equals("true")){
				String s = request.req.getParameter("phone1_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone2_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone3_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone4_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("unit_0");
				if (s != null && s.trim().length() > 0)
					this.checkUnitExists(s);
			}
			DoRequestI dr = new DoRequestHttp(request.req,request.res);
			DoResponseI dpr = new DoResponse();
			DoService ds = new DoService();
			execN = ds.execute(dr,dpr);
			execS = execN + "条记录被增加";
			// The generated id is also returned as response data, so the caller can refer to the
			// new customer.
			this.response.setData("cust_id_0_generated", dpr.getParameter("cust_id_0_generated"));
			execS += this.doAssociateCustCallsX(dr,dpr,ds);
			execS += this.unassociateCustCalls(dr,dpr,ds);
			// custdetl_reqcnt is the number of contact rows. Each row's cust_id_x is set to the
			// new id before the batch insert, because the contacts must point at the customer
			// inserted above.
			String sReqCnt = this.request.getParameter("custdetl_reqcnt");
			if (sReqCnt != null && !sReqCnt.equals("0")){
				int reqCnt = Integer.valueOf(sReqCnt).intValue();
				String custid = dpr.getParameter("cust_id_0_generated");
				// every contact row belongs to the customer that was just inserted
				for(int x=0;x<reqCnt;x++){
					this.request.setParameter("cust_id_" + x, custid);
				}
				this.request.setParameter("reqcnt",sReqCnt);
				this.request.setParameter("do_id","do_cust_detl");
				this.request.setParameter("cust_id",dpr.getParameter("cust_id_0_generated"));
				// A fresh DoRequestHttp is built after the request parameters have been rewritten,
				// with do_id do_cust_detl and action batchInsert.
				dr = new DoRequestHttp(this.request.getReq(),this.request.getRes());
				dr.setParameter("action","batchInsert");
				execN = ds.execute(dr,dpr);
				execS += execN + "条联系人被增加";
				execS += this.doAssociateCustCallsX(dr,dpr,ds);
				// Each contact's two phones are linked separately. With reqcnt 2, rows 0 and 1
				// each contribute up to two fragments.
				for(int x=0;x<reqCnt;x++){
					String cust_id = dr.getParameter("cust_id_" + x);
					String cust_detl_contact = dr.getParameter("cust_detl_contact_" + x);
					String cust_detl_phone1 = dr.getParameter("cust_detl_phone1_" + x);
					String cust_detl_phone2 = dr.getParameter("cust_detl_phone2_" + x);
					execS += this.doAssociateCustCallsByPhone(cust_id, cust_detl_contact, cust_detl_phone1, cust_detl_phone2, dr, ds);
				}
			}
		}catch(Exception e1){
			// Any failure, including a duplicate found above, returns code -1 with the exception
			// text.
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg(execS);
		return response;
	}
	/**
	 * Updates a customer with the same duplicate rules. It reads phone1 to phone4 and unit without
	 * the _0 suffix, excludes the customer's own cust_id from the checks, and does not touch
	 * contacts.
	 */
	private VResponse updateCustomer() throws Exception{

		String execS = " ";
		int execN = 0;
		try{
			String ifNoDup = request.req.getParameter("ifNoDup");
			String custId = request.req.getParameter("cust_id");
			if (ifNoDup != null && ifNoDup.equals("true")){
				String s = request.req.getParameter("phone1");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone2");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone3");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone4");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("unit");
				if (s != null && s.trim().length() > 0)
					this.checkUnitExistsExcept(s, custId);
			}
			DoRequestI dr = new DoRequestHttp(request.req,request.res);
			DoResponse dpr = new DoResponse();
			DoService ds = new DoService();
			execN = ds.execute(dr,dpr);
			execS = execN + "条记录被修改";
			execS += this.doAssociateCustCallsX(dr,dpr,ds);
			execS += this.unassociateCustCalls(dr,dpr,ds);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg(execS);
		return response;
	}
	/**
	 * code_oper, old_password and new_password must each be non-blank. The sign-on controller
	 * performs the change, and its exception text becomes an XML error with code 0.
	 */
	private VResponse changePassword() throws Exception{
		response.setRCode(0);
		String codeOper,oldPassword,newPassword;
		codeOper = this.request.getParameter("code_oper");
		if (codeOper == null || codeOper.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("工号为空!");
			return response;
		}
		oldPassword = this.request.getParameter("old_password");
		if (oldPassword == null || oldPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("旧密码为空!");
			return response;
		}
		newPassword = this.request.getParameter("new_password");
		if (newPassword == null || newPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("新密码为空!");
			return response;
		}
		try{
			BeanManager factory = null;
			factory = new BeanManager();
			factory.getSignOnController().modifyPWD(codeOper, oldPassword, newPassword);
		}catch(Exception e1){
			response.setRCode(0);
			response.setXMLerror(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Sets a new password without the old one. The blank checks and error handling are the same as
	 * in changePassword.
	 */
	private VResponse resetPassword() throws Exception{
		response.setRCode(0);
		String codeOper,newPassword;
		codeOper = this.request.getParameter("code_oper");
		if (codeOper == null || codeOper.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("工号为空!");
			return response;
		}
		newPassword = this.request.getParameter("new_password");
		if (newPassword == null || newPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("新密码为空!");
			return response;
		}
		try{
			BeanManager factory = null;
			factory = new BeanManager();
			factory.getSignOnController().resetPWD(codeOper, newPassword);
		}catch(Exception e1){
			response.setRCode(0);
			response.setXMLerror(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	/**
	 * Reads the line voltage of every outside line through CUtil. It returns one map, keyed by c
	 * plus the channel number and nested in two lists, as response data. Channel 3 reading 48
	 * becomes the key c3 with the string 48.
	 */
	private VResponse queryLineVoltages() throws Exception{
		// cUtil is set before the box check because queryRchLineVoltages reads it without setting
		// it.
		if (cUtil == null)
			cUtil = CUtilFactory.getInstance();
		if (LicenseInfo.hasBox())
			return queryRchLineVoltages();
		response.setRCode(0);

		ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		VBeanManager.getVServer().agentStatus();

		// a stopped server reports empty channel data
		if (VBeanManager.getVServer().status().equals("已停止")){
			cm = new ChannelManager2();
			new AgentStatusList();
		}

		ArrayList rDD = new ArrayList();	
		MyHashMap hmm = new MyHashMap();
		CallSession csj;
		// Each line's type field is the channel number passed to LcGetLineVoltage and used in the
		// key.
		for(int i=0;i<cm.channelCount();i++){
			csj = cm.getChannel(i);
			int iVoltage = cUtil.LcGetLineVoltage(csj.type);
			hmm.put("c" + csj.type,String.valueOf(iVoltage));
		}
		rDD.add(hmm);
		ArrayList l = new ArrayList();
		l.add(rDD);
		response.setData("ArrayList",l);
		response.setmsg("OK");
		return response;
	}
	/**
	 * Box-licence variant over the recording channels, keyed by channelNo. It returns the same map
	 * and list shape.
	 */
	private VResponse queryRchLineVoltages() throws Exception{
		response.setRCode(0);
		ChannelManager3 cm = VBeanManager.getVServer().rchStatus();

		if (VBeanManager.getVServer().status().equals("已停止")){
			cm = new ChannelManager3();
		}

		ArrayList rDD = new ArrayList();	
		MyHashMap hmm = new MyHashMap();
		ChannelSession csj;
		for(int i=0;i<cm.size();i++){
			csj = cm.get(i);
			int iVoltage = cUtil.LcGetLineVoltage(csj.channelNo);
			hmm.put("c" + csj.channelNo,String.valueOf(iVoltage));
		}
		
		Set ks = hmm.keySet();
		Iterator it = ks.iterator();
		String k;
		while(it.hasNext()){
			k = (String) it.next();
			hmm.get2(k);
		}
		
		rDD.add(hmm);
		ArrayList l = new ArrayList();
		l.add(rDD);
		response.setData("ArrayList",l);
		response.setmsg("OK");
		return response;
	}
	/**
	 * Queues a call-record update on the VDBServerThread. phone_cust, startTime, memo and
	 * code_reason are always copied. The custcall fields are copied only when non-blank.
	 */
	private VResponse submitPopModifyCustCall() throws Exception{
		String execS = " ";
		try{
			VDBServerThread vt = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
			// Without the server thread, the message names the problem and the code stays at its
			// initial -1.
			if (vt == null){
				response.setmsg("vdbServer is null,fatal error!");
				return response;
			}
			CRequest cr = new CRequest();
			cr.setParameter("phone_cust",this.request.getParameter("phone_cust"));
			cr.setParameter("startTime",this.request.getParameter("startTime"));
			// submitTime is the current time in milliseconds, taken when the request is queued.
			cr.setParameter("submitTime",String.valueOf(System.currentTimeMillis()));
			cr.setParameter("memo",this.request.getParameter("memo"));
			cr.setParameter("code_reason",this.request.getParameter("code_reason"));
			String t = this.request.getParameter("custcall_3_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_3_16",t);
			t = this.request.getParameter("custcall_4_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_4_16",t);
			t = this.request.getParameter("custcall_5_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_5_16",t);
			t = this.request.getParameter("custcall_6_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_6_16",t);
			t = this.request.getParameter("custcall_7_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_7_8",t);
			t = this.request.getParameter("custcall_8_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_8_8",t);
			t = this.request.getParameter("custcall_9_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_9_8",t);
			t = this.request.getParameter("custcall_10_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_10_8",t);
			logger.debug("crequest = " + cr);
			vt.addPopModifyCustCall(cr);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}
	/**
	 * Sets or clears the busy flag of an agent channel. setBusyCh must be a non-negative number.
	 */
	private VResponse setBusyByParam() throws Exception{
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			response.setRCode(0);
			response.setmsg("通道号无效");
			return response;
		}
		// forward the busy flag to the remote server first
		if (VersionManager.isv()){
			// In isv mode the remote server receives setBusyAj. A negative remote code throws out
			// of the action before the local list is changed; otherwise the local list is updated
			// as well.
			MyHttpPost ht = new MyHttpPost();
			CRequest     cr1 = new CRequest();
			CResponse    cr2 = new CResponse(0);
			cr1.setParameter("vo_id","setBusyAj");
			cr1.setParameter("setBusyCh", s);
			cr1.setParameter("_secs_",AP.secs);
			cr1.setParameter("setBusy", this.request.getParameter("setBusy"));
			cr2 = ht.sendRequest_XML_V1(cr1,AP.v2url);
			if (cr2.getRCode() < 0)
				throw new Exception(cr2.getmsg());
		}
		int iRet = -1;
		AgentStatusList ag = VBeanManager.getVServer().agentStatus();
		String sIfBusy = this.request.getParameter("setBusy");
		// setBusy true, compared case-insensitively, means busy. Any other value, including none,
		// means free.
		if (sIfBusy != null && sIfBusy.equalsIgnoreCase("true"))
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),true);
		else
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),false);
		// AgentStatusList.setBusy returns 0 on success. Both outcomes are plain messages with code
		// 0.
		if (iRet == 0){
			response.setRCode(0);
			response.setmsg("执行成功");
		}
		else{
			response.setRCode(0);
			response.setmsg("执行失败");
		}
		return response;
	}
	/**
	 * In isv mode the whole request is forwarded. Locally, the same setBusy call is made and the
	 * result is returned as an XML message.
	 */
	private VResponse setBusyByOper() throws Exception{
		if (VersionManager.isv()){
			return sendRequestV1();
		}
		response.setRCode(0);
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		// without a valid channel number, use the operator's own channel
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			ch = PhoneManager.getChByOper(this.request.getParameter("oper"));
			if (ch < 0){
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + ch);
				return response;
			}
			s = String.valueOf(ch);
		}
		int iRet = -1;
		AgentStatusList ag = VBeanManager.getVServer().agentStatus();
		String sIfBusy = this.request.getParameter("setBusy");
		if (sIfBusy != null && sIfBusy.equalsIgnoreCase("true"))
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),true);
		else
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),false);
		if (iRet == 0){
			response.setXMLmsg("执行成功");
		}
		else{
			response.setXMLmsg("执行失败");
		}
		return response;
	}
	/**
	 * Answers in plain text, busy or free, from AgentStatusList.isBusy. It does not forward in isv
	 * mode.
	 */
	private VResponse queryBusyStatus() throws Exception{
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			response.setRCode(0);
			response.setmsg("通道号无效");
			return response;
		}
		boolean ifBusy = VBeanManager.getVServer().agentStatus().isBusy(Integer.valueOf(s));
		if (ifBusy){
			response.setRCode(0);
			response.setmsg("已示忙");
		}
		else{
			response.setRCode(0);
			response.setmsg("已示闲");
		}
		return response;
	}
	/**
	 * Queues a mail on the ComMsgThread server after checking that mail is ready and that the
	 * receiver passes ComUtil.isEmails. Errors return code -1 with the exception text; success
	 * returns code 0.
	 */
	private VResponse sendScheduledMail() throws Exception{
		String execS = " ";
		try{
			MsgServerThread vt = (MsgServerThread)VBeanManager.getServerByName("ComMsgThread");
			if (vt == null){
				response.setmsg("mailServer is null,fatal error!");
				return response;
			}
			if (!vt.isMailReady()){
				throw new Exception("邮件服务未启动");
			}
			CRequest cr = new CRequest();
			String time_type = this.request.getParameter("time_type");
			// time_type 1 means send now
			if (time_type != null && time_type.equals("1")){
				cr.setParameter("date_schedule",DateHelper.getCurDate());
				cr.setParameter("time_schedule",DateHelper.getCurTime());
			}
			else{
				// Any time_type other than 1, including none, takes the schedule from
				// date_schedule and time_schedule.
				cr.setParameter("date_schedule",this.request.getParameter("date_schedule"));
				cr.setParameter("time_schedule",this.request.getParameter("time_schedule"));
			}
			String t = this.request.getParameter("receiver");
			if (!ComUtil.isEmails(t))
				throw new Exception("非法接收者邮件地址" + t);
			String if_bcc = this.request.getParameter("if_bcc");
			// if_bcc true, compared case-insensitively, is stored as 1, and anything else as 0.
			if (if_bcc != null && if_bcc.equalsIgnoreCase("true"))
				cr.setParameter("if_bcc","1");
			else
				cr.setParameter("if_bcc","0");
			cr.setParameter("receiver",t);
			cr.setParameter("title",this.request.getParameter("title"));
			cr.setParameter("memo",this.request.getParameter("memo"));
			cr.setParameter("retry_cnt",this.request.getParameter("retry_cnt"));
			cr.setParameter("id_area",this.request.getParameter("id_area"));
			cr.setParameter("id_oper",this.request.getParameter("id_oper"));
			vt.queueMailRequest(cr);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg("信息已被提交");
		return response;
	}

	/**
	 * SMS counterpart of sendScheduledMail. It needs the SMS side ready, validates the receiver
	 * with ComUtil.isSMSs, and uses the same time_type rule, where only 1 means now.
	 */
	private VResponse scheduleSms() throws Exception {
		String tmp = " ";
		try {
			MsgServerThread smsS = (MsgServerThread) VBeanManager
					.getServerByName("ComMsgThread");
			if (smsS == null) {
				response.setmsg("SMSServer is null,fatal error!");
				return response;
			}
			if (!smsS.isSmsReady()) {
				throw new Exception("短信服务未启动");
			}
			CRequest r = new CRequest();
			tmp = request.getParameter("time_type");
			if (tmp == null || !tmp.equals("1")) {
				r.setParameter("date_schedule",
						request.getParameter("date_schedule"));
				r.setParameter("time_schedule",
						request.getParameter("time_schedule"));
			} else {
				r.setParameter("date_schedule", DateHelper.getCurDate());
				r.setParameter("time_schedule", DateHelper.getCurTime());
			}

			String sms = request.getParameter("receiver");
			if (!ComUtil.isSMSs(sms)) {
				throw new Exception("非法接收者手机号码" + sms);
			}
			r.setParameter("receiver", sms);
			r.setParameter("title", request.getParameter("title"));
			r.setParameter("memo", request.getParameter("memo"));
			r.setParameter("retry_cnt", request.getParameter("retry_cnt"));
			r.setParameter("id_area", request.getParameter("id_area"));
			r.setParameter("id_oper", request.getParameter("id_oper"));

			smsS.queueSmsRequest(r);
		} catch (Exception e) {
			response.setRCode(-1);
			response.setmsg(e.toString());
			return response;
		}

		response.setRCode(0);
		response.setmsg("信息已被提交");
		return response;
	}
	/**
	 * Plays text-to-speech on an agent's call. isv mode forwards selected fields. Locally, a valid
	 * licence with auth level E or P or feature ah is required before the channel, text and wait
	 * flag are checked.
	 */
	private VResponse playTts() throws Exception {
		if (VersionManager.isv()) {
			MyHttpPost sender = new MyHttpPost();
			CResponse resp = null;
			CRequest r = new CRequest();
			resp = new CResponse(0);
			r.setParameter("vo_id", "playTTS");
			r.setParameter("ch", request.getParameter("ch"));
			r.setParameter("oper", request.getParameter("oper"));
			r.setParameter("_secs_", AP.secs);
			r.setParameter("repType", "rep2xml");
			r.setParameter("tts", request.getParameter("tts"));
			r.setParameter("if_wait", request.getParameter("if_wait"));		      
			resp = sender.sendRequest_XML_V1(r, AP.v2url);
			response.setRCode(0);
			response.setmsg(resp.getmsg());			
			return response;
		}
		String tmp = null;
		response.setRCode(0);
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E")
					|| LicenseInfo.getAuthLevel().equalsIgnoreCase("P")
					|| DefaultCallFlow.hasFeature("ah")) {
			} else {
				response.setRCode(0);
				response.setmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setmsg("本版本不支持该操作");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("oper"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		// get tts
		String tts = request.getParameter("tts");
		if (tts == null || tts.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("无播放内容");
			return response;
		}
		// is wait
		tmp = request.getParameter("if_wait");
		if (tmp == null || tmp.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有等待标志");
			return response;
		}
		// if_wait true selects the waiting flow and anything else the non-waiting one. The chosen
		// flow must exist before queueTts is called.
		boolean bWait = false;
		if (tmp.equals("true")) {
			bWait = true;
			try {
				new FlowConfig("_F_TTS_AGENTWAIT_", 1);
			} catch (Exception e3) {
				response.setmsg("_F_TTS_AGENTWAIT_流程无效!");
				return response;
			}

		} else {
			try {
				new FlowConfig("_F_TTS_AGENTNOWAIT_", 1);
			} catch (Exception e3) {
				response.setmsg("_F_TTS_AGENTNOWAIT_流程无效!");
				return response;
			}
		}

		// call

		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		// A negative queueTts result means the channel is not in an inbound call.
		if (ch_s.queueTts(Integer.valueOf(agent_ch).intValue(), tts, bWait) < 0) {
			response.setRCode(0);
			response.setmsg("分机不处于呼入通话状态! ch=" + agent_ch);
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}

	/**
	 * Moves an agent's call into another flow. It follows the same pattern as playTts but requires
	 * feature aq. The flow must exist, and para is passed through unchecked and may be null.
	 */
	private VResponse pushFlow() throws Exception {
		if (VersionManager.isv()) {
			MyHttpPost sender = new MyHttpPost();
			CResponse resp = null;
			CRequest r = new CRequest();
			resp = new CResponse(0);
			r.setParameter("vo_id", "push2flow");
			r.setParameter("ch", request.getParameter("ch"));
			r.setParameter("oper", request.getParameter("oper"));
			r.setParameter("_secs_", AP.secs);
			r.setParameter("repType", "rep2xml");
			r.setParameter("flow", request.getParameter("flow"));
			r.setParameter("para", request.getParameter("para"));
			r.setParameter("if_wait", request.getParameter("if_wait"));			      
			resp = sender.sendRequest_XML_V1(r, AP.v2url);
			response.setRCode(0);
			response.setmsg(resp.getmsg());			
			return response;
		}		
		String tmp = null;
		response.setRCode(0);
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E")
					|| LicenseInfo.getAuthLevel().equalsIgnoreCase("P")
					|| DefaultCallFlow.hasFeature("aq")) {
			} else {
				response.setRCode(0);
				response.setmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setmsg("本版本不支持该操作");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("oper"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		// get flow_name
		String flow_name = request.getParameter("flow");
		String parameter =request.getParameter("para");

		if (flow_name == null || flow_name.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有目的流程");
			return response;
		}
		try {
			new FlowConfig(flow_name, 1);
		} catch (Exception e3) {
			response.setmsg("目的流程无效!");
			return response;
		}
		// is wait
		tmp = request.getParameter("if_wait");
		if (tmp == null || tmp.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有等待标志");
			return response;
		}
		boolean bWait = false;
		if (tmp.equals("true")) {
			bWait = true;
		}
		// call
		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		// queueAgentPara receives the channel, the flow, the wait flag and para. A negative result
		// is reported as an invalid channel state.
		if (ch_s.queueAgentPara(Integer.valueOf(agent_ch).intValue(), flow_name, bWait,parameter) < 0) {
			response.setRCode(0);
			response.setmsg("分机状态无效! ch=" + agent_ch);
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}

	/**
	 * Returns data rather than XML: a list of maps under allAgent. It includes lines with
	 * loopCount 1, 3 or 8, and agents with useFlag 0, 2 or 4 or a channel of 500 or above. Any
	 * entry whose operator is the no-operator value 1000 is skipped.
	 */
	private VResponse listAllStatus() throws Exception {
		response.setRCode(0);
		ArrayList l = new ArrayList();
		AgentStatusList as = VBeanManager.getVServer().agentStatus();
		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		if (VBeanManager.getVServer().status().equals("已停止")) {
			as = new AgentStatusList();
			ch_s =  new ChannelManager2();
		}
		long l1 = System.currentTimeMillis();

		int i = 0;
		while (i < ch_s.channelCount()) {
			int step = ch_s.getChannel(i).loopCount;
			if (step == 1 || step == 3 || step == 8) {
				CallSession c = ch_s.getChannel(i);
				if (c.volume.equals("1000")) {
					i++;
					continue;
				}
				MyHashMap map = new MyHashMap();
				map.put("ch", String.valueOf(c.type));
				map.put("inUse", String.valueOf(c.loopCount));
				map.put("inUseName", VC.describeCallSource(c.loopCount));
				// Line rows take their hook state from channel and have no loginTime or idleTime
				// keys.
				map.put("status", VC.describeHookState(c.channel));
				map.put("step", VC.describeState(c.dialCount));
				map.put("oper", c.volume);
				map.put("narea", PhoneManager.getNameAreaByOper(c.volume));
				map.put("n2area", PhoneManager.getNameArea2ByOper(c.volume));
				map.put("n3area", PhoneManager.getNameArea3ByOper(c.volume));

				map.put("setBusy", "");
				l.add(map);
			}
			i++;
		}

		i = 0;
		while (i < as.agentCount()) {
			ChannelState c = as.getAgent(i);
			// only agents in use states 0, 2 or 4, or on channels from 500 up
			if (!(c.useFlag == 0
					|| c.useFlag == 2
					|| c.useFlag == 4 || c.channelNo >= 500) ) {
				i++;
				continue;
			}
			if (c.oper.equals("1000")) {
				i++;
				continue;
			}
			MyHashMap map = new MyHashMap();
			map.put("ch", String.valueOf(c.channelNo));
			map.put("inUse", String.valueOf(c.useFlag));
			map.put("inUseName", VC.describeCallSource(c.useFlag));
			map.put("status", VC.describeHookState(c.hookState));
			map.put("step", VC.describeState(c.step));
			map.put("oper", c.oper);
			map.put("narea", PhoneManager.getNameAreaByOper(c.oper));
			map.put("n2area", PhoneManager.getNameArea2ByOper(c.oper));
			map.put("n3area", PhoneManager.getNameArea3ByOper(c.oper));
			// Agent rows add login and idle times and the busy label.
			map.put("loginTime", DateHelper.formatTime(c.startSec));
			map.put("idleTime", DateHelper.formatTime(c.createTime));
			map.put("idleTime", DateHelper.formatTime(c.createTime));
			map.put("setBusy", (c.setBusyFlag ? "示忙" : ""));
			l.add(map);
			i++;
		}
		response.setData("allAgent", l);
		return response;
	}

	/**
	 * Lists logged-in agents as escaped XML, optionally limited to an area prefix.
	 */
	private VResponse getChStatusXml() throws Exception {
		response.setRCode(0);
		response.setRCode(0);
		StringBuffer sb = new StringBuffer(4096);
		AgentStatusList as = VBeanManager.getVServer().agentStatus();
		if (VBeanManager.getVServer().status().equals("已停止")) {
			as = new AgentStatusList();
		}
		// area_pattern must contain %. With 0101%, idx is 4, so only agents whose area starts with
		// 0101 are kept. With % alone, idx is 0 and no filter is applied.
		String pattern = request.getParameter("area_pattern");
		if (pattern == null) {
			pattern = "%";
		}
		// the area prefix before '%' filters the agents
		int idx = pattern.indexOf("%");
		pattern = pattern.substring(0, idx);
		long l1 = System.currentTimeMillis();

		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(l1);
		sb.append("\"").append(" vo_id=\"").append(voId).append("\"").append(
				">");
		ChannelState c = null;
		int i = 0;
		logger.debug("getChStatus agentSize=" + as.agentCount());
		while (i < as.agentCount()) {
			c = as.getAgent(i);
			if (c.oper.equals("1000")) {
				i++;
				continue;
			}
			if (idx > 0) {
				String areaOper = PhoneManager.getAreaByOper(c.oper);
				String as_area = areaOper.substring(0, idx);
				if (!as_area.equals(pattern)) {
					i++;
					continue;
				}
			}

			sb.append("<chStatus>");
			sb.append("<ch>").append(c.channelNo).append("</ch>");
			sb.append("<inUse>").append(escapeXmlAttribute(VC.describeCallSource(c.useFlag)))
					.append("</inUse>");
			sb.append("<status>").append(escapeXmlAttribute(VC.describeHookState(c.hookState)))
					.append("</status>");
			sb.append("<step>").append(escapeXmlAttribute(VC.describeState(c.step)))
					.append("</step>");
			sb.append("<oper>").append(escapeXmlAttribute(c.oper)).append("</oper>");
			sb.append("<narea>").append(
					escapeXmlAttribute(PhoneManager.getNameAreaByOper(c.oper)))
					.append("</narea>");
			sb.append("<n2area>").append(
					escapeXmlAttribute(PhoneManager.getNameArea2ByOper(c.oper)))
					.append("</n2area>");
			sb.append("<n3area>").append(
					escapeXmlAttribute(PhoneManager.getNameArea3ByOper(c.oper)))
					.append("</n3area>");
			sb.append("<loginTime>").append(
					escapeXmlAttribute(DateHelper.formatTime(c.startSec))).append(
					"</loginTime>");
			sb.append("<idleTime>").append(
					escapeXmlAttribute(DateHelper.formatTime(c.createTime))).append(
					"</idleTime>");
			sb.append("<listen>_NA_</listen>");
			sb.append("<setBusy>")
					.append(escapeXmlAttribute((c.setBusyFlag ? "示忙" : "_NA_"))).append(
							"</setBusy>");
			sb.append("</chStatus>");
			i++;
		}
		sb.append("</result>");
		response.setRCode(0);
		response.setmsg(sb.toString());
		return response;
	}

	/**
	 * Handles talk3s. oper is the target extension, and ch, or the channel of operLocal, is the
	 * local one. The line list's queueTask14 is tried first, and the agent list's requestCmd14
	 * only if the line list refuses.
	 */
	private VResponse queryCallStatus() throws Exception {
		if (VersionManager.isv()) {
			return this.sendRequestV1();
		}
		response.setRCode(0);
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E")
					|| LicenseInfo.getAuthLevel().equalsIgnoreCase("P")
					|| DefaultCallFlow.hasFeature("ap")) {
			} else {
				response.setRCode(0);
				response.setXMLmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		// Get oper
		String oper = request.getParameter("oper");
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("对方分机无效(为空)!");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("operLocal"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		if (ch_s.queueTask14(Integer.valueOf(agent_ch).intValue(), oper) < 0) {
			if (VBeanManager.getVServer().agentStatus().requestCmd14(Integer.valueOf(agent_ch),
					oper) < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于通话状态! ch=" + agent_ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

/**
 * <p>Title: 坐席通道控制(ChannelController)</p>
 * <p>Description: 坐席通道控制</p>
 */
	/**
	 * 按类型对目标分机执行通话操作(需本地分机)
	 * @return VResponse
	 * @throws Exception
	 */
	private VResponse processCallOperation() throws Exception {
		// Handles listenlc. Type 1 calls the line list's queueTask1Checked and type 0 calls the
		// agent list's requestCmd1, each with operLocal and the target oper. Type 2 finds the
		// channel first and then makes the same calls.
		if(VersionManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType =
				request.getParameter("type");
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}

			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask1Checked(Integer.valueOf(ip), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.requestCmd1(Integer.valueOf(ip), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {
			// 本地分机
			String operLocal = request.getParameter("operLocal");
			if(operLocal == null || operLocal.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			String oper = request.getParameter("oper");
			if(oper == null || oper.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}

			int flag=0;
			String type="";

			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				// State is matched by its display text from VC.describeState. Lines are searched
				// before agents, so an operator found on both is treated as a line call.
				if (virChannel.volume.equals(oper) &&
					VC.describeState(virChannel.dialCount).equals("通话中")) {
					chno = chs.type;
					type="1";
					break;
				}
			}
			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.useFlag;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(oper) &&
					VC.describeState(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type="0";
					break;
				}
			}
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask1Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.
					   requestCmd1(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}
		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}

	/**
     * 按类型对目标分机执行通话操作(需本地分机, ctype为3时不支持)
     * @return VResponse
     * @throws Exception
     */
	private VResponse processCallOperationRestricted() throws Exception {

		// Handles breakin. It has the same shape as processCallOperation but calls
		// queueTask8Checked or requestCmd8.
		if(VersionManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

		// ctype 3 systems are refused before the auth-level check.
		if (VP.ctype == 3) {
			response.setRCode(0);
			response.setXMLmsg("系统不支持该操作");
			return response;
		}

		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType = request.getParameter("type");
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask8Checked(Integer.valueOf(ip).intValue(), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.requestCmd8(Integer.valueOf(ip).intValue(), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {
			// 本地分机
			String operLocal = request.getParameter("operLocal");
			if(operLocal == null || operLocal.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			String oper = request.getParameter("oper");
			if(oper == null || oper.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			int flag=0;
			String type="";

			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				if (virChannel.volume.equals(oper) &&
					VC.describeState(virChannel.dialCount).equals("通话中")) {
					chno = chs.type;
					type="1";
					break;
				}
			}

			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.useFlag;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(oper) &&
					VC.describeState(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type="0";
					break;
				}
			}
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}

			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask8Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.requestCmd8(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}
		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}

	/**
	 * 按类型对目标分机执行通话操作(无需本地分机, ctype为3时不支持)
	 * @return VResponse
	 * @throws Exception
	 */
	private VResponse processCallOperationSimple() throws Exception {

		// Handles breakout. It works like breakin but needs no local extension: queueTask9Checked
		// or requestCmd9 receives only the target channel and operator.
		if(VersionManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if(VP.ctype == 3) {
			response.setRCode(0);
			response.setXMLmsg("系统不支持该操作");
			return response;
		}

		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType = request.getParameter("type");
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 该类发送请求不需要本地分机号
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask9Checked(Integer.valueOf(ip).intValue(), voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.requestCmd9(Integer.valueOf(ip).intValue(), voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {

			int flag=0;
			String type="";
			String voice_o = request.getParameter("oper");
			if(voice_o == null || voice_o.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				if (virChannel.volume.equals(voice_o) &&
					VC.describeState(virChannel.dialCount).equals("通话中")) {
					chno = chs.type;
					type = "1";
					break;
				}
			}
			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.useFlag;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(voice_o) &&
					VC.describeState(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type = "0";
					break;
				}
			}
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask9Checked(chno, voice_o);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼入通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.requestCmd9(chno, voice_o);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}

		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}

    /**
     * 校验分机是否处于通话状态
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse setTalkingState() throws Exception {
        // Handles talkkeep with the same three types. It calls queueTask3Checked on lines or
        // requestCmd3 on agents, with oper as the local extension.
        if (VersionManager.isv())
            return this.sendRequestV1();

        response.setRCode(0); // 0 为成功； <0 为失败

        if (LicenseInfo.hasAnyCallType() == false)
        {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        /**
         * 类型 oper 本地分机 ch 通道号
         */
        String type = this.request.getParameter("type");
        if ( type==null || type.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("类型为空!");
            return response;
        }
        if ( type.equals("1")) {
            String option = this.request.getParameter("oper");
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            String ch = this.request.getParameter("ch");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("外线通道号无效! ch="+ch);
                return response;
            }
            //检查要求的外线通道是否处于呼入通话状态
            int x = masterCM.queueTask3Checked(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼入通话状态! ch="+ch);
                return response;
            }

          
            


        }else if ( type.equals("0")){
    

            String option = this.request.getParameter("oper"); // 必须要求的本地分机
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }

            String ch = this.request.getParameter("ch"); // 必要接入的呼出通道
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("通道号无效! ch="+ch);
                return response;
            }
            //要检查要求的呼出通道是否处于呼出通话状态
            int x = agentList.requestCmd3(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+ch);
                return response;
            }

      
        }else if ( type.equals("2")){


            String option = this.request.getParameter("oper"); //本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            int tch = -1;
            String ty = "";
            //先找呼入通话通道
            for (int i=0;i < masterCM.channelCount();i++) {
	              // Type 2 searches by oper, lines before agents, for a call in the in-call state.
	              CallSession ch = masterCM.getChannel(i);
	              if (ch.loopCount != 1 && ch.loopCount != 3 && ch.loopCount != 8) continue;
	              CallSession cs = masterCM.getChannel(i);
	              if (cs.volume.equals(option) && VC.describeState(cs.dialCount).equals("通话中")) {
	                  tch = ch.type;
	                  ty = "1";
	                  break;
	              }
            }

            //再找呼出通话通道
            int j = 0;
            while (tch == -1 && j < agentList.agentCount()) // //检查是否找到
            {
              ChannelState ca = agentList.getAgent(j);
              if (ca.useFlag != 0 && ca.useFlag != 2 && ca.useFlag != 4) //不能用的通道
              {
                j ++;
                continue;
              }
              if (ca.oper.equals(option) && VC.describeState(ca.step).equals("通话中")) {
                  tch = ca.channelNo;
                  ty = "0";
                  break;
              }
              j ++;
            }

            if (tch == -1) //没有找到
            {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }
        
            if (ty.equals("1")){

                //检查要求的外线通道是否处于呼入通话状态
                int x = masterCM.queueTask3Checked(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼入通话状态! ch="+tch);
                    return response;
                }

              
             
            }else if (ty.equals("0"))
            {//该分机为呼出通话
  
                //要检查要求的呼出通道是否处于呼出通话状态
                int x = agentList.requestCmd3(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼出通话状态! ch="+tch);
                    return response;
                }

              
            }else {
                response.setRCode(0);
                response.setXMLerror("不支持的类型type!"); 
                return response;
            }
            
            
        }else { //type错误
                response.setRCode(0);
                response.setXMLerror("类型非法!"); 
                return response;
        }


        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * 设置通话保持
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse holdCall() throws Exception {
        // Handles talkrestore. It mirrors setTalkingState but calls queueTask15Checked or
        // requestCmd15. For type 2 it searches for a call in the held state.
        if (VersionManager.isv()) {
            return this.sendRequestV1();
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        if (LicenseInfo.hasAnyCallType() == false) {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        /**
         * 类型 oper 本地分机 ch 通道号
         */
        String type = this.request.getParameter("type");
        if ( type==null || type.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("类型为空!");
            return response;
        }
        if ( type.equals("1")) {
            String option = this.request.getParameter("oper");
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            //必须要求的外线通道号
            String ch = this.request.getParameter("ch");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("外线通道号无效! ch="+ch);
                return response;
            }
            //检查要求的外线通道是否处于呼入通信保持状态
            int x = masterCM.queueTask15Checked(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼入通话保持状态! ch="+ch);
                return response;
            }

           
          
        }else if ( type.equals("0")) {
            String option = this.request.getParameter("oper"); //必须的本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            String ch = this.request.getParameter("ch"); //必须的呼出通道
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("通道号无效! ch="+ch);
                return response;
            }

            int x = agentList.requestCmd15(Integer.valueOf(ch), option);
            if ( x < 0) 
            {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+ch);
                return response;
            }
    
            
        }else if ( type.equals("2")){


            String option = this.request.getParameter("oper"); //本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            int tch = -1;
            String ty = "";
            //先找呼入通话的处于保持状态的通道
            for (int i=0;i < masterCM.channelCount();i++) {
	              CallSession ch = masterCM.getChannel(i);
	              if (ch.loopCount != 1 && ch.loopCount != 3 && ch.loopCount != 8) continue;
	              CallSession cs = masterCM.getChannel(i);
	              if (cs.volume.equals(option) && VC.describeState(cs.dialCount).equals("通话保持")) {
	                  tch = ch.type;
	                  ty = "1";
	                  break;
	              }
            }

            //再找呼出通话处于保持状态的通道
            int j = 0;
            while (tch == -1 && j < agentList.agentCount()) // //检查是否找到
            {
              ChannelState ca = agentList.getAgent(j);
              if (ca.useFlag != 0 && ca.useFlag != 2 && ca.useFlag != 4) //不能用的通道
              {
                j ++;
                continue;
              }
              if (ca.oper.equals(option) && VC.describeState(ca.step).equals("通话保持")) {
                  tch = ca.channelNo;
                  ty = "0";
                  break;
              }
              j ++;
            }

            if (tch == -1) //没有找到
            {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }
        
            if (ty.equals("1")){
                //呼入通话通道
                //检查要求的外线通道是否处于呼入通话保持状态
                int x = masterCM.queueTask15Checked(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼入通话状态! ch="+tch);
                    return response;
                }

              
            }else if (ty.equals("0"))
            {//该分机为呼出通话
 

                int x = agentList.requestCmd15(tch, option);
                if ( x < 0) 
                {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+tch);
                return response;
                }

               
            }else {
                response.setRCode(0);
                response.setXMLerror("不支持的类型type!"); 
                return response;
            }
            
            
        }else { //type错误
                response.setRCode(0);
                response.setXMLerror("类型非法!"); 
                return response;
        }

        




        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");

        return response;
    }

    /**
     * 在指定通道上推送DTMF码
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse sendDtmf() throws Exception 
    {
        // Sends DTMF digits on a channel. A missing or invalid ch falls back to the channel
        // configured for oper.
        if (VersionManager.isv()) {
            return this.sendRequestV1();
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        if (LicenseInfo.hasAnyCallType() == false) {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        String ch = this.request.getParameter("ch");
        if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
            int i = PhoneManager.getChByOper(this.request.getParameter("oper"));
            if (i < 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机(通道号)无效! ch="+i);
                return response;
            }
            ch = String.valueOf(i);
        }

        String dtmf = this.request.getParameter("dtmf");
        if ( dtmf==null || dtmf.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("dtmf为空!");
            return response;
        }

        // The agent list is tried first and the line list only if the agent list refuses, which is
        // the reverse of the order in transfer2Ext.
        if (agentList.requestCmd16(Integer.valueOf(ch), dtmf) < 0) {
            if (masterCM.queueTask16(Integer.valueOf(ch), dtmf) < 0) {
                response.setRCode(0);
                response.setXMLerror("分机通话状态无效! ch="+ch);
                return response;
            }
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");

        return response;
    }

    /**
     * 坐席登陆
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse agentLogin() throws Exception {
        // Logs an operator in on a channel. Unless loginByCh is 1, it also logs in each attached
        // operator from PhoneManager.getMopers on that operator's own configured channel.
        response.setRCode(0); // 0 为成功； <0 为失败
        String oper = request.getParameter("oper");
        String ch = request.getParameter("ch");
        String code_area = request.getParameter("code_area");
        String id_skill = request.getParameter("id_skill");
        String ext = request.getParameter("ext");
        String loginByCh = request.getParameter("loginByCh");
        boolean byChFlag = false;
        if (loginByCh != null && loginByCh.equals("1"))
            byChFlag = true;

        try {
            if ((LicenseInfo.hasCallback()) || (LicenseInfo.hasCall())
                    || (LicenseInfo.hasCallPlus())) {
                AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
                // With loginByCh 1 the channel is checked first. -2 means another operator holds
                // it, -1 means it does not exist, and a value of 0 or more is the other channel
                // where this operator is already logged in. These refusals use code -1.
                if (byChFlag) {
                    int findCode = agentList.checkOperFree(Integer.valueOf(ch).intValue(), oper);
                    if (findCode == -2) {
                        response.setRCode(-1);
                        response.setXMLmsg("其它工号在该通道已经登录，请先注销");
                        return response;
                    }
                    if (findCode == -1) {
                        response.setRCode(-1);
                        response.setXMLmsg("通道不存在");
                        return response;
                    }
                    if (findCode >= 0) {
                        response.setRCode(-1);
                        response.setXMLmsg("该工号在其它通道[" + findCode + "]登录，请先注销");
                        return response;
                    }
                }
                agentList.login(Integer.valueOf(ch).intValue(), oper, code_area, id_skill, ext);
                if (!byChFlag) {
                    // 登录附属多工号
                    ArrayList opers = PhoneManager.getMopers(oper);
                    logger.debug("mopers login " + oper + "  opers=" + opers);
                    for (int i = 0; (opers != null) && (i < opers.size()); i++) {
                        String moper = (String) opers.get(i);
                        MyHashMap agentInfo = PhoneManager.getAgentByOper(moper);
                        if (agentInfo == null)
                            logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                        else {
                            ch = agentInfo.get2("ch");
                            // Attached operators with no agent record, a non-numeric channel or
                            // channel -1 are logged and skipped without failing the login.
                            if ((!ComUtil.isNumber(ch)) || (ch.equals("-1")))
                                logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                            else {
                                code_area = agentInfo.get2("code_area");
                                id_skill = agentInfo.get2("id_skill");
                                ext = agentInfo.get2("ext");
                                agentList
                                        .login(Integer.valueOf(ch).intValue(), moper, code_area, id_skill, ext);

                                logger.debug("mopers login " + moper + " " + agentInfo);
                            }
                        }
                    }
                }
            }
            // A full licence also logs in on the recording channels, following the same rule for
            // attached operators.
            if (LicenseInfo.hasFull()) {
                ChannelManager3 agentList = VBeanManager.getVServer().rchStatus();
                agentList.agentLogin(Integer.valueOf(ch).intValue(), oper, code_area, id_skill, ext);

                ArrayList opers = PhoneManager.getMopers(oper);
                if (!byChFlag) {
                    for (int i = 0; (opers != null) && (i < opers.size()); i++) {
                        String moper = (String) opers.get(i);
                        MyHashMap agentInfo = PhoneManager.getAgentByOper(moper);
                        if (agentInfo == null) {
                            logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                        } else {
                            String moperCh = agentInfo.get2("ch");
                            if ((!ComUtil.isNumber(moperCh)) || (moperCh.equals("-1"))) {
                                logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                            } else {
                                String moperArea = agentInfo.get2("code_area");
                                String moperSkill = agentInfo.get2("id_skill");
                                String moperExt = agentInfo.get2("ext");
                                agentList
                                        .agentLogin(Integer.valueOf(moperCh).intValue(), moper, moperArea, moperSkill, moperExt);

                                logger.debug("mopers login " + moper + " " + agentInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric ch, returns code -1 with the exception text as an
            // XML message.
            response.setRCode(-1);
            response.setXMLmsg(e.toString());
            return response;
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * 坐席注销
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse agentLogout() throws Exception {
        // In isv mode the channel is resolved from oper when ch is missing or invalid, and
        // agentLogout is forwarded. A negative remote code gives a failure message that still
        // carries code 0.
        if (VersionManager.isv()) {
            MyHttpPost vo = new MyHttpPost();
            String ch = this.request.getParameter("ch");
            String oper = this.request.getParameter("oper");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) 
            {
                oper = this.request.getParameter("oper");

                int i = PhoneManager.getChByOper(oper);
                if (i < 0) {
                    response.setRCode(0);
                    response.setXMLerror("本地分机(通道号)无效! ch="+i);
                    return response;
                }
                ch = String.valueOf(i);
            }
            CRequest pizzaRequest = new CRequest();
            CResponse pizzaResponse = new CResponse(0);
            pizzaRequest.setParameter("vo_id", "agentLogout");
            pizzaRequest.setParameter("_secs_", AP.secs);

            pizzaRequest.setParameter("ch", ch);
            pizzaRequest.setParameter("oper", oper);
            pizzaResponse = vo.sendRequest_XML_V1(pizzaRequest, AP.v2url);
            if (pizzaResponse.getRCode() < 0) {
                response.setRCode(0);
                response.setXMLmsg("执行失败" + pizzaResponse.getmsg());
                return response;
            }

            // 返回成功
            response.setRCode(0); // 0 为成功； <0 为失败
            response.setXMLmsg("执行成功");
            return response;
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        String ch = request.getParameter("ch");
        String oper = request.getParameter("oper");
        try {
            // Locally, the channel and each attached operator's channel are logged out. Call
            // licences use the agent list; talk, box or office licences use the recording
            // channels.
            if ((LicenseInfo.hasCallback()) || (LicenseInfo.hasCall())
                    || (LicenseInfo.hasCallPlus())) {
                AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
                agentList.logout(Integer.valueOf(ch).intValue());
                ArrayList opers = PhoneManager.getMopers(oper);
                for (int i = 0; i < opers.size(); i++) {
                    String moper = (String) opers.get(i);
                    int moperCh = PhoneManager.getChByOper(moper);
                    logger.debug("mopers logout " + moper);
                    agentList.logout(moperCh);
                }
            }
            if ((LicenseInfo.hasTalk()) || (LicenseInfo.hasBox())
                    || (LicenseInfo.hasOffice())) {
                ChannelManager3 agentList = VBeanManager.getVServer().rchStatus();
                agentList.agentLogout(Integer.valueOf(ch).intValue());
                ArrayList opers = PhoneManager.getMopers(oper);
                for (int i = 0; i < opers.size(); i++) {
                    String moper = (String) opers.get(i);
                    int moperCh = PhoneManager.getChByOper(moper);
                    logger.debug("mopers logout " + moper);
                    agentList.agentLogout(moperCh);
                }
            }
        } catch (Exception e) {
            response.setRCode(-1);
            response.setXMLmsg(e.toString());
            return response;
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Forwards the request unchanged. Every HTTP parameter is copied and _secs_ is added. The
     * reply from AP.v2url is wrapped in a new VResponse with code 0, as an XML error when the
     * remote code is negative and as an XML message otherwise.
     */
    private VResponse sendRequestV1() throws Exception{
    	MyHttpPost httpPost = new MyHttpPost();
    	CRequest crequest = new CRequest();
    	CResponse cresponse = new CResponse(0);
    	VResponse vresponse = new VResponse(0);
        // The shared response gets code 0, but it is not the object this method returns.
        response.setRCode(0);
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	crequest.setParameter("_secs_", AP.secs);
    	
    	logger.debug("send sendRequest_XML_V1 .........");
    	cresponse = httpPost.sendRequest_XML_V1(crequest, AP.v2url);
    	
    	if (cresponse.getRCode() <0){
    		vresponse.setXMLerror(cresponse.getmsg());
    	}
    	else{
    		vresponse.setXMLmsg(cresponse.getmsg());
    	}
    	
    	return vresponse;
    }
    
    /**
     * Posts every parameter to AP.v2url through sendRequest_XML_V2 and takes the asxfile parameter
     * from the reply. It wraps that value in playSelected XML using the requested charset, which
     * defaults to gb2312.
     */
    private VResponse playSelected() throws Exception{
    	MyHttpPost httpPost = new MyHttpPost();
    	CRequest crequest = new CRequest();
    	CResponse cresponse = new CResponse(0);
    	
    	String charset = request.getParameter("charset");
    	if (charset==null) charset="gb2312";
        response.setRCode(0);
        response.setCharset(charset);
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	crequest.setParameter("_secs_", AP.secs);
    	cresponse = httpPost.sendRequest_XML_V2(crequest, AP.v2url);
    	if (cresponse.getRCode() <0){
    		response.setXMLerror(cresponse.getmsg());
    	}
    	else{
    		String m = (String)cresponse.getParameter("asxfile");
    		// Every occurrence of one fixed digit string in the link text is replaced with another
    		// before the text is wrapped.
    		m=m.replaceAll("7625", "7627");
    		StringBuffer sb = new StringBuffer();
    		sb.append(new StringBuffer("<playSelected><asxfile>").append(m).append("</asxfile></playSelected>").toString());
    		long timestamp = System.currentTimeMillis();
    		String xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(charset)
    					.append("\"?><result generated=\"").append(timestamp).append("\"")
    					.append(" vo_id=\"").append(escapeXmlAttribute(request.getParameter("vo_id"))).append("\"")
    					.append(" rcode=\"").append(0).append("\"").append(">")
    					.append(sb.toString())
    					.append("</result>").toString();
    		response.setRCode(0);
    		response.setmsg(xml);
    	}
    	return response;    	
    }
    
    /**
     * Escapes the five XML special characters and returns null for null input. a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. It is applied to element text as well as to attributes.
     */
    private static String escapeXmlAttribute(String s) {
    	if (s == null) return s;
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
            
    /**
     * Copies every request parameter into a CRequest and hands it to the updateRequest method of
     * the IVRSenderServerThread.
     */
    private VResponse ivrCallback() throws Exception{
    	IvrSenderServerThread ivrSender = (IvrSenderServerThread)VBeanManager.getServerByName("IVRSenderServerThread");    	
    	CRequest crequest = new CRequest();
    	
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	logger.debug(new StringBuffer().append("sendIVRback updateCR ivrserver ").append(ivrSender).toString());
    	ivrSender.updateRequest(crequest);    	
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Ingests call rows for sendCallin. Rows are split on a fixed separator and fields on |. Each
     * valid row becomes a fresh CallSession passed to the VDBServerThread's addCallin.
     */
    private VResponse addCallIn() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		// Rows with a field count other than 27 or 35 are logged and skipped. The rest are
    		// read by position through the pre-incremented index n.
    		if (info.length !=27 && info.length!=35){
    			logger.error(new StringBuffer("db数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		// Field 0 is the channel number. reset() clears the new session before fields 1 to 26
    		// are assigned, ending with duration.
    		int chid = Integer.valueOf(info[0]);
    		CallSession cs = new CallSession(chid);
    		cs.reset();
    		// A non-numeric value in a numeric field throws out of the loop. Rows already passed
    		// to addCallin stay with it.
    		int n = 0;
    		cs.state = Integer.valueOf(info[++n]);
    		cs.volume = info[++n];
    		cs.flags = info[++n];
    		cs.callerId = info[++n];
    		cs.maxWait = Integer.valueOf(info[++n]);
    		cs.loopCount = Integer.valueOf(info[++n]);
    		cs.dtmfMode = info[++n];
    		cs.waitType = info[++n];
    		cs.extra = info[++n];
    		cs.createTime = Long.valueOf(info[++n]);
    		cs.expireTime = Long.valueOf(info[++n]);
    		cs.lastActive = Long.valueOf(info[++n]);
    		cs.lastSend = Long.valueOf(info[++n]);
    		cs.interval = Short.valueOf(info[++n]);
    		cs.step = Short.valueOf(info[++n]);
    		cs.unit = Short.valueOf(info[++n]);
    		cs.ttsText = info[++n];
    		cs.dialState = Integer.valueOf(info[++n]);
    		cs.newStatus = Integer.valueOf(info[++n]);
    		cs.offset = Integer.valueOf(info[++n]);
    		cs.retryTimes = Integer.valueOf(info[++n]);
    		cs.uuid = info[++n];
    		cs.params = info[++n];
    		cs.tag = info[++n];
    		cs.calledNumber = info[++n];
    		cs.duration = Long.valueOf(info[++n]);
    		
    		// the 35-field form carries eight extra customer call parameters
    		if (cs.loopCount == 8 && info.length == 35){            		
        		// After duration, n is 26, so the eight pre-increments read fields 27 to 34, the
        		// last index of a 35-field row. A 35-field row whose loopCount is not 8 keeps none
        		// of these extra fields.
        		CRequest pch_request = new CRequest();
        		pch_request.setParameter("custcall_3_16", info[++n]);
        		pch_request.setParameter("custcall_4_16", info[++n]);
        		pch_request.setParameter("custcall_5_16", info[++n]);
        		pch_request.setParameter("custcall_6_16", info[++n]);
        		pch_request.setParameter("custcall_7_8", info[++n]);
        		pch_request.setParameter("custcall_8_8", info[++n]);
        		pch_request.setParameter("custcall_9_8", info[++n]);
        		pch_request.setParameter("custcall_10_8", info[++n]);
        		cs.request = pch_request;
            }    		
    		dbServer.addCallin(cs);
    		logger.debug(new StringBuffer("Vservice,add callin sn=").append(cs.duration).append(" phone=")
					.append(cs.callerId).append(" startTime=").append(cs.createTime).toString());

    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Same row handling as addCallIn, but for 24-field rows. Fields 1 to 23, ending with params,
     * are assigned and the session is passed to addCallEnd.
     */
    private VResponse addMonitorData() throws Exception{
       	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length != 24){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);
    		CallSession cs = new CallSession(chid);
    		cs.reset();
    		int n = 0;
    		cs.state = Integer.valueOf(info[++n]);
    		cs.volume = info[++n];
    		cs.flags = info[++n];
    		cs.callerId = info[++n];
    		cs.maxWait = Integer.valueOf(info[++n]);
    		cs.loopCount = Integer.valueOf(info[++n]);
    		cs.dtmfMode = info[++n];
    		cs.waitType = info[++n];
    		cs.extra = info[++n];
    		cs.createTime = Long.valueOf(info[++n]);
    		cs.expireTime = Long.valueOf(info[++n]);
    		cs.lastActive = Long.valueOf(info[++n]);
    		cs.lastSend = Long.valueOf(info[++n]);
    		cs.interval = Short.valueOf(info[++n]);
    		cs.step = Short.valueOf(info[++n]);
    		cs.unit = Short.valueOf(info[++n]);
    		cs.ttsText = info[++n];
    		cs.dialState = Integer.valueOf(info[++n]);
    		cs.newStatus = Integer.valueOf(info[++n]);
    		cs.offset = Integer.valueOf(info[++n]);
    		cs.retryTimes = Integer.valueOf(info[++n]);
    		cs.uuid = info[++n];
    		cs.params = info[++n];
    		
    		dbServer.addCallEnd(cs);
    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Ingests agent rows for sendCallout. Each 25-field row becomes a fresh ChannelState passed to
     * addReleaseEvent.
     */
    private VResponse addStatisData() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length != 25){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);    		
    		ChannelState cs = new ChannelState(chid);
    		cs.reset();
    		int n = 0;
    		cs.flags = Integer.valueOf(info[++n]);
    		cs.oper = info[++n];
    		cs.operMask = info[++n];
    		cs.destNum = info[++n];
    		cs.resultId = Integer.valueOf(info[++n]);
    		cs.useFlag = Integer.valueOf(info[++n]);
    		cs.busyMode = info[++n];
    		// The bare increments skip fields. After busyMode at field 7, fields 8 and 9 are
    		// skipped. endSec and lastSec read fields 10 and 11, fields 12 to 15 are skipped, and
    		// stepCount reads field 16.
    		n++;
    		n++;
    		cs.endSec = Long.valueOf(info[++n]);
    		cs.lastSec = Long.valueOf(info[++n]);
    		n++;    		
    		n++;    		
    		n++; 
    		n++;
    		cs.stepCount = Short.valueOf(info[++n]);
    		logger.debug(new StringBuffer("vservice id_statis=").append(cs.stepCount).toString());
    		cs.callId = info[++n];
    		// callId reads field 17, and fields 18 to 21 are skipped. calleeNo, callerNo and seq
    		// then read fields 22, 23 and 24.
    		n++;
    		n++;    		
    		n++;
    		n++;
    		cs.calleeNo = info[++n];
    		cs.callerNo = info[++n];
    		cs.seq = Long.valueOf(info[++n]);
    		
    		dbServer.addReleaseEvent(cs);
    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Ingests intercom rows for sendCallinIP. Each 24-field row becomes a fresh Channel passed to
     * addChannelEvent.
     */
    private VResponse addChannelData() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length !=24){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);

		    Channel channel = new Channel(chid);
		    channel.clear();
        	int n = 0;
        	channel.flags = Integer.valueOf(info[++n]);
		    channel.state = info[++n];
		    channel.peerCode = info[++n];
		    channel.newNumber = info[++n];
		    channel.beginCount = Integer.valueOf(info[++n]);
		    channel.inUse = Integer.valueOf(info[++n]);
		    channel.outcome = info[++n];
		    channel.partyNumber = info[++n];
		    channel.sideNumber = info[++n];
		    channel.ifMillis = Long.valueOf(info[++n]);
		    channel.voidMillis = Long.valueOf(info[++n]);
		    // After voidMillis at field 11, fields 12 to 16 are skipped and callerId reads field
		    // 17. Fields 18 to 21 are skipped, and ivrCode and number read fields 22 and 23.
		    n++;
		    n++;
		    n++;
		    n++;
		    n++;
		    channel.callerId = info[++n];
		    n++;
		    n++;
		    n++;
		    n++;
		    channel.ivrCode = info[++n];
		    channel.number = info[++n];
		    dbServer.addChannelEvent(channel);
    	}

        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Ingests recording-channel rows for sendCallrec. Each 25-field row becomes a fresh
     * ChannelSession passed to addStateEvent.
     */
    private VResponse addMonitorInfo() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length !=25){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);    		
    		ChannelSession cs = new ChannelSession(chid);
    		cs.reset();
    		int n = 0;
    		cs.status = Integer.valueOf(info[++n]);
    		cs.calledPrefix = info[++n];
    		cs.sampleRate = info[++n];
    		cs.called = info[++n];
    		cs.forState = Integer.valueOf(info[++n]);
    		cs.state = Integer.valueOf(info[++n]);
    		// n = n + 3 skips fields 7 to 9, so the two ticks read fields 10 and 11. n = n + 5
    		// skips fields 12 to 16, and tranTo reads field 17. n = n + 4 skips fields 18 to 21,
    		// and playFile, caller and begin read fields 22 to 24.
    		n=n+3;
    		cs.callBeginTick = Long.valueOf(info[++n]);
    		cs.connectTick = Long.valueOf(info[++n]);
    		n=n+5;
    		cs.tranTo = info[++n];
    		n=n+4;
    		cs.playFile = info[++n];
    		cs.caller = info[++n];
    		cs.begin = Long.valueOf(info[++n]);    		

    		dbServer.addStateEvent(cs);
    	}

        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    /**
     * Applies a monitor push for sendMon. It updates the server's status text, times and counters,
     * then upserts lines, agents, intercom lines and, optionally, fax channels. Finally it stamps
     * the last-monitor time that the status builders check.
     */
    private VResponse updateStatus() throws Exception{
    	// The iscs version uses the recording-channel format handled by updateStatus2 instead.
    	if (VersionManager.iscs()) return updateStatus2();
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	// segments: status, calls, agents, lines and an optional fifth one
    	String[] allStatus = data.split("XZYE");
    	// Fewer than four segments rejects the whole push before anything is changed.
    	if (allStatus.length<4){
    		response.setRCode(0);
    		response.setXMLerror("监控数据非法!");
    		return response;
    	}
    	
    	String status = allStatus[0];
    	String CALLS = allStatus[1];
    	String AGENTS = allStatus[2];
    	String LINES = allStatus[3];
    	
         // 传真
    	String LCSS = "";
    	boolean zeagntCard = false;
    	// The fax segment is used only with feature ar, exactly five segments and non-blank text.
    	// Otherwise the fax loop below does not run.
    	if(DefaultCallFlow.hasFeature("ar")&&allStatus.length==5) {
    	    LCSS = allStatus[4];
    	    if(null!=allStatus[4]&&allStatus[4].trim().length()>0){
    	    zeagntCard = true;
    	    }
    	}
    	
    	
    	
    	String[] callsInfo = MySplit.splitBasicNull(CALLS, '+');
    	String[] agentsInfo = MySplit.splitBasicNull(AGENTS, '+');
    	String[] linesInfo = MySplit.splitBasicNull(LINES, '+');
    	String[] linesInfo1 = MySplit.splitBasicNull(LCSS, '+');
    	
    	// The header fields, separated by ;, are status text, start time, end time, line count,
    	// agent count and intercom count, followed by the callout, calloutb and callback queue
    	// sizes.
    	String[] statusInfo = MySplit.splitBasicNull(status, ';');
    	VBeanManager.getVServer().statusSet(statusInfo[0]);
    	VBeanManager.getVServer().startTimeSet(statusInfo[1]);
    	VBeanManager.getVServer().endTimeSet(statusInfo[2]);
    	int ch_cnt = Integer.valueOf(statusInfo[3]);
    	int agentch_cnt = Integer.valueOf(statusInfo[4]);
    	int ichcnt = Integer.valueOf(statusInfo[5]);
    	// allchcnt is the sum of the three channel counts, for example 8 + 16 + 4 = 28. It sets
    	// the page count of the combined listing.
    	int allchcnt = ichcnt + ch_cnt +agentch_cnt;
    	int calloutcnt = Integer.valueOf(statusInfo[6]);
    	int calloutbcnt = Integer.valueOf(statusInfo[7]);
    	int callbackcnt = Integer.valueOf(statusInfo[8]);
    	VBeanManager.getVServer().chCntSet(ch_cnt);
    	VBeanManager.getVServer().agentchCntSet(agentch_cnt);
    	VBeanManager.getVServer().allchCntSet(allchcnt);
    	VBeanManager.getVServer().ichCntSet(ichcnt);
    	VBeanManager.getVServer().allCallbackReqCntSet(callbackcnt);
    	VBeanManager.getVServer().allCalloutReqCntSet(calloutcnt);
    	VBeanManager.getVServer().allCalloutbReqCntSet(calloutbcnt);
    	
    	AgentStatusList AGENTSEns = VBeanManager.getVServer().agentStatus();
    	ChannelManager2 cm  = VBeanManager.getVServer().chStatus();
    	ChannelList cl = VBeanManager.getVServer().ichStatus();
    	
    	FaxChannelList fcl = VBeanManager.getVServer().fchStatus();
    	
    	// Records are separated by + and fields by ;. Each record with enough fields updates the
    	// channel with the same id, creating and registering the channel when it is absent.
    	// reset() clears the channel before it is refilled. Channels missing from a push are not
    	// removed.
    	for(int i=0;i<callsInfo.length;i++){
    		String[] info = MySplit.splitBasicNull(callsInfo[i], ';');
    		if (info.length >=15){
    			int chid = Integer.valueOf(info[0]);
    			CallSession cs = cm.findChannel(chid);
    			if (cs == null) {
    				cs = new CallSession(chid);
    				cm.putChannel(cs);
    			}
		    	cs.reset();

    			int n = 0;
    			// Line fields by position: 1 mode, 2 loopCount, 3 retries, 4 dialCount, 5
    			// callerId, 6 resultCode, 7 threadId, 8 operator, 9 uuid, 10 to 12 times, 13
    			// waitType, 14 extra.
    			cs.mode = Integer.valueOf(info[++n]);
    			cs.loopCount = Integer.valueOf(info[++n]);
    			cs.retries = Integer.valueOf(info[++n]);
    			cs.dialCount = Integer.valueOf(info[++n]);
    			cs.callerId = info[++n];
    			cs.resultCode = Integer.valueOf(info[++n]);
    			cs.threadId = Integer.valueOf(info[++n]);
    			// A blank operator is stored as 1000 and a blank uuid as null. The XML builders
    			// rely on both conventions.
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.volume = info[n];
    			}
    			else{
    				cs.volume = "1000"; 
    			}
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.uuid = info[n];
    			}
    			else{
    				cs.uuid = null;
    			}
    			cs.createTime = Long.valueOf(info[++n]);
    			cs.expireTime = Long.valueOf(info[++n]);
    			cs.lastActive = Long.valueOf(info[++n]);
    			cs.waitType = info[++n];
    			cs.extra = info[++n];
    		}
    	}
    	
        	for(int i=0;i<agentsInfo.length;i++){
        		String[] info = MySplit.splitBasicNull(agentsInfo[i], ';');
        		if (info.length >=18){
        			int chid = Integer.valueOf(info[0]);
        			ChannelState cs = AGENTSEns.findAgent(chid);
        			if (cs == null) {
        				cs = new ChannelState(chid);
        				AGENTSEns.updateAgent(cs);
        			}

    		    	cs.reset();
    		    	int n=0;
			    	// Agent fields: 1 resultCode, 2 useFlag, 3 hookState, 4 step, 5 destNum, 6
			    	// agentCh, 7 outCh, 8 oper (blank becomes 1000), 9 calleeNo (blank becomes
			    	// null), 10 endSec, 11 lastSec, 15 startSec, 16 createTime, and 18 the busy
			    	// flag when it equals 1. Fields 12 to 14 and 17 are skipped.
			    	cs.resultCode = Integer.valueOf(info[++n]);
			    	cs.useFlag = Integer.valueOf(info[++n]);
			    	cs.hookState = Integer.valueOf(info[++n]);
			    	cs.step = Integer.valueOf(info[++n]);
			    	cs.destNum = info[++n];
			    	cs.agentCh = Integer.valueOf(info[++n]);
			    	cs.outCh = Integer.valueOf(info[++n]);
			    	if (info[++n] != null && info[n].trim().length() !=0 ) {
			    		cs.oper = info[n];
	    			}
	    			else{
	    				cs.oper = "1000"; 
			    	}
			    	if (info[++n] != null && info[n].trim().length() !=0 ) {
			    		cs.calleeNo = info[n];
	    			}
	    			else{
	    				cs.calleeNo = null;
			    	}
			    	cs.endSec  = Long.valueOf(info[++n]);
			    	cs.lastSec = Long.valueOf(info[++n]);
			    	n++;
			    	n++;
			    	n++;
			    	cs.startSec  = Long.valueOf(info[++n]);
			    	cs.createTime = Long.valueOf(info[++n]);
			    	n++;
			    	cs.setBusyFlag = info[++n].equals("1");
        		}
        	}
        
    	for(int i=0;i<linesInfo.length;i++){
    		String[] info = MySplit.splitBasicNull(linesInfo[i], ';');
    		if (info.length >= 15){
    			int chid = Integer.valueOf(info[0]);
    			Channel cs = cl.findChannel(chid);
    			if (cs == null) {
    				cs = new Channel(chid);
    				cl.putChannel(cs);
    			}		    	
    			cs.clear();
    			int n = 0;
    			// Intercom fields 1 to 14: weight, inUse, beginCount, busyState, newNumber,
    			// errorCode, callCase, state (blank becomes 1000), ivrCode (blank becomes null),
    			// three times, partyNumber and sideNumber.
    			cs.weight = Integer.valueOf(info[++n]);			
    			cs.inUse = Integer.valueOf(info[++n]);
    			cs.beginCount = Integer.valueOf(info[++n]);
    			cs.busyState = Integer.valueOf(info[++n]);
    			cs.newNumber = info[++n];
    			cs.errorCode = Integer.valueOf(info[++n]);
    			cs.callCase = Integer.valueOf(info[++n]);
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.state = info[n];
    			}
    			else{
    				cs.state = "1000"; 
    			}
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.ivrCode = info[n];
    			}
    			else{
    				cs.ivrCode = null;
    			}
    			cs.ifMillis = Long.valueOf(info[++n]);
    			cs.voidMillis = Long.valueOf(info[++n]);
    			cs.releaseMillis= Long.valueOf(info[++n]);
    			cs.partyNumber = info[++n];
    			cs.sideNumber = info[++n];
    		} 
    	}
    	
    	for(int i=0;i<linesInfo1.length&&zeagntCard;i++){
    		String[] info = MySplit.splitBasicNull(linesInfo1[i], ';');
    		// Fax fields 1 to 5 fill state, kind, group, level and text. Field 0 is the channel
    		// used for the upsert.
    		int channel = Integer.valueOf(info[0]);
    		ChannelStatus cs = fcl.findByChannel(channel);
    		if (cs == null) {
    			cs = new ChannelStatus(channel);
    			fcl.addOrReplace(cs);
    		}
    		cs.reset();
    		
    		int n = 0;				
    		cs.state = Integer.valueOf(info[++n]);
    		cs.kind = Integer.valueOf(info[++n]);
    		cs.group = Integer.valueOf(info[++n]);
    		cs.level = Integer.valueOf(info[++n]);
    		cs.text = info[++n];
    	}

    	long now = System.currentTimeMillis();
    	// This stamp is what keeps the status builders from resetting. It must be refreshed within
    	// ten seconds, or the next status call resets the status.
    	VBeanManager.getVServer().setLastMontime(now);
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }

	/**
	 * The iscs form of the push. It must have exactly two segments: a header of status, start, end
	 * and recording-channel count, then records separated by +, whose fields are separated by ;.
	 */
	private VResponse updateStatus2() throws Exception {
		String data = request.getParameter("data");
		if (data == null) {
			response.setRCode(0);
			response.setXMLerror("无数据!");
			return response;
		}
		logger.debug(new StringBuffer().append("data=").append(data).toString());
		String[] dataArr = data.split("XZYE");
		logger.debug(new StringBuffer().append("datalen=").append(dataArr.length).toString());
		if (dataArr.length != 2) {
			response.setRCode(0);
			response.setXMLerror("监控数据非法!");
			return response;
		}
		String head = dataArr[0];
		String chstatusS = dataArr[1];
		logger.debug(new StringBuffer().append("head=").append(head).toString());
		logger.debug(new StringBuffer().append("chstatusS=").append(chstatusS).toString());
		String[] chstatusArr = MySplit.splitBasicNull(chstatusS, '+');
		logger.debug(new StringBuffer().append("chstatusArr len=").append(chstatusArr.length).toString());
		String[] headArr = MySplit.splitBasicNull(head, ';');
		logger.debug(new StringBuffer().append("head len=").append(headArr.length).toString());
		VBeanManager.getVServer().statusSet(headArr[0]);

		logger.debug(new StringBuffer().append("[").append(headArr[0]).
				append("][").append(headArr[1]).append("][").append(headArr[2]).append("]").toString());
		VBeanManager.getVServer().startTimeSet(headArr[1]);
		VBeanManager.getVServer().endTimeSet(headArr[2]);
		logger.debug(new StringBuffer().append("[").append(headArr[3]).toString());
		int rchCnt = Integer.valueOf(headArr[3]).intValue();
		VBeanManager.getVServer().rchCntSet(rchCnt);
		ChannelManager3 rchstatusL = VBeanManager.getVServer().rchStatus();
		for (int i = 0; i < chstatusArr.length; i++) {
			String arr[] = MySplit.splitBasicNull(chstatusArr[i], ';');
			// Records with fewer than 15 fields are skipped. The others upsert the channel by
			// number and reset it before refilling.
			if (arr.length < 15) {
				continue;
			}
			int ch = Integer.valueOf(arr[0]).intValue();
			ChannelSession rchstatus = rchstatusL.findByChannel(ch);
			if (rchstatus == null) {
				rchstatus = new ChannelSession(ch);
				rchstatusL.addOrReplace(rchstatus);
			}
			rchstatus.reset();
			// Used positions are 1 to 5, 8 the operator (blank becomes 1000), 9 the play file
			// (blank becomes null), 10 and 11 the begin and connect ticks, 15 and 16 the release
			// and hang-up ticks, and 17 the monitoring flag. Fields 6, 7 and 12 to 14 are ignored.
			rchstatus.upDownState = Integer.valueOf(arr[1]);
			rchstatus.state = Integer.valueOf(arr[2]).intValue();
			rchstatus.callState = Integer.valueOf(arr[3]).intValue();
			rchstatus.peerState = Integer.valueOf(arr[4]).intValue();
			rchstatus.called = arr[5];
			if (arr[8] != null && arr[8].trim().length() != 0) {
				rchstatus.calledPrefix = arr[8];
			}else{
				rchstatus.calledPrefix = "1000";
			}
			if (arr[9] != null && arr[9].trim().length() != 0) {
				rchstatus.playFile = arr[9];
			} else {
				rchstatus.playFile = null;
			}
			logger.debug(new StringBuffer().append("filename=").append(rchstatus.playFile).toString());
			rchstatus.callBeginTick = Long.valueOf(arr[10]).longValue();
			logger.debug(new StringBuffer().append("startTime=").append(arr[10]).toString());
			rchstatus.connectTick = Long.valueOf(arr[11]).longValue();
			logger.debug(new StringBuffer().append("endTime=").append(arr[11]).toString());
			rchstatus.releaseTick = Long.valueOf(arr[15]).longValue();
			rchstatus.hangupTick = Long.valueOf(arr[16]).longValue();
			// playRing is replaced on every push, including a flag that startListen set locally.
			rchstatus.playRing = arr[17].equals("1");
		}
		long curmills = System.currentTimeMillis();
		// Stamps the last-monitor time used by the recording-channel listing's staleness check.
		VBeanManager.getVServer().setLastMontime(curmills);
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Accepts an uploaded fax file and queues it for sending. The code starts at -1, so every
	 * caught failure returns -1 with the exception text as an XML error.
	 */
	public VResponse sendFax() throws Exception {
		response.setRCode(-1);
		try {
			// upload file
			SmartUpload su = new SmartUpload();
			su.initialize(request.servletConfig, request.req, request.res);
			/** 设置文件、表单的最大容许值 */
			long maxSize = 40000000l;
			su.setMaxFileSize(maxSize);
			su.upload();
			File file = su.getFiles().getFile(0);
			String nameString = file.getFileName();
			logger.debug(new StringBuffer().append("file name=").append(nameString).append("  ").append(file.getSize()).toString());
			if (file.getSize() == 0) {
				throw new Exception(new StringBuffer().append("file ").append(nameString).append(" size=0").toString());
			}
			// The name must be non-empty, must contain no / or \, and must not be . or .., so the
			// saved path is the temp directory plus a plain file name.
			if (nameString == null || nameString.length() == 0 || nameString.indexOf('/') != -1
					|| nameString.indexOf('\\') != -1 || nameString.equals(".") || nameString.equals("..")) {
				throw new Exception(new StringBuffer().append("file ").append(nameString).append(" invalid name").toString());
			}
			voId = request.getParameter("vo_id");
			String oldSuffix = request.getParameter("suffix");
			logger.debug("file vo_id=" + voId + " suffix=" + oldSuffix);
			// temp save file
			String tempPath = new StringBuffer().append(SysPara.baseRealParentPath).append("tmp/").toString();
			String fileTmpname = new StringBuffer().append(tempPath).append(nameString).toString();
			java.io.File fileIn = new java.io.File(fileTmpname);
			if (fileIn.exists()) {
				// back up the existing file
				ComUtil.copyFile(fileTmpname, new StringBuffer().append(fileTmpname).append(".bak").toString());
			}
			// save must report exactly one stored file; otherwise the fax is refused.
			int iSize = su.save(tempPath);
			if (iSize != 1) {
				throw new Exception(" save file error count=" + iSize);
			}
			logger.debug(new StringBuffer().append("save path=").append(tempPath).append(" tmpfile=").append(fileTmpname).toString());
			String phoneno = request.getParameter("phone");
			String id_msg = request.getParameter("id_msg");
			int recepages = 0;
			int sendpages = 0;
			int resolution = 0;
			int baudrate = 9600;
			// startPage and endPage are optional integers that default to 0. The baud rate is
			// fixed at 9600.
			String request_recepages = request.getParameter("startPage");

			if (request_recepages != null) {
				recepages = Integer.valueOf(request_recepages);
			}
			String request_sendpages = request.getParameter("endPage");
			if (request_sendpages != null) {
				sendpages = Integer.valueOf(request_sendpages);
			}
			// At least one fax channel must be known from the monitor pushes before the request is
			// queued.
			if (VBeanManager.getVServer().fchStatus().count() == 0) {
				throw new Exception("无有效传真资源");
			}
			/** add faxout to request list */
			CallInfoQueue request_faxoutL = VBeanManager.getVServer().allFaxoutReq();
			MessageRecord faxoutReq = new MessageRecord(phoneno, id_msg, fileTmpname, baudrate, recepages, sendpages);
			request_faxoutL.enqueue(faxoutReq);
			logger.debug(new StringBuffer().append("add allfaxoutReq=").append(faxoutReq.toString()).toString());
		} catch (Exception ex) {
			logger.error(new StringBuffer().append("sendfax:").append(ex).toString());
			response.setXMLerror(ex.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles popTest and is refused in limited mode. The call-licence path uses the agent list's
	 * requestCmd19 and the other-licence path uses the recording list's assignInternalId. Both
	 * return 0 on success, -1 when busy, -2 when no operator is logged in and -9 when there is no
	 * channel.
	 */
	private VResponse dialChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isLimitedMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("分机(通道号)无效! ch=" + ch);
			return response;
		}
		String calledphone = request.getParameter("phone");
		if (calledphone == null) {
			response.setRCode(0);
			response.setXMLerror("电话号码为空");
			return response;
		}
		if(LicenseInfo.hasAnyCallType()){
			int r = VBeanManager.getVServer().agentStatus().requestCmd19(Integer.valueOf(ch), calledphone);
			if (r == -1) {
				response.setRCode(0);
				response.setXMLerror("内线坐席通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
			if (r == -2) {
				response.setRCode(0);
				response.setXMLerror("内线坐席通道必须有对应工号登录!" + "ch=" + ch);
				return response;
			}
			if ( r == -9) {
				response.setRCode(0);
				response.setXMLerror("内线通道不存在!" + "ch=" + ch);
				return response;
			}
			
			if (r != 0) {
				response.setRCode(0);
				response.setXMLerror("状态错误!" + "ch=" + ch);
				return response;
			}
		}
		
		else if(LicenseInfo.hasAnyOtherType()){
			int r = VBeanManager.getVServer().rchStatus().assignInternalId(Integer.valueOf(ch), calledphone);
			if (r == -1) {
				response.setRCode(0);
				response.setXMLerror("通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
			if (r == -2) {
				response.setRCode(0);
				response.setXMLerror("席通道必须有对应工号登录!" + "ch=" + ch);
				return response;
			}
			if ( r == -9) {
				response.setRCode(0);
				response.setXMLerror("通道不存在!" + "ch=" + ch);
				return response;
			}
			
			if (r != 0) {
				response.setRCode(0);
				response.setXMLerror("状态错误!" + "ch=" + ch);
				return response;
			}
		}
		
		
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles recTest. It marks an idle channel: on the line list with markChannelReserved for
	 * call licences, or on the recording list with flagIdle otherwise. A negative result means the
	 * channel is not idle.
	 */
	private VResponse checkChannelIdle2() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		DefaultCallFlow.isLimitedMode();
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("分机(通道号)无效! ch=" + ch);
			return response;
		}
		if(LicenseInfo.hasAnyCallType()){
			int r = VBeanManager.getVServer().chStatus().markChannelReserved(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为外线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
			
		}else if(LicenseInfo.hasAnyOtherType()){
			int r = VBeanManager.getVServer().rchStatus().flagIdle(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles calloutTest, only for call licences outside limited mode. ch and phone go to
	 * queueIdleTask17, which returns a negative result unless the channel is an idle outside line.
	 */
	private VResponse dialExternal() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isLimitedMode() || LicenseInfo.hasAnyOtherType()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null || ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + ch);
			return response;
		}
		String calledphone = request.getParameter("phone");
		if (calledphone == null) {
			response.setRCode(0);
			response.setXMLerror("外呼号码为空! ch=" + ch);
			return response;
		}
		if(LicenseInfo.hasAnyCallType()){
			int r = VBeanManager.getVServer().chStatus().queueIdleTask17(Integer.valueOf(ch), calledphone);
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为外线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles ringTest. requestCmd18 on the agent list refuses with a negative result unless the
	 * channel is an idle internal channel.
	 */
	private VResponse checkInternalChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isLimitedMode() || LicenseInfo.hasAnyOtherType()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + ch);
			return response;
		}
		if(LicenseInfo.hasAnyCallType()){
			int r = VBeanManager.getVServer().agentStatus().requestCmd18(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为内线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles hangup through hangupChannel on the line list. -100 is reported as not an outside
	 * line or a wrong state; any other negative value is reported with its number.
	 */
	private VResponse checkOutsideChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!LicenseInfo.hasAnyCallType()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		int ch = -1;
		String strch = request.getParameter("ch");
		if (strch == null || ( !ComUtil.isNumber(strch)) ||strch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + strch);
			return response;
		}
		ch = Integer.valueOf(strch);
		int r = VBeanManager.getVServer().chStatus().hangupChannel(ch);
		if(r==-100){
			response.setRCode(0);
			response.setXMLerror("非外线通道或状态错误!ch=" + strch );
			return response;
		}
		if (r < 0) {
			response.setRCode(0);
			response.setXMLerror("失败r=" + r +",ch=" + strch);
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles agentdeny. It finds the line whose operator is oper and whose raw dialCount is 113.
	 * Type 3, the default, hangs that line up; types 1 and 2 pass the type to setTask21; other
	 * types return success without acting.
	 */
	private VResponse operateChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!LicenseInfo.hasAnyCallType()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String oper;
		String type;
		oper = request.getParameter("oper");
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("分机无效(为空)!");
			return response;
		}

		type = request.getParameter("type");
		if (type == null ||type.trim().length()==0 ) {
			type = "3";
		}
		ChannelManager2 chstatusL = VBeanManager.getVServer().chStatus();
		if (type.equals("3")) {
			int ch = -1;
			CallSession ptc1 = null;
			for (int i = 0; i < chstatusL.channelCount(); i++) {
				ptc1 = chstatusL.getChannel(i);
				// only channel types 1, 3 and 8 are considered
				if (!(ptc1.loopCount == 1 || ptc1.loopCount == 3 || ptc1.loopCount == 8)) {
					continue;
				}
				CallSession ptc2 = chstatusL.getChannel(i);
				if (ptc2.volume.equals(oper) && ptc2.dialCount == 113) {
					ch = ptc1.type;
					break;
				}
			}
			if (ch == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			int r = chstatusL.hangupChannel(ch);
			if(r==-100){
				response.setRCode(0);
				response.setXMLerror("非外线通道或状态错误!ch=" + ch );
				return response;
			}
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("失败r=" + r +",ch=" + ch);
				return response;
			}
		} else if (type.equals("1") || type.equals("2")) {
			int ch = -1;
			CallSession ptc1 = null;
			for (int i = 0; i < chstatusL.channelCount(); i++) {
				ptc1 = chstatusL.getChannel(i);
				if (!(ptc1.loopCount == 1 || ptc1.loopCount == 3 || ptc1.loopCount == 8)) {
					continue;
				}
				CallSession ptc2 = chstatusL.getChannel(i);
				if (ptc2.volume.equals(oper) && ptc2.dialCount == 113) {
					ch = ptc1.type;
					break;
				}
			}
			if (ch == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			int r = chstatusL.setTask21(ch, type);
			if(r==-100){
				response.setRCode(0);
				response.setXMLerror("非外线通道或状态错误!ch=" + ch );
				return response;
			}
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("失败r=" + r +",ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	/**
	 * Handles agenthang. It finds oper's in-call line, or failing that its in-call agent, and
	 * passes the channel to the line list's hangupChannel. The -100 and other negative results are
	 * handled as in hangup.
	 */
	private VResponse operateTalkingChannel() throws Exception {
		if (VersionManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!LicenseInfo.hasAnyCallType()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String oper = request.getParameter("oper");
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("分机无效(为空)!");
			return response;
		}

		int ch = -1;
		ChannelManager2 chstatusL = VBeanManager.getVServer().chStatus();
		AgentStatusList agentstatusL = VBeanManager.getVServer().agentStatus();
		CallSession ptc1 = null;
		for (int i = 0; i < chstatusL.channelCount(); i++) {
			ptc1 = chstatusL.getChannel(i);
			if (!(ptc1.loopCount == 1 || ptc1.loopCount == 3 || ptc1.loopCount == 8)) {
				continue;
			}
			CallSession ptc2 = chstatusL.getChannel(i);
			if (ptc2.volume.equals(oper) && VC.describeState(ptc2.dialCount).equals("通话中")) {
				ch = ptc1.type;
				break;
			}
		}

		// fall back to the agent channels when no line channel matched
		for(int i=0;ch==-1&&i<agentstatusL.agentCount();i++){
			ChannelState astatus = agentstatusL.getAgent(i);
			if(!(astatus.useFlag == 0||astatus.useFlag==2||astatus.useFlag==4)){
				continue;
			}
			if(astatus.oper.equals(oper)&&VC.describeState(astatus.step).equals("通话中")){
				ch = astatus.channelNo;
				break;
			}
		}
		if (ch == -1) {
			response.setRCode(0);
			response.setXMLerror("目的分机通话状态无效");
			return response;
		}
		int r = chstatusL.hangupChannel(ch);
		if(r==-100){
			response.setRCode(0);
			response.setXMLerror("非外线通道或状态错误!ch=" + ch );
			return response;
		}
		if (r < 0) {
			response.setRCode(0);
			response.setXMLerror("失败r=" + r +",ch=" + ch);
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

/**
 * Handles agent and channel commands and writes results into the shared response field. Every path
 * sets rCode to 0, even on failure, except a failed local reload. Callers tell failure from
 * success by an XML error versus an XML message. When VersionManager.isv() is true, most commands
 * go to sendRequestV1 instead of acting locally.
 */
    private VResponse flashChannelByOper() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        int i;
        CallSession cs;
        int ch = -1;
        response.setRCode(0);

        if (LicenseInfo.hasAnyCallType()) {
        } else {
            response.setRCode(0);
            response.setXMLerror("不支持此功能");
            return response;
        }
        String _oper = this.request.getParameter("oper");
        if (_oper == null || _oper.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("分机无效(为空)!");
            return response;
        } else {
            i = 0;
            ch = -1;
            int j = 0;

            // Look for the extension among the channels in a call, then among the agents
            ChannelManager2 csm2 = VBeanManager.getVServer().chStatus();
            AgentStatusList asm = VBeanManager.getVServer().agentStatus();
            for (; i < csm2.channelCount(); i++) {
                cs = csm2.getChannel(i);
                int channelTYPE = cs.loopCount;
                if (channelTYPE == 1 || channelTYPE == 3 || channelTYPE == 8) {
                } else {
                    continue;
                }

                CallSession cs2 = csm2.getChannel(i);
                // The match compares the state's display name with "通话中", so changing the text
                // VC.describeState returns would stop any channel from matching.
                if (cs2.volume.equals(_oper) && VC.describeState(cs2.dialCount).equals("通话中")) {
                    ch = cs.type;
                    break;
                }
            }
            if (ch == -1) {
                for (i = 0; i < asm.agentCount(); i++) {
                    ChannelState cs2 = asm.getAgent(i);
                    int agentType = cs2.useFlag;
                    if (agentType == 0 || agentType == 2 || agentType == 4) {
                    } else {
                        continue;
                    }
                    if (cs2.oper.equals(_oper) && VC.describeState(cs2.step).equals("通话中")) {
                        ch = cs2.channelNo;
                        j = 1;
                        break;
                    }
                }
            }
            if (ch == -1) {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }

            // CUtil is obtained lazily through CUtilFactory.getCUtil. LcFlash's return value is
            // not checked, so success is reported once a channel has been found.
            if (this.cUtil == null) {
                this.cUtil = CUtilFactory.getCUtil();
            }
            this.cUtil.LcFlash(ch);
            response.setRCode(0);
            this.response.setXMLmsg("执行成功");
            return response;
        }

    }

    /**
     * Handles sendSms. receiver and memo are required. With no type the message goes through
     * queueSms, otherwise through queueSmsWithType with the given type.
     */
    private VResponse queueMessage() throws Exception {
        MsgServerThread msgServer = (MsgServerThread) (VBeanManager.getServerByName("ComMsgThread"));
        if (msgServer == null) {
            response.setRCode(0);
            response.setXMLmsg("执行成功");
        }
        String receiver = request.getParameter("receiver");
        if (receiver == null) {
            response.setRCode(0);
            response.setXMLerror("无接收者!");
            return response;
        }
        String content = request.getParameter("memo");
        if (content == null) {
            response.setRCode(0);
            response.setXMLerror("无内容!");
            return response;
        }
        String msgType = request.getParameter("type");
        if (msgType == null) {
            msgServer.queueSms(receiver, content);
        } else {
            msgServer.queueSmsWithType(receiver, content, msgType);
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse addMqMessage() throws Exception {
        if (dbServer == null) {
            dbServer = (VDBServerThread) (VBeanManager.getServerByName("VDBServerThread"));
        }
        // Without a VDBServerThread, the reply is still the success message and nothing is queued.
        if (dbServer == null) {
            response.setRCode(0);
            response.setXMLmsg("执行成功");
            return response;
        }
        // Only the seven listed fields are copied into the queued message.
        CRequest req = new CRequest();
        req.setParameter("dt_create", request.getParameter("dt_create"));
        req.setParameter("tm_create", request.getParameter("tm_create"));
        req.setParameter("id_area", request.getParameter("id_area"));
        req.setParameter("id_msg_type", request.getParameter("id_msg_type"));
        req.setParameter("title", request.getParameter("title"));
        req.setParameter("memo", request.getParameter("memo"));
        req.setParameter("id_area_creator", request.getParameter("id_area_creator"));
        dbServer.addMq(req);
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Handles popMQ. For call licences, popMq delivers msg to the agent channel, and a negative
     * result means an invalid state. Without a call licence the reply is success.
     */
    private VResponse sendChannelMessage() throws Exception {
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        if (LicenseInfo.hasAnyCallType()) {
            if (VBeanManager.getVServer().agentStatus().popMq(Integer.valueOf(_chstr), request.getParameter("msg")) < 0) {
                response.setRCode(0);
                response.setXMLerror("通道状态无效!ch=" + _chstr);
                return response;
            }
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse restartChannels() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        response.setRCode(0);
        // Reinitialization runs only when LicenseInfo.hasAnyCallType(). Otherwise the reply says the
        // version does not support it, still with rCode 0.
        if (LicenseInfo.hasAnyCallType()) {
            CUtilFactory.getInstance().reinitialize();
            response.setRCode(0);
            response.setXMLmsg("执行成功");
        } else {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
        }
        return response;
    }

    /**
     * Debug command that sets the line mode from the state parameter, which must be numeric.
     */
    private VResponse setChannelState() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setMode(Integer.valueOf(_chstr), Integer.valueOf(request.getParameter("state")));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command that sets the ring count from the count parameter, which must be numeric.
     */
    private VResponse setChannelCount() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setRingCount(Integer.valueOf(_chstr).intValue(), Integer.valueOf(request.getParameter("count")).intValue());
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command that stores the phone parameter on the line channel with setPhone.
     */
    private VResponse setChannelPhone() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setPhone(Integer.valueOf(_chstr), request.getParameter("phone"));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command for LcPickup, which calls setMode3 on the line channel.
     */
    private VResponse resetChannel() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setMode3(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command for LcHangup, which calls clearMode on the line channel.
     */
    private VResponse releaseChannel() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().clearMode(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command for LcSetDtmf, which stores the dtmf parameter with setData.
     */
    private VResponse sendDtmf2() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setData(Integer.valueOf(_chstr), request.getParameter("dtmf"));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Debug command for LcClearDtmf, which calls clearData on the line channel.
     */
    private VResponse ringChannel() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().clearData(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Handles dtone. markAllIdleTask20 is applied to the whole line list and takes no parameters.
     */
    private VResponse restartChannelStatus() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        VBeanManager.getVServer().chStatus().markAllIdleTask20();

        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Handles sendPop, for the operator's own configured channel only. Call licences use
     * queueTask22; otherwise markWeight is called on the recording list. A negative result means
     * there is no active call.
     */
    private VResponse checkChannelIdle() throws Exception {
        if (VersionManager.isv()) {
            return sendRequestV1();
        }
        int ch = -1;
        response.setRCode(0);
        String _oper = request.getParameter("oper");
        ch = PhoneManager.getChByOper(_oper);
        if (ch < 0) {
            response.setRCode(0);
            response.setXMLerror("本地分机无效! ch=" + ch);
            return response;
        }
        if (LicenseInfo.hasAnyCallType()) {
            if (VBeanManager.getVServer().chStatus().queueTask22(ch) < 0) {
                response.setRCode(0);
                response.setXMLerror("非通话状态! ch=" + ch);
                return response;
            }
        } else {
            if (VBeanManager.getVServer().rchStatus().markWeight(ch) < 0) {
                response.setRCode(0);
                response.setXMLerror("非通话状态! ch=" + ch);
                return response;
            }
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * isv mode forwards autoChConf with vtype V and returns the remote message. Locally, the
     * server is stopped, CtiStarter.autoChConf runs, and the server is started again.
     */
    private VResponse reloadAutoChannelConf() throws Exception {
        if (VersionManager.isv()) {
            MyHttpPost s_post = new MyHttpPost();
            CRequest creq = new CRequest();
            CResponse cres = new CResponse(0);
            creq.setParameter("vo_id", "autoChConf");
            creq.setParameter("_secs_", AP.secs);
            creq.setParameter("vtype", "V");
            creq.setParameter("repType", "rep2xml");
            cres = s_post.sendRequest_XML_V1(creq, AP.v2url);
            response.setRCode(0);//设置返回值
            response.setmsg(cres.getmsg());
            return response;
        } else {
            String reloadresult = " ";
            try {
                vServer.stop();
                CtiStarter s = new CtiStarter();
                s.autoChConf();
                vServer.start();
            } catch (Exception ex) {
                response.setRCode(-1);
                response.setmsg(ex.toString());
                return response;
            }
            response.setRCode(0);//设置返回值
            // Success returns a message consisting of a single space.
            response.setmsg(reloadresult);
            return response;
        }
    }
}
