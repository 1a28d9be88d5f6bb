/*
 * Runs a per-channel call state machine for agent phones that go off hook and place calls. Each
 * tick reads hardware state through the CUtil driver and moves every polled ChannelState through
 * numbered steps. Dialed digits are sorted into a '*' code, an inner extension, a remote operator
 * or an outside number. The task then rings another agent or seizes an outgoing line, auto-dials
 * it, bridges the channels and may record. A talking agent can type an extension to hand the line
 * to another agent, whose entry then runs step 10. Step 6 ends each session: it stops recording,
 * queues outside calls for SenderServerThread and idles the channel. onEvent must supply the three
 * pools before onTick is first called.
 */
package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Per-call progress lives in the ChannelState objects held by the AgentStatusList, not in this
 * class, so one instance drives every channel; its own fields are the pools, a shared DTMF buffer
 * and the last driver result.
 */
public class CalloutTask implements EventListener{
    
    static Logger log = Logger.getLogger(CalloutTask.class.getName());
    /**
     * Looked up by name once when the object is built; it is used only in step 6, to queue
     * finished calls with reqType 0.
     */
    SenderServerThread sender =(SenderServerThread)VBeanManager.getServerByName("SenderServerThread");
    /**
     * Issues outgoing lines for calls of every reqType except 4, and binds '*' codes. Each line
     * taken from it is handed back with releaseChannel on the same pool.
     */
    ChannelManager2 peerPool = null;
    /**
     * Used only for reqType 4: the line is seized here and must be released here, which is why
     * every release site below branches on reqType.
     */
    ChannelList agentPool = null;
    /**
     * Table of channel states that onTick walks. It also answers area, operator and idle-agent
     * queries and puts channels back to idle. It stays null until onEvent, so an earlier onTick
     * throws NullPointerException.
     */
    AgentStatusList channels = null;
    CUtil cutil = CUtilFactory.getInstance();
    /**
     * Scratch holder filled by LcGetDtmfStr and shared by all channels, so its text is read right
     * after each fill and never carried to the next channel.
     */
    RO dtmfBuffer = new RO();
    /**
     * Shared across channels; the value only means something right after the driver call that set
     * it.
     */
    int lastResult=0;
    public CalloutTask() {
    }
    public void onEvents(Object[] info)
      {
      }
    /**
     * Stores the pools passed in the event arguments; info and peerDistributor are ignored. The
     * argument order differs from the field names: contact becomes peerPool, distributor the
     * channel table and callcenter agentPool. Passing other types fails at the casts.
     */
    public void onEvent(Object info,Object contact, Object distributor,Object peerDistributor,Object callcenter)
    {    	
    	this.channels = (AgentStatusList)distributor;
   		this.peerPool=(ChannelManager2)contact;
    	this.agentPool = (ChannelList)callcenter;
    }
    /**
     * Makes at most one step change per entry per call and relies on the next call to see its
     * effect. Timeouts are counted in calls, as a timeout in ms divided by VP.loopInterval. For
     * example, 10000 / 200 gives 50 calls, so the counts assume onTick runs once each loop
     * interval.
     */
    public void onTick() throws Exception
    {
    	String str1;
    	for(int i=0;i<channels.agentCount();i++)
    	{
            ChannelState callout = channels.getAgent(i);
            // Channels numbered 500 or more are never driven here, and the same bound is used
            // below to decide whether agentCh names a polled agent.
            if (callout.channelNo >= 500)
                    continue;

            // Only entries whose useFlag is 0, 2 or 4 are driven; step 0 sets 2 when a session
            // opens.
            if(callout.useFlag==0||callout.useFlag==2||callout.useFlag==4)
            {                                   							
                    // Hook, line and linked-agent states are refreshed first, so every branch in
                    // the switch decides on one snapshot. A negative hook state is logged, and
                    // step 5 treats it like on hook.
                    callout.hookState = cutil.LcGetHookState(callout.channelNo);
                    if (callout.hookState < 0)
                        log.error("callout ch=" + callout.channelNo + "hookState=" + callout.hookState + " outch=" + callout.outCh);
                    // With no line held, lineState is -1, which matches neither 7 nor 0, so the
                    // line-drop branches cannot fire for an entry without a line.
                    if (callout.outCh >= 0)
                        callout.lineState = cutil.LcGetChState(callout.outCh);
                    else
                        callout.lineState = -1;

                    // callDirection holds the hook state of the linked agent channel. Steps 4 and
                    // 7 read 1 as that agent having picked up and 0 as having put down; -1 means
                    // no link.
                    if (callout.agentCh < 0 || callout.agentCh >= 500)
                        callout.callDirection = -1;
                    else
                        callout.callDirection = cutil.LcGetHookState(callout.agentCh);
                    // Steps 0 and 4 are left out so the idle and talking states do not log on
                    // every tick.
                    if (callout.step != 0 && callout.step != 4) {
                        log.debug("callout ch=" + callout.channelNo + " step="  + callout.step + VC.describeState(callout.step));
                        log.debug("callout ch=" + callout.channelNo + " lineState=" + VC.describeExtStatus(callout.lineState)+ callout.lineState + " hookState=" + callout.hookState + " outch=" + callout.outCh);
                    }
                    switch (callout.step)
                    {
                        // Step 0 waits for the handset to lift (hookState 1) and then opens a
                        // session. It clears stale digits and status and loads area and operator
                        // for the channel. endSec is stamped as the session start in ms; step 6
                        // measures recording length from it.
                        case 0:
                        {
                            if (callout.hookState == 1)
                            {
                                // retryCount is the tick counter for every timeout in later steps,
                                // so each session starts it at zero.
                                callout.retryCount = 0;
                                cutil.LcClearRxDtmfBuf(callout.channelNo);
                                callout.useFlag = 2;
                                callout.callerNo = null;
                                callout.operMask = this.channels.getAreaOfCh(callout.channelNo);
                                callout.oper = this.channels.getOperOfCh(callout.channelNo);
                                log.debug("callout ch=" + callout.channelNo + " call code_area=" + callout.operMask);
                                callout.endSec = new java.util.Date().getTime();
                                callout.lastSec = 0;
                                callout.step = 1;
                                // Debug recording of the agent channel. From here on calleeNo
                                // holds the recording file name. Because it is no longer null,
                                // steps 3 and 10 will not start a second recording.
                                if (VP.RecForDebugAgent && callout.calleeNo == null) {
                                    callout.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(callout.channelNo), callout.endSec, callout.destNum);
                                    log.debug("callout ch=" + callout.channelNo+" RecForDebugAgent filename=" + callout.calleeNo);
                                    callout.reqType = 0;
                                    if (callout.calleeNo != null)
                                        lastResult = cutil.LcRecToFile(callout.channelNo, callout.calleeNo, -1, 0, 0, VP.maxRecordTime, 1);
                                    else
                                        lastResult = 0;
                                    // If the recording fails to start, the name is dropped so step
                                    // 6 does not try to stop or delete a file that was never
                                    // written.
                                    if (lastResult < 0) {
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " " + cutil.LcGetLastErr();
                                        log.error("callout ch=" + callout.channelNo + " ssm recToFile error " + callout.calleeNo + " " + callout.callerNo);
                                        callout.calleeNo = null;
                                    }
                                }
                            }
                            break;
                        }
                        // Step 1 collects dialed digits; putting the handset down ends the session
                        // with 1200.
                        case 1:
                        {
                        	log.debug("callout ch=" + callout.channelNo + " begin get phone........."+callout.retryCount);
                            if (callout.hookState == 0)
                            {
                                    callout.callerNo="step:" + VC.describeState(callout.step) + " " + "agent handup";
                                    callout.step = 6;
                                    callout.resultId = 1200;
                            }
                            else
                            {
                            	cutil.LcGetDtmfStr(callout.channelNo, dtmfBuffer);
                                str1=dtmfBuffer.getStr1();
                                log.debug("callout ch=" + callout.channelNo + " getdtmf=[" + str1+"]" +" dtmfLen="+cutil.LcGetRxDtmfLen(callout.channelNo)+" phoneLen="+VP.getPhoneLen);
                                // retryCount counts ticks without new digits. callId keeps the
                                // previous tick's text, and any change restarts the count, so a
                                // slow but steady dialer never times out.
                                if (callout.callId != null && !callout.callId.equals(str1))
                                {
                                    log.debug("callout ch=" + callout.channelNo + " set timeoutCnt==0");
                                    callout.retryCount = 0;
                                }
                                callout.callId = str1;
                                // Input is complete on the first of these: VP.getPhoneLen digits
                                // received, a '#', or the input timeout. Short-circuiting means
                                // the counter only advances when neither of the first two holds.
                                // For example, with getPhoneLen 8, "1234#" completes on the '#'.
                                if (cutil.LcGetRxDtmfLen(callout.channelNo) >= VP.getPhoneLen || (str1 != null && str1.indexOf("#") != -1) || 
                                		(++callout.retryCount >= VP.waitAgentInputTimeout / VP.loopInterval))
                                {
                                    // Only the text before the first '#' is kept. "1234#" becomes
                                    // "1234", and a lone "#" becomes empty and falls through to
                                    // the "not input phone" branch with 1201.
                                    if(str1!=null)
                                    {
                                        if (str1.indexOf("#") != -1)
                                            str1 = str1.substring(0, str1.indexOf("#"));
                                    }
                                    if (cutil.LcGetRxDtmfLen(callout.channelNo) >= 1 && str1 != null && str1.length()!=0)
                                    {
                                        // destNum is derived once here and used by every later
                                        // step. The order of the checks decides reqType: a leading
                                        // '*' wins (3), then remote operator (4), then inner
                                        // extension (1); anything else is an outside number (0).
                                        callout.destNum = PhoneManager.getNetPhone(str1);                                        
                                        if (str1.startsWith("*"))
                                            callout.reqType = 3;
                                        else if (PhoneManager.isRemoteOper(str1))
                                            callout.reqType = 4;
                                        else if (PhoneManager.isInnerPhone(str1))
                                            callout.reqType = 1;
                                        else
                                            callout.reqType = 0;
                                        log.debug("callout ch=" + callout.channelNo + " check isInnerPhone for " 
                                                + str1+" reqType="+callout.reqType);
                                        // A '*' code goes to peerPool.bindCallin. A negative
                                        // result only adds a tone; both outcomes record 1202 and
                                        // wait for hang-up in step 5.
                                        if (callout.reqType == 3)
                                        {
                                            lastResult = peerPool.bindCallin(callout.channelNo,str1);
                                            if(lastResult<0)
                                            {
                                                cutil.LcSendTone(callout.channelNo,1);
                                            }
                                            log.debug("callout ch=" + callout.channelNo + " result=1202"+"r="+lastResult);
                                            callout.callerNo = "step:" + VC.describeState(callout.step) + " "+" prepick up phone "+str1;
                                            callout.step = 5;
                                            callout.resultId = 1202;
                                        }
                                        else if (callout.reqType == 1)
                                        {
                                            // Inner extension: an idle agent matching the digits
                                            // is chosen. If none is found, the result is 1203.
                                            callout.agentCh = channels.getIdleAgent(cutil, "oper", 
                                                    str1, 6, false, str1, null);
                                            if (callout.agentCh < 0)
                                            {
                                                cutil.LcSendTone(callout.channelNo,1);
                                                callout.callerNo =  "step:" + VC.describeState(callout.step) + " "+"no idle peer agent";
                                                callout.step = 5;
                                                log.debug("callout ch=" + callout.channelNo + " result=1203");
                                                callout.resultId = 1203;
                                            }
                                            else
                                            {
                                                // destNum is sent as ring text only if it is
                                                // strictly numeric; otherwise a plain ring is used.
                                                // A ring error ends the session with 1204. On
                                                // success the caller hears S_DIALING while step 7
                                                // waits for the pickup.
                                                if (!ComUtil.isNumberStrict(callout.destNum))
                                                    lastResult = cutil.LcStartRing(callout.agentCh);
                                                else
                                                    lastResult = cutil.LcStartRingStr(callout.agentCh, callout.destNum);
                                                if (lastResult < 0)
                                                {
                                                    callout.callerNo =  "step:" + VC.describeState(callout.step) + " "+cutil.LcGetLastErr();
                                                    callout.step = 6;
                                                    log.debug("callout ch=" + callout.channelNo + " result=1204"); 
                                                    callout.resultId = 1204;
                                                }
                                                else
                                                {                                                    
                                                    cutil.LcPlayIndexString(callout.channelNo,"S_DIALING");
                                                    callout.retryCount = 0;
                                                    callout.step = 7;
                                                }
                                            }
                                        }
                                        else//输入了内部号码或外部号码
                                        {
                                        	// Outside numbers and remote operators both need an
                                        	// outgoing line before step 2 can dial.
                                        	log.debug("callout ch=" + callout.channelNo + " get phone........=" + callout.destNum+"|len="+str1.length());
                                                // For reqType 4 a matching idle agent must exist
                                                // before any line is seized. The break leaves the
                                                // switch with no line taken. The agent found stays
                                                // in agentCh, so step 4 later watches its hook too.
                                                if (callout.reqType == 4)//ip电话
                                                {                                                    
                                                    callout.agentCh = channels.getIdleAgent(cutil, "oper", str1, 6, 
                                                    		false, str1, null);
                                                    if (callout.agentCh < 0)
                                                    {
                                                        cutil.LcSendTone(callout.channelNo,1);
                                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"no idle peer ip agent";
                                                        callout.step = 5;
                                                        log.debug("callout ch=" + callout.channelNo + " result=1205");
                                                        callout.resultId = 1205;
                                                        break;
                                                    }
                                                    // The line for reqType 4 comes from agentPool; every
                                                    // other type takes one from peerPool, chosen by
                                                    // operator and destNum.
                                                    callout.outCh = agentPool.seizeIdleChannel(2,cutil);                                                    
                                                }
                                                else
                                                    callout.outCh = peerPool.getIdleChannel(callout.oper, 2,cutil, callout.destNum);
                                                // No free line gives 1206; only the tone is sent,
                                                // since nothing was seized.
                                                if (callout.outCh < 0)
                                                {
                                                    cutil.LcSendTone(callout.channelNo,1);
                                                    log.debug("callout ch=" + callout.channelNo + "  sendtone ");
                                                    callout.callerNo = " step:" + VC.describeState(callout.step) + " "+"no idle out channel";
                                                    callout.step = 5;
                                                    callout.resultId = 1206;
                                                    log.debug("callout ch=" + callout.channelNo + " result=1206 " + "will enter AGENT_WAIT_HANGUP " + callout.callerNo);
                                                }
                                                else
                                                {
                                                    // The line goes off hook now, and dialing waits for
                                                    // the next tick in step 2.
                                                    cutil.LcPickup(callout.outCh);
                                                    callout.step = 2;
                                                    log.debug("callout ch=" + callout.channelNo+ " will enter  AGENT_WAIT_DIAL_TONE ");
                                                }
                                        }
                                    }
                                    else
                                    {
                                    	cutil.LcSendTone(callout.channelNo,1);
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"not input phone";
                                        log.debug("callout ch=" + callout.channelNo + " result=1201");                                        
                                        callout.step = 5;
                                        callout.resultId = 1201;
                                    }
                                }
                            }
                            break;
                        }
                        // Step 2 holds a seized line and dials it. Each exit returns the line to
                        // the pool it came from and sets outCh to -1, so later ticks and step 6
                        // see no line.
                        case 2:
                        {
                            // A lineState of 7 or 0 before dialing ends with 1215. Only 7 gets an
                            // explicit LcHangup before the release.
                            if (callout.lineState == 7 || callout.lineState == 0)
                            {
                                if (callout.lineState == 7)
                                    cutil.LcHangup(callout.outCh);

                                if (callout.reqType == 4)
                                    agentPool.releaseChannel(callout.outCh, cutil);
                                else
                                    peerPool.releaseChannel(callout.outCh,cutil);
                                callout.outCh = -1;

                                cutil.LcSendTone(callout.channelNo, 1);
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"remote hangup";
                                callout.step = 5;
                                callout.resultId = 1215;
                            }
                            else if (callout.hookState == 0)
                            {
                                // Agent hang-up here skips step 5 and goes straight to step 6,
                                // since there is no one left to hear a tone.
                                cutil.LcHangup(callout.outCh);
                                if (callout.reqType == 4)
                                    agentPool.releaseChannel(callout.outCh, cutil);
                                else
                                    peerPool.releaseChannel(callout.outCh, cutil);
                                callout.outCh = -1;
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"agent hangup";
                                callout.step = 6;
                                callout.resultId = 1216;
                            }
                            else
                            {
                                // A blacklisted number is refused after the line was already
                                // seized, so the line is hung up and released with 1217.
                                if (PhoneManager.isCalloutBlackPhone(callout.destNum))
                                {
                                    cutil.LcSendTone(callout.channelNo, 1);
                                    cutil.LcHangup(callout.outCh);
                                    if (callout.reqType == 4)
                                        agentPool.releaseChannel(callout.outCh, cutil);
                                    else
                                        peerPool.releaseChannel(callout.outCh, cutil);
                                    callout.callerNo="step:" + VC.describeState(callout.step) + " " + callout.destNum + " blackPhone";
                                    callout.outCh = -1;
                                    callout.step = 5;
                                    callout.resultId = 1217;
                                }
                                else
                                {
                                    // Debug recording of the outgoing line itself. The file name
                                    // is built from outCh, and step 6 reads the channel back out
                                    // of it to stop this recording.
                                    if ( VP.RecForDebugOuter && callout.reqType == 0 && callout.calleeNo == null) {
                                        callout.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(callout.outCh), callout.endSec, callout.destNum);
                                        log.debug("callout ch=" + callout.channelNo +" RecForDebugOuter filename=" + callout.calleeNo);
                                        if (callout.calleeNo != null)
                                            lastResult = cutil.LcRecToFile(callout.outCh, callout.calleeNo, -1, 0, 0, VP.maxRecordTime, 1);
                                        else
                                            lastResult = 0;
                                        if (lastResult < 0) {
                                            callout.callerNo = "step:" + VC.describeState(callout.step) + " " + cutil.LcGetLastErr();
                                            log.error("ch=" + callout.channelNo + " ssm recToFile error " + callout.calleeNo + " " + callout.callerNo);
                                            callout.calleeNo = null;
                                        }
                                    }
                                    // reqType 4 dials the value from getChsByOper instead of the
                                    // full number built from destNum.
                                    String phone = PhoneManager.buildFullPhone(callout.destNum);
                                    if(callout.reqType==4)
                                        phone=PhoneManager.getChsByOper(callout.destNum);
                                        
                                    callout.callerNo = "dial..." + phone;
                                    log.debug("callout ch=" + callout.channelNo +" dial..." + phone);
                                    // LcAutoDial returning 0 starts dialing and step 3 polls the
                                    // outcome. Any other value releases the line with 1218.
                                    int r = cutil.LcAutoDial(callout.outCh, phone);                                    
                                    if (r == 0)
                                    {
                                        cutil.LcPlayIndexString(callout.channelNo,"S_DIALING");
                                        callout.step = 3;
                                    }
                                    else
                                    {
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " "+ phone + cutil.LcGetLastErr();
                                        cutil.LcSendTone(callout.channelNo,1);
                                        cutil.LcHangup(callout.outCh);
                                        if (callout.reqType == 4)
                                            agentPool.releaseChannel(callout.outCh, cutil);
                                        else
                                            peerPool.releaseChannel(callout.outCh, cutil);
                                        callout.outCh = -1;
                                        callout.step = 5;
                                        callout.resultId = 1218;
                                    }
                                }
                            }
                            break;
                        }
                        // Step 3 polls the dial while the agent hears S_DIALING. A line drop gives
                        // 1220 and an agent hang-up gives 1221; both release the line.
                        case 3:
                        {
                            if (callout.lineState == 7 || callout.lineState == 0)
                            {
                                int rsn = cutil.LcGetPendingReason(callout.outCh);
                                log.debug("ch=" + callout.channelNo + " remote hangup reason=" + rsn);
                                cutil.LcStopPlayIndex(callout.channelNo);
                                if (callout.lineState == 7)
                                    cutil.LcHangup(callout.outCh);

                                if (callout.reqType == 4)
                                    agentPool.releaseChannel(callout.outCh, cutil);
                                else
                                    peerPool.releaseChannel(callout.outCh, cutil);

                                callout.outCh = -1;
                                cutil.LcSendTone(callout.channelNo,1);
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"remote hangup,r=";
                                callout.step = 5;
                                callout.resultId = 1220;
                            }
                            else if (callout.hookState == 0)
                            {
                                cutil.LcStopPlayIndex(callout.channelNo);
                                    cutil.LcHangup(callout.outCh);
                                    if (callout.reqType == 4)
                                        agentPool.releaseChannel(callout.outCh, cutil);
                                    else
                                        peerPool.releaseChannel(callout.outCh, cutil);
                                callout.outCh = -1;
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"agent hangup";
                                callout.step = 6;
                                callout.resultId = 1221;
                            }
                            else
                            {
                                // Dial results 7, 8 and 9 move to talking, and 1 and 2 keep
                                // polling on later ticks. Any other value ends with 1222.
                                // Meanwhile callerNo shows the described result.
                                int r = cutil.LcChkAutoDial(callout.outCh);
                                log.debug("callout ch=" + callout.channelNo +" dial " + callout.destNum + " state=" + r + " " + VC.describeAutoDialResult(r)+ " phone=" + callout.destNum);
                                callout.callerNo = VC.describeAutoDialResult(r);
                                if (r == 7 || r == 8 || r==9)
                                {
                                    cutil.LcStopPlayIndex(callout.channelNo);
                                    // The regular recording starts only when all of these hold: an
                                    // outside call (reqType 0) with no debug recording already
                                    // running, recMode 1 or 2, and both license checks false. In
                                    // addition, the operator, this channel, the line and the
                                    // number must each be off their ignore lists, and endSec must
                                    // fall in recording hours. The recording runs on the agent
                                    // channel, not the line.
                                    if(callout.calleeNo==null && callout.reqType==0
                                            && (VP.recMode == 1 || VP.recMode == 2) && 
                                            !LicenseInfo.hasDemo()&&
                                            !LicenseInfo.hasFull()
                                            && !VP.isIgnoreAgent(callout.oper) 
                                            && !VP.isIgnoreCh(String.valueOf(callout.channelNo)) 
                                            && !VP.isIgnoreCh(String.valueOf(callout.outCh))
                                            && !PhoneManager.isIgnorePhone(callout.destNum)
                                            && WorkTimeChecker.isRecordTime(callout.endSec)
                                            )
                                    {
                                        callout.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(callout.channelNo), callout.endSec, callout.destNum);
                                        log.debug("callout ch=" + callout.channelNo +" begin recording... file=" + callout.calleeNo);
                                        if (callout.calleeNo != null)
                                            lastResult = cutil.LcRecToFile(callout.channelNo,callout.calleeNo, -1, 0,0, VP.maxRecordTime,1);
                                        else
                                            lastResult = 0;
                                        if (lastResult < 0)
                                        {
                                            callout.callerNo = "step:" + VC.describeState(callout.step) + " "+cutil.LcGetLastErr();
                                            log.error("callout ch=" + callout.channelNo + " ssm recToFile error " + callout.calleeNo + " " + callout.callerNo);
                                            callout.calleeNo = null;
                                        }
                                    }
                                    // Agent and line are bridged at VP.talkVolume. The digit
                                    // buffer is cleared so digits typed while dialing cannot be
                                    // read as a transfer in step 4.
                                    lastResult = cutil.LcTalkWithEx(callout.channelNo,VP.talkVolume,callout.outCh,VP.talkVolume);
                                    callout.retryCount = 0;
                                    cutil.LcClearRxDtmfBuf(callout.channelNo);
                                    callout.step = 4;
                                    
                                }
                                else if (r == 2 || r == 1)
                                {
                                    // still dialing, check again on the next tick
                                }
                                else
                                {
                                    cutil.LcStopPlayIndex(callout.channelNo);
                                    cutil.LcHangup(callout.outCh);
                                    if (callout.reqType == 4)
                                        agentPool.releaseChannel(callout.outCh, cutil);
                                    else
                                        peerPool.releaseChannel(callout.outCh, cutil);
                                    callout.outCh = -1;
                                    cutil.LcSendTone(callout.channelNo,1);
                                    callout.callerNo = "step:" + VC.describeState(callout.step) + " "+VC.describeAutoDialResult(r);
                                    callout.step = 5;
                                    callout.resultId = 1222;
                                }
                            }
                            break;
                        }
                        // Step 4 is the talk. Checks run in a fixed order: the outgoing line
                        // first, then a linked agent, then flags, then transfer digits. Each exit
                        // breaks out of the switch at once, so no later check acts on a released
                        // line or link.
                        case 4:
                        {
                                if (callout.outCh >= 0) {
                                    // A line drop gives 1230 and waits in step 5 for the agent; an
                                    // agent hang-up gives 1231 and goes straight to step 6.
                                    if (callout.lineState == 7 || callout.lineState == 0) {
                                        if (callout.lineState == 7) {
                                            cutil.LcHangup(callout.outCh);
                                        }
                                        cutil.LcStopTalkWith(callout.channelNo, callout.outCh);
                                        if (callout.reqType == 4) {
                                            agentPool.releaseChannel(callout.outCh, cutil);
                                        } else {
                                            peerPool.releaseChannel(callout.outCh, cutil);
                                        }
                                        callout.outCh = -1;
                                        cutil.LcSendTone(callout.channelNo, 1);
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "remote hangup";
                                        callout.step = 5;
                                        callout.resultId = 1230;
                                        break;
                                    } else if (callout.hookState == 0) {
                                        cutil.LcHangup(callout.outCh);
                                        cutil.LcStopTalkWith(callout.channelNo, callout.outCh);
                                        if (callout.reqType == 4) {
                                            agentPool.releaseChannel(callout.outCh, cutil);
                                        } else {
                                            peerPool.releaseChannel(callout.outCh, cutil);
                                        }
                                        callout.outCh = -1;
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "agent hangup";
                                        callout.step = 6;
                                        callout.resultId = 1231;
                                        break;
                                    }
                                }                               
                                
                                // Agent-to-agent talk: if this agent hangs up, the other hears a
                                // tone (1232). If the other agent's hook reads 0, that agent is
                                // set idle, the link is cleared and the result is 1233.
                                if (callout.agentCh >= 0 && callout.agentCh < 500) {
                                    if (callout.hookState == 0) {
                                        cutil.LcSendTone(callout.agentCh, 1);
                                        cutil.LcStopTalkWith(callout.channelNo, callout.agentCh);
                                        callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "agent hangup";
                                        callout.step = 6;
                                        callout.resultId = 1232;
                                        break;
                                    } else if (callout.callDirection == 0) {
                                            cutil.LcSendTone(callout.channelNo, 1);
                                            cutil.LcStopTalkWith(callout.channelNo, callout.agentCh);
                                            channels.setIdle(callout.agentCh,cutil);
                                            callout.callDirection = -1;
                                            callout.agentCh = -1;
                                            callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "peer agent hangup";
                                            callout.step = 5;
                                            callout.resultId = 1233;
                                            break;
                                    }
                                }
                                // flags is 3 while a recording file name is held and 1 otherwise;
                                // step 6 lowers it if the file is deleted.
                                if (callout.calleeNo != null) {
                                    callout.flags = 3;
                                } else {
                                    callout.flags = 1;
                                }
                                // Transfer digits are read only when no agent is linked, so calls
                                // that carry an agentCh cannot be transferred from here.
                                if(callout.agentCh>=0)
                                    break;
                                // Nothing typed this tick, so the talk simply goes on.
                                int l=cutil.LcGetRxDtmfLen(callout.channelNo);
                                if(l==0)
                                	break;
                                cutil.LcGetDtmfStr(callout.channelNo,dtmfBuffer);
                                str1=dtmfBuffer.getStr1();	
                                log.debug("callout ch=" + callout.channelNo + " talking dtmflen=" + l+" dtmf="+str1);
                                // an extension number typed during the talk transfers the call to that agent
                                if(l>=VP.extLen && l<=VP.extLen+1)
                                {                                	
                                	// Only two forms count as a transfer: exactly extLen digits
                                	// without '#', or extLen digits followed by '#'. Other lengths
                                	// in the range are discarded. With extLen 3: "205" and "205#"
                                	// transfer to 205, while "20#" and "2051" are cleared. Since
                                	// three digits already trigger, the '#' form is seen only when
                                	// it arrives in the same tick.
                                	if((l==VP.extLen && str1.endsWith("#") || 
		                            		l==VP.extLen+1 && !str1.endsWith("#")))
		                            {
                                		cutil.LcClearRxDtmfBuf(callout.channelNo);
                                		callout.retryCount=0;
                                		break;
		                            }                             
		                            else
		                            {	
		                            	str1=dtmfBuffer.getStr1();
		                            	if(str1.endsWith("#"))
		                                    str1=str1.substring(0, str1.indexOf("#"));
		                            	callout.callerNo = "step:" + VC.describeState(callout.step) + " input:"+str1;
		                            	cutil.LcClearRxDtmfBuf(callout.channelNo);
		                            	callout.retryCount=0;
		                            	// Digits that are not an inner extension are dropped, with
		                            	// only callerNo recording the input, and the talk
		                            	// continues.
		                            	if(PhoneManager.isInnerPhone(str1))
		                            	{                        
		                            		// Picks an idle agent (mode 2) and rings it, with
		                            		// destNum as ring text when numeric. On a ring error
		                            		// that agent is set idle again and this talk continues
		                            		// untouched.
		                            		int peerAgentCh = channels.getIdleAgent(cutil, "oper",str1, 2, false, callout.destNum, null);
											if (peerAgentCh < 0) {
												callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "no idle peer agent";
												log.debug("callout ch=" + callout.channelNo + " " + callout.callerNo);
												break;
											}
											else {
												if (!ComUtil.isNumberStrict(callout.destNum)) {
													lastResult = cutil.LcStartRing(peerAgentCh);
												} else {
													lastResult = cutil.LcStartRingStr(peerAgentCh, callout.destNum);
												}
												if (lastResult < 0) {
													callout.callerNo = "step:" + VC.describeState(callout.step) + " " + cutil.LcGetLastErr();
													channels.setIdle(peerAgentCh,cutil);
													break;
												}
												// Hands the line over. The target's entry takes
												// outCh, reqType and destNum plus a fresh endSec,
												// and moves to step 10, which then hangs up and
												// releases the line. This agent is unbridged from
												// the line, hears a tone and waits in step 5 with
												// 1234.
												ChannelState peerAgent = channels.findAgent(peerAgentCh);
												peerAgent.outCh = callout.outCh;
												peerAgent.endSec = new java.util.Date().getTime();
												peerAgent.lastSec = 0;
												peerAgent.reqType =  callout.reqType;
                                                peerAgent.destNum = callout.destNum;
                                                peerAgent.step=10;
                                                cutil.LcSendTone(callout.channelNo,1);
                                                cutil.LcStopTalkWith(callout.channelNo,callout.outCh);
	                       						callout.resultId = 1234;
	                       						callout.step = 5;
		                            		}
		                            	}
		                            }
                            	}
                            	else
                            	{
                                	// Input outside the accepted lengths: a trailing '#' or more
                                	// than extLen+1 characters clears the buffer at once.
                                	if(str1.endsWith("#") || l>VP.extLen+1)
                                	{
                                		cutil.LcClearRxDtmfBuf(callout.channelNo);
                                		callout.retryCount=0;
                            		}                        		
                                	// Partial input is cleared after it sits longer than the input
                                	// timeout, so stray digits do not pile up into a later
                                	// transfer.
                                	if(++callout.retryCount > VP.waitAgentInputTimeout / VP.loopInterval)
                            		{
                                		cutil.LcClearRxDtmfBuf(callout.channelNo);
                                		callout.retryCount=0;
                            		}
                            	}                            	
                            break;
                        }
                        // Step 5 keeps the agent on a tone until the handset goes down or the hook
                        // read fails, then stops the tone and finishes in step 6. Most failure
                        // paths pass through here so the agent hears the tone first.
                        case 5:
                        {
                            if (callout.hookState == 0 || callout.hookState < 0)
                            {
                                cutil.LcStopSendTone(callout.channelNo);
                                callout.step = 6;
                            }
                            break;
                        }
                        // Step 6 closes the session: it stops recording, reports outside calls,
                        // idles the channel and returns it to step 0.
                        case 6:
                        {
                        	log.debug("callout ch=" + callout.channelNo + " here end.. outch=" + callout.outCh + " filename=" + callout.calleeNo);
                    		// lastSec is the end time in ms. Step 6 compares it with endSec, the
                    		// off-hook time, so the recording length check covers the whole
                    		// session, not just the talk.
                    		callout.lastSec = new java.util.Date().getTime();
                            // In outer debug mode the recording ran on the line, so the channel is
                            // read back from the file name: the third '_'-separated field up to
                            // its first '.'. Files stopped this way are never checked against the
                            // minimum length.
                            if (VP.RecForDebugOuter && callout.reqType == 0){
                                log.debug("ch=" + callout.channelNo +" callout end filename=" + callout.calleeNo);
                                if (callout.calleeNo != null) {
                                        String ccc = callout.calleeNo;
                                        String[] parts = ccc.split("_");
                                log.debug("callout ch=" + callout.channelNo +" RecForDebugOuter stop rec ch=" + parts[2].substring(0, parts[2].indexOf(".")));
                                        cutil.LcStopRecToFile(Integer.valueOf(parts[2].substring(0, parts[2].indexOf("."))));
                                }
                            }else if(callout.calleeNo!=null)
                            {                            	
                                // Otherwise the recording is stopped on this channel. The file is
                                // deleted if the session was shorter than VP.leastRecordTime
                                // seconds, or if a still-held line is on the ignore list. For
                                // example, 4 s against a limit of 5 gives 4000 < 5000 ms. After a
                                // delete, flags drops from 3 to 1, or to 0 otherwise.
                                cutil.LcStopRecToFile(callout.channelNo);
                        		//录下来的东西还不够秒
                                if ((callout.lastSec-callout.endSec)<VP.leastRecordTime*1000||
                                    (callout.outCh>=0 && VP.isIgnoreCh(String.valueOf(callout.outCh))))
                                {
                                                log.debug("callout ch=" + callout.channelNo + " callout del file " + callout.calleeNo);
                                                ComUtil.delFile(callout.calleeNo);
                                                callout.calleeNo = null;
                                                if (callout.flags == 3) {
                                                    callout.flags = 1;
                                                } else {
                                                    callout.flags = 0;
                                                }
                                        }
                            }
                            // Only outside calls are reported. A copy() is queued because this
                            // same ChannelState object is reused when step 0 opens the next
                            // session.
                            if(callout.reqType==0)
                            	sender.enqueueCallout(callout.copy());
                            log.debug("callout ch=" + callout.channelNo + " callout after stop rec.. agentCh=" + callout.agentCh
                                    +" result="+callout.resultId+" reqtype="+callout.reqType);
                    		
                    		// setIdle and step 0 make the channel wait for the next off-hook.
                    		channels.setIdle(callout.channelNo,cutil);	
                            callout.step = 0;
                            break;
                        }
                        // Step 7 waits while an inner agent rings for this one. If this agent
                        // hangs up, the ring stops with 1210.
                        case 7:
                        {
                            if (callout.hookState == 0)
                            {
                                cutil.LcStopPlayIndex(callout.channelNo);
                                cutil.LcStopRing(callout.agentCh);
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "agent hangup";
                                callout.step = 6;
                                callout.resultId = 1210;
                            }
                            else if (callout.callDirection == 1)
                            {
                                cutil.LcStopPlayIndex(callout.channelNo);
                                cutil.LcStopRing(callout.agentCh);
                                cutil.LcTalkWithEx(callout.channelNo, VP.talkVolume, callout.agentCh, VP.talkVolume);
                                callout.retryCount = 0;
                                callout.oper = this.channels.getOperOfCh(callout.channelNo);
                                callout.step = 4;
                            }
                            else if (++callout.retryCount > VP.waitAgentPickUpTimeout / VP.loopInterval)
                            {
                                cutil.LcStopPlayIndex(callout.channelNo);
                                cutil.LcStopRing(callout.agentCh);
                                cutil.LcSendTone(callout.channelNo, 1);
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " " + "no peer agent pickup";
                                callout.step = 5;
                                callout.resultId = 1211;
                            }
                            break;
                        }
                        // Step 10 runs on the entry of the agent a call was handed to in step 4.
                        // It owns the outgoing line from then on. A line drop while ringing stops
                        // the ring, releases the line and gives 1212.
                        case 10:                        
                        {
                            // this channel rings as the agent a call was transferred to
                        	if(callout.lineState==7 || callout.lineState==0)
                            {
                                cutil.LcStopRing(callout.channelNo);
                                if (callout.lineState == 7)
                                    cutil.LcHangup(callout.outCh);
                                if (callout.reqType == 4)
                                    agentPool.releaseChannel(callout.outCh, cutil);
                                else
                                    peerPool.releaseChannel(callout.outCh, cutil);
                                callout.outCh = -1;

                                cutil.LcSendTone(callout.channelNo, 1);
                                callout.callerNo = "step:" + VC.describeState(callout.step) + " "+"remote hangup";
                                callout.step = 5;
                                callout.resultId = 1212;
                            }
                            else
                            {
                        	log.debug("callout ch=" + callout.channelNo+" hookState="+callout.hookState);
                            // Lifting the handset stops the ring. A recording may start, under a
                            // condition that excludes only reqType 1 and does not check the line's
                            // ignore list. The agent is then bridged to the line in step 4.
                            if(callout.hookState==1)
                            {
                            	cutil.LcStopRing(callout.channelNo);
                            	if ((VP.recMode == 1 || VP.recMode == 2) && 
                            	callout.reqType!=1 && !LicenseInfo.hasDemo()&& !LicenseInfo.hasFull()  
                                                        && callout.calleeNo == null
                                    && !VP.isIgnoreAgent(callout.oper) 
                                    && !VP.isIgnoreCh(String.valueOf(callout.channelNo)) 
                                    && !PhoneManager.isIgnorePhone(callout.destNum)
                                            && WorkTimeChecker.isRecordTime(callout.endSec))
                            	{
                            		  callout.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(callout.channelNo), callout.endSec, callout.destNum);
                            		  if(callout.calleeNo!=null)
                            			lastResult=cutil.LcRecToFile(callout.channelNo,callout.calleeNo,-1,0,0,VP.maxRecordTime,1);
                            		  else
                            			lastResult=0;
                            		  if(lastResult<0)
                            		  {
                            			  callout.callerNo = "step:" + VC.describeState(callout.step) + " "+
                            	        		cutil.LcGetLastErr();
                            			  log.error("callout ch="+callout.channelNo+" ssm recToFile error "+callout.calleeNo+" "+callout.callerNo);
                            			  callout.calleeNo=null;
                            		  }
                            	}
                            		cutil.LcTalkWithEx(callout.channelNo,VP.talkVolume,callout.outCh,VP.talkVolume);
                            		callout.retryCount = 0;
                            		cutil.LcClearRxDtmfBuf(callout.channelNo);
                            		callout.step = 4;
                            		break;
                            }
                            // If no pickup comes within the timeout, the line is hung up and
                            // released and the session ends directly in step 6 with 1213.
                            if(++callout.retryCount>VP.waitAgentPickUpTimeout/VP.loopInterval)
                            {                            	
                            	cutil.LcStopRing(callout.channelNo);
                            	callout.callerNo="step:" + VC.describeState(callout.step) + " "+"no peer agent pickup";
                            	cutil.LcHangup(callout.outCh);
                                                if (callout.reqType == 4)
                                                    agentPool.releaseChannel(callout.outCh, cutil);
                                                else
                                                    peerPool.releaseChannel(callout.outCh, cutil);
                                                callout.outCh=-1;                                                
		        						callout.step=6;
		        						callout.resultId = 1213;
                            }
                            }
                            break;
                        }
                        // Any other step value leaves the entry untouched on every tick.
                        default:
                            break;
                    }
            }
       }    	
    }
}
