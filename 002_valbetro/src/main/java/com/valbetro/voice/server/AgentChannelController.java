package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handles one request, chosen by its vo_id parameter. The response starts with code -1, and each
 * handler sets its own code and message on it.
 */
public class AgentChannelController implements ServiceHandler
{
    VRequest request;
    VResponse     response    = new VResponse(-1);
    int           channelIndex;
    String        voId = null;
    /**
     * The logger is static, so a level set by one request's _log_ parameter also applies to every
     * other instance.
     */
    static Logger logger;
    VServerI      vServer = VBeanManager.getVServer();
    VDBServerThread dbServer = null;
    CUtil      cUtil     = null;

    /**
     * This counter is shared by all instances and is never reset after class load. It drives the
     * page rotation in buildChStatusXml.
     */
    static long   callCounter = 0;
    String pendingText = null;

    static {
        logger = Logger.getLogger(AgentChannelController.class.getName());
        callCounter = 0;
    }

    public AgentChannelController(VRequest request)
    {
        this.request = request;
        // For _log_, "0" selects INFO. "1", any other value, or no value at all selects DEBUG.
        pendingText = request.getParameter("_log_");
        if ( pendingText != null && pendingText.equals("0")) {
            logger.setLevel(Level.INFO);
        } else if ( pendingText != null && pendingText.equals("1")) {
            logger.setLevel(Level.DEBUG);
        } else {
            logger.setLevel(Level.DEBUG);
        }
        voId = request.getParameter("vo_id");
        if ( logger.isDebugEnabled()) {
            logger.debug(new StringBuffer("VService create vo_id=").append(voId).toString());
        }
    }

    /**
     * Picks the handler by comparing vo_id with each name in turn; the first match wins. The Lc*
     * names are only checked when the license mode and debug flag pair below holds. Any unmatched
     * name ends in an Exception that carries the vo_id.
     */
    public VResponse execute() throws Exception
    {
        if ( voId != null && voId.equals("sendIVRBack"))
            return ivrCallback();
        else if ( voId.equals("sendMon"))
            return updateStatus();
        else if ( voId != null && voId.equals("getChStatus"))
            return dispatch();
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
            return sendSms();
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
        else if ( LicenseManager.isv() && AP.debug || LicenseManager.isv2() && VP.debug ) {
            // These branches are only reached when isv() and AP.debug are both true, or isv2() and
            // VP.debug are both true.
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
                throw new Exception(new StringBuffer("invalid vo_id=").append(voId).toString());
            }
        } else {
            throw new Exception(new StringBuffer("invalid vo_id=").append(voId).toString());
        }
    }

    /**
     * In isv mode the query goes to AP.v2url with _secs_ and repType=rep2xml, and the remote
     * message is passed back. The code is 0 whatever the remote call returned. Otherwise the local
     * server status text is returned.
     */
    private VResponse getVStatus() throws Exception
    {
        if ( LicenseManager.isv()) {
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
     * Same forwarding rule as getVStatus. When running locally, the value returned by start()
     * becomes the message. A failure is reported as code -1 with the exception text and is not
     * rethrown.
     */
    private VResponse startV() throws Exception
    {

        if ( LicenseManager.isv()) {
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
            // Placeholder only. It is replaced by the return value of start() or left unused on
            // failure.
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
     * Same forwarding and error rules as startV, but restart() is called locally.
     */
    private VResponse restartV() throws Exception
    {
        if ( LicenseManager.isv()) {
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
     * Same forwarding and error rules as startV, but stop() is called locally.
     */
    private VResponse stopV() throws Exception
    {
        if ( LicenseManager.isv()) {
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
     * Maps null, empty and whitespace-only text to "_NA_". Any other text is returned as is,
     * without trimming: " a " stays " a ".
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
     * Builds one page of the channel monitor XML. Outside lines, agent extensions, intercom
     * channels and fax channels share a single running index j. Only rows whose index falls on the
     * current page are written.
     */
    private VResponse buildChStatusXml() throws Exception
    {
        // When another license type is present, the whole response comes from channelStatusXml
        // instead.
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

        // A last monitor time above zero that is more than 10000 ms old resets the server status.
        // Setting it to -1 stops this check from firing again until a new time is stored.
        if ( VBeanManager.getVServer().getLastMontime() > 0) {
            if ( unixtime - VBeanManager.getVServer().getLastMontime() > 10000 ) {
                VBeanManager.getVServer().setLastMontime(-1l);
                VBeanManager.getVServer().resetStatus();
            }
        }
        // When status() equals this text, empty lists are used, so the result holds only the
        // header and the closing tag.
        if ( VBeanManager.getVServer().status().equals("已停止")) {
            channelList = new ChannelManager2();
            agentStatuses = new AgentStatusList();
            intercomList = new ChannelList();
            faxChanel = new FaxChannelList();
        }
        // Ceiling division. With allchCnt 25 and monitorCnt 10: 24 / 10 + 1 = 3 pages. With
        // allchCnt 0, Java truncates -1 / 10 to 0, which gives 1 page.
        int totalPages = (VBeanManager.getVServer().allchCnt() - 1) / AP.monitorCnt + 1;
        // Each call moves to the next page. With 3 pages the calls show pages 1, 2, 0, 1 and so
        // on.
        ++callCounter;
        int currentPage = (int) (callCounter % totalPages);

        // The declaration names gb2312, so the final string has to be written in that charset for
        // the declaration to hold. The generated attribute is the current time in milliseconds.
        sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"");
        sb.append(unixtime);
        sb.append("\"").append(" vo_id=\"").append(voId).append("\"").append(">");

        // Used as a set of every channel number that some outside line or agent names as its peer.
        // Negative values mean no peer and are left out.
        HashMap monitoredIds = new HashMap();
        int i;
        for ( i = 0; i < channelList.channelCount(); i++ ) {
            CallSession chs = channelList.getChannel(i);
            if ( chs.resultCode >= 0 ) {
                monitoredIds.put(String.valueOf(chs.resultCode), null);
            }
            if ( chs.threadId >= 0 ) {
                monitoredIds.put(String.valueOf(chs.threadId), null);
            }
        }
        for ( i = 0; i < agentStatuses.size(); i++ ) {
            ChannelState agentStatus = agentStatuses.get(i);
            if ( agentStatus.outCh >= 0 ) {
                monitoredIds.put(String.valueOf(agentStatus.outCh), null);
            }
            if ( agentStatus.agentCh >= 0 ) {
                monitoredIds.put(String.valueOf(agentStatus.agentCh), null);
            }
        }
        // j counts page slots across all four loops, so its final value decides where the fax rows
        // land.
        i = 0;
        int j = 0;
        while (i < channelList.channelCount()) {
            CallSession chs = channelList.getChannel(i);
            // Outside lines with loopCount 2 or 4 are dropped without using a page slot.
            if ( chs.loopCount == 2 || chs.loopCount == 4 ) {
                i++;
                continue;
            }
            // 按通道计数
            if ( chs.loopCount == 0 && monitoredIds.containsKey(String.valueOf(chs.type))) {
                j++;
                i++;
                continue;
            }
            // Example: with monitorCnt 10 and currentPage 2, only slots 20 to 29 are written.
            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }
            sb.append("<chStatus>");
            sb.append("<ch>").append(chs.type).append("</ch>");
            sb.append("<type>外线</type>");
            sb.append("<inUse>").append(valueOrNa(VC.useFlagText(chs.loopCount))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.lineStatusText(chs.retries))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.stepText(chs.dialCount))).append("</step>");
            // A peer in threadId is reported with the line status text. Otherwise resultCode is
            // reported with the extension status text.
            if ( chs.threadId >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(chs.threadId))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.lineStatusText(chs.priority))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(chs.resultCode))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.extStatusText(chs.ringback))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(chs.callerId)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(chs.speed)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(chs.contact)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(chs.ttsText)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(chs.params)).append("</msg>");
            // An operator value of exactly "1000" is shown as _NA_.
            if ( chs.volume.equals("1000")) {
                sb.append("<oper>_NA_</oper>");
            } else {
                sb.append("<oper>").append(valueOrNa(chs.volume)).append("</oper>");
            }
            // Any non-null uuid marks the row with the recording text instead of _NA_.
            if ( chs.uuid == null ) {
                sb.append("< file>_NA_< /file>");
            } else {
                sb.append("< file>录音中< /file>");
            }
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(chs.createTime))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(chs.expireTime))).append("</endTime>");
            sb.append("<loginTime>_NA_</loginTime>");
            sb.append("<idleTime>_NA_</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>_NA_</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        while (i < agentStatuses.size()) {
            ChannelState agentStatus = agentStatuses.get(i);
            // Agent rows with useFlag 3, 1, 7 or 6 are not shown but still use a page slot.
            // Outside lines dropped the same way above do not use one.
            if ( agentStatus.useFlag == 3
                 || agentStatus.useFlag == 1 || agentStatus.useFlag == 7
                 || agentStatus.useFlag == 6 ) {
                j++;
                i++;
                continue;
            }
            // An idle agent that is some channel's peer is hidden, and the skip is logged with its
            // times.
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
            sb.append("<inUse>").append(valueOrNa(VC.useFlagText(agentStatus.useFlag))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.extStatusText(agentStatus.hookState))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.stepText(agentStatus.step))).append("</step>");
            // A peer in agentCh is reported with the extension status text. Otherwise outCh is
            // reported with the line status text.
            if ( agentStatus.agentCh >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(agentStatus.agentCh))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.extStatusText(agentStatus.callDirection))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(agentStatus.outCh))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.lineStatusText(agentStatus.lineState))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(agentStatus.destNum)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(agentStatus.operAlt)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(agentStatus.dialedNo)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(agentStatus.callId)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(agentStatus.callerNo)).append("</msg>");
            if ( agentStatus.oper.equals("1000")) {
                sb.append("<oper>_NA_</oper>");
            } else {
                sb.append("<oper>").append(valueOrNa(agentStatus.oper)).append("</oper>");
            }
            if ( agentStatus.calleeNo == null ) {
                sb.append("< file>_NA_< /file>");
            } else {
                sb.append("< file>录音中< /file>");
            }
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.endSec))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.lastSec))).append("</endTime>");
            sb.append("<loginTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.startSec))).append("</loginTime>");
            sb.append("<idleTime>").append(valueOrNa(DateHelper.formatTime(agentStatus.createTime))).append("</idleTime>");
            sb.append("<listen>_NA_</listen>");
            // The setBusy column shows the busy text only while setBusyFlag is true.
            sb.append("<setBusy>").append(valueOrNa(agentStatus.setBusyFlag ? "示忙" : "_NA_")).append("</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        while (i < intercomList.getCount()) {
            Channel intercomStatus = intercomList.getChannel(i);
            // Intercom channels with inUse 2 are dropped without using a page slot.
            if ( intercomStatus.inUse == 2 ) {
                i++;
                continue;
            }
            // An idle intercom channel named as a peer is hidden but still uses a slot.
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
            sb.append("<type>").append(valueOrNa(VC.chTypeText(intercomStatus.weight))).append("</type>");
            sb.append("<inUse>").append(valueOrNa(VC.useFlagText(intercomStatus.inUse))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.lineStatusText(intercomStatus.beginCount))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.stepText(intercomStatus.busyState))).append("</step>");
            // A peer in callCase is reported with the line status text. Otherwise errorCode is
            // reported with the extension status text.
            if ( intercomStatus.callCase >= 0 ) {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(intercomStatus.callCase))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.lineStatusText(intercomStatus.durationCount))).append("</pstatus>");
            } else {
                sb.append("<peerCh>").append(valueOrNa(String.valueOf(intercomStatus.errorCode))).append("</peerCh>");
                sb.append("<pstatus>").append(valueOrNa(VC.extStatusText(intercomStatus.transferTarget))).append("</pstatus>");
            }
            sb.append("<phone>").append(valueOrNa(intercomStatus.newNumber)).append("</phone>");
            sb.append("<cust_id>").append(valueOrNa(intercomStatus.code)).append("</cust_id>");
            sb.append("<contact>").append(valueOrNa(intercomStatus.contact)).append("</contact>");
            sb.append("<dtmf>").append(valueOrNa(intercomStatus.callerId)).append("</dtmf>");
            sb.append("<msg>").append(valueOrNa(intercomStatus.number)).append("</msg>");
            sb.append("<oper>_NA_</oper>");
            if ( intercomStatus.ivrCode == null ) {
                sb.append("< file>_NA_< /file>");
            } else {
                sb.append("< file>录音中< /file>");
            }
            sb.append("<startTime>").append(valueOrNa(DateHelper.formatTime(intercomStatus.startMillis))).append("</startTime>");
            sb.append("<endTime>").append(valueOrNa(DateHelper.formatTime(intercomStatus.endMillis))).append("</endTime>");
            sb.append("<loginTime>_NA_</loginTime>");
            sb.append("<idleTime>_NA_</idleTime>");
            sb.append("<listen>_NA_</listen>");
            sb.append("<setBusy>_NA_</setBusy>");
            sb.append("</chStatus>");
            j++;
            i++;
        }
        i = 0;
        // Fax channels are never filtered. Each one uses a slot, has a fixed peer of -1, and fills
        // every other column except the first five with _NA_.
        while (i < faxChanel.count()) {
            ChannelStatus intercomStatus = faxChanel.get(i);
            if ( j / AP.monitorCnt != currentPage ) {
                j++;
                i++;
                continue;
            }
            sb.append("<chStatus>");
            sb.append("<ch>").append(intercomStatus.channelId).append("</ch>");
            sb.append("<type>").append(valueOrNa(VC.chTypeText(intercomStatus.kind))).append("</type>");
            sb.append("<inUse>").append(valueOrNa(VC.useFlagText(intercomStatus.extra))).append("</inUse>");
            sb.append("<status>").append(valueOrNa(VC.lineStatusText(intercomStatus.group))).append("</status>");
            sb.append("<step>").append(valueOrNa(VC.stepText(intercomStatus.level))).append("</step>");
            sb.append("<peerCh>").append("-1").append("</peerCh>");
            sb.append("<pstatus>").append("_NA_").append("</pstatus>");
            sb.append("<phone>").append(valueOrNa(intercomStatus.text)).append("</phone>");
            sb.append("<cust_id>").append("_NA_").append("</cust_id>");
            sb.append("<contact>").append("_NA_").append("</contact>");
            sb.append("<dtmf>").append("_NA_").append("</dtmf>");
            sb.append("<msg>").append("_NA_").append("</msg>");
            sb.append("<oper>_NA_</oper>");
            if ( intercomStatus.recordFile == null ) {
                sb.append("< file>_NA_< /file>");
            } else {
                sb.append("< file>_NA_< /file>");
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

        // The result element is closed even when no row fell on the current page.
        sb.append("</result>");

        String xml = sb.toString();
        response.setRCode(0);
        response.setmsg(xml);
        return response;
    }
}
