package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Substr;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.LineFlowManager;
import com.valbetro.voice.common.LinegConfig;
import com.valbetro.voice.common.MconfManager;
import com.valbetro.voice.common.PhoneActivityTracker;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.SPhoneFlowManager;
import com.valbetro.voice.common.TtsText;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.MemTts;
import com.valbetro.v.cutil.PlayText;
import com.valbetro.util.RO;
import com.valbetro.v.cutil.TtsBuffer;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 呼入状态机实现类
 * 实现每通执行流程的状态机
 */
public class CallinStateMachine2 implements EventListener {
    static Logger log = Logger.getLogger(CallinStateMachine2.class.getName());
    Date now = new Date();
    SenderServerThread senderServer = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");
    /**
     * May be null, in which case step 122 takes the action's fail flow.
     */
    IvrSenderServerThread ivrSenderServer = (IvrSenderServerThread) VBeanManager.getServerByName("IVRSenderServerThread");
    ChannelManager2 channelManager = null;
    AgentStatusList agentPool = null;
    CUtil telecom = CUtilFactory.getCUtil();
    MemTts memTts = null;
    /**
     * A scratch buffer for caller id, called number, DTMF and fax id reads. Each read is used
     * right after the buffer is filled.
     */
    RO dtmfBuffer = new RO();
    RO auxBuffer = new RO();
    PlayText playText = null;
    /**
     * lastResult, dtmfTemp, hasDtmf and dtmfLen are scratch values shared by all channels, valid
     * only within the step that sets them.
     */
    int lastResult = 0;
    String dtmfTemp = "";
    boolean hasDtmf = false;
    int dtmfLen = 0;
    CallSession currentCall = null;
    /**
     * A per-instance sequence for the _crid_ ids of step 122. It is never reset.
     */
    long cridSeq = 0L;
    FaxChannelList faxPool = null;
    /**
     * A scratch reference to the fax status of the channel being handled.
     */
    ChannelStatus faxInfo = null;
    long loopCount = 0L;

    public void onEvent(Object source, Object channels, Object agents, Object extra1, Object extra2) {
        // Wires in the shared pools; this must run before the first tick. playText is created only
        // when DefaultCallFlow has TTS, and memTts only with VP.useMemTTS; otherwise both stay
        // null.
        agentPool = (AgentStatusList) agents;
        channelManager = (ChannelManager2) channels;
        if (LicenseInfo.hasAnyCallType()) {
            playText = CUtilFactory.getPlayText();
        }
        if (VP.useMemTTS) {
            memTts = CUtilFactory.getMemTts();
        }
    }

    public void onEvents(Object[] args) {
        // args[0] must be the fax channel pool. Step 138 takes channels from it, and step 104
        // returns them when ivrStatus is 0 or more.
        faxPool = (FaxChannelList) args[0];
    }

    // Runs one step of the callin state machine for every channel
    public void onTick() throws Exception {
        // One call of onTick moves every inbound channel by at most one step, because the switch
        // on dialCount runs a single case per channel. The CallSession fields are used here under
        // names that do not match what they hold, so read the notes at the reads below before
        // changing a step. Nothing in this method catches exceptions. An exception that escapes a
        // step ends the whole tick, and the channels after it are not handled until the next call.
        currentCall = null;
        // loopCount only spaces out work to every 3rd, 10th or 200th tick. It is never reset, and
        // being a long it does not wrap in practice.
        loopCount += 1L;
        // channelCount() is evaluated on every pass of the loop. When the loop ends, currentCall
        // is left pointing at the last channel.
        for (int i = 0; i < channelManager.channelCount(); i++) {
            currentCall = channelManager.getChannel(i);
            // Only these call types are driven here. A channel of any other loopCount is skipped
            // completely, including the line-state reads below. Answering sets loopCount to 1, so a
            // call is still handled after pickup.
            if (currentCall.loopCount == 0 || currentCall.loopCount == 3 || currentCall.loopCount == 1 || currentCall.loopCount == 8) {
                // retries is not a retry count. It holds the state of the inbound line, read again
                // on every tick. The steps treat 7, and in most steps also 0, as the caller having
                // hung up, as their result texts show. Step 123 logs "ring over" once it leaves 2.
                // Steps 109, 114 and 122 act on the caller only when it reads 3 or VP.ctype is 3.
                currentCall.retries = telecom.LcGetChState(currentCall.type);
                if (currentCall.retries < 0) {
                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" lineState=")
                            .append(VC.describeExtStatus(currentCall.retries)).append(currentCall.retries).toString());
                }
                // resultCode holds the agent channel bridged to the caller, or -1 when there is
                // none. channel then holds that agent's hook state, forced to -1 when there is no
                // agent, so that a missing agent is never read as 0 (the agent hung up, see step
                // 112) or 1 (the agent picked up, see step 113).
                if (currentCall.resultCode < 0) {
                    currentCall.channel = -1;
                } else {
                    currentCall.channel = telecom.LcGetHookState(currentCall.resultCode);
                }
                // threadId holds the second line used for transfers, the callout test and the
                // second call, or -1 when there is none. priority then holds that line's state,
                // and the steps read 7 or 0 there as that line hanging up.
                if (currentCall.threadId < 0) {
                    currentCall.priority = -1;
                } else {
                    currentCall.priority = telecom.LcGetChState(currentCall.threadId);
                }
                if (currentCall.dialCount != 0) {
                    int previousStep = currentCall.dialCount;
                }
                // dialCount is the step number. A value with no case here falls to default, and
                // the channel then stays in that step with no timeout and no hangup check. Every
                // number written to dialCount must therefore be one of these cases, and that
                // includes the value a flow returns from getPromptType().
                switch (currentCall.dialCount) {
                    case 0:
                        // Step 0 is the idle line. The outer else below runs only for a session
                        // flagged answered that has no recording and no debug recording. It starts
                        // a recording whose name uses the placeholder caller 888, and step 104
                        // later renames that file to the real caller.
                        if (!currentCall.answered || currentCall.uuid != null || VP.RecForDebugLine) {
                            // This is the debug recording of an idle line. While a recording runs,
                            // errorCode counts ticks. After 50.0 / VP.loopInterval of them (500 at
                            // a loopInterval of 0.1) the file is stopped and deleted, and the next
                            // tick starts a new one. This branch does not break, so the trunk and
                            // ringing checks below still run in the same tick.
                            if (VP.RecForDebugLine) {
                                lastResult = telecom.LcChkRecToFile(currentCall.type);
                                if (currentCall.uuid != null || lastResult != 0) {
                                    if (++currentCall.errorCode > 50.0 / VP.loopInterval) {
                                        telecom.LcStopRecToFile(currentCall.type);
                                        ComUtil.delFile(currentCall.uuid);
                                        currentCall.uuid = null;
                                        currentCall.errorCode = 0;
                                    }
                                } else {
                                    // The debug recording uses the placeholder caller 888 and the
                                    // fixed limit 180000 instead of VP.maxRecordTime. A failure
                                    // only logs and clears uuid, so the next tick tries again.
                                    currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type),
                                            System.currentTimeMillis(), "888");
                                    lastResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, 180000L, 1);
                                    if (lastResult < 0) {
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append(telecom.LcGetLastErr()).toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append("rectest recToFile error ").append(currentCall.uuid)
                                                .append(currentCall.params).toString());
                                        currentCall.uuid = null;
                                    }
                                }
                            }
                            // The trunk channel polls TrunkManager on every third tick only. A
                            // pending ready flag, or an active trunk channel, sends the line to
                            // step 151, which dials the cancel code. Otherwise a number taken from
                            // pickTrunkChannel sends it to step 150, which dials the number as a
                            // transfer. ready is cleared here and is set again only when step 104
                            // ends a call on this channel.
                            if (VP.trunkCh == currentCall.type && loopCount % 3L == 0L) {
                                if (TrunkManager.ready || TrunkManager.currentTrunkChannel() >= 0) {
                                    currentCall.dialCount = 151;
                                    TrunkManager.ready = false;
                                    telecom.LcPickup(currentCall.type);
                                    break;
                                }
                                // ttsText carries the number to transfer to until step 150 sends
                                // it and clears it.
                                currentCall.ttsText = TrunkManager.pickTrunkChannel();
                                if (currentCall.ttsText != null) {
                                    currentCall.dialCount = 150;
                                    telecom.LcPickup(currentCall.type);
                                    break;
                                }
                            }
                            // Pending command 20 starts the tone analysis test and command 17
                            // starts the callout test. Any other value, including -1, waits for a
                            // normal ring.
                            if (currentCall.taskId != 20) {
                                if (currentCall.taskId != 17) {
                                    // pos holds the ring count. It is read only while mode is 0.
                                    // With mode above 0 it keeps whatever value it already had.
                                    if (currentCall.mode == 0) {
                                        currentCall.pos = telecom.LcGetRingCount(currentCall.type);
                                    }
                                    // Caller id is read once the line state is 2. For VP.ctype 3
                                    // with mode 0 the line state is not tested; one counted ring
                                    // is enough.
                                    if ((currentCall.mode > 0 || VP.ctype != 3) && currentCall.retries == 2
                                            || VP.ctype == 3 && currentCall.mode == 0 && currentCall.pos > 0) {
                                        telecom.LcGetCallerId(currentCall.type, dtmfBuffer);
                                        String phone = dtmfBuffer.getStr1();
                                        // The ring is logged only on every third tick while the
                                        // line rings.
                                        if (loopCount % 3L == 0L) {
                                            if (VP.lang != 0) {
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" here  caller id=").append(phone).append(" ringcnt=")
                                                        .append(currentCall.pos).toString());
                                            } else {
                                                log.debug(new StringBuffer("呼入,外线通道=")
                                                        .append(currentCall.type).append(",来电号码=")
                                                        .append(phone).append(",振铃次数=")
                                                        .append(currentCall.pos).toString());
                                            }
                                        }
                                        // A caller id that is missing or shorter than 3 characters
                                        // counts as unknown, but only after the first ring. With
                                        // VP.blockUnknowCaller the line is left ringing until the
                                        // third ring, then answered and ended in step 104 with the
                                        // text 未知号码被阻止. Without it the call goes ahead once
                                        // VP.ringCntB4Caller rings have been counted.
                                        if (currentCall.pos > 0 && (phone == null || phone.length() < 3)) {
                                            if (VP.blockUnknowCaller) {
                                                if (currentCall.pos < 3) {
                                                    break;
                                                }
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" unkowCaller ringcnt=").append(currentCall.pos).append(" [")
                                                        .append(phone).append("] blocked!").toString());
                                                telecom.LcPickup(currentCall.type);
                                                currentCall.loopCount = 1;
                                                currentCall.params = "未知号码被阻止";
                                                currentCall.createTime = System.currentTimeMillis();
                                                // duration carries the call's serial number from
                                                // here into the call record, even though its name
                                                // suggests a time.
                                                VP.ser_no += 1L;
                                                currentCall.duration = VP.ser_no;
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" sn=")
                                                        .append(VP.ser_no).append("\u3000block").toString());
                                                currentCall.expireTime = 0L;
                                                currentCall.dialCount = 104;
                                                break;
                                            }
                                            if (currentCall.pos < VP.ringCntB4Caller) {
                                                break;
                                            }
                                        }
                                        // wait until the same caller id was read several times
                                        if (phone != null && phone.length() > 3) {
                                            // errorCode counts consecutive identical reads. The
                                            // first read stores the number with a count of 0, so
                                            // the call goes ahead only on the sixth read in a row
                                            // of the same number. A different number restarts the
                                            // count.
                                            if (currentCall.callerId == null || !phone.equals(currentCall.callerId)) {
                                                currentCall.callerId = phone;
                                                currentCall.errorCode = 0;
                                            } else {
                                                currentCall.errorCode++;
                                            }
                                            if (currentCall.errorCode < 5) {
                                                break;
                                            }
                                            // The count is reset so the steps that follow start
                                            // their own waits from 0.
                                            currentCall.errorCode = 0;
                                        }
                                        // With mode above 0 the called number is read as well. It
                                        // selects the per-number flow below and is passed on to
                                        // every agent lookup.
                                        if (currentCall.mode > 0) {
                                            telecom.LcGetPhoNumStr(currentCall.type, dtmfBuffer);
                                            currentCall.calledNumber = dtmfBuffer.getStr1();
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" here calleder id sphone=").append(currentCall.calledNumber).toString());
                                        }
                                        // With VP.pickupAlwaysBlackPhone the line is answered
                                        // before the blacklist check, so blacklisted callers are
                                        // answered too and are then held in step 123 for a short
                                        // time. Without it a blacklisted caller is never answered,
                                        // and step 123 waits for the ringing to stop.
                                        if (VP.pickupAlwaysBlackPhone) {
                                            lastResult = telecom.LcPickup(currentCall.type);
                                            if (lastResult < 0) {
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" phone= ").append(currentCall.callerId)
                                                        .append(" pickup err ").append(telecom.LcGetLastErr()).toString());
                                            }
                                        }
                                        // From here the session counts as a call, with loopCount 1,
                                        // a start time and a serial number.
                                        currentCall.loopCount = 1;
                                        currentCall.params = null;
                                        currentCall.createTime = System.currentTimeMillis();
                                        VP.ser_no += 1L;
                                        currentCall.duration = VP.ser_no;
                                        if (VP.lang != 0) {
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(", sn=")
                                                    .append(VP.ser_no).append(" phone=").append(currentCall.callerId)
                                                    .toString());
                                        } else {
                                            log.debug(new StringBuffer("呼入,外线通道=")
                                                    .append(currentCall.type).append(",流水号=").append(VP.ser_no)
                                                    .append(",来电号码=").append(currentCall.callerId)
                                                    .toString());
                                        }
                                        // The prefix is removed before the blacklist, the ignore
                                        // lists and the flow lookups, so all of them see the
                                        // shortened number. startsWith uses the prefix as
                                        // configured, while the cut uses its trimmed length. With
                                        // prefix "0" and caller "012345", callerId becomes "12345".
                                        if (VP.dbRemovePrefix != null && currentCall.callerId != null
                                                && VP.dbRemovePrefix.trim().length() > 0
                                                && currentCall.callerId.startsWith(VP.dbRemovePrefix)) {
                                            log.debug(new StringBuffer("去除虚拟网前缀：sn=")
                                                    .append(currentCall.duration).append(" phone=").append(currentCall.callerId)
                                                    .toString());
                                            currentCall.callerId = currentCall.callerId.substring(VP.dbRemovePrefix.trim().length());
                                        }
                                        currentCall.expireTime = 0L;
                                        // A blacklisted number skips everything below. It ends
                                        // through step 123 with result 1100 and the text 黑名单被阻止.
                                        if (!PhoneManager.isCallinBlackPhone(currentCall.callerId)) {
                                            if (!VP.pickupAlwaysBlackPhone) {
                                                lastResult = telecom.LcPickup(currentCall.type);
                                                if (lastResult < 0) {
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" phone= ").append(currentCall.callerId)
                                                            .append(" pickup err ").append(telecom.LcGetLastErr())
                                                            .toString());
                                                }
                                            }
                                            // redial looks up a remote agent channel by the caller
                                            // number with a leading "*", the same key form that
                                            // step 126 builds for *119*. With no match the caller
                                            // hears S_SYSTEM_ERR and the call ends through step
                                            // 123 with result 1169. With a match the channel is
                                            // occupied and kept in faults, so step 104 frees it.
                                            if (currentCall.redial) {
                                                int remoteChByPhone = PhoneManager.getRemoteChByPhone(new StringBuffer("*")
                                                        .append(currentCall.callerId).toString());
                                                if (remoteChByPhone < 0) {
                                                    telecom.LcPlayIndexString(currentCall.type, "S_SYSTEM_ERR");
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 不支持的远程坐席 ")
                                                            .append(currentCall.callerId).toString());
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                            .append(currentCall.callerId)
                                                            .append(" 不支持的远程坐席阻止")
                                                            .toString();
                                                    log.debug(currentCall.params);
                                                    currentCall.errorCode = 0;
                                                    currentCall.dialCount = 123;
                                                    currentCall.maxWait = 1169;
                                                    break;
                                                }
                                                // A negative result leaves faults unchanged, and the
                                                // call goes on without the remote channel.
                                                int remoteAgentCh = agentPool.pickCh(telecom, remoteChByPhone, currentCall.loopCount);
                                                if (remoteAgentCh >= 0) {
                                                    currentCall.faults = remoteAgentCh;
                                                }
                                            }
                                            // VP.recMode 2 records from the moment of answering.
                                            // With recMode 1 the recording starts only when the
                                            // caller is connected to an agent or an outer line
                                            // (steps 103 and 113), and only while uuid is still
                                            // null. A null file name from buildVoiceFilenameFromAL
                                            // skips the recording without an error.
                                            if (currentCall.uuid == null && VP.recMode == 2
                                                    && !VP.isIgnoreCh(String.valueOf(currentCall.type))
                                                    && !VP.isIgnoreAgent(currentCall.volume)
                                                    && !PhoneManager.isIgnorePhone(currentCall.callerId)
                                                    && WorkTimeChecker.isRecordTime(currentCall.createTime)) {
                                                currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type),
                                                        currentCall.createTime, currentCall.callerId);
                                                if (currentCall.uuid == null) {
                                                    lastResult = 0;
                                                } else {
                                                    lastResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L,
                                                            VP.maxRecordTime, 1);
                                                }
                                                if (lastResult < 0) {
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                            .append(telecom.LcGetLastErr()).toString();
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append("  recToFile error ").append(currentCall.uuid)
                                                            .append(currentCall.params).toString());
                                                    currentCall.uuid = null;
                                                }
                                            }
                                            // Flow choice: outside working time the not-worktime
                                            // variant is used. VP.useLineFlow picks the flow by
                                            // inbound channel and takes precedence over
                                            // VP.useSPhoneFlow. useSPhoneFlow picks by called
                                            // number, and only when mode is above 0. In every
                                            // other case the global flow applies.
                                            if (!WorkTimeChecker.isWorkTime(currentCall.createTime)) {
                                                if (!VP.useLineFlow) {
                                                    if (!VP.useSPhoneFlow || currentCall.mode <= 0) {
                                                        currentCall.ttsEngine = VP.flowConfigGlobalNotWorktime;
                                                    } else {
                                                        currentCall.ttsEngine = SPhoneFlowManager.getNotWorktimeFlow(currentCall.calledNumber);
                                                    }
                                                } else {
                                                    currentCall.ttsEngine = LineFlowManager.getNotWorktimeFlow(currentCall.type);
                                                }
                                            } else if (!VP.useLineFlow) {
                                                if (!VP.useSPhoneFlow || currentCall.mode <= 0) {
                                                    currentCall.ttsEngine = VP.flowConfigGlobal;
                                                } else {
                                                    currentCall.ttsEngine = SPhoneFlowManager.getFlow(currentCall.calledNumber);
                                                }
                                            } else {
                                                currentCall.ttsEngine = LineFlowManager.getFlow(currentCall.type);
                                            }
                                            // stage counts prompt plays and errorCode counts the
                                            // input wait of the new flow, so both must start at 0.
                                            // Keys already in the buffer are dropped so they are
                                            // not taken as the first input.
                                            currentCall.stage = 0;
                                            currentCall.errorCode = 0;
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            // The flow's prompt type is used directly as the next
                                            // step number. A flow configured with a type that has
                                            // no case below leaves the channel stuck in default.
                                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                            break;
                                        }
                                        // Blacklisted caller: the line was answered above only
                                        // with VP.pickupAlwaysBlackPhone. Step 123 releases it
                                        // after its own wait.
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" hangup blackphone ").append(currentCall.callerId).append(" ")
                                                .append(currentCall.type).toString());
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append(currentCall.callerId)
                                                .append(" 黑名单被阻止").toString();
                                        log.debug(currentCall.params);
                                        currentCall.errorCode = 0;
                                        currentCall.dialCount = 123;
                                        currentCall.maxWait = 1100;
                                    }
                                    break;
                                }
                                // Callout test (command 17): the inbound channel itself dials the
                                // number given in caseName, so threadId equals type. Steps 102 and
                                // 103 compare the two to tell this test from a real transfer. In
                                // the test they do not release the channel and do not bridge, and
                                // they end in step 147 instead.
                                currentCall.threadId = currentCall.type;
                                currentCall.fileName = currentCall.caseName;
                                currentCall.callerId = currentCall.caseName;
                                telecom.LcPickup(currentCall.threadId);
                                currentCall.dialCount = 102;
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" calloutTest phone=")
                                        .append(currentCall.fileName).toString());
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                currentCall.loopCount = 1;
                                currentCall.params = null;
                                currentCall.createTime = System.currentTimeMillis();
                                VP.ser_no += 1L;
                                currentCall.duration = VP.ser_no;
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" sn=")
                                        .append(VP.ser_no).append(" calloutest").toString());
                                currentCall.expireTime = 0L;
                                // The test call is recorded unless a recording is already running
                                // or debug recording is on.
                                if (currentCall.uuid != null || VP.RecForDebugLine) {
                                    break;
                                }
                                currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type),
                                        System.currentTimeMillis(), currentCall.callerId);
                                if (currentCall.uuid == null) {
                                    lastResult = 0;
                                } else {
                                    lastResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime, 1);
                                }
                                if (lastResult >= 0) {
                                    break;
                                }
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append(telecom.LcGetLastErr()).toString();
                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                        .append("rectest ssm recToFile error ").append(currentCall.uuid).append(currentCall.params)
                                        .toString());
                                currentCall.uuid = null;
                                break;
                            }
                            // Command 20 answers the line and starts tone analysis. Steps 155 and
                            // 156 follow and end with result 1176 or 1175, and step 104 leaves
                            // both out of the call records.
                            telecom.LcPickup(currentCall.type);
                            telecom.LcStartToneAnalyze(currentCall.type);
                            currentCall.dialCount = 155;
                            currentCall.taskId = -1;
                            break;
                        }
                        // answered is cleared first, so this branch runs only once. The recording
                        // started here leaves uuid set, which keeps the answer path from starting
                        // a second one. Step 104 later replaces the placeholder 888 in the file
                        // name with the caller.
                        currentCall.answered = false;
                        currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type), System.currentTimeMillis(),
                                "888");
                        if (currentCall.uuid == null) {
                            lastResult = 0;
                        } else {
                            lastResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime, 1);
                        }
                        if (lastResult >= 0) {
                            break;
                        }
                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                .append(telecom.LcGetLastErr()).toString();
                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append("rectest ssm recToFile error ")
                                .append(currentCall.uuid).append(currentCall.params).toString());
                        currentCall.uuid = null;
                        break;
                    case 102:
                        {
                            // Step 102 dials fileName on threadId. If the caller has already gone,
                            // both lines are hung up. threadId is handed back to channelManager
                            // only when it is a separate line, because the callout test uses the
                            // inbound channel for both.
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                telecom.LcHangup(currentCall.threadId);
                                if (currentCall.type != currentCall.threadId) {
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                }
                                currentCall.threadId = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append(" 远端挂机 pr").append(pr).toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1108;
                                break;
                            }
                            // buildFullPhone turns the stored number into the dial string.
                            // fileName itself stays unchanged for the logs of step 103.
                            String phone = PhoneManager.buildFullPhone(currentCall.fileName);
                            currentCall.params = new StringBuffer("transfer,dial...").append(phone).toString();
                            log.info(new StringBuffer("callin ch=").append(currentCall.type).append(" phone= ")
                                    .append(currentCall.callerId).append(" transfer to [").append(phone).append("]")
                                    .append(currentCall.params).toString());
                            sendSmsRemoteCall(currentCall);
                            // LcAutoDial returns 0 when dialling has started. Any other value
                            // drops the outer line and ends the call through step 121 with result
                            // 2106.
                            if (telecom.LcAutoDial(currentCall.threadId, phone) != 0) {
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append(phone).append(telecom.LcGetLastErr()).toString();
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                telecom.LcHangup(currentCall.threadId);
                                if (currentCall.type != currentCall.threadId) {
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                }
                                currentCall.threadId = -1;
                                currentCall.dialCount = 121;
                                currentCall.maxWait = 2106;
                                break;
                            }
                            // The caller hears S_DIALING while step 103 polls, and errorCode
                            // starts the ringback timeout from 0.
                            telecom.LcPlayIndexString(currentCall.type, "S_DIALING");
                            currentCall.errorCode = 0;
                            currentCall.dialCount = 103;
                            break;
                        }
                    case 103:
                        {
                            // Step 103 checks the outer line first, then the caller, then the dial
                            // progress. errorCode grows on every tick from here on, so the
                            // ringback timeout counts from the start of dialling, not from the
                            // first ringback.
                            if (currentCall.priority == 7 || currentCall.priority == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.threadId);
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcHangup(currentCall.threadId);
                                if (currentCall.type != currentCall.threadId) {
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                }
                                currentCall.threadId = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                        .append(" 外线号码挂机 pr=").append(pr).toString();
                                currentCall.dialCount = 121;
                                currentCall.maxWait = 1109;
                                break;
                            }
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcHangup(currentCall.threadId);
                                if (currentCall.type != currentCall.threadId) {
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                }
                                currentCall.threadId = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                        .append(" 远端挂机 pr=").append(pr).toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1110;
                                break;
                            }
                            currentCall.errorCode++;
                            int dialState = telecom.LcChkAutoDial(currentCall.threadId);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" outch=+")
                                    .append(currentCall.threadId).append(" dial ").append(currentCall.fileName).append(" state=").append(dialState)
                                    .append(" ").append(VC.describeAutoDialResult(dialState)).toString());
                            currentCall.params = VC.describeAutoDialResult(dialState);
                            // Dial states 7, 8 and 9 count as answered. State 1 keeps waiting.
                            // State 2 waits until VP.waitAgentPickUpTimeout / VP.loopInterval
                            // ticks have passed (result text 回铃音超时). State 4 selects the busy flow
                            // (result text 忙音). Every other state selects the no-answer flow.
                            if (dialState == 7 || dialState == 8 || dialState == 9) {
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" talk dailstate=")
                                        .append(dialState).toString());
                                if (currentCall.type != currentCall.threadId) {
                                    telecom.LcStopPlayIndex(currentCall.type);
                                    // With VP.recMode 1 the recording starts only now, once both
                                    // sides talk. It is skipped for ignored channels or numbers
                                    // and outside recording time.
                                    if (currentCall.uuid == null && VP.recMode == 1
                                            && !VP.isIgnoreCh(String.valueOf(currentCall.threadId))
                                            && !VP.isIgnoreCh(String.valueOf(currentCall.type))
                                            && !PhoneManager.isIgnorePhone(currentCall.callerId)
                                            && WorkTimeChecker.isRecordTime(currentCall.createTime)) {
                                        currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type), currentCall.createTime,
                                                currentCall.callerId);
                                        int recResult;
                                        if (currentCall.uuid == null) {
                                            recResult = 0;
                                        } else {
                                            recResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime,
                                                    1);
                                        }
                                        if (recResult < 0) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append(telecom.LcGetLastErr()).toString();
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" ssm recToFile error ").append(currentCall.uuid).append(" ")
                                                    .append(currentCall.params).toString());
                                            currentCall.uuid = null;
                                        }
                                    }
                                    // The caller is bridged to the outer line, and step 112
                                    // supervises both legs from here.
                                    telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.threadId, VP.talkVolume);
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    currentCall.errorCode = 0;
                                    currentCall.dialCount = 112;
                                    break;
                                }
                                // threadId equals type here, so this is the callout test. Nothing
                                // is bridged, and step 147 hangs up after 16.0 / VP.loopInterval
                                // ticks.
                                currentCall.dialCount = 147;
                                currentCall.errorCode = 0;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                        .append(" 外呼测试通话").toString();
                                break;
                            }
                            if (dialState != 1) {
                                if (dialState != 4) {
                                    if (dialState != 2) {
                                        if (currentCall.type != currentCall.threadId) {
                                            telecom.LcStopPlayIndex(currentCall.type);
                                            telecom.LcHangup(currentCall.threadId);
                                            channelManager.releaseChannel(currentCall.threadId, telecom);
                                            currentCall.threadId = -1;
                                            // These fallbacks read the no-answer or busy flow from
                                            // dialer. The step that started the transfer must
                                            // therefore have left its flow action in dialer.
                                            currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getNoAnswerFlowId());
                                            currentCall.dialer = null;
                                            currentCall.stage = 0;
                                            currentCall.errorCode = 0;
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append("转外线  use noAnswerflow ")
                                                    .append(currentCall.ttsEngine.getFlowId()).toString());
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                            break;
                                        }
                                        currentCall.dialCount = 147;
                                        currentCall.errorCode = 0;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 外呼测试拨号失败 状态=")
                                                .append(dialState).toString();
                                        break;
                                    }
                                    // Dial state 2: the step keeps waiting until the pick-up
                                    // timeout, counted from the start of dialling.
                                    if (!(currentCall.errorCode < VP.waitAgentPickUpTimeout / VP.loopInterval)) {
                                        if (currentCall.type != currentCall.threadId) {
                                            telecom.LcStopPlayIndex(currentCall.type);
                                            telecom.LcHangup(currentCall.threadId);
                                            channelManager.releaseChannel(currentCall.threadId, telecom);
                                            currentCall.threadId = -1;
                                            currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getNoAnswerFlowId());
                                            currentCall.dialer = null;
                                            currentCall.stage = 0;
                                            currentCall.errorCode = 0;
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append("转外线 use noAnswerflow=")
                                                    .append(currentCall.ttsEngine.getFlowId()).toString());
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                            break;
                                        }
                                        currentCall.dialCount = 147;
                                        currentCall.errorCode = 0;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 外呼测试回铃音超时")
                                                .toString();
                                    }
                                    break;
                                }
                                if (currentCall.type != currentCall.threadId) {
                                    telecom.LcStopPlayIndex(currentCall.type);
                                    telecom.LcHangup(currentCall.threadId);
                                    if (currentCall.type != currentCall.threadId) {
                                        channelManager.releaseChannel(currentCall.threadId, telecom);
                                    }
                                    currentCall.threadId = -1;
                                    currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getBusyFlowId());
                                    currentCall.dialer = null;
                                    currentCall.stage = 0;
                                    currentCall.errorCode = 0;
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append("转外线 use busyFlow=").append(currentCall.ttsEngine.getFlowId())
                                            .toString());
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                    break;
                                }
                                currentCall.dialCount = 147;
                                currentCall.errorCode = 0;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                        .append(" 外呼测试忙音").toString();
                            }
                            break;
                        }
                    case 104:
                        {
                            // Step 104 is the single end of every call that leaves through it. It
                            // hangs up unless a step already has, frees every resource the session
                            // still holds, finishes the recording, sends the call record, resets
                            // the session and returns to step 0. A field holding -1 means nothing
                            // is held. Steps that free a resource early set its field to -1, so
                            // that resource is not released a second time here.
                            int playState = telecom.LcCheckPlay(currentCall.type);
                            // A result of 0 from LcCheckPlay is read as "still playing" throughout
                            // this method: steps 110, 114, 119 and 134 wait while it is 0, and
                            // step 134 treats any other value as the end of play. Here a prompt
                            // that is still running is stopped before the line is hung up.
                            if (playState == 0) {
                                log.debug(new StringBuffer("oneCh ch=").append(currentCall.type).append(" check play r=")
                                        .append(playState).toString());
                                telecom.LcStopPlay(currentCall.type);
                            }
                            // For VP.ctype 2 with VP.checkCRing the answer-detection result is
                            // cleared, so the next call on this channel does not read a stale one.
                            if (VP.checkCRing && VP.ctype == 2) {
                                telecom.LcClearAMDResult(currentCall.type);
                            }
                            if (!currentCall.hangedUp) {
                                telecom.LcHangup(currentCall.type);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" callin end hangup ")
                                        .append(currentCall.callerId).append(" ").append(currentCall.type).append(" err=")
                                        .append(telecom.LcGetLastErr()).toString());
                            }
                            // A fax session stored under "oneFCh" by step 138 receives the result
                            // code and the result text. Only a fax whose priority step 139 set to
                            // 1 is queued to the sender.
                            if (currentCall.request != null) {
                                faxInfo = (ChannelStatus) currentCall.request.getParameter("oneFCh");
                                if (faxInfo != null && faxInfo.level != 0) {
                                    // The caller is unbridged from the fax channel held in
                                    // ivrStatus before that channel is released below.
                                    telecom.LcStopTalkWith(currentCall.type, currentCall.ivrStatus);
                                    faxInfo.sessionId = currentCall.maxWait;
                                    faxInfo.address = currentCall.params;
                                    if (faxInfo.priority == 1) {
                                        senderServer.enqueueFax(faxInfo.copy());
                                    }
                                }
                            }
                            // Every agent channel the session may hold is returned to the pool:
                            // endCode and faults (remote channels), resultCode (the talking agent)
                            // and zone (the conference agent).
                            if (currentCall.endCode >= 0) {
                                agentPool.setIdle(currentCall.endCode, telecom);
                            }
                            if (currentCall.faults >= 0) {
                                agentPool.setIdle(currentCall.faults, telecom);
                            }
                            if (currentCall.resultCode >= 0) {
                                agentPool.setIdle(currentCall.resultCode, telecom);
                            }
                            // ivrStatus is the fax channel, threadId the outer line, charset a
                            // conference group of steps 127 and 135, and queue a multi-party
                            // conference id of step 144.
                            if (currentCall.ivrStatus >= 0) {
                                faxPool.release(currentCall.ivrStatus, telecom);
                            }
                            if (currentCall.threadId >= 0) {
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                            }
                            if (currentCall.zone >= 0) {
                                agentPool.setIdle(currentCall.zone, telecom);
                            }
                            if (currentCall.charset >= 0) {
                                telecom.LcFreeConfGroup(currentCall.charset);
                            }
                            // The caller leaves the multi-party conference, and its id is handed
                            // back to MconfManager.
                            if (currentCall.queue >= 0) {
                                telecom.LcExitConfGroup(currentCall.type, 1);
                                MconfManager.releaseMconfId(currentCall.queue);
                                MconfManager.dumpEntries();
                            }
                            // expireTime is the end time in milliseconds. The length test below
                            // compares it with VP.leastRecordTime in seconds, so with
                            // leastRecordTime 5 a call of 4999 ms loses its recording.
                            currentCall.expireTime = new Date().getTime();
                            if (currentCall.uuid != null) {
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" filename=")
                                        .append(currentCall.uuid).append(" stop rec").toString());
                                telecom.LcStopRecToFile(currentCall.type);
                                // A recording is deleted when it is shorter than
                                // VP.leastRecordTime seconds, or when the agent or the agent
                                // channel is on an ignore list. The exception is state 2, a left
                                // message set in step 115. After a deletion, state 3 drops to 1
                                // and any other value drops to 0.
                                if ((currentCall.expireTime - currentCall.createTime < VP.leastRecordTime * 1000
                                        || VP.isIgnoreAgent(currentCall.volume) || VP.isIgnoreCh(String.valueOf(currentCall.resultCode)))
                                        && currentCall.state != 2) {
                                    ComUtil.delFile(currentCall.uuid);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" filename=")
                                            .append(currentCall.uuid).append(" del..").toString());
                                    currentCall.uuid = null;
                                    if (currentCall.state != 3) {
                                        currentCall.state = 0;
                                    } else {
                                        currentCall.state = 1;
                                    }
                                }
                                // replace the placeholder caller in the file name by the real caller
                                if (currentCall.uuid != null && currentCall.uuid.endsWith("_888.wav") && currentCall.callerId != null) {
                                    // replaceAll replaces every "_888" in the path, not only the
                                    // one before ".wav". The replacement goes through regex
                                    // replacement, so a "$" or "\" in callerId would be treated
                                    // specially. For "x_3_888.wav" and caller 12345 the new name
                                    // is "x_3_12345.wav". The file is copied under the new name
                                    // and the old one is deleted.
                                    String newFileName = currentCall.uuid.replaceAll("_888",
                                            new StringBuffer("_").append(currentCall.callerId).toString());
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" copy  filename=")
                                            .append(currentCall.uuid).append(" ").append(newFileName).toString());
                                    ComUtil.copyFile(currentCall.uuid, newFileName);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" filename=")
                                            .append(currentCall.uuid).append(" del..").toString());
                                    ComUtil.delFile(currentCall.uuid);
                                    currentCall.uuid = newFileName;
                                }
                            }
                            // The activity record and the call record both use the final callerId,
                            // after the prefix removal of step 0.
                            PhoneActivityTracker.recordEvent(currentCall.callerId, currentCall.volume, currentCall.createTime);
                            // Results 1175 and 1176 end the tone analysis test of steps 155 and
                            // 156 and produce no call record. The record is queued before the
                            // session is reset below.
                            if (currentCall.maxWait != 1175 && currentCall.maxWait != 1176) {
                                senderServer.enqueueCallin(currentCall.copy());
                            }
                            sendSmsPhoneCallin(currentCall);
                            log.debug(new StringBuffer("呼入结束,外线通道=")
                                    .append(currentCall.type).append(",工号=").append(currentCall.volume)
                                    .append(",职员=").append(currentCall.flags).append(",结果=")
                                    .append(currentCall.maxWait).append(",录音=").append(currentCall.uuid).toString());
                            // After the reset the channel waits for the next ring in step 0. On
                            // the trunk channel TrunkManager is also freed for the next transfer.
                            currentCall.reset();
                            currentCall.dialCount = 0;
                            if (VP.trunkCh != currentCall.type) {
                                break;
                            }
                            TrunkManager.ready = true;
                            TrunkManager.trunkedChannel = -1;
                            log.debug("callinend,mainch callin,reset TrunkManager!");
                            break;
                        }
                    case 109:
                        // Step 109 plays the flow's voice prompt and hands over to step 114 for
                        // input. While the line state is neither 3, 7 nor 0 it waits without a
                        // limit, unless VP.ctype is 3.
                        if (currentCall.retries == 7 || currentCall.retries == 0) {
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1101;
                            break;
                        }
                        // Keys stop the prompt, and earlier keys are dropped. A flow without voice
                        // goes straight to step 114. A play failure hangs up with result 2100.
                        if (VP.ctype == 3 || currentCall.retries == 3) {
                            telecom.LcSetDtmfStopPlay(currentCall.type, 1);
                            telecom.LcClearRxDtmfBuf(currentCall.type);
                            if (currentCall.ttsEngine.isVoiceEnabled()) {
                                lastResult = telecom.LcPlayIndexString(currentCall.type, currentCall.ttsEngine.getVoiceFile());
                                if (lastResult < 0) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" playFile=").append(currentCall.ttsEngine.getVoiceFile()).append(telecom.LcGetLastErr())
                                            .toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    telecom.LcHangup(currentCall.type);
                                    currentCall.hangedUp = true;
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 2100;
                                    break;
                                }
                            }
                            currentCall.dialCount = 114;
                        }
                        break;
                    case 110:
                        {
                            // Step 110 waits for the closing prompt. It ends in step 104 once the
                            // prompt has stopped, or after 10.0 / VP.loopInterval ticks (100 at a
                            // loopInterval of 0.1). The count goes on from the value errorCode has
                            // on entry; step 121 resets it to 0 first.
                            if (currentCall.retries != 7) {
                                if (telecom.LcCheckPlay(currentCall.type) == 0 && !(++currentCall.errorCode > 10.0 / VP.loopInterval)) {
                                    break;
                                }
                                currentCall.dialCount = 104;
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 112:
                        // Step 112 is an established call. With an outer line (threadId of 0 or
                        // more) it watches that line, the caller, the talk time limit and line
                        // silence. With an agent (resultCode of 0 or more) it watches the agent's
                        // hook, the caller and the call time limit. Without an outer line it also
                        // runs the agent's pending command in taskId. Each check that acts breaks
                        // out, so at most one of them applies per tick.
                        if (currentCall.threadId >= 0) {
                            if (currentCall.priority == 7 || currentCall.priority == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.threadId);
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("外部号码挂机 pr=").append(pr).toString();
                                telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append(" pr=").append(pr).toString());
                                telecom.LcHangup(currentCall.threadId);
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                                currentCall.threadId = -1;
                                currentCall.dialCount = 121;
                                currentCall.maxWait = 1115;
                                break;
                            }
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机 pr=").append(pr).toString();
                                telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append(" pr=").append(pr).toString());
                                telecom.LcHangup(currentCall.threadId);
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                                currentCall.threadId = -1;
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1116;
                                break;
                            }
                            // The time limit is checked only on every 200th tick. Once
                            // VP.maxTranoutTime seconds have passed, the outer side hears 通话超时 at
                            // each check, and 60 s later the line is dropped with result 1172.
                            // With maxTranoutTime 600 the warnings start after 10 minutes and the
                            // hangup comes after 11.
                            if (VP.maxTranoutTime > 0 && loopCount % 200L == 0L) {
                                long currentTimeMillis = System.currentTimeMillis();
                                if (currentTimeMillis - currentCall.createTime > VP.maxTranoutTime * 1000 + 60000) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ")
                                            .append("通话超时，自动挂断").toString();
                                    telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    telecom.LcHangup(currentCall.threadId);
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                    currentCall.threadId = -1;
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1172;
                                    break;
                                }
                                if (currentTimeMillis - currentCall.createTime > VP.maxTranoutTime * 1000) {
                                    if (playText != null) {
                                        playText.play(currentCall.threadId, "通话超时", 1);
                                    }
                                    break;
                                }
                            }
                            // Silence check for VP.ctype 2 or 6, run on every 10th tick. lineNo
                            // counts consecutive checks in which the outer line's reading, logged
                            // as energyOut, stays below VP.noSoundThr, and one reading at or above
                            // it restarts the count. Both sides are warned at exactly noSoundCnt
                            // checks. The outer line is dropped with result 1171 at noSoundCnt +
                            // 10. With noSoundCnt 30 that is the 30th and the 40th silent check,
                            // 300 and 400 ticks.
                            if ((VP.ctype == 2 || VP.ctype == 6) && VP.noSoundCheck && loopCount % 10L == 0L) {
                                if (VP.noSoundCheckDebug) {
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" noSoundCnt=")
                                            .append(currentCall.lineNo).append(" energy=").append(telecom.LcInvoke(6, currentCall.type))
                                            .append(" energyOut=").append(telecom.LcInvoke(6, currentCall.threadId)).toString());
                                }
                                if (telecom.LcInvoke(6, currentCall.threadId) >= VP.noSoundThr) {
                                    currentCall.lineNo = 0;
                                } else {
                                    currentCall.lineNo++;
                                    if (currentCall.lineNo == VP.noSoundCnt) {
                                        if (playText != null) {
                                            playText.play(currentCall.type, "静音超时", 1);
                                            playText.play(currentCall.threadId, "静音超时", 1);
                                        }
                                        break;
                                    }
                                    if (currentCall.lineNo >= VP.noSoundCnt + 10) {
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ")
                                                .append("线路静音时间过长，自动挂断")
                                                .toString();
                                        telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        telecom.LcHangup(currentCall.threadId);
                                        channelManager.releaseChannel(currentCall.threadId, telecom);
                                        currentCall.threadId = -1;
                                        currentCall.dialCount = 104;
                                        currentCall.maxWait = 1171;
                                        break;
                                    }
                                }
                            }
                        }
                        if (currentCall.resultCode >= 0) {
                            // channel 0 means the agent's hook reads on-hook. The agent is freed
                            // first. Then, with VP.needSatis, the caller goes to the satisfaction
                            // survey in step 129; otherwise to the closing prompt with result
                            // 1117.
                            if (currentCall.channel == 0) {
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("坐席挂机").toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                        .append(" result=1117 setIdleAgentCh=").append(currentCall.resultCode).toString());
                                telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                agentPool.setIdle(currentCall.resultCode, telecom);
                                currentCall.resultCode = -1;
                                if (!VP.needSatis) {
                                    currentCall.dialCount = 121;
                                    currentCall.maxWait = 1117;
                                    break;
                                }
                                currentCall.dialCount = 129;
                                break;
                            }
                            // Only the talk is stopped here. Step 104 frees the agent because
                            // resultCode is still set.
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机").append(" pr=").append(pr).toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append(" pr=").append(pr).toString());
                                telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1118;
                                break;
                            }
                            // The same two-stage limit as above applies with VP.maxCallinTime.
                            // Here the warning is played to the agent, and the result is 1173.
                            if (VP.maxCallinTime > 0 && loopCount % 200L == 0L) {
                                long currentTimeMillis = System.currentTimeMillis();
                                if (currentTimeMillis - currentCall.createTime > VP.maxCallinTime * 1000 + 60000) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ")
                                            .append("通话超时，自动挂断").toString();
                                    telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    telecom.LcHangup(currentCall.type);
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1173;
                                    break;
                                }
                                if (currentTimeMillis - currentCall.createTime > VP.maxCallinTime * 1000) {
                                    if (playText != null) {
                                        playText.play(currentCall.resultCode, "通话超时", 1);
                                    }
                                    break;
                                }
                            }
                        }
                        // state records whether a recording runs (3) or not (1) while the parties
                        // are connected. Step 104 lowers 3 to 1 when it deletes the file.
                        if (currentCall.uuid == null) {
                            currentCall.state = 1;
                        } else {
                            currentCall.state = 3;
                        }
                        // Agent commands run only when there is no outer line. Each handled
                        // command sets taskId to -1 and caseName to null, so it runs only once.
                        if (currentCall.threadId < 0) {
                            // Commands 11 and 10 send the caller to the flow named in caseName.
                            // The agent stays held in resultCode and hears wait music. Commands 12
                            // and 13 do the same but free the agent at once, after a tone.
                            if (currentCall.taskId == 11 || currentCall.taskId == 10) {
                                telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                telecom.LcPlayIndexString(currentCall.resultCode, "S_WAITMUSIC");
                                currentCall.ttsEngine = new FlowConfig(currentCall.caseName);
                                currentCall.dialer = null;
                                currentCall.errorCode = 0;
                                currentCall.stage = 0;
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                break;
                            }
                            if (currentCall.taskId == 12 || currentCall.taskId == 13) {
                                telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                currentCall.ttsEngine = new FlowConfig(currentCall.caseName);
                                currentCall.dialer = null;
                                currentCall.errorCode = 0;
                                currentCall.stage = 0;
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                telecom.LcSendTone(currentCall.resultCode, 1);
                                agentPool.setIdle(currentCall.resultCode, telecom);
                                currentCall.resultCode = -1;
                                break;
                            }
                            // Commands 14, 1 and 8 ring the agent whose operator id is caseName,
                            // to bring them into a conference in step 135. gateway keeps the
                            // command, because taskId is cleared before step 135 runs. Only
                            // command 14 sends pop info, and command 1 plays no conference
                            // prompts.
                            if (currentCall.taskId == 14 || currentCall.taskId == 1 || currentCall.taskId == 8) {
                                currentCall.gateway = currentCall.taskId;
                                int agentCh2 = agentPool.getIdleAgent(telecom, "oper", currentCall.caseName, 9, false, currentCall.callerId, currentCall.calledNumber);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(VC.describeTransferMode(currentCall.taskId))
                                        .append(" agent2Ch=").append(agentCh2).append(" phone=").append(currentCall.callerId)
                                        .toString());
                                if (agentCh2 >= 0) {
                                    // Ringing with the caller number needs a strictly numeric
                                    // callerId. Otherwise the plain ring is used; the same rule is
                                    // repeated wherever an agent is rung.
                                    int ans;
                                    if (ComUtil.isNumberStrict(currentCall.callerId)) {
                                        ans = telecom.LcStartRingStr(agentCh2, currentCall.callerId);
                                    } else {
                                        ans = telecom.LcStartRing(agentCh2);
                                    }
                                    if (ans >= 0) {
                                        if (currentCall.taskId == 14) {
                                            sendPopInfo(currentCall, agentCh2, agentPool, "3", currentCall.volume);
                                        }
                                        currentCall.zone = agentCh2;
                                        currentCall.errorCode = 0;
                                        currentCall.dialCount = 135;
                                        currentCall.taskId = -1;
                                        currentCall.caseName = null;
                                        break;
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append(telecom.LcGetLastErr()).toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" agentch=")
                                            .append(currentCall.resultCode).append(" agent2Ch=").append(agentCh2).append(" phone=")
                                            .append(currentCall.callerId).append(currentCall.params).toString());
                                    // taskId is left set on this path, so the command is tried
                                    // again on the next tick.
                                    agentPool.setIdle(agentCh2, telecom);
                                    break;
                                }
                                if (currentCall.gateway != 1) {
                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_INVALID_AGENT");
                                }
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("对方坐席不空闲").toString();
                                log.error(new StringBuffer("callin ch=").append(currentCall.type).append(VC.describeTransferMode(currentCall.taskId))
                                        .append("失败,agentch=").append(currentCall.resultCode).append(" agent2Ch=")
                                        .append(agentCh2).append(" phone=").append(currentCall.callerId).append(currentCall.params)
                                        .toString());
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                break;
                            }
                            // Command 9 hangs up the caller. Command 3 puts both parties on hold
                            // with music (step 137). Command 16 sends caseName as DTMF on the
                            // caller's line. Command 22 only sends pop info. The key transfer
                            // below runs for any other value, including no command (-1).
                            if (currentCall.taskId != 9) {
                                if (currentCall.taskId != 3) {
                                    if (currentCall.taskId != 16) {
                                        if (currentCall.taskId != 22) {
                                            // Transfer by keys: the agent's DTMF buffer is read on
                                            // every tick. dtmfBuffer, dtmfLen, dtmfTemp and
                                            // hasDtmf are fields shared by all channels, so they
                                            // are valid only within this tick for this channel.
                                            telecom.LcGetDtmfStr(currentCall.resultCode, dtmfBuffer);
                                            dtmfLen = dtmfBuffer.ba1Len;
                                            dtmfTemp = "";
                                            hasDtmf = false;
                                            if (dtmfLen != 0 || currentCall.taskId >= 0) {
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" phone=").append(currentCall.callerId).append(" cmd=")
                                                        .append(currentCall.taskId).append(" value=").append(currentCall.caseName)
                                                        .append(" dtmflen=").append(dtmfLen).append(" dtmftemp=").append(dtmfTemp)
                                                        .append(" dtmf=").append(currentCall.ttsText).toString());
                                            }
                                            //如果有按键输入
                                            if (dtmfLen != 0) {
                                                dtmfTemp = dtmfBuffer.getStr1();
                                                hasDtmf = true;
                                            } else if (currentCall.taskId != 2) {
                                                if (currentCall.taskId != 4) {
                                                    if (currentCall.taskId != 5) {
                                                        break;
                                                    }
                                                    // loops, when it is not negative, names the outer
                                                    // line to occupy. Otherwise any idle tranout line
                                                    // for the number in caseName is taken.
                                                    int ch2 = -1;
                                                    if (currentCall.loops < 0) {
                                                        ch2 = channelManager.getIdleChannel("tranout", currentCall.loopCount, telecom, currentCall.caseName);
                                                    } else {
                                                        ch2 = channelManager.occupyChannel(currentCall.loops, currentCall.loopCount, telecom);
                                                    }
                                                    if (ch2 < 0) {
                                                        log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接(安全)失败,无空闲外线通道,phone=")
                                                                .append(currentCall.callerId).append(" agentch=")
                                                                .append(currentCall.resultCode).append(" outerphone=")
                                                                .append(currentCall.caseName).append(" dtmf=").append(dtmfTemp)
                                                                .toString());
                                                        if (VP.ctype != 3) {
                                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_NO_CALL2NDCH");
                                                        }
                                                        currentCall.taskId = -1;
                                                        currentCall.caseName = null;
                                                        currentCall.loops = -1;
                                                        break;
                                                    }
                                                    int res;
                                                    // With VP.ctype 3 no pickup is done, and success is
                                                    // assumed.
                                                    if (VP.ctype == 3) {
                                                        res = 0;
                                                    } else {
                                                        res = telecom.LcPickup(ch2);
                                                    }
                                                    if (res >= 0) {
                                                        currentCall.threadId = ch2;
                                                        currentCall.fileName = currentCall.caseName;
                                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接(安全)外线 ")
                                                                .append(" phone=").append(currentCall.callerId)
                                                                .append(" outerPhone=").append(currentCall.fileName)
                                                                .append(" dtmf=").append(dtmfTemp)
                                                                .append(" transferOuterLine=")
                                                                .append(VP.transferOuterLine).toString());
                                                        // Safe transfer: the agent talks to the outer line
                                                        // while the caller waits with music, and step 126
                                                        // dials fileName.
                                                        currentCall.dialCount = 126;
                                                        telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                                        if (VP.ctype != 3) {
                                                            telecom.LcTalkWithEx(currentCall.resultCode, VP.talkVolumeAgent, currentCall.threadId,
                                                                    VP.talkVolume);
                                                            telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                                        } else {
                                                            telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_WAITMUSIC");
                                                        }
                                                        currentCall.taskId = -1;
                                                        currentCall.caseName = null;
                                                        currentCall.loops = -1;
                                                        break;
                                                    }
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 座席转接(安全)失败,pickup ")
                                                            .append(currentCall.threadId).append(" error.phone=")
                                                            .append(currentCall.callerId).append(" agentch=")
                                                            .append(currentCall.resultCode).append(" dtmf=").append(dtmfTemp).toString());
                                                    currentCall.taskId = -1;
                                                    currentCall.caseName = null;
                                                    break;
                                                }
                                                // With outPrefix "9" and caseName "12345" the input
                                                // becomes "912345#".
                                                dtmfTemp = new StringBuffer(String.valueOf(VP.outPrefix))
                                                        .append(currentCall.caseName).append("#").toString();
                                                currentCall.taskId = -1;
                                                currentCall.caseName = null;
                                            } else {
                                                // With caseName "801" the input becomes "801#".
                                                dtmfTemp = new StringBuffer(String.valueOf(currentCall.caseName)).append("#")
                                                        .toString();
                                                currentCall.taskId = -1;
                                                currentCall.caseName = null;
                                            }
                                            // innerPhone decides how many keys are expected:
                                            // VP.getPhoneLen for an outer number, VP.extLen for an
                                            // extension.
                                            boolean innerPhone = PhoneManager.isInnerPhone(dtmfTemp);
                                            int reqType = -1;
                                            String sendString2 = dtmfTemp;
                                            // Until a "#" arrives, the input counts as complete
                                            // when its length reaches the expected length. A
                                            // longer input gives reqType -5 (outer) or -4 (inner).
                                            // Each change of length restarts the timeout, so
                                            // VP.waitAgentInputTimeout / VP.loopInterval is
                                            // counted from the last key. On timeout the digits
                                            // collected so far are checked as they are, and an
                                            // invalid number gives -3.
                                            if (!dtmfTemp.endsWith("#")) {
                                                if (!(++currentCall.errorCode > VP.waitAgentInputTimeout / VP.loopInterval)) {
                                                    if (!innerPhone) {
                                                        if (currentCall.repeat != dtmfLen) {
                                                            currentCall.errorCode = 0;
                                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                    .append("  座席转接 ch=")
                                                                    .append(currentCall.type).append(" set timeoutCnt==0")
                                                                    .toString());
                                                            currentCall.repeat = dtmfLen;
                                                        }
                                                        // With getPhoneLen 8, seven keys keep the step
                                                        // waiting. Eight keys give reqType 0. More than
                                                        // eight seen on the same tick give -5.
                                                        if (dtmfLen < VP.getPhoneLen) {
                                                            break;
                                                        }
                                                        if (dtmfLen <= VP.getPhoneLen) {
                                                            reqType = 0;
                                                        } else {
                                                            reqType = -5;
                                                        }
                                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接 ").append("oper=")
                                                                .append(currentCall.volume).append(" phone=")
                                                                .append(currentCall.callerId).append(" reqtype=").append(reqType)
                                                                .append("  dtmf=").append(dtmfTemp).toString());
                                                    } else {
                                                        if (currentCall.repeat != dtmfLen) {
                                                            currentCall.errorCode = 0;
                                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                    .append("  座席转接 ch=")
                                                                    .append(currentCall.type).append(" set timeoutCnt==0")
                                                                    .toString());
                                                            currentCall.repeat = dtmfLen;
                                                        }
                                                        if (dtmfLen < VP.extLen) {
                                                            break;
                                                        }
                                                        if (dtmfLen <= VP.extLen) {
                                                            reqType = 2;
                                                        } else {
                                                            reqType = -4;
                                                        }
                                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接内线 ")
                                                                .append("oper=").append(currentCall.volume).append(" phone=")
                                                                .append(currentCall.callerId).append(" reqtype=").append(reqType)
                                                                .append("  dtmf=").append(dtmfTemp).toString());
                                                    }
                                                } else {
                                                    if (PhoneManager.isValidPhone(dtmfTemp)) {
                                                        if (!innerPhone) {
                                                            reqType = 0;
                                                        } else {
                                                            reqType = 2;
                                                        }
                                                    } else {
                                                        reqType = -3;
                                                    }
                                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 座席转接输入超时 ")
                                                            .append("oper=").append(currentCall.volume).append(" phone=")
                                                            .append(currentCall.callerId).append(" reqtype=").append(reqType)
                                                            .append("  dtmf=").append(dtmfTemp).toString());
                                                }
                                            } else {
                                                // With a "#", only the part before the first "#" is
                                                // used, so "801#" gives "801". An invalid number
                                                // there gives -2.
                                                sendString2 = dtmfTemp.substring(0, dtmfTemp.indexOf("#"));
                                                if (PhoneManager.isValidPhone(sendString2)) {
                                                    if (!innerPhone) {
                                                        reqType = 0;
                                                    } else {
                                                        reqType = 2;
                                                    }
                                                } else {
                                                    reqType = -2;
                                                }
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" 座席转接输入# ")
                                                        .append("oper=").append(currentCall.volume).append(" phone=")
                                                        .append(currentCall.callerId).append(" reqtype=").append(reqType)
                                                        .append("  dtmf=").append(dtmfTemp).toString());
                                            }
                                            // An outer number (reqType 0) is refused when it came
                                            // from the agent's own keys. It is accepted only from
                                            // command 2 or 4, where hasDtmf stays false. A refused
                                            // input is appended to ttsText and the agent's buffer
                                            // is cleared, so the agent can key the number again.
                                            if (reqType < 0 || reqType == 0 && hasDtmf || !PhoneManager.isValidPhone(sendString2)) {
                                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                                currentCall.ttsText = new StringBuffer(currentCall.ttsText == null ? "" : currentCall.ttsText).append(";").append(dtmfTemp)
                                                        .toString();
                                                currentCall.errorCode = 0;
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" 座席转接失败,phone=")
                                                        .append(currentCall.callerId).append(" agentch=").append(currentCall.resultCode)
                                                        .append(" reqType").append(reqType).append(" dtmf=").append(dtmfTemp)
                                                        .toString());
                                                currentCall.repeat = 0;
                                                break;
                                            }
                                            //有效电话号码
                                            currentCall.ttsText = new StringBuffer(currentCall.ttsText == null ? "" : currentCall.ttsText).append(";").append(dtmfTemp)
                                                    .toString();
                                            telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                            currentCall.errorCode = 0;
                                            currentCall.repeat = 0;
                                            // An extension is transferred only when the digits
                                            // before "#" are exactly VP.extLen long. Any other
                                            // length clears the input and logs the failure, with
                                            // nothing else changed.
                                            if (reqType != 0) {
                                                if (sendString2.length() == VP.extLen) {
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount)).append(" input:").append(sendString2)
                                                            .toString();
                                                    int agentCh2 = agentPool.getIdleAgent(telecom, "oper", sendString2, currentCall.loopCount, false, currentCall.callerId,
                                                            currentCall.calledNumber);
                                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 坐席转接 getIdle ch=")
                                                            .append(currentCall.type).append(" agent2Ch=").append(agentCh2)
                                                            .append(" netphone=").append(sendString2).toString());
                                                    if (agentCh2 >= 0) {
                                                        int ans;
                                                        if (ComUtil.isNumberStrict(currentCall.callerId)) {
                                                            ans = telecom.LcStartRingStr(agentCh2, currentCall.callerId);
                                                        } else {
                                                            ans = telecom.LcStartRing(agentCh2);
                                                        }
                                                        if (ans >= 0) {
                                                            // The first agent gets a tone and is freed, and the
                                                            // session switches to the new agent in step 113. Pop
                                                            // info receives the previous operator id.
                                                            telecom.LcSendTone(currentCall.resultCode, 1);
                                                            telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                                            telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                                            agentPool.setIdle(currentCall.resultCode, telecom);
                                                            currentCall.resultCode = agentCh2;
                                                            String oldVolume = currentCall.volume;
                                                            currentCall.volume = agentPool.getOperOfCh(currentCall.resultCode);
                                                            String flags1 = agentPool.getAreaOfCh(currentCall.resultCode);
                                                            // An area equal to 10010101 leaves flags unchanged;
                                                            // the same rule is repeated wherever an agent is
                                                            // taken.
                                                            if (!flags1.equals("10010101")) {
                                                                currentCall.flags = flags1;
                                                            }
                                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                    .append(" 坐席转接至 agentCh=")
                                                                    .append(currentCall.resultCode).append(" oper=")
                                                                    .append(currentCall.volume).append(" area=")
                                                                    .append(currentCall.flags).toString());
                                                            currentCall.dialCount = 113;
                                                            sendPopInfo(currentCall, currentCall.resultCode, agentPool, "5", oldVolume);
                                                            break;
                                                        }
                                                        currentCall.params = new StringBuffer("步骤:")
                                                                .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                                .append(telecom.LcGetLastErr()).toString();
                                                        log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" agentch=").append(currentCall.resultCode)
                                                                .append(" agent2Ch=").append(agentCh2).append(" phone=")
                                                                .append(currentCall.callerId).append(currentCall.params).toString());
                                                        agentPool.setIdle(agentCh2, telecom);
                                                        break;
                                                    }
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                            .append("对方坐席不空闲")
                                                            .toString();
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 内线转接失败,agentch=")
                                                            .append(currentCall.resultCode).append(" agent2Ch=").append(agentCh2)
                                                            .append(" phone=").append(currentCall.callerId).append(currentCall.params)
                                                            .toString());
                                                    if (VP.ctype == 3) {
                                                        break;
                                                    }
                                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_INVALID_AGENT");
                                                    break;
                                                }
                                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                                currentCall.errorCode = 0;
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" 座席转接失败,输入长度和分机号不符,phone=")
                                                        .append(currentCall.callerId).append(" agentch=").append(currentCall.resultCode)
                                                        .append(" reqType").append(reqType).append(" dtmf=").append(dtmfTemp)
                                                        .toString());
                                                break;
                                            }
                                            // Outer transfer needs the standard or advanced
                                            // edition or the ai module, together with
                                            // VP.transferOuterLine. The number is dialled from
                                            // step 102 and the agent is freed, so only the caller
                                            // stays on the outer line.
                                            if (LicenseInfo.hasPro() || LicenseInfo.hasEnterprise()
                                                    || DefaultCallFlow.hasFeature("ai")) {
                                                if (VP.transferOuterLine) {
                                                    //设置转接接入外线的号码
                                                    String netPhone = PhoneManager.getNetPhone(sendString2);
                                                    int outCh = channelManager.getIdleChannel(currentCall.volume, currentCall.loopCount, telecom, netPhone);
                                                    if (outCh < 0) {
                                                        log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接(立即)失败,无空闲外线通道,phone=")
                                                                .append(currentCall.callerId).append(" agentch=")
                                                                .append(currentCall.resultCode).append(" reqType").append(reqType)
                                                                .append(" dtmf=").append(dtmfTemp).toString());
                                                        break;
                                                    }
                                                    int res;
                                                    if (VP.ctype == 3) {
                                                        res = 0;
                                                    } else {
                                                        res = telecom.LcPickup(outCh);
                                                    }
                                                    if (res >= 0) {
                                                        currentCall.threadId = outCh;
                                                        currentCall.fileName = netPhone;
                                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                                .append(" 座席转接(立即)外线 ")
                                                                .append(" phone=").append(currentCall.callerId)
                                                                .append(" outerPhone=").append(currentCall.fileName)
                                                                .append(" dtmf=").append(dtmfTemp)
                                                                .append(" transferOuterLine=")
                                                                .append(VP.transferOuterLine).toString());
                                                        currentCall.dialCount = 102;
                                                        telecom.LcSendTone(currentCall.resultCode, 1);
                                                        telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                                        agentPool.setIdle(currentCall.resultCode, telecom);
                                                        currentCall.resultCode = -1;
                                                        break;
                                                    }
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" 座席转接(立即)失败,pickup ")
                                                            .append(currentCall.threadId).append(" error.phone=")
                                                            .append(currentCall.callerId).append(" agentch=")
                                                            .append(currentCall.resultCode).append(" reqType").append(reqType)
                                                            .append(" dtmf=").append(dtmfTemp).toString());
                                                    break;
                                                }
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" 座席转接失败,transferOuterLine false")
                                                        .toString());
                                                break;
                                            }
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" 座席转接失败,sp error").toString());
                                            break;
                                        }
                                        sendPopInfo(currentCall, currentCall.resultCode, agentPool, "9", "0");
                                        currentCall.taskId = -1;
                                        currentCall.caseName = null;
                                        break;
                                    }
                                    telecom.LcSendDtmf(currentCall.type, currentCall.caseName);
                                    currentCall.taskId = -1;
                                    currentCall.caseName = null;
                                    break;
                                }
                                telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                telecom.LcPlayIndexString(currentCall.resultCode, "S_WAITMUSIC");
                                telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                currentCall.dialCount = 137;
                                currentCall.errorCode = 0;
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.taskId = -1;
                            currentCall.caseName = null;
                        }
                        break;
                    case 113:
                        {
                            // Step 113: the agent rings while the caller hears the transfer
                            // prompt. interval keeps the ring time so far as errorCode ticks times
                            // VP.loopInterval, cast to short: 35 ticks at 0.2 give 7.
                            currentCall.interval = (short) (currentCall.errorCode * VP.loopInterval);
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                // offset counts agents that did not end up talking to this
                                // caller. It also rises on the timeout and reject paths below.
                                currentCall.offset++;
                                telecom.LcStopPlayIndex(currentCall.type);
                                notifyAgentRingStop(currentCall);
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机 pr=").append(pr).toString();
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                currentCall.dialCount = 104;
                                telecom.LcStopRing(currentCall.resultCode);
                                currentCall.maxWait = 1114;
                                break;
                            }
                            // channel is the ringing agent's hook, and 1 means picked up. Until
                            // then, the pick-up timeout or a reject (command 21 with loops 2)
                            // moves the caller to the no-answer flow, command 21 with loops 1
                            // moves it to the busy flow, and a pre-picked agent in elseIndex may
                            // take over the call.
                            if (currentCall.channel != 1) {
                                if (++currentCall.errorCode > VP.waitAgentPickUpTimeout / VP.loopInterval
                                        || currentCall.taskId == 21 && currentCall.loops == 2) {
                                    telecom.LcStopPlayIndex(currentCall.type);
                                    telecom.LcStopRing(currentCall.resultCode);
                                    notifyAgentRingStop(currentCall);
                                    if (currentCall.taskId != 21) {
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("坐席未接听").toString();
                                    } else {
                                        currentCall.taskId = -1;
                                        currentCall.loops = -1;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("坐席未接听[拒接]")
                                                .toString();
                                    }
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                            .append(" actionId=").append(currentCall.dialer.getCode()).append(" cmd=")
                                            .append(currentCall.taskId).toString());
                                    currentCall.offset++;
                                    currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getNoAnswerFlowId());
                                    currentCall.dialer = null;
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).append("use new flowId=").append(currentCall.ttsEngine.getFlowId())
                                            .toString());
                                    agentPool.setIdle(currentCall.resultCode, telecom);
                                    currentCall.resultCode = -1;
                                    currentCall.stage = 0;
                                    currentCall.errorCode = 0;
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                    break;
                                }
                                if (currentCall.taskId != 21 || currentCall.loops != 1) {
                                    if (currentCall.elseIndex < 0) {
                                        break;
                                    }
                                    // try to take over the call by the pre-picked agent
                                    int pickResult = agentPool.pickRinging(telecom, currentCall.elseIndex, 1);
                                    // If the takeover succeeds, the ringing agent is freed and the
                                    // call goes on as if the pre-picked agent had answered. On
                                    // failure elseIndex is cleared, so the takeover is tried only
                                    // once.
                                    if (pickResult >= 0) {
                                        notifyAgentRingStop(currentCall);
                                        telecom.LcStopPlayIndex(currentCall.type);
                                        telecom.LcStopRing(currentCall.resultCode);
                                        agentPool.setIdle(currentCall.resultCode, telecom);
                                        currentCall.resultCode = currentCall.elseIndex;
                                        sendPopInfo(currentCall, currentCall.resultCode, agentPool, "1", "0");
                                        currentCall.volume = agentPool.getOperOfCh(currentCall.resultCode);
                                        String flags1 = agentPool.getAreaOfCh(currentCall.resultCode);
                                        if (!flags1.equals("10010101")) {
                                            currentCall.flags = flags1;
                                        }
                                        // A recording with recMode 1 starts on connect, as in step
                                        // 103. It is skipped for ignored agents, channels and
                                        // numbers and outside recording time.
                                        if (VP.recMode == 1 && currentCall.uuid == null && !VP.isIgnoreAgent(currentCall.volume)
                                                && !VP.isIgnoreCh(String.valueOf(currentCall.type))
                                                && !VP.isIgnoreCh(String.valueOf(currentCall.resultCode))
                                                && !PhoneManager.isIgnorePhone(currentCall.callerId)
                                                && WorkTimeChecker.isRecordTime(currentCall.createTime)) {
                                            currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type),
                                                    currentCall.createTime, currentCall.callerId);
                                            int recResult;
                                            if (currentCall.uuid == null) {
                                                recResult = 0;
                                            } else {
                                                recResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L,
                                                        VP.maxRecordTime, 1);
                                            }
                                            if (recResult < 0) {
                                                currentCall.params = new StringBuffer("步骤:")
                                                        .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                        .append(telecom.LcGetLastErr()).toString();
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" ssm recToFile error ").append(currentCall.uuid).append(" ")
                                                        .append(currentCall.params).toString());
                                                currentCall.uuid = null;
                                            }
                                        }
                                        currentCall.elseIndex = -1;
                                        // The operator id is announced (step 125) only when all of
                                        // these hold: TTS is present, the edition is advanced or
                                        // standard or the aa module is present, VP.playOper is
                                        // set, and the operator id is neither null nor 1000.
                                        // Otherwise caller and agent are bridged at once.
                                        if (!LicenseInfo.hasAnyCallType() || !LicenseInfo.hasEnterprise()
                                                && !LicenseInfo.hasPro() && !DefaultCallFlow.hasFeature("aa")
                                                || !VP.playOper || currentCall.volume == null || currentCall.volume.equals("1000")) {
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                            currentCall.errorCode = 0;
                                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                            currentCall.dialCount = 112;
                                            break;
                                        }
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" begin playtext ").append(currentCall.volume).toString());
                                        playText.playOperId(currentCall.type, currentCall.volume);
                                        currentCall.dialCount = 125;
                                        break;
                                    }
                                    currentCall.elseIndex = -1;
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append(" 抢接失败\u3000prePickAgent=")
                                            .append(currentCall.elseIndex).append(" re=").append(pickResult).toString());
                                    break;
                                }
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcStopRing(currentCall.resultCode);
                                notifyAgentRingStop(currentCall);
                                currentCall.taskId = -1;
                                currentCall.loops = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("坐席拒接，转入忙流程")
                                        .toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append(" flowId=").append(currentCall.ttsEngine.getFlowId()).append(" actionId=")
                                        .append(currentCall.dialer.getCode()).append(" cmd=").append(currentCall.taskId).toString());
                                currentCall.offset++;
                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getBusyFlowId());
                                currentCall.dialer = null;
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append("use new flowId=").append(currentCall.ttsEngine.getFlowId()).toString());
                                agentPool.setIdle(currentCall.resultCode, telecom);
                                currentCall.resultCode = -1;
                                currentCall.stage = 0;
                                currentCall.errorCode = 0;
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                break;
                            }
                            // The agent has picked up. For VP.ctype 3 the ringing is not stopped
                            // here.
                            telecom.LcStopPlayIndex(currentCall.type);
                            if (VP.ctype != 3) {
                                telecom.LcStopRing(currentCall.resultCode);
                            }
                            if (VP.recMode == 1 && currentCall.uuid == null && !VP.isIgnoreAgent(currentCall.volume)
                                    && !VP.isIgnoreCh(String.valueOf(currentCall.type))
                                    && !VP.isIgnoreCh(String.valueOf(currentCall.resultCode))
                                    && !PhoneManager.isIgnorePhone(currentCall.callerId)
                                    && WorkTimeChecker.isRecordTime(currentCall.createTime)) {
                                currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type), currentCall.createTime,
                                        currentCall.callerId);
                                int recResult;
                                if (currentCall.uuid == null) {
                                    recResult = 0;
                                } else {
                                    recResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime, 1);
                                }
                                if (recResult < 0) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append(telecom.LcGetLastErr()).toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append(" ssm recToFile error ").append(currentCall.uuid).append(" ")
                                            .append(currentCall.params).toString());
                                    currentCall.uuid = null;
                                }
                            }
                            // The same announce-or-bridge rule applies as for the takeover above.
                            if (!LicenseInfo.hasAnyCallType() || !LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro()
                                    && !DefaultCallFlow.hasFeature("aa") || !VP.playOper || currentCall.volume == null
                                    || currentCall.volume.equals("1000")) {
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                currentCall.errorCode = 0;
                                telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                currentCall.dialCount = 112;
                                break;
                            }
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" begin playtext ")
                                    .append(currentCall.volume).toString());
                            playText.playOperId(currentCall.type, currentCall.volume);
                            currentCall.dialCount = 125;
                            break;
                        }
                    case 114:
                        {
                            // Step 114 collects the caller's keys for the current flow. Line state
                            // 7 hangs up with result 1103. Input is handled only at line state 3
                            // or with VP.ctype 3; otherwise the step waits.
                            if (currentCall.retries != 7) {
                                if (VP.ctype == 3 || currentCall.retries == 3) {
                                    // A flow whose input mode is FlowConfig.MODE_CALL takes its
                                    // key from request.rcode (0 to 9) instead of DTMF. Anything
                                    // outside that range, or a missing request, ends the call with
                                    // result 1135.
                                    if (currentCall.ttsEngine.inputMode != FlowConfig.MODE_CALL) {
                                        if (currentCall.ttsEngine.isInputEnabled()) {
                                            telecom.LcGetDtmfStr(currentCall.type, dtmfBuffer);
                                            int inputLen = dtmfBuffer.ba1Len;
                                            if (VP.ctype == 3 && inputLen > 0) {
                                                // With VP.ctype 3 the prompt is stopped here as soon
                                                // as a key has arrived.
                                                telecom.LcStopPlayIndex(currentCall.type);
                                            }
                                            telecom.LcGetRxDtmfLen(currentCall.type);
                                            // The input timeout restarts whenever the number of
                                            // keys changes, so it counts from the last key press.
                                            if (currentCall.repeat != inputLen) {
                                                currentCall.errorCode = 0;
                                                currentCall.repeat = inputLen;
                                            }
                                            currentCall.recordText = dtmfBuffer.getStr1();
                                            if (loopCount % 3L == 0L) {
                                                if (VP.lang != 0) {
                                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" flow=").append(currentCall.ttsEngine.getFlowId())
                                                            .append("  dtmf=[").append(currentCall.recordText).append("] dtmfLen=")
                                                            .append(inputLen).append(" lastdtmfLen=").append(currentCall.repeat)
                                                            .toString());
                                                } else {
                                                    log.debug(new StringBuffer("呼入,外线通道=")
                                                            .append(currentCall.type).append(",当前流程=")
                                                            .append(currentCall.ttsEngine.getFlowId()).append(",按键=[")
                                                            .append(currentCall.recordText).append("],长度=").append(inputLen)
                                                            .append(",上次长度=").append(currentCall.repeat)
                                                            .toString());
                                                }
                                            }
                                            // Input is complete in three cases. First, input is
                                            // allowed and either VP.extLen keys have arrived or
                                            // the keys match the flow. Second, input is not
                                            // allowed, at least one key has arrived, and the flow
                                            // has no DTMF rule. Third, the same but the flow has a
                                            // DTMF rule and a "#" is among the keys. recordText
                                            // keeps the keys for the key-input targets of step
                                            // 122.
                                            if (currentCall.ttsEngine.hasUserDefTransfer() && (inputLen >= VP.extLen || currentCall.ttsEngine.hasInputAction(currentCall.recordText))
                                                    || !currentCall.ttsEngine.hasUserDefTransfer() && inputLen >= 1 && !currentCall.ttsEngine.hasDtmfRule()
                                                    || !currentCall.ttsEngine.hasUserDefTransfer() && inputLen >= 1 && currentCall.ttsEngine.hasDtmfRule()
                                                    && currentCall.recordText.indexOf("#") != -1) {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" dtmf =").append(currentCall.recordText).toString());
                                                currentCall.ttsText = new StringBuffer(currentCall.ttsText == null ? "" : currentCall.ttsText).append(currentCall.recordText)
                                                        .append(";").toString();
                                                // A key with no matching action ends the call with
                                                // result 2101.
                                                currentCall.dialer = currentCall.ttsEngine.getActionForInput(currentCall.recordText);
                                                if (currentCall.dialer != null) {
                                                    currentCall.dialCount = 122;
                                                    break;
                                                }
                                                currentCall.params = new StringBuffer("步骤:")
                                                        .append(VC.describeState(currentCall.dialCount)).append(" 流程=")
                                                        .append(currentCall.ttsEngine.getFlowId())
                                                        .append(" 未配置执行步骤")
                                                        .toString();
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                        .append(currentCall.params).toString());
                                                currentCall.maxWait = 2101;
                                                currentCall.dialCount = 121;
                                                break;
                                            }
                                        }
                                        // For voice input the input timeout also runs while the
                                        // prompt plays, and it ends with result 1104 after
                                        // getInputTimeout() / VP.loopInterval ticks.
                                        if (currentCall.ttsEngine.isInputOnly() && ++currentCall.errorCode > currentCall.ttsEngine.getInputTimeout() / VP.loopInterval) {
                                            currentCall.dialCount = 121;
                                            currentCall.maxWait = 1104;
                                            break;
                                        }
                                        if (!currentCall.ttsEngine.isVoiceEnabled()) {
                                            break;
                                        }
                                        // VP.debug makes the play count as finished.
                                        int playState = telecom.LcCheckPlay(currentCall.type);
                                        if (VP.debug) {
                                            playState = 1;
                                        }
                                        if (playState <= 0) {
                                            break;
                                        }
                                        // Each finished play counts in stage. While stage is below
                                        // getPlayCount() the prompt is replayed through step 109,
                                        // so with a play count of 2 it plays twice before the wait
                                        // for input begins. Only a result of exactly 1 counts;
                                        // other positive results skip the replay.
                                        if (playState == 1 && ++currentCall.stage < currentCall.ttsEngine.getPlayCount()) {
                                            currentCall.dialCount = 109;
                                            break;
                                        }
                                        // After the last play, a flow with isVoiceNoInput goes
                                        // straight to step 122 with no action chosen, and step 122
                                        // then uses "_other_". Other flows wait out the input
                                        // timeout and then take the timeout action or the
                                        // "_other_" action.
                                        if (!currentCall.ttsEngine.isVoiceNoInput()) {
                                            if (!(++currentCall.errorCode > currentCall.ttsEngine.getInputTimeout() / VP.loopInterval)) {
                                                break;
                                            }
                                            telecom.LcStopPlayIndex(currentCall.type);
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" step:")
                                                    .append(VC.describeState(currentCall.dialCount))
                                                    .append(" timeout noinput,invoke timeout/other input's option")
                                                    .toString());
                                            //从timeout中获取可执行计划或从other's input中取
                                            currentCall.dialer = currentCall.ttsEngine.getTimeoutAction();
                                            // The timeout action takes precedence over "_other_".
                                            // With neither configured the call ends with result
                                            // 1124.
                                            if (currentCall.dialer == null) {
                                                currentCall.dialer = currentCall.ttsEngine.getActionForInput("_other_");
                                            }
                                            if (currentCall.dialer != null) {
                                                currentCall.dialCount = 122;
                                                break;
                                            }
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append("result=1124 流程=").append(currentCall.ttsEngine.getFlowId())
                                                    .append("未配置执行步骤").toString();
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).toString());
                                            currentCall.maxWait = 1124;
                                            currentCall.dialCount = 121;
                                            break;
                                        }
                                        currentCall.dialCount = 122;
                                        break;
                                    }
                                    // modType 0 means rcode is a usable key.
                                    int modType = 0;
                                    if (currentCall.request != null) {
                                        if (currentCall.request.rcode < 0 || currentCall.request.rcode > 9) {
                                            modType = 1;
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("  phone=")
                                                    .append(currentCall.callerId).append(" invalid rcode=")
                                                    .append(currentCall.request.rcode).toString());
                                        } else {
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("  phone=")
                                                    .append(currentCall.callerId).append("  rcode=").append(currentCall.request.rcode)
                                                    .toString());
                                        }
                                    } else {
                                        modType = 1;
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("  phone=")
                                                .append(currentCall.callerId).append(" cmdcr==null!").toString());
                                    }
                                    if (modType == 0) {
                                        telecom.LcStopPlayIndex(currentCall.type);
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        // The key is rcode written as a decimal digit, so 3
                                        // selects the action for "3".
                                        currentCall.dialer = currentCall.ttsEngine.getActionForInput(String.valueOf(currentCall.request.rcode));
                                        if (currentCall.dialer != null) {
                                            currentCall.dialCount = 122;
                                            break;
                                        }
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 流程=").append(currentCall.ttsEngine.getFlowId())
                                                .append(" 未配置执行步骤").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        currentCall.maxWait = 1136;
                                        currentCall.dialCount = 121;
                                        break;
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" 流程=").append(currentCall.ttsEngine.getFlowId())
                                            .append(" 系统故障").toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    currentCall.maxWait = 1135;
                                    currentCall.dialCount = 121;
                                }
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr").append(pr).toString();
                            telecom.LcStopPlayIndex(currentCall.type);
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1103;
                            break;
                        }
                    case 115:
                        if (currentCall.retries == 7 || currentCall.retries == 0) {
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("外线挂机 pr=").append(pr).toString();
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1119;
                            break;
                        }
                        if (telecom.LcCheckPlay(currentCall.type) != 0) {
                            if (currentCall.uuid == null) {
                                currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type), currentCall.createTime,
                                        currentCall.callerId);
                                int recResult;
                                if (currentCall.uuid == null) {
                                    recResult = 0;
                                } else {
                                    recResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime, 1);
                                }
                                if (recResult < 0) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append(telecom.LcGetLastErr()).toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append(" ssm recToFile error ").append(currentCall.uuid).append(currentCall.params)
                                            .toString());
                                    currentCall.uuid = null;
                                }
                            }
                            currentCall.state = 2;
                            //留言也不能无限制
                            if (!(++currentCall.errorCode > VP.maxLeaveMsgTime / VP.loopInterval)) {
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("自动停止录音").toString();
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1121;
                        }
                        break;
                    case 119:
                        if (currentCall.retries == 7 || currentCall.retries == 0) {
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" pendingreason=")
                                    .append(pr).toString());
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1113;
                            currentCall.lastSend = System.currentTimeMillis();
                            break;
                        }
                        if (telecom.LcCheckPlay(currentCall.type) == 0) {
                            // Step 119 waits in the queue while the music plays. allowsSameTarget
                            // decides whether this caller may leave the queue now. Then an agent
                            // is looked up, or an idle autoout line when waitType is outer.
                            if (!channelManager.allowsSameTarget(currentCall)) {
                                break;
                            }
                            if (!currentCall.waitType.equals("outer")) {
                                //非转外线
                                int agentCh2 = -1;
                                agentCh2 = agentPool.getIdleAgent(telecom, currentCall.waitType, currentCall.extra, currentCall.loopCount, true, currentCall.callerId,
                                        currentCall.calledNumber);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" idle agentCh=")
                                        .append(agentCh2).toString());
                                if (agentCh2 < 0) {
                                    // Agent lookup results -2 and -3 take the caller out of the
                                    // queue into the no-answer flow. Any other negative result
                                    // keeps the caller waiting.
                                    if (agentCh2 == -2 || agentCh2 == -3) {
                                        currentCall.lastSend = System.currentTimeMillis();
                                        currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getNoAnswerFlowId());
                                        currentCall.dialer = null;
                                        currentCall.stage = 0;
                                        currentCall.errorCode = 0;
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        telecom.LcStopPlayIndex(currentCall.type);
                                        currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                        break;
                                    }
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" agentCh=")
                                            .append(agentCh2).append(" no idle agent, continue to wait music").toString());
                                    break;
                                }
                                currentCall.step = 2;
                                currentCall.lastSend = System.currentTimeMillis();
                                currentCall.resultCode = agentCh2;
                                currentCall.volume = agentPool.getOperOfCh(currentCall.resultCode);
                                String flags1 = agentPool.getAreaOfCh(currentCall.resultCode);
                                if (!flags1.equals("10010101")) {
                                    currentCall.flags = flags1;
                                }
                                int ans;
                                if (ComUtil.isNumberStrict(currentCall.callerId)) {
                                    ans = telecom.LcStartRingStr(agentCh2, currentCall.callerId);
                                } else {
                                    ans = telecom.LcStartRing(agentCh2);
                                }
                                // Unlike step 122, any nonzero ring result here counts as a
                                // failure and ends the call with result 2108.
                                if (ans != 0) {
                                    telecom.LcHangup(currentCall.type);
                                    currentCall.hangedUp = true;
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append(telecom.LcGetLastErr()).toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 2108;
                                    break;
                                }
                                currentCall.errorCode = 0;
                                //通知正在转接坐席
                                telecom.LcStopPlayIndex(currentCall.type);
                                // The caller hears S_TRANSFER while step 113 waits for the agent.
                                telecom.LcPlayIndexString(currentCall.type, "S_TRANSFER");
                                sendPopInfo(currentCall, currentCall.resultCode, agentPool, "1", "0");
                                currentCall.retryTimes++;
                                currentCall.dialCount = 113;
                                break;
                            }
                            int ch2 = channelManager.getIdleChannel("autoout", currentCall.loopCount, telecom, currentCall.extra);
                            if (ch2 < 0) {
                                break;
                            }
                            currentCall.threadId = ch2;
                            currentCall.fileName = currentCall.extra;
                            if (VP.ctype != 3) {
                                telecom.LcPickup(currentCall.threadId);
                            }
                            currentCall.dialCount = 102;
                            currentCall.lastSend = System.currentTimeMillis();
                            currentCall.step = 2;
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("waitValue=")
                                    .append(currentCall.extra).append(" transfer to outer,will enter  TRK_WAIT_DIAL_TONE")
                                    .toString());
                            break;
                        }
                        // The music has finished, and stage counts the finished rounds. Below
                        // VP.playWaitMusicCnt the caller hears the queue position (steps 120, 148,
                        // 149) and returns here. At the limit the caller goes back to the flow
                        // named by the action. With playWaitMusicCnt 3 the caller leaves after the
                        // third round.
                        if (++currentCall.stage >= VP.playWaitMusicCnt) {
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("无空闲坐席").toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                    .append("  still no idle agent when wait music,goto parent flow ")
                                    .append(" flowId=").append(currentCall.dialer.getFlowId()).append(" actionId=")
                                    .append(currentCall.dialer.getCode()).toString());
                            currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFlowId());
                            currentCall.dialer = null;
                            currentCall.stage = 0;
                            currentCall.errorCode = 0;
                            telecom.LcClearRxDtmfBuf(currentCall.type);
                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                            currentCall.lastSend = System.currentTimeMillis();
                            break;
                        }
                        currentCall.dialCount = 120;
                        break;
                    case 120:
                        {
                            // Step 120 announces the queue position. The text needs playText,
                            // which exists only with TTS.
                            currentCall.step = 3;
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机 pr=").append(pr).toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1112;
                                break;
                            }
                            // Keys are set not to stop play, so they cannot cut the announcement
                            // short.
                            telecom.LcSetDtmfStopPlay(currentCall.type, 0);
                            telecom.LcClearRxDtmfBuf(currentCall.type);
                            int queuePosition = channelManager.countSameTarget(currentCall);
                            if (playText != null) {
                                playText.play(currentCall.type,
                                        new StringBuffer("前面有").append(queuePosition).append("人等待")
                                        .toString(), 1);
                            }
                            currentCall.errorCode = 0;
                            currentCall.dialCount = 148;
                            break;
                        }
                    case 121:
                        {
                            // Step 121 plays the closing prompt and lets step 110 end the call. A
                            // caller already gone (line state 7) is hung up directly. Many error
                            // paths come through here with their result already in maxWait.
                            if (currentCall.retries != 7) {
                                telecom.LcPlayIndexString(currentCall.type, "S_BYE");
                                currentCall.errorCode = 0;
                                currentCall.dialCount = 110;
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 122:
                        // Step 122 runs the flow action held in dialer. Like step 109, it acts
                        // only at line state 3 or with VP.ctype 3.
                        if (currentCall.retries == 7 || currentCall.retries == 0) {
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            telecom.LcStopPlayIndex(currentCall.type);
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1106;
                            break;
                        }
                        if (VP.ctype == 3 || currentCall.retries == 3) {
                            // The two agent flows return the caller to the agent still held in
                            // resultCode. If there is no agent, or the agent is on-hook, the call
                            // ends with result 1140. Only _F_SEND2AGENT_ first sends the collected
                            // data to the agent.
                            if (currentCall.ttsEngine.getFlowId().equals("_F_SEND2AGENT_") || currentCall.ttsEngine.getFlowId().equals("_F_TALK2AGENT_")) {
                                if (currentCall.resultCode == -1 || currentCall.channel == 0) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("坐席挂机或未等待")
                                            .toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).toString());
                                    currentCall.dialCount = 121;
                                    currentCall.maxWait = 1140;
                                    agentPool.setIdle(currentCall.resultCode, telecom);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" result=")
                                            .append(currentCall.maxWait).append(" setIdleAgentCh=").append(currentCall.resultCode)
                                            .toString());
                                    currentCall.resultCode = -1;
                                    break;
                                }
                                if (currentCall.ttsEngine.getFlowId().equals("_F_SEND2AGENT_")) {
                                    //发送给坐席
                                    sendCRPopInfo(currentCall, agentPool);
                                }
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                currentCall.errorCode = 0;
                                if (telecom.LcCheckPlay(currentCall.resultCode) == 0) {
                                    telecom.LcStopPlayIndex(currentCall.resultCode);
                                }
                                telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                currentCall.dialCount = 112;
                                break;
                            }
                            // With no action chosen (dialer null, as after the no-input path of
                            // step 114), the flow's "_other_" action is used. A flow without
                            // execution ends at once with result 1107.
                            if (currentCall.ttsEngine.isExecEnabled()) {
                                if (currentCall.dialer == null) {
                                    currentCall.dialer = currentCall.ttsEngine.getActionForInput("_other_");
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append(" flowAction==null get other's flowAction =").append(currentCall.dialer)
                                            .toString());
                                    if (currentCall.dialer == null) {
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 流程=").append(currentCall.ttsEngine.getFlowId())
                                                .append("未配置执行步骤").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        currentCall.dialCount = 121;
                                        currentCall.maxWait = 2102;
                                        break;
                                    }
                                }
                                // Action types: invoke (targets flow, func and call), rcvdtmf
                                // (message targets and key-input targets), and transfer, the only
                                // type compared ignoring case. Any other type ends with result
                                // 2104.
                                if (!currentCall.dialer.getKind().equals("invoke")) {
                                    if (currentCall.dialer.getKind().equals("rcvdtmf")) {
                                        //处理接收按键逻辑
                                        if (currentCall.dialer.getType().equals("filemsg")
                                                || currentCall.dialer.getType().equals("smsmsg")
                                                || currentCall.dialer.getType().equals("mailmsg")) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append(currentCall.dialer.getType()).toString();
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                                    .append(" actionId=").append(currentCall.dialer.getCode()).toString());
                                            // dispatchMessage returning 0 selects the action's
                                            // success flow, and any other value selects its fail
                                            // flow.
                                            if (dispatchMessage(currentCall.dialer.getType(), currentCall) != 0) {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFailFlowId());
                                            } else {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getSuccessFlowId());
                                            }
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append("use new flowId=")
                                                    .append(currentCall.ttsEngine.getFlowId()).toString());
                                            currentCall.dialer = null;
                                            currentCall.stage = 0;
                                            currentCall.errorCode = 0;
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                            break;
                                        }
                                        if (currentCall.dialer.getType().equals("dtmfid")
                                                || currentCall.dialer.getType().equals("dtmfpwd")
                                                || currentCall.dialer.getType().equals("dtmfdate")
                                                || currentCall.dialer.getType().equals("dtmfmonth2")
                                                || currentCall.dialer.getType().equals("dtmfmonth6")
                                                || currentCall.dialer.getType().equals("dtmfyear")) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append(currentCall.dialer.getType()).toString();
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                                    .append(" actionId=").append(currentCall.dialer.getCode()).toString());
                                            // modType -1 marks invalid input. Only the keys before
                                            // the first "#" count, so "1234#" gives "1234", and
                                            // input without a "#" is invalid. dtmfid and dtmfpwd
                                            // check the length against the action's comment when
                                            // that value is above 0. The date targets use the
                                            // DateHelper checks.
                                            int modType = 0;
                                            String tmpDtmf = "";
                                            if (currentCall.recordText == null) {
                                                modType = -1;
                                            } else {
                                                int pos = currentCall.recordText.indexOf("#");
                                                if (pos != -1) {
                                                    tmpDtmf = currentCall.recordText.substring(0, pos);
                                                }
                                                if (tmpDtmf.length() == 0) {
                                                    modType = -1;
                                                }
                                                if (currentCall.dialer.getType().equals("dtmfid")) {
                                                    int commentInt = currentCall.dialer.getPhoneInt();
                                                    log.debug(new StringBuffer("tmpdtmf=").append(tmpDtmf)
                                                            .append(" commentInt=").append(commentInt).append(" c=")
                                                            .append(currentCall.dialer.getPhone()).append(" fid=")
                                                            .append(currentCall.dialer.getFlowId()).toString());
                                                    if (commentInt > 0 && commentInt != tmpDtmf.length()) {
                                                        modType = -1;
                                                    }
                                                } else if (currentCall.dialer.getType().equals("dtmfpwd")) {
                                                    // ttsText holds the keys collected so far, and
                                                    // clearing it keeps the password keys out of it.
                                                    currentCall.ttsText = "";
                                                    int commentInt = currentCall.dialer.getPhoneInt();
                                                    log.debug(new StringBuffer("tmpdtmf=").append(tmpDtmf)
                                                            .append(" commentInt=").append(commentInt).append(" c=")
                                                            .append(currentCall.dialer.getPhone()).append(" fid=")
                                                            .append(currentCall.dialer.getFlowId()).toString());
                                                    if (commentInt > 0 && commentInt != tmpDtmf.length()) {
                                                        modType = -1;
                                                    }
                                                } else if (currentCall.dialer.getType().equals("dtmfdate")) {
                                                    if (DateHelper.isValidDate8(tmpDtmf) == false) {
                                                        modType = -1;
                                                    }
                                                } else if (currentCall.dialer.getType().equals("dtmfmonth2")) {
                                                    if (DateHelper.isValidMonth2(tmpDtmf) == false) {
                                                        modType = -1;
                                                    }
                                                } else if (currentCall.dialer.getType().equals("dtmfmonth6")) {
                                                    if (DateHelper.isValidMonth6(tmpDtmf) == false) {
                                                        modType = -1;
                                                    }
                                                } else if (currentCall.dialer.getType().equals("dtmfyear")) {
                                                    if (DateHelper.isValidYear4(tmpDtmf) == false) {
                                                        modType = -1;
                                                    }
                                                }
                                            }
                                            if (modType == 0) {
                                                // Valid input is stored under the action's value as
                                                // key. Step 144 reads MCONF_ID and MCONF_PWD from
                                                // here, func_playtts2 reads a named value, and the
                                                // call action copies all of them into the request.
                                                String key = currentCall.dialer.getValue();
                                                if (currentCall.variables == null) {
                                                    currentCall.variables = new HashMap<>();
                                                }
                                                currentCall.variables.put(key, tmpDtmf);
                                            }
                                            if (modType != 0) {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFailFlowId());
                                            } else {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getSuccessFlowId());
                                            }
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append("use new flowId=")
                                                    .append(currentCall.ttsEngine.getFlowId()).toString());
                                            currentCall.dialer = null;
                                            currentCall.stage = 0;
                                            currentCall.errorCode = 0;
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                            break;
                                        }
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("不支持的配置2").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                                .append("actionTarget=").append(currentCall.dialer.getType())
                                                .append(" actionId=").append(currentCall.dialer.getCode()).toString());
                                        currentCall.maxWait = 1138;
                                        currentCall.dialCount = 104;
                                        break;
                                    }
                                    if (!currentCall.dialer.getKind().equalsIgnoreCase("transfer")) {
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("不支持的配置3").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                                .append(" actionId=").append(currentCall.dialer.getCode()).toString());
                                        currentCall.dialCount = 104;
                                        currentCall.maxWait = 2104;
                                        break;
                                    }
                                } else {
                                    //处理设置流程或调用支持流程等逻辑
                                    if (currentCall.dialer.getType().equals("flow")) {
                                        // Target flow switches to the flow named in the action's
                                        // value.
                                        currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getValue());
                                        currentCall.dialer = null;
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                        break;
                                    }
                                    if (!currentCall.dialer.getType().equals("func")) {
                                        if (!currentCall.dialer.getType().equals("call")) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append("不支持的配置1")
                                                    .toString();
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append(" flowId=").append(currentCall.ttsEngine.getFlowId())
                                                    .append(" actionId=").append(currentCall.dialer.getCode()).toString());
                                            currentCall.maxWait = 2103;
                                            currentCall.dialCount = 104;
                                            break;
                                        }
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" 开始ivrcall...").toString());
                                        // Target call sends an IVR request and waits for its
                                        // result in step 133.
                                        String voId = currentCall.dialer.getValue();
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        //保存指令信息
                                        if (currentCall.request != null) {
                                            // The request id joins createTime, the channel, "_"
                                            // and a per-instance sequence: createTime 1000 on
                                            // channel 3 with sequence 5 gives "10003_5". There is
                                            // no separator between time and channel.
                                            currentCall.request.setParameter("_crid_",
                                                    new StringBuffer(String.valueOf(currentCall.createTime))
                                                    .append(String.valueOf(currentCall.type)).append("_")
                                                    .append(String.valueOf(cridSeq++)).toString());
                                            currentCall.request.setParameter("_ifadded_", "false");
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" dtmfhp=")
                                                    .append(currentCall.variables).append(" use cmdcr=")
                                                    .append(currentCall.request.toString()).toString());
                                        } else {
                                            currentCall.request = new CRequest();
                                            currentCall.request.setParameter("_crid_",
                                                    new StringBuffer(String.valueOf(currentCall.createTime))
                                                    .append(String.valueOf(currentCall.type)).append("_")
                                                    .append(String.valueOf(cridSeq++)).toString());
                                            currentCall.request.setParameter("_ch_", String.valueOf(currentCall.type));
                                            currentCall.request.setParameter("_phone_", currentCall.callerId);
                                            currentCall.request.setParameter("_startTime_", String.valueOf(currentCall.createTime));
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" dtmfhp=")
                                                    .append(currentCall.variables).append(" new cmdcr=")
                                                    .append(currentCall.request.toString()).toString());
                                        }
                                        //如果调试状态就不保存参数
                                        if (!VP.debug) {
                                            // Outside debug mode the collected variables go into
                                            // the request and are then cleared, so each call
                                            // action sends only what was entered since the
                                            // previous one. In debug mode they stay, and C_MEB
                                            // carries the channel instead.
                                            if (currentCall.variables == null) {
                                                currentCall.variables = new HashMap<>();
                                            } else {
                                                for (String key : (Set<String>) currentCall.variables.keySet()) {
                                                    currentCall.request.setParameter(key, currentCall.variables.get(key));
                                                }
                                            }
                                            //参数传入命令后就移除了
                                            currentCall.variables.clear();
                                        } else {
                                            currentCall.request.setParameter("C_MEB", String.valueOf(currentCall.type));
                                        }
                                        currentCall.request.setParameter("_vo_id_", voId);
                                        // rcode -100 marks the request as pending, and step 133
                                        // keeps waiting while it stays at that value.
                                        currentCall.request.rcode = -100;
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" add cr ivrserver ").append(ivrSenderServer).toString());
                                        // The flow chosen here from the addRequest result only
                                        // supplies the input timeout that step 133 uses while it
                                        // waits. Step 133 then replaces it with the action's
                                        // success or fail flow, which is why dialer is not cleared
                                        // on this path.
                                        if (ivrSenderServer != null) {
                                            lastResult = ivrSenderServer.addRequest(currentCall.request);
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" add cr r=").append(lastResult).toString());
                                            if (lastResult != 0) {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFailFlowId());
                                            } else {
                                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getSuccessFlowId());
                                            }
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                    .append(currentCall.params).append("use new flowId=")
                                                    .append(currentCall.ttsEngine.getFlowId()).toString());
                                            currentCall.dialCount = 133;
                                            break;
                                        }
                                        // Without an IVR sender the fail flow follows at once,
                                        // without passing step 133.
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" ivrserver不存在").toString());
                                        currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFailFlowId());
                                        currentCall.dialer = null;
                                        currentCall.stage = 0;
                                        currentCall.errorCode = 0;
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                        break;
                                    }
                                    // func values: func_leavemsg records a message (step 115),
                                    // func_fax receives a fax (138), func_call2nd bridges a second
                                    // line (141), func_wait enters the queue (120), and func_mconf
                                    // joins a multi-party conference (144). func_playtts and
                                    // func_playtts2 speak text.
                                    if (currentCall.dialer.getValue().equals("func_leavemsg")) {
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        telecom.LcPlayIndexString(currentCall.type, "S_LEAVEMSG");
                                        currentCall.errorCode = 0;
                                        currentCall.dialCount = 115;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_fax")) {
                                        currentCall.dialCount = 138;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_call2nd")) {
                                        currentCall.dialCount = 141;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_wait")) {
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        // stage and errorCode count the music rounds and ticks of
                                        // steps 119 to 149. lastSend is set to 0 at the start of
                                        // the wait.
                                        currentCall.lastActive = System.currentTimeMillis();
                                        currentCall.lastSend = 0L;
                                        currentCall.dialCount = 120;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_mconf")) {
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        currentCall.dialCount = 144;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_playtts")) {
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        // The TTS text comes from the request parameter TTS, with
                                        // 无数据 when there is no request or no value. That default
                                        // is 3 characters long, so the split branch below, which
                                        // writes to the request, is reached only when a request
                                        // exists.
                                        String ttsTemp = currentCall.request != null ? (String) currentCall.request.getParameter("TTS")
                                                : "无数据";
                                        if (ttsTemp == null) {
                                            ttsTemp = "无数据";
                                        }
                                        if (playText != null) {
                                            // Unless VP.recPlayTTS is set, the recording is paused
                                            // during the speech and restarted in step 134.
                                            if (!VP.recPlayTTS) {
                                                telecom.LcPauseRecToFile(currentCall.type);
                                            }
                                            if (!VP.useMemTTS) {
                                                // long texts are played in parts of 50 characters
                                                if (VP.splitTTS && ttsTemp.length() > 50) {
                                                    // The Substr is stored in the request so that step
                                                    // 157 can fetch the following parts, each time the
                                                    // previous part has finished.
                                                    Substr ttsSubStr = new Substr(ttsTemp);
                                                    currentCall.request.setParameter("ttsSubStr", ttsSubStr);
                                                    String s = ttsSubStr.getStr(50);
                                                    log.debug(new StringBuffer("split tts get s=").append(s).toString());
                                                    playText.play(currentCall.type, s, 1);
                                                    currentCall.dialCount = 157;
                                                    break;
                                                }
                                                playText.play(currentCall.type, ttsTemp, 1);
                                            } else {
                                                // With in-memory TTS, a prepared TtsBuffer stored
                                                // under "ttsbuf" is played as it is. Otherwise the
                                                // text is converted now, within the tick.
                                                TtsBuffer ttsBuf = currentCall.request != null
                                                        ? (TtsBuffer) currentCall.request.getParameter("ttsbuf") : null;
                                                if (ttsBuf == null) {
                                                    log.debug(new StringBuffer("实现转化tts...")
                                                            .append(ttsTemp).toString());
                                                    TtsBuffer newBuf = new TtsBuffer();
                                                    memTts.convert(ttsTemp, newBuf);
                                                    log.debug("实现转化tts...ok");
                                                    memTts.play(currentCall.type, newBuf);
                                                } else {
                                                    memTts.play(currentCall.type, ttsBuf);
                                                }
                                            }
                                            currentCall.dialCount = 134;
                                            break;
                                        }
                                        // Without playText (no TTS) the call ends with result
                                        // 1160.
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 不支持tts").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        currentCall.dialCount = 121;
                                        currentCall.maxWait = 1160;
                                        break;
                                    }
                                    if (currentCall.dialer.getValue().equals("func_playtts2")) {
                                        currentCall.errorCode = 0;
                                        currentCall.stage = 0;
                                        // The action's comment selects the text. A numeric comment
                                        // is spoken as formatted by TtsText. Any other comment
                                        // names a variable collected earlier, and a missing value
                                        // speaks a configuration error text.
                                        String ttsType = currentCall.dialer.getPhone();
                                        String ttsTemp = null;
                                        if (ComUtil.isNumberStrict(ttsType)) {
                                            //指定数字
                                            ttsTemp = TtsText.getTts(ttsType);
                                        } else if (currentCall.variables != null) {
                                            //从map中取值
                                            String tt = (String) currentCall.variables.get(ttsType);
                                            if (tt != null) {
                                                ttsTemp = TtsText.getTts(tt);
                                            } else {
                                                ttsTemp = "流程配置错误需要先设置接收按键";
                                            }
                                        } else {
                                            ttsTemp = "流程配置错误需要先设置接收按键";
                                        }
                                        if (playText != null) {
                                            if (!VP.useMemTTS) {
                                                playText.play(currentCall.type, ttsTemp, 1);
                                            } else {
                                                TtsBuffer ttsBuf = currentCall.request != null
                                                        ? (TtsBuffer) currentCall.request.getParameter("ttsbuf") : null;
                                                if (ttsBuf == null) {
                                                    playText.play(currentCall.type, ttsTemp, 1);
                                                } else {
                                                    memTts.play(currentCall.type, ttsBuf);
                                                }
                                            }
                                            currentCall.dialCount = 134;
                                            break;
                                        }
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" 不支持tts").toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        currentCall.dialCount = 121;
                                        currentCall.maxWait = 1159;
                                        break;
                                    }
                                }
                                //处理转接逻辑
                                currentCall.waitType = currentCall.dialer.getType();
                                // waitType and extra keep the transfer target, so step 119 can use
                                // it if the caller is queued later.
                                currentCall.extra = currentCall.dialer.getValue();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("  waitType=")
                                        .append(currentCall.waitType).append(" waitValue=").append(currentCall.extra).toString());
                                // A caller never overtakes others already waiting for the same
                                // target. If anyone waits, the busy flow follows directly.
                                if (channelManager.countByNumbers(currentCall.waitType, currentCall.extra) <= 0) {
                                    if (!currentCall.waitType.equalsIgnoreCase("outer")) {
                                        //非转外线
                                        currentCall.retryTimes++;
                                        // An agent lookup result of -1 leads to the busy flow and
                                        // counts in dialState. Any other negative result leads to
                                        // the no-answer flow and counts in newStatus.
                                        int agentCh = -1;
                                        boolean jumpout = true;
                                        agentCh = agentPool.getIdleAgent(telecom, currentCall.waitType, currentCall.extra, currentCall.loopCount, jumpout, currentCall.callerId,
                                                currentCall.calledNumber);
                                        if (agentCh >= 0) {
                                            currentCall.resultCode = agentCh;
                                            currentCall.volume = agentPool.getOperOfCh(currentCall.resultCode);
                                            String flags1 = agentPool.getAreaOfCh(currentCall.resultCode);
                                            if (!flags1.equals("10010101")) {
                                                currentCall.flags = flags1;
                                            }
                                            log.debug(new StringBuffer("ch=").append(currentCall.resultCode).append(" oper=")
                                                    .append(currentCall.volume).append(" code_area=").append(currentCall.flags)
                                                    .toString());
                                            if (ComUtil.isNumberStrict(currentCall.callerId)) {
                                                lastResult = telecom.LcStartRingStr(agentCh, currentCall.callerId);
                                            } else {
                                                lastResult = telecom.LcStartRing(agentCh);
                                            }
                                            if (lastResult >= 0) {
                                                currentCall.errorCode = 0;
                                                //通知正在转接坐席
                                                telecom.LcPlayIndexString(currentCall.type, "S_TRANSFER");
                                                sendPopInfo(currentCall, currentCall.resultCode, agentPool, "1", "0");
                                                currentCall.retryTimes++;
                                                currentCall.dialCount = 113;
                                                break;
                                            }
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append(telecom.LcGetLastErr()).toString();
                                            telecom.LcPlayIndexString(currentCall.type, "S_SYSTEM_ERR");
                                            telecom.LcHangup(currentCall.type);
                                            currentCall.hangedUp = true;
                                            currentCall.dialCount = 104;
                                            currentCall.maxWait = 2105;
                                            break;
                                        }
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" no idle agent, agentCh=").append(agentCh)
                                                .append(", goto busy/noanswer/invalid ").append(" flowId=")
                                                .append(currentCall.ttsEngine.getFlowId()).append(" actionId=")
                                                .append(currentCall.dialer.getCode()).toString());
                                        if (agentCh != -1) {
                                            currentCall.newStatus++;
                                            currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getNoAnswerFlowId());
                                        } else {
                                            currentCall.dialState++;
                                            currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getBusyFlowId());
                                        }
                                        currentCall.dialer = null;
                                        currentCall.stage = 0;
                                        currentCall.errorCode = 0;
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                        break;
                                    }
                                    // For a transfer to an outer line the dial number comes from
                                    // resolveOuterOper. Pickup is skipped for VP.ctype 3, and
                                    // step 102 dials.
                                    int ch2 = channelManager.getIdleChannel("autoout", 5, telecom, currentCall.extra);
                                    if (ch2 >= 0) {
                                        currentCall.threadId = ch2;
                                        currentCall.fileName = agentPool.resolveOuterOper(currentCall.waitType, currentCall.extra, currentCall.calledNumber);
                                        if (VP.ctype != 3) {
                                            telecom.LcPickup(currentCall.threadId);
                                        }
                                        currentCall.dialCount = 102;
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                .append(" transfer to outer ch=").append(currentCall.threadId)
                                                .append(",will enter  TRK_WAIT_DIAL_TONE").toString());
                                        break;
                                    }
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                            .append(" 转外线时无空闲外线通道,将使用失败流程 ")
                                            .append(" flowId=").append(currentCall.ttsEngine.getFlowId()).append(" actionId=")
                                            .append(currentCall.dialer.getCode()).toString());
                                    currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getBusyFlowId());
                                    currentCall.dialer = null;
                                    currentCall.stage = 0;
                                    currentCall.errorCode = 0;
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                    break;
                                }
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                        .append(" 已有其它呼入等待no idle agent,goto busy ")
                                        .append(" flowId=").append(currentCall.ttsEngine.getFlowId()).append(" actionId=")
                                        .append(currentCall.dialer.getCode()).toString());
                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getBusyFlowId());
                                currentCall.dialer = null;
                                currentCall.stage = 0;
                                currentCall.errorCode = 0;
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("执行步骤-否").toString();
                            currentCall.maxWait = 1107;
                            currentCall.dialCount = 104;
                        }
                        break;
                    case 123:
                        // Step 123 holds a blocked call, and errorCode was reset to 0 when the
                        // block started. Without pickupAlwaysBlackPhone it waits while the line
                        // still rings (state 2), at most VP.blockTimeBlackPhone / VP.loopInterval
                        // ticks. With it, the answered line is held 4.0 / VP.loopInterval ticks
                        // (40 at 0.1).
                        if (!VP.pickupAlwaysBlackPhone) {
                            if (++currentCall.errorCode > VP.blockTimeBlackPhone / VP.loopInterval) {
                                log.debug("just loop timeout");
                                currentCall.dialCount = 104;
                            }
                            if (currentCall.retries == 2) {
                                break;
                            }
                            log.debug("just loop ring over");
                            currentCall.dialCount = 104;
                            break;
                        }
                        if (!(++currentCall.errorCode > 4.0 / VP.loopInterval)) {
                            break;
                        }
                        log.debug("just loop timeout");
                        currentCall.dialCount = 104;
                        break;
                    case 125:
                        {
                            // Step 125 waits for the operator id announcement to end. Then
                            // S_FORYOU is played, and step 153 bridges once that prompt ends too.
                            // If the agent hangs up first, the call goes to step 121 with result
                            // 1122. If the caller hangs up, step 104 frees the agent.
                            if (currentCall.channel != 0) {
                                if (currentCall.retries != 7) {
                                    if (telecom.LcCheckPlay(currentCall.type) != 0) {
                                        telecom.LcPlayIndexString(currentCall.type, "S_FORYOU");
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        currentCall.errorCode = 0;
                                        currentCall.dialCount = 153;
                                    }
                                    break;
                                }
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" pendingreason=")
                                        .append(pr).toString());
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机 pr=").append(pr).toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .toString());
                                telecom.LcStopPlayIndex(currentCall.type);
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1123;
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("坐席挂机").toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                    .toString());
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1122;
                            agentPool.setIdle(currentCall.resultCode, telecom);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" result=")
                                    .append(currentCall.maxWait).append(" setIdleAgentCh=").append(currentCall.resultCode).toString());
                            currentCall.resultCode = -1;
                            break;
                        }
                    case 126:
                        {
                            // Step 126 starts a safe transfer: the agent talks to the outer line
                            // in threadId while the caller waits. If the caller hangs up, the
                            // agent hears S_CHHANGUP and gets a tone, both lines are dropped, and
                            // the call ends with result 1125.
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                if (VP.ctype != 3) {
                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_CHHANGUP");
                                    telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                    telecom.LcStopPlayIndex(currentCall.type);
                                } else {
                                    telecom.LcStopPlayIndex(currentCall.type);
                                    telecom.LcStopPlayIndex(currentCall.resultCode);
                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_CHHANGUP");
                                }
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                telecom.LcHangup(currentCall.threadId);
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                                currentCall.threadId = -1;
                                telecom.LcSendTone(currentCall.resultCode, 1);
                                agentPool.setIdle(currentCall.resultCode, telecom);
                                currentCall.resultCode = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append(" 远端挂机").toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1125;
                                break;
                            }
                            if (currentCall.channel != 0) {
                                // a number of the form *119*phone or *120*skill selects a remote agent or a skill group
                                int remoteCh = -1;
                                // For "*119*12345", idx1 is 0 and idx2 is 4. The middle part 119
                                // selects a remote agent, and phoneTemp becomes "*12345" with its
                                // leading "*", the same form step 0 passes to getRemoteChByPhone.
                                // For "*120*sales" the skill is "sales". A whole number accepted
                                // by isRemoteOper is itself the remote channel. A middle part that
                                // is not numeric leaves remoteOper at -1, so neither branch
                                // applies.
                                int idx1 = currentCall.fileName.indexOf("*");
                                int idx2 = currentCall.fileName.lastIndexOf("*");
                                if (PhoneManager.isRemoteOper(currentCall.fileName)) {
                                    remoteCh = Integer.valueOf(currentCall.fileName);
                                }
                                log.debug(new StringBuffer("idx1=").append(idx1).append(" idx2=").append(idx2)
                                        .append(" remoteCh=").append(remoteCh).toString());
                                if (idx1 != idx2 && idx1 == 0 || remoteCh > 0) {
                                    int remoteOper = -1;
                                    if (remoteCh < 0) {
                                        try {
                                            remoteOper = Integer.valueOf(currentCall.fileName.substring(1, idx2));
                                        } catch (NumberFormatException e) {
                                            remoteOper = -1;
                                        }
                                    }
                                    if (remoteOper == 119 || remoteCh > 0) {
                                        String phoneTemp = "";
                                        if (remoteOper != 119) {
                                            phoneTemp = PhoneManager.getPhoneByCh(currentCall.fileName);
                                        } else {
                                            phoneTemp = currentCall.fileName.substring(idx2);
                                            remoteCh = PhoneManager.getRemoteChByPhone(phoneTemp);
                                        }
                                        // The remote channel is occupied and kept in endCode, so
                                        // step 104 frees it.
                                        int ch126 = agentPool.pickCh(telecom, remoteCh, 5);
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" remotech=")
                                                .append(remoteCh).append(" ch126=").append(ch126).toString());
                                        // With no remote channel or no free skill agent, the agent
                                        // hears S_INVALID_AGENT and is bridged back to the caller.
                                        // The outer line is freed and the call returns to step
                                        // 112.
                                        if (remoteCh < 0 || ch126 < 0) {
                                            if (VP.ctype != 3) {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                            } else {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcStopPlayIndex(currentCall.resultCode);
                                            }
                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_INVALID_AGENT");
                                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                            telecom.LcHangup(currentCall.threadId);
                                            channelManager.releaseChannel(currentCall.threadId, telecom);
                                            currentCall.threadId = -1;
                                            currentCall.taskId = -1;
                                            currentCall.caseName = null;
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            if (currentCall.resultCode >= 0) {
                                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                            }
                                            currentCall.errorCode = 0;
                                            currentCall.dialCount = 112;
                                            break;
                                        }
                                        currentCall.fileName = phoneTemp;
                                        currentCall.endCode = ch126;
                                    } else if (remoteOper == 120) {
                                        //从技能组获取外线号
                                        String skill = currentCall.fileName.substring(idx2 + 1);
                                        int ch126 = agentPool.getIdleAgent(telecom, "skill", skill, 5, true, currentCall.callerId, currentCall.calledNumber);
                                        log.info(new StringBuffer("callin ch=").append(currentCall.type).append(" skill126=")
                                                .append(skill).append(" ch126=").append(ch126).toString());
                                        if (ch126 < 0) {
                                            if (VP.ctype != 3) {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                            } else {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcStopPlayIndex(currentCall.resultCode);
                                            }
                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_INVALID_AGENT");
                                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                            telecom.LcHangup(currentCall.threadId);
                                            channelManager.releaseChannel(currentCall.threadId, telecom);
                                            currentCall.threadId = -1;
                                            currentCall.taskId = -1;
                                            currentCall.caseName = null;
                                            telecom.LcClearRxDtmfBuf(currentCall.type);
                                            if (currentCall.resultCode >= 0) {
                                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                            }
                                            currentCall.errorCode = 0;
                                            currentCall.dialCount = 112;
                                            break;
                                        }
                                        currentCall.fileName = PhoneManager.getPhoneByoper(String.valueOf(ch126));
                                        currentCall.endCode = ch126;
                                    }
                                    sendPopInfo(currentCall, currentCall.endCode, agentPool, "5", "0");
                                }
                                String sendPhone = PhoneManager.buildFullPhone(currentCall.fileName);
                                currentCall.params = new StringBuffer("transfer safe,dial outch=").append(currentCall.threadId)
                                        .append("...").append(sendPhone).toString();
                                log.info(new StringBuffer("callin ch=").append(currentCall.type).append(" phone= ")
                                        .append(currentCall.callerId).append(" outch=").append(currentCall.threadId)
                                        .append(" transfer safe to [").append(sendPhone).append("]").append(currentCall.params)
                                        .toString());
                                // Success and failure of the dial both go to step 127. A failure
                                // is only logged here, and step 127 reads the dial state.
                                if (telecom.LcAutoDial(currentCall.threadId, sendPhone) != 0) {
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append("phone= ")
                                            .append(currentCall.callerId).append(" transfer safe to [").append(sendPhone).append("]")
                                            .append(telecom.LcGetLastErr()).toString());
                                    currentCall.dialCount = 127;
                                    break;
                                }
                                currentCall.dialCount = 127;
                                break;
                            }
                            if (VP.ctype != 3) {
                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                telecom.LcStopPlayIndex(currentCall.type);
                            } else {
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcStopPlayIndex(currentCall.resultCode);
                            }
                            telecom.LcHangup(currentCall.threadId);
                            channelManager.releaseChannel(currentCall.threadId, telecom);
                            currentCall.threadId = -1;
                            currentCall.maxWait = 1126;
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" result=")
                                    .append(currentCall.maxWait).append(" setIdleAgentCh=").append(currentCall.resultCode).toString());
                            agentPool.setIdle(currentCall.resultCode, telecom);
                            currentCall.resultCode = -1;
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append(" 坐席挂机").toString();
                            currentCall.dialCount = 121;
                            break;
                        }
                    case 127:
                        {
                            // Step 127 supervises the safe transfer. An outer hangup only tells
                            // the agent (S_CH2HANGUP), and the step carries on, so the agent's
                            // command decides what follows.
                            if (currentCall.priority == 7 || currentCall.priority == 0) {
                                log.error(new StringBuffer("callin ch=").append(currentCall.type).append("phone= ")
                                        .append(currentCall.callerId).append(" transfer safe to outerline hangup").toString());
                                if (telecom.LcCheckPlay(currentCall.resultCode) == 0) {
                                    telecom.LcStopPlayIndex(currentCall.resultCode);
                                }
                                telecom.LcPlayIndexString(currentCall.resultCode, "S_CH2HANGUP");
                            }
                            if (currentCall.retries == 7 || currentCall.retries == 0) {
                                //对方挂机
                                if (telecom.LcCheckPlay(currentCall.resultCode) == 0) {
                                    telecom.LcStopPlayIndex(currentCall.resultCode);
                                }
                                telecom.LcPlayIndexString(currentCall.resultCode, "S_CHHANGUP");
                                telecom.LcStopPlayIndex(currentCall.type);
                                if (VP.ctype == 3) {
                                    if (VP.ctype == 3 && currentCall.outerTalkFlag == 1) {
                                        telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                        currentCall.outerTalkFlag = 0;
                                    }
                                } else {
                                    telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                }
                                telecom.LcHangup(currentCall.type);
                                currentCall.hangedUp = true;
                                telecom.LcHangup(currentCall.threadId);
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                                currentCall.threadId = -1;
                                telecom.LcSendTone(currentCall.resultCode, 1);
                                agentPool.setIdle(currentCall.resultCode, telecom);
                                currentCall.resultCode = -1;
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                        .append(" 远端挂机").toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1127;
                                break;
                            }
                            if (currentCall.channel != 0) {
                                int dialState = telecom.LcChkAutoDial(currentCall.threadId);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" outCh=")
                                        .append(currentCall.threadId).append(" dial ").append(currentCall.fileName).append(" cmd=")
                                        .append(currentCall.taskId).append(" state=").append(dialState).append(" ").append(VC.describeAutoDialResult(dialState))
                                        .toString());
                                currentCall.params = VC.describeAutoDialResult(dialState);
                                // While the outer call rings or talks, command 16 sends DTMF on
                                // the outer line. With VP.ctype 3 the agent is bridged to the
                                // outer line once LcIsCalloutFinish reports 1. outerTalkFlag
                                // records that bridge, so it is made once and stopped once.
                                if (dialState == 7 || dialState == 8 || dialState == 9 || dialState == 2 || dialState == 1) {
                                    if (currentCall.taskId == 16) {
                                        //向外线通道发送按键
                                        telecom.LcSendDtmf(currentCall.threadId, currentCall.caseName);
                                        currentCall.taskId = -1;
                                        currentCall.caseName = null;
                                        break;
                                    }
                                    //拨号结束后可以进行会话
                                    if (VP.ctype == 3 && currentCall.outerTalkFlag == 0 && telecom.LcIsCalloutFinish(currentCall.threadId) == 1) {
                                        telecom.LcTalkWithEx(currentCall.resultCode, VP.talkVolume, currentCall.threadId, VP.talkVolume);
                                        currentCall.outerTalkFlag = 1;
                                    }
                                }
                                // Command 6 hands the caller to the outer line and frees the
                                // agent. Command 7 returns the caller to the agent and drops the
                                // outer line. Command 17 joins caller, agent and outer line in one
                                // conference (step 146); each join runs only if the previous one
                                // returned 0, and any failure frees the group.
                                if (currentCall.taskId != 6) {
                                    if (currentCall.taskId != 7) {
                                        if (currentCall.taskId == 17) {
                                            currentCall.taskId = -1;
                                            currentCall.caseName = null;
                                            currentCall.charset = telecom.LcCreateConfGroup(3, 3, 3, -1);
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" a confId=").append(currentCall.charset).append(" created!")
                                                    .toString());
                                            if (currentCall.charset >= 0) {
                                                telecom.LcStopPlayIndex(currentCall.type);
                                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                                int res = -1;
                                                int res1 = -1;
                                                int res2 = -1;
                                                res = telecom.LcJoinConfGroup(currentCall.charset, currentCall.type, 0, 3, 0, 1);
                                                if (res == 0) {
                                                    res1 = telecom.LcJoinConfGroup(currentCall.charset, currentCall.resultCode, 0, 3, 0, 1);
                                                }
                                                if (res1 == 0) {
                                                    res2 = telecom.LcJoinConfGroup(currentCall.charset, currentCall.threadId, 0, 3, 0, 1);
                                                }
                                                if (res == -1 || res1 == -1 || res2 == -1) {
                                                    telecom.LcFreeConfGroup(currentCall.charset);
                                                    currentCall.charset = -1;
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount)).append(" ")
                                                            .append("会议加入失败")
                                                            .append(telecom.LcGetLastErr()).toString();
                                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" agentCh=").append(currentCall.resultCode).append(" outCh=")
                                                            .append(currentCall.threadId).append(currentCall.params).toString());
                                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_SYSTEM_ERR");
                                                    telecom.LcTalkWithEx(currentCall.resultCode, VP.talkVolumeAgent, currentCall.threadId,
                                                            VP.talkVolume);
                                                    telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                                    break;
                                                }
                                                currentCall.dialCount = 146;
                                                break;
                                            }
                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_SYSTEM_ERR");
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append("会议创建失败")
                                                    .append(telecom.LcGetLastErr()).toString();
                                            break;
                                        }
                                    } else {
                                        if (VP.ctype != 3) {
                                            telecom.LcStopPlayIndex(currentCall.type);
                                            telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                        } else {
                                            telecom.LcStopPlayIndex(currentCall.type);
                                            telecom.LcStopPlayIndex(currentCall.resultCode);
                                            if (currentCall.outerTalkFlag == 1) {
                                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                            }
                                            currentCall.outerTalkFlag = 0;
                                        }
                                        telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                        telecom.LcHangup(currentCall.threadId);
                                        channelManager.releaseChannel(currentCall.threadId, telecom);
                                        currentCall.threadId = -1;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append(" callouter safereturn").toString();
                                    }
                                } else {
                                    if (VP.ctype != 3) {
                                        telecom.LcStopPlayIndex(currentCall.type);
                                        telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                    } else {
                                        telecom.LcStopPlayIndex(currentCall.type);
                                        telecom.LcStopPlayIndex(currentCall.resultCode);
                                        if (currentCall.outerTalkFlag == 1) {
                                            telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                        }
                                        currentCall.outerTalkFlag = 0;
                                    }
                                    telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.threadId, VP.talkVolume);
                                    telecom.LcSendTone(currentCall.resultCode, 1);
                                    agentPool.setIdle(currentCall.resultCode, telecom);
                                    currentCall.resultCode = -1;
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append(" callouter safetalk").toString();
                                }
                                // After commands 6 and 7, supervision moves to step 112, which
                                // then watches whichever leg is left.
                                if (currentCall.taskId == 6 || currentCall.taskId == 7) {
                                    currentCall.taskId = -1;
                                    currentCall.caseName = null;
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    if (currentCall.resultCode >= 0) {
                                        telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                    }
                                    currentCall.errorCode = 0;
                                    currentCall.dialCount = 112;
                                }
                                break;
                            }
                            // The agent has hung up during the safe transfer. Everything is
                            // dropped, and the call ends through step 121 with result 1128.
                            if (VP.ctype != 3) {
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                            } else {
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcStopPlayIndex(currentCall.resultCode);
                                if (currentCall.outerTalkFlag == 1) {
                                    telecom.LcStopTalkWith(currentCall.resultCode, currentCall.threadId);
                                    currentCall.outerTalkFlag = 0;
                                }
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcHangup(currentCall.threadId);
                            channelManager.releaseChannel(currentCall.threadId, telecom);
                            currentCall.threadId = -1;
                            currentCall.maxWait = 1128;
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" result=")
                                    .append(currentCall.maxWait).append(" setIdleAgentCh=").append(currentCall.resultCode).toString());
                            agentPool.setIdle(currentCall.resultCode, telecom);
                            currentCall.resultCode = -1;
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append(" 坐席挂机").toString();
                            currentCall.dialCount = 121;
                            break;
                        }
                    case 129:
                        {
                            // Step 129 starts the satisfaction survey after the agent has hung up,
                            // and step 130 waits for the key.
                            if (currentCall.retries != 7) {
                                //放满意度提示音
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                telecom.LcPlayIndexString(currentCall.type, "S_SATIS");
                                currentCall.errorCode = 0;
                                currentCall.dialCount = 130;
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("满意度 pr=").append(pr).toString();
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.maxWait = 1130;
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 130:
                        {
                            if (currentCall.retries != 7) {
                                telecom.LcGetDtmfStr(currentCall.type, dtmfBuffer);
                                dtmfLen = dtmfBuffer.ba1Len;
                                dtmfTemp = dtmfBuffer.getStr1();
                                // With no key yet, the call ends after 45.0 / VP.loopInterval
                                // ticks with result 1133 (450 at 0.1). A negative length keeps
                                // waiting without counting. Any key ends the call with result 1132
                                // and the code from toSatisfactionCode.
                                if (dtmfLen <= 0) {
                                    if (dtmfLen != 0) {
                                        break;
                                    }
                                    if (!(++currentCall.errorCode > 45.0 / VP.loopInterval)) {
                                        break;
                                    }
                                    telecom.LcHangup(currentCall.type);
                                    currentCall.hangedUp = true;
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1133;
                                    break;
                                }
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" satis  dtmf=[")
                                        .append(dtmfTemp).append("] dtmfLen=").append(dtmfLen).toString());
                                currentCall.unit = toSatisfactionCode(dtmfTemp);
                                currentCall.dialCount = 121;
                                currentCall.maxWait = 1132;
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("满意度检查 pr=").append(pr).toString();
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1131;
                            break;
                        }
                    case 133:
                        {
                            // Step 133 waits for the IVR result. rcode -1 or a missing request
                            // selects the fail flow. -100 keeps waiting until the flow's input
                            // timeout and then selects the fail flow. Any other value selects the
                            // success flow.
                            if (currentCall.retries != 7) {
                                if (currentCall.request != null && currentCall.request.rcode != -1 && (currentCall.request.rcode != -100
                                        || !(++currentCall.errorCode > currentCall.ttsEngine.getInputTimeout() / VP.loopInterval))) {
                                    if (currentCall.request.rcode != -100) {
                                        currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getSuccessFlowId());
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).append("use new flowId=").append(currentCall.ttsEngine.getFlowId())
                                                .toString());
                                        currentCall.dialer = null;
                                        currentCall.stage = 0;
                                        currentCall.errorCode = 0;
                                        telecom.LcClearRxDtmfBuf(currentCall.type);
                                        currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                    }
                                    break;
                                }
                                if (currentCall.request != null) {
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" rcode=").append(currentCall.request.rcode)
                                            .append(" 系统故障").toString());
                                }
                                currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getFailFlowId());
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append("use new flowId=").append(currentCall.ttsEngine.getFlowId()).toString());
                                currentCall.dialer = null;
                                currentCall.stage = 0;
                                currentCall.errorCode = 0;
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" pendingreason=")
                                    .append(pr).toString());
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1134;
                            break;
                        }
                    case 134:
                        {
                            // Step 134 waits for the speech to end, restarts the recording paused
                            // in step 122, and goes on with the action's success flow. A hangup
                            // here goes through step 121, not straight to 104.
                            if (currentCall.retries != 7) {
                                if (telecom.LcCheckPlay(currentCall.type) != 0) {
                                    //放音结束
                                    if (!VP.recPlayTTS) {
                                        telecom.LcRestartRecToFile(currentCall.type);
                                    }
                                    currentCall.ttsEngine = new FlowConfig(currentCall.dialer.getSuccessFlowId());
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).append("use new flowId=").append(currentCall.ttsEngine.getFlowId())
                                            .toString());
                                    currentCall.dialer = null;
                                    currentCall.stage = 0;
                                    currentCall.errorCode = 0;
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    currentCall.dialCount = currentCall.ttsEngine.getPromptType();
                                }
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" pendingreason=")
                                    .append(pr).toString());
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1137;
                            break;
                        }
                    case 135:
                        {
                            if (currentCall.channel != 0) {
                                if (currentCall.retries != 7) {
                                    // Step 135 waits for the conference agent in zone to pick up
                                    // (hook 1), within VP.waitAgentPickUpTimeout / VP.loopInterval
                                    // ticks. gateway 1 (command 1) plays no prompts and joins zone
                                    // with a different join mode. If the agent or the caller hangs
                                    // up meanwhile, the ringing stops and step 112 handles the
                                    // hangup; step 104 then frees zone.
                                    if (telecom.LcGetHookState(currentCall.zone) != 1) {
                                        if (!(++currentCall.errorCode > VP.waitAgentPickUpTimeout / VP.loopInterval)) {
                                            break;
                                        }
                                        telecom.LcStopRing(currentCall.zone);
                                        // A timeout frees the conference agent, and the caller and
                                        // agent stay in step 112.
                                        if (currentCall.gateway != 1) {
                                            if (VP.ctype != 3) {
                                                telecom.LcPlayIndexString(currentCall.resultCode, "S_INVALID_AGENT");
                                            } else {
                                                telecom.LcPlayConfIndexString(currentCall.charset, "S_INVALID_AGENT");
                                            }
                                        }
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("会议,坐席未提机")
                                                .toString();
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                                .append(currentCall.params).toString());
                                        agentPool.setIdle(currentCall.zone, telecom);
                                        currentCall.zone = -1;
                                        currentCall.dialCount = 112;
                                        break;
                                    }
                                    //会议呼叫坐席成功
                                    if (VP.ctype != 3) {
                                        telecom.LcStopRing(currentCall.zone);
                                    }
                                    // The conference group id is kept in charset, and step 104
                                    // frees it if it is still held.
                                    currentCall.charset = telecom.LcCreateConfGroup(3, 3, 3, -1);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" a confId=")
                                            .append(currentCall.charset).append(" created!").toString());
                                    if (currentCall.charset >= 0) {
                                        telecom.LcStopTalkWith(currentCall.type, currentCall.resultCode);
                                        int res = -1;
                                        int res1 = -1;
                                        int res2 = -1;
                                        res = telecom.LcJoinConfGroup(currentCall.charset, currentCall.type, 0, 3, 0, 1);
                                        if (res == 0) {
                                            res1 = telecom.LcJoinConfGroup(currentCall.charset, currentCall.resultCode, 0, 3, 0, 1);
                                        }
                                        if (res1 == 0) {
                                            if (currentCall.gateway != 1) {
                                                res2 = telecom.LcJoinConfGroup(currentCall.charset, currentCall.zone, 0, 3, 0, 1);
                                            } else {
                                                res2 = telecom.LcJoinConfGroup(currentCall.charset, currentCall.zone, 2, 3, 0, 1);
                                            }
                                        }
                                        // Any failed join frees the group, releases the conference
                                        // agent and bridges caller and agent again.
                                        if (res == -1 || res1 == -1 || res2 == -1) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append("会议加入失败")
                                                    .append(telecom.LcGetLastErr()).toString();
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" agentCh=").append(currentCall.resultCode).append(" confAgentCh=")
                                                    .append(currentCall.zone).append(currentCall.params).toString());
                                            if (currentCall.gateway != 1) {
                                                if (VP.ctype != 3) {
                                                    telecom.LcPlayIndexString(currentCall.resultCode, "S_SYSTEM_ERR");
                                                } else {
                                                    telecom.LcPlayConfIndexString(currentCall.charset, "S_SYSTEM_ERR");
                                                }
                                            }
                                            telecom.LcFreeConfGroup(currentCall.charset);
                                            currentCall.charset = -1;
                                            telecom.LcSendTone(currentCall.zone, 1);
                                            agentPool.setIdle(currentCall.zone, telecom);
                                            currentCall.zone = -1;
                                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                            currentCall.dialCount = 112;
                                            break;
                                        }
                                        if (currentCall.gateway != 1) {
                                            if (VP.ctype != 3) {
                                                telecom.LcPlayIndexString(currentCall.resultCode, "S_CONF_STARTED");
                                            } else {
                                                telecom.LcPlayConfIndexString(currentCall.charset, "S_CONF_STARTED");
                                            }
                                        }
                                        currentCall.dialCount = 136;
                                        break;
                                    }
                                    if (currentCall.gateway != 1) {
                                        telecom.LcPlayIndexString(currentCall.resultCode, "S_SYSTEM_ERR");
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("会议创建失败")
                                            .append(telecom.LcGetLastErr()).toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" setIdleAgent=")
                                            .append(currentCall.zone).append(currentCall.params).toString());
                                    telecom.LcSendTone(currentCall.zone, 1);
                                    agentPool.setIdle(currentCall.zone, telecom);
                                    currentCall.zone = -1;
                                    currentCall.dialCount = 112;
                                    break;
                                }
                                telecom.LcStopRing(currentCall.zone);
                                currentCall.dialCount = 112;
                                break;
                            }
                            telecom.LcStopRing(currentCall.zone);
                            currentCall.dialCount = 112;
                            break;
                        }
                    case 136:
                        {
                            // Step 136 runs the conference. It ends when the third agent's hook
                            // reads 0, and caller and agent are then bridged again. If the main
                            // agent or the caller hangs up, the group is freed and step 112
                            // handles the rest.
                            if (currentCall.channel != 0) {
                                if (currentCall.retries != 7) {
                                    if (telecom.LcGetHookState(currentCall.zone) != 0) {
                                        break;
                                    }
                                    //会议对方坐席挂机
                                    if (currentCall.gateway != 1) {
                                        if (VP.ctype != 3) {
                                            telecom.LcPlayIndexString(currentCall.resultCode, "S_AGENT_EXIT");
                                        } else {
                                            telecom.LcPlayConfIndexString(currentCall.charset, "S_AGENT_EXIT");
                                        }
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ")
                                            .append("会议,对方坐席挂机 confId=")
                                            .append(currentCall.charset).toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" setIdleAgent=")
                                            .append(currentCall.zone).append(currentCall.params).toString());
                                    telecom.LcSendTone(currentCall.zone, 1);
                                    agentPool.setIdle(currentCall.zone, telecom);
                                    currentCall.zone = -1;
                                    telecom.LcFreeConfGroup(currentCall.charset);
                                    currentCall.charset = -1;
                                    telecom.LcClearRxDtmfBuf(currentCall.type);
                                    telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                    currentCall.errorCode = 0;
                                    telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                    currentCall.dialCount = 112;
                                    break;
                                }
                                telecom.LcFreeConfGroup(currentCall.charset);
                                currentCall.charset = -1;
                                currentCall.dialCount = 112;
                                break;
                            }
                            telecom.LcFreeConfGroup(currentCall.charset);
                            currentCall.charset = -1;
                            currentCall.dialCount = 112;
                            break;
                        }
                    case 137:
                        {
                            // Step 137 holds both parties (command 3). Every 1.0 / VP.loopInterval
                            // ticks the music is restarted on each side where it has stopped.
                            // Command 15 resumes the talk.
                            if (currentCall.channel != 0) {
                                if (currentCall.retries == 7 || currentCall.retries == 0) {
                                    telecom.LcStopPlayIndex(currentCall.type);
                                    telecom.LcStopPlayIndex(currentCall.resultCode);
                                    int pr = telecom.LcGetPendingReason(currentCall.type);
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("远端挂机").append(" pr=").append(pr)
                                            .toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ")
                                            .append(currentCall.params).append(" pr=").append(pr).toString());
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1143;
                                    break;
                                }
                                if (++currentCall.errorCode > 1.0 / VP.loopInterval) {
                                    if (!telecom.isPlaying(currentCall.type)) {
                                        telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC");
                                    }
                                    if (!telecom.isPlaying(currentCall.resultCode)) {
                                        telecom.LcPlayIndexString(currentCall.resultCode, "S_WAITMUSIC");
                                    }
                                    currentCall.errorCode = 0;
                                }
                                if (currentCall.taskId != 15) {
                                    break;
                                }
                                telecom.LcStopPlayIndex(currentCall.type);
                                telecom.LcStopPlayIndex(currentCall.resultCode);
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                                currentCall.errorCode = 0;
                                telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                                currentCall.dialCount = 112;
                                currentCall.taskId = -1;
                                currentCall.caseName = null;
                                break;
                            }
                            telecom.LcStopPlayIndex(currentCall.type);
                            telecom.LcStopPlayIndex(currentCall.resultCode);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("坐席挂机").toString();
                            agentPool.setIdle(currentCall.resultCode, telecom);
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1142;
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" result=")
                                    .append(currentCall.maxWait).append(" setIdleAgentCh=").append(currentCall.resultCode).toString());
                            currentCall.resultCode = -1;
                            break;
                        }
                    case 138:
                        {
                            // Step 138 connects the caller to an idle fax channel and starts
                            // receiving. With no fax channel, step 140 plays S_NO_FAXCH.
                            int faxCh = faxPool.acquireIdle(12, telecom);
                            if (faxCh >= 0) {
                                currentCall.ivrStatus = faxCh;
                                faxInfo = faxPool.findByChannel(currentCall.ivrStatus);
                                // faxInfo is stored in the request under "oneFCh" so step 104 can
                                // fill in and send the fax record. Its level 139 makes step 104
                                // unbridge the fax channel. dialCount is set to 139 before
                                // receiving starts and is changed to 104 if the start fails.
                                if (telecom.LcTalkWith(currentCall.type, currentCall.ivrStatus) == 0) {
                                    faxInfo.level = 139;
                                    if (currentCall.request == null) {
                                        currentCall.request = new CRequest();
                                    }
                                    faxInfo.text = currentCall.callerId;
                                    currentCall.request.setParameter("oneFCh", faxInfo);
                                    currentCall.dialCount = 139;
                                    currentCall.errorCode = 0;
                                    telecom.LcFaxSetMaxSpeed(VP.faxSpeed);
                                    String faxFileName = VoiceFileHelper.buildFaxFilename(currentCall.type, currentCall.createTime, currentCall.callerId);
                                    // A result other than -1 means receiving has started.
                                    if (telecom.LcFaxStartReceive(currentCall.ivrStatus, faxFileName) != -1) {
                                        faxInfo.extra = faxFileName;
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                                .append(currentCall.callerId).append(" rcv fax file=").append(faxFileName).toString());
                                        break;
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("开始接收失败")
                                            .append(telecom.LcGetLastErr()).toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1146;
                                    break;
                                }
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("通道连接失败").append(telecom.LcGetLastErr())
                                        .toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                        .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1145;
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("无空闲传真通道").toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                    .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                            currentCall.dialCount = 140;
                            currentCall.maxWait = 1144;
                            break;
                        }
                    case 139:
                        {
                            if (currentCall.retries != 7) {
                                // Step 139 polls the fax until VP.faxMaxTotalTime /
                                // VP.loopInterval ticks have passed (result 1154). The result
                                // texts show how LcFaxCheckEnd is read: 0 still receiving, 1 fax
                                // received (1174), 2 failed, 3 keeps going, -1 end state
                                // unreadable (1153); any other value keeps polling. priority 1 on
                                // faxInfo makes step 104 queue the fax record.
                                if (!(++currentCall.errorCode > VP.faxMaxTotalTime / VP.loopInterval)) {
                                    faxInfo = (ChannelStatus) currentCall.request.getParameter("oneFCh");
                                    faxInfo.count = telecom.LcFaxGetPages(currentCall.ivrStatus);
                                    faxInfo.retries = telecom.LcFaxGetRcvBytes(currentCall.ivrStatus);
                                    telecom.LcFaxGetID(currentCall.ivrStatus, dtmfBuffer);
                                    faxInfo.code = dtmfBuffer.getStr1();
                                    faxInfo.group = telecom.LcGetChState(currentCall.ivrStatus);
                                    int checkEnd = telecom.LcFaxCheckEnd(currentCall.ivrStatus);
                                    faxInfo.timeout = checkEnd;
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" checkend=").append(checkEnd).append("id=")
                                            .append(faxInfo.code).append(" page=").append(faxInfo.count).append(" bytes=")
                                            .append(faxInfo.retries).toString());
                                    if (checkEnd != 0) {
                                        if (checkEnd != 1) {
                                            if (checkEnd != 2) {
                                                if (checkEnd != 3) {
                                                    if (checkEnd != -1) {
                                                        break;
                                                    }
                                                    telecom.LcFaxStop(currentCall.ivrStatus);
                                                    currentCall.params = new StringBuffer("步骤:")
                                                            .append(VC.describeState(currentCall.dialCount))
                                                            .append(" 取结束状态失败")
                                                            .toString();
                                                    log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                            .append(" phone=").append(currentCall.callerId).append(" msg=")
                                                            .append(currentCall.params).append(telecom.LcGetLastErr()).toString());
                                                    currentCall.maxWait = 1153;
                                                    currentCall.dialCount = 104;
                                                    break;
                                                }
                                                faxInfo.priority = 1;
                                                // With end state 3, tone result 2 stops the fax with
                                                // result 1152.
                                                if (telecom.LcGetToneAnalyzeResult(currentCall.type) != 2) {
                                                    break;
                                                }
                                                telecom.LcFaxStop(currentCall.ivrStatus);
                                                currentCall.dialCount = 104;
                                                currentCall.maxWait = 1152;
                                                break;
                                            }
                                            // A failed fax is classed by what arrived: any pages
                                            // or bytes give result 1149, no start key seen gives
                                            // 1151, and otherwise the result is 1150.
                                            if (faxInfo.count > 0 || faxInfo.retries > 0) {
                                                currentCall.params = new StringBuffer("步骤:")
                                                        .append(VC.describeState(currentCall.dialCount))
                                                        .append(" 发送文件过程中失败")
                                                        .toString();
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" phone=").append(currentCall.callerId).append(" msg=")
                                                        .append(currentCall.params).toString());
                                                currentCall.maxWait = 1149;
                                            } else if (faxInfo.rate != 1) {
                                                currentCall.params = new StringBuffer("步骤:")
                                                        .append(VC.describeState(currentCall.dialCount))
                                                        .append(" 超时对方未按开始键")
                                                        .toString();
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" phone=").append(currentCall.callerId).append(" msg=")
                                                        .append(currentCall.params).toString());
                                                currentCall.maxWait = 1151;
                                            } else {
                                                currentCall.params = new StringBuffer("步骤:")
                                                        .append(VC.describeState(currentCall.dialCount))
                                                        .append(" 握手过程中失败")
                                                        .toString();
                                                log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                        .append(" phone=").append(currentCall.callerId).append(" msg=")
                                                        .append(currentCall.params).toString());
                                                currentCall.maxWait = 1150;
                                            }
                                            currentCall.dialCount = 104;
                                            break;
                                        }
                                        currentCall.dialCount = 104;
                                        faxInfo.priority = 1;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append("收到传真").toString();
                                        currentCall.maxWait = 1174;
                                        break;
                                    }
                                    // While receiving, tone result 2 stops the fax with result
                                    // 1148, and 8 is noted as the start key, which the failure
                                    // classing above uses.
                                    int toneResult = telecom.LcGetToneAnalyzeResult(currentCall.type);
                                    if (toneResult != 2) {
                                        if (toneResult != 8) {
                                            break;
                                        }
                                        faxInfo.rate = 1;
                                        break;
                                    }
                                    telecom.LcFaxStop(currentCall.ivrStatus);
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1148;
                                    break;
                                }
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("传真接收超时").toString();
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                        .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                telecom.LcFaxStop(currentCall.ivrStatus);
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1154;
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                    .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                            telecom.LcFaxStop(currentCall.ivrStatus);
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1147;
                            break;
                        }
                    case 140:
                        {
                            if (currentCall.retries != 7) {
                                telecom.LcPlayIndexString(currentCall.type, "S_NO_FAXCH");
                                currentCall.dialCount = 110;
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 141:
                        {
                            // Step 141 bridges the caller to an idle second line with the prompt
                            // S_INPUT_CALL2ND. Step 142 keeps the bridge until either side hangs
                            // up. With no line free, step 143 plays S_NO_CALL2NDCH.
                            int ch3 = channelManager.getIdleChannel(String.valueOf(currentCall.type), 13, telecom, "");
                            if (ch3 >= 0) {
                                currentCall.threadId = ch3;
                                int res = 0;
                                if (VP.ctype != 3) {
                                    res = telecom.LcPickup(currentCall.threadId);
                                }
                                int res2 = telecom.LcTalkWith(currentCall.type, currentCall.threadId);
                                if (res != 0 || res2 != 0) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("通道连接失败")
                                            .append(telecom.LcGetLastErr()).append(" rpick=").append(res).toString();
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1156;
                                    break;
                                }
                                //放入等待调入提示音
                                telecom.LcSetDtmfStopPlay(currentCall.type, 1);
                                telecom.LcClearRxDtmfBuf(currentCall.type);
                                telecom.LcPlayIndexString(currentCall.type, "S_INPUT_CALL2ND");
                                currentCall.dialCount = 142;
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("二次外呼通道").toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                    .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                            currentCall.dialCount = 143;
                            currentCall.maxWait = 1155;
                            break;
                        }
                    case 142:
                        {
                            // Only state 7 counts as a hangup here, not 0. The keys sent during
                            // the bridge are added to ttsText on both hangup paths.
                            if (currentCall.priority != 7) {
                                if (currentCall.retries != 7) {
                                    break;
                                }
                                int pr = telecom.LcGetPendingReason(currentCall.type);
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("远端挂机 pr=").append(pr).toString();
                                telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                                log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                        .append(" pr=").append(pr).toString());
                                telecom.LcHangup(currentCall.threadId);
                                channelManager.releaseChannel(currentCall.threadId, telecom);
                                currentCall.threadId = -1;
                                telecom.LcGetDtmfStr(currentCall.type, dtmfBuffer);
                                currentCall.ttsText = new StringBuffer(currentCall.ttsText == null ? "" : currentCall.ttsText).append(dtmfBuffer.getStr1()).append(";").toString();
                                currentCall.dialCount = 104;
                                currentCall.maxWait = 1158;
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.threadId);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("外部号码挂机 pr=").append(pr).toString();
                            telecom.LcStopTalkWith(currentCall.type, currentCall.threadId);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                    .append(" pr=").append(pr).toString());
                            telecom.LcHangup(currentCall.threadId);
                            channelManager.releaseChannel(currentCall.threadId, telecom);
                            currentCall.threadId = -1;
                            telecom.LcGetDtmfStr(currentCall.type, dtmfBuffer);
                            currentCall.ttsText = new StringBuffer(currentCall.ttsText == null ? "" : currentCall.ttsText).append(dtmfBuffer.getStr1()).append(";").toString();
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1157;
                            break;
                        }
                    case 143:
                        {
                            if (currentCall.retries != 7) {
                                telecom.LcPlayIndexString(currentCall.type, "S_NO_CALL2NDCH");
                                currentCall.dialCount = 110;
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 144:
                        {
                            // Step 144 joins a multi-party conference named by the variables
                            // MCONF_ID and MCONF_PWD, which earlier key-input actions must have
                            // stored. A known conference id is joined. Otherwise a group is
                            // created and registered under the id. queue keeps the group, so step
                            // 104 leaves it and releases the id.
                            if (currentCall.variables != null) {
                                String mid = (String) currentCall.variables.get("MCONF_ID");
                                String mpassword = (String) currentCall.variables.get("MCONF_PWD");
                                if (mid == null || mpassword == null) {
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("会议信息输入错").toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                    telecom.LcPlayIndexString(currentCall.type, "MCONF_ID_ERR");
                                    currentCall.dialCount = 110;
                                    currentCall.maxWait = 1162;
                                    break;
                                }
                                // A failed authentication plays MCONF_CHECK_ERR and ends through
                                // step 110 with result 1163.
                                if (MconfManager.authenticate(mid, mpassword)) {
                                    //增加录音
                                    if (currentCall.uuid == null && VP.recMode == 1 && WorkTimeChecker.isRecordTime(currentCall.createTime)) {
                                        currentCall.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(currentCall.type), currentCall.createTime,
                                                currentCall.callerId);
                                        int recResult;
                                        if (currentCall.uuid == null) {
                                            recResult = 0;
                                        } else {
                                            recResult = telecom.LcRecToFile(currentCall.type, currentCall.uuid, -1, 0L, 0L, VP.maxRecordTime,
                                                    1);
                                        }
                                        if (recResult < 0) {
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append(telecom.LcGetLastErr()).toString();
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" ssm recToFile error ").append(currentCall.uuid)
                                                    .append(currentCall.params).toString());
                                            currentCall.uuid = null;
                                        }
                                    }
                                    // getMconfId returns -1 when no group exists yet for this id.
                                    currentCall.queue = MconfManager.getMconfId(mid);
                                    if (currentCall.queue != -1) {
                                        //开始加入会议
                                        if (telecom.LcJoinConfGroup(currentCall.queue, currentCall.type, 0, 3, 0, 1) < 0) {
                                            currentCall.queue = -1;
                                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                    .append(" ").append("会议加入失败")
                                                    .append(telecom.LcGetLastErr()).toString();
                                            log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                                    .append(currentCall.callerId).append(" msg=").append(currentCall.params)
                                                    .toString());
                                            telecom.LcPlayIndexString(currentCall.type, "MCONF_JOIN_ERR");
                                            currentCall.dialCount = 110;
                                            currentCall.maxWait = 1166;
                                            break;
                                        }
                                        MconfManager.incrementChannels(mid);
                                        if (VP.ctype != 3) {
                                            // A caller number accepted by isPhoneStrict is spoken
                                            // with 加入, while any other caller gets the generic
                                            // join prompt. With VP.ctype 3 the generic prompt is
                                            // always played to the whole conference.
                                            if (playText == null || !ComUtil.isPhoneStrict(currentCall.callerId)) {
                                                telecom.LcPlayIndexString(currentCall.type, "MCONF_UNKNOW_JOIN");
                                            } else {
                                                playText.play(currentCall.type,
                                                        new StringBuffer(String.valueOf(currentCall.callerId))
                                                        .append("加入").toString(), 1);
                                            }
                                        } else {
                                            telecom.LcPlayConfIndexString(currentCall.queue, "MCONF_UNKNOW_JOIN");
                                        }
                                        if (currentCall.uuid == null) {
                                            currentCall.state = 1;
                                        } else {
                                            currentCall.state = 3;
                                        }
                                        currentCall.dialCount = 145;
                                        break;
                                    }
                                    currentCall.queue = telecom.LcCreateConfGroup(3, 3, 3, -1);
                                    log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" a mconfId=")
                                            .append(currentCall.queue).append(" created!").toString());
                                    if (currentCall.queue >= 0) {
                                        if (telecom.LcJoinConfGroup(currentCall.queue, currentCall.type, 0, 3, 0, 1) >= 0) {
                                            MconfManager.assignMconfId(mid, currentCall.queue);
                                            if (VP.ctype != 3) {
                                                telecom.LcPlayIndexString(currentCall.type, "MCONF_CREATE_OK");
                                            } else {
                                                telecom.LcPlayConfIndexString(currentCall.queue, "MCONF_CREATE_OK");
                                            }
                                            if (currentCall.uuid == null) {
                                                currentCall.state = 1;
                                            } else {
                                                currentCall.state = 3;
                                            }
                                            currentCall.dialCount = 145;
                                            break;
                                        }
                                        telecom.LcFreeConfGroup(currentCall.queue);
                                        currentCall.queue = -1;
                                        currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                                .append(" ").append("会议加入失败")
                                                .append(telecom.LcGetLastErr()).toString();
                                        log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                                .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                        telecom.LcPlayIndexString(currentCall.type, "MCONF_JOIN_ERR");
                                        currentCall.dialCount = 110;
                                        currentCall.maxWait = 1165;
                                        break;
                                    }
                                    currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount))
                                            .append(" ").append("会议创建失败")
                                            .append(telecom.LcGetLastErr()).toString();
                                    log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                            .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                    telecom.LcPlayIndexString(currentCall.type, "MCONF_CREATE_ERR");
                                    currentCall.dialCount = 110;
                                    currentCall.maxWait = 1164;
                                    break;
                                }
                                currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                        .append("会议验证失败").toString();
                                log.error(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=")
                                        .append(currentCall.callerId).append(" msg=").append(currentCall.params).toString());
                                telecom.LcPlayIndexString(currentCall.type, "MCONF_CHECK_ERR");
                                currentCall.dialCount = 110;
                                currentCall.maxWait = 1163;
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("dtmfhp为空").toString();
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1161;
                            break;
                        }
                    case 145:
                        {
                            // Step 145 stays in the conference until the caller's line state reads
                            // 7.
                            if (currentCall.retries != 7) {
                                MconfManager.dumpEntries();
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机").append(" pr=").append(pr).toString();
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" ").append(currentCall.params)
                                    .append(" pr=").append(pr).toString());
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 1167;
                            break;
                        }
                    case 146:
                        {
                            // Step 146 is the three-way call from command 17. A hangup of the
                            // caller or of the outer line ends everything with result 1168. An
                            // agent hangup frees the group and leaves the caller talking to the
                            // outer line in step 112.
                            if (currentCall.channel != 0) {
                                if (currentCall.retries == 7 || currentCall.priority == 7) {
                                    if (currentCall.priority != 7) {
                                        if (currentCall.retries == 7) {
                                            log.debug(new StringBuffer("callin ch=").append(currentCall.type)
                                                    .append(" agentCh=").append(currentCall.resultCode)
                                                    .append("外转会议中外线挂机")
                                                    .toString());
                                        }
                                    } else {
                                        log.debug(new StringBuffer("callin ch=").append(currentCall.type).append("outch=")
                                                .append(currentCall.threadId).append(" agentCh=").append(currentCall.resultCode)
                                                .append("外转会议中转接方外线挂机")
                                                .toString());
                                    }
                                    telecom.LcFreeConfGroup(currentCall.charset);
                                    currentCall.charset = -1;
                                    telecom.LcSendTone(currentCall.resultCode, 1);
                                    agentPool.setIdle(currentCall.resultCode, telecom);
                                    currentCall.resultCode = -1;
                                    telecom.LcHangup(currentCall.threadId);
                                    channelManager.releaseChannel(currentCall.threadId, telecom);
                                    currentCall.threadId = -1;
                                    currentCall.dialCount = 104;
                                    currentCall.maxWait = 1168;
                                }
                                break;
                            }
                            telecom.LcFreeConfGroup(currentCall.charset);
                            currentCall.charset = -1;
                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.threadId, VP.talkVolumeAgent);
                            telecom.LcPlayIndexString(currentCall.type, "S_AGENT_EXIT");
                            telecom.LcSendTone(currentCall.resultCode, 1);
                            agentPool.setIdle(currentCall.resultCode, telecom);
                            currentCall.resultCode = -1;
                            currentCall.dialCount = 112;
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" agentCh=")
                                    .append(currentCall.resultCode).append("外转会议中坐席挂机")
                                    .toString());
                            break;
                        }
                    case 147:
                        {
                            // End of the callout test: threadId equals type, so hanging it up
                            // drops the test call, with result 1170.
                            if (!(++currentCall.errorCode > 16.0 / VP.loopInterval)) {
                                break;
                            }
                            log.debug("just loop timeout for calloutest");
                            telecom.LcHangup(currentCall.threadId);
                            currentCall.threadId = -1;
                            currentCall.maxWait = 1170;
                            currentCall.dialCount = 104;
                            break;
                        }
                    case 148:
                        // Step 148 waits for the queue announcement to end, at most 5.0 /
                        // VP.loopInterval ticks. Step 149 then restarts the music and returns to
                        // step 119. A failed music start ends the call with result 2107.
                        if (telecom.LcCheckPlay(currentCall.type) == 0 && ++currentCall.errorCode < 5.0 / VP.loopInterval) {
                            break;
                        }
                        currentCall.errorCode = 0;
                        currentCall.dialCount = 149;
                        break;
                    case 149:
                        {
                            if (telecom.LcPlayIndexString(currentCall.type, "S_WAITMUSIC") >= 0) {
                                currentCall.dialCount = 119;
                                break;
                            }
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append(telecom.LcGetLastErr()).toString();
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            currentCall.dialCount = 104;
                            currentCall.maxWait = 2107;
                            break;
                        }
                    case 150:
                        {
                            // Trunk steps: 150 waits VP.trunkWaitTime / VP.loopInterval ticks and
                            // then dials VP.transferCode, the number and "#"; with code 7 and
                            // number 801 the line sends "7801#". 151 waits as long and dials the
                            // cancel code. 152 waits again and hangs up, and 154 pauses and
                            // returns to step 0. This path never passes step 104, so it sends no
                            // call record and does not reset the session.
                            if (!(++currentCall.errorCode > VP.trunkWaitTime / VP.loopInterval)) {
                                break;
                            }
                            //发送转接号码
                            telecom.LcSendDtmf(currentCall.type,
                                    new StringBuffer(String.valueOf(VP.transferCode)).append(currentCall.ttsText).append("#")
                                    .toString());
                            log.debug(new StringBuffer("呼转至 currentCh=").append(TrunkManager.trunkedChannel).append(" phone=")
                                    .append(currentCall.ttsText).toString());
                            currentCall.ttsText = null;
                            currentCall.dialCount = 152;
                            currentCall.errorCode = 0;
                            break;
                        }
                    case 151:
                        {
                            if (!(++currentCall.errorCode > VP.trunkWaitTime / VP.loopInterval)) {
                                break;
                            }
                            //放弃当前通道
                            telecom.LcSendDtmf(currentCall.type, VP.transferCancelCode);
                            log.debug(new StringBuffer("呼转取消 mainCh=").append(currentCall.type)
                                    .append(" currentCh=").append(TrunkManager.trunkedChannel).toString());
                            currentCall.dialCount = 152;
                            currentCall.errorCode = 0;
                            // trunkedChannel is cleared here, while ready stays false until step
                            // 104 ends a call on the trunk channel.
                            TrunkManager.trunkedChannel = -1;
                            break;
                        }
                    case 152:
                        {
                            if (!(++currentCall.errorCode > VP.trunkWaitTime / VP.loopInterval)) {
                                break;
                            }
                            telecom.LcHangup(currentCall.type);
                            currentCall.errorCode = 0;
                            currentCall.dialCount = 154;
                            break;
                        }
                    case 153:
                        if (telecom.LcCheckPlay(currentCall.type) != 0) {
                            telecom.LcTalkWithEx(currentCall.type, VP.talkVolume, currentCall.resultCode, VP.talkVolumeAgent);
                            telecom.LcClearRxDtmfBuf(currentCall.resultCode);
                            currentCall.dialCount = 112;
                        }
                        break;
                    case 154:
                        // For VP.ctype 2 the counter is incremented in both conditions, so it
                        // grows by two per tick, and the 0.5 limit is reached first. For other
                        // types the limit is 2.0 / VP.loopInterval ticks.
                        if (VP.ctype == 2 && ++currentCall.errorCode > 0.5 / VP.loopInterval) {
                            currentCall.dialCount = 0;
                            break;
                        }
                        if (!(++currentCall.errorCode > 2.0 / VP.loopInterval)) {
                            break;
                        }
                        currentCall.dialCount = 0;
                        break;
                    case 155:
                        {
                            // Tone analysis test: step 155 waits for result 1 and then moves to
                            // 156. Step 156 goes back to 155 on result 0, 5 or -1. errorCode is
                            // not reset between them, so the 20.0 / VP.loopInterval limit covers
                            // both steps. Ending in 155 gives result 1176 and ending in 156 gives
                            // 1175, and step 104 sends no call record for either.
                            if (!(++currentCall.errorCode > 20.0 / VP.loopInterval)) {
                                if (telecom.LcGetToneAnalyzeResult(currentCall.type) != 1) {
                                    break;
                                }
                                currentCall.dialCount = 156;
                                break;
                            }
                            log.debug(new StringBuffer("信号音检测结束=").append(currentCall.type)
                                    .toString());
                            currentCall.maxWait = 1176;
                            currentCall.dialCount = 104;
                            currentCall.errorCode = 0;
                            telecom.LcCloseToneAnalyze(currentCall.type);
                            break;
                        }
                    case 156:
                        {
                            if (!(++currentCall.errorCode > 20.0 / VP.loopInterval)) {
                                int toneResult = telecom.LcGetToneAnalyzeResult(currentCall.type);
                                // Any other result keeps the test in step 156.
                                if (toneResult == 0 || toneResult == 5 || toneResult == -1) {
                                    currentCall.dialCount = 155;
                                    break;
                                }
                                currentCall.dialCount = 156;
                                break;
                            }
                            currentCall.maxWait = 1175;
                            log.debug(new StringBuffer("信号音检测结束=").append(currentCall.type)
                                    .toString());
                            currentCall.dialCount = 104;
                            currentCall.errorCode = 0;
                            telecom.LcCloseToneAnalyze(currentCall.type);
                            break;
                        }
                    case 157:
                        {
                            // Step 157 plays the next 50-character part each time the previous one
                            // ends, until getStr returns null, and then continues in step 134. The
                            // request is not null here, because step 122 stored the Substr in it.
                            if (currentCall.retries != 7) {
                                if (telecom.LcCheckPlay(currentCall.type) != 0) {
                                    Substr ttsSubStr = (Substr) currentCall.request.getParameter("ttsSubStr");
                                    if (ttsSubStr != null) {
                                        String s = ttsSubStr.getStr(50);
                                        log.debug(new StringBuffer("split tts get s=").append(s).toString());
                                        if (s != null) {
                                            playText.play(currentCall.type, s, 1);
                                            currentCall.dialCount = 157;
                                            break;
                                        }
                                    }
                                    currentCall.dialCount = 134;
                                }
                                break;
                            }
                            int pr = telecom.LcGetPendingReason(currentCall.type);
                            log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" pendingreason=")
                                    .append(pr).toString());
                            telecom.LcHangup(currentCall.type);
                            currentCall.hangedUp = true;
                            telecom.LcStopPlayIndex(currentCall.type);
                            currentCall.params = new StringBuffer("步骤:").append(VC.describeState(currentCall.dialCount)).append(" ")
                                    .append("远端挂机 pr=").append(pr).toString();
                            currentCall.dialCount = 121;
                            currentCall.maxWait = 1137;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

	//发送弹屏信息
	private void sendPopInfo(final CallSession p, final int popAgentNo, final AgentStatusList vu, final String p5,
			final String p8) throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro() && !LicenseInfo.hasStandard()) {
			return;
		}
		if (!VP.callinPopup) {
			return;
		}
		int a = 1;
		final boolean b = ComUtil.isNumber(p.callerId);
		if (!b && a == 0) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" send PopInfo ch=[").append(p.type).append("] oper=").append(p.volume).append(" failed due to invalid phone [").append(p.callerId)
					.append("]").toString());
			return;
		}

		ChannelState vuState = vu.findAgent(popAgentNo);

		if (vuState == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" getByCh null agentCh=").append(p.resultCode).toString());
			return;
		}

		// Operator "1000" means no agent is logged in on this channel, so no pop-up is sent.
		if (vuState.oper.equals("1000")) {
			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(" 来电号码=").append(p.callerId).append(" 发送弹屏信息失败,坐席未登录! 内线通道=").append(p.resultCode).toString());
			}
			return;
		}

		if (PhoneManager.isExt(vuState.oper)) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to oper is ext").append(vuState.oper).toString());
			return;
		}

		if (vuState.socket == null) {
			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(",来电号码=").append(p.callerId).append(" 发送弹屏信息失败,连接信息丢失,内线通道=").append(p.resultCode).toString());
			} else {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to socket is null agentCh=").append(p.resultCode).toString());
			}
			return;
		}

		try {
			if (vuState.socket.isClosed() || !vuState.socket.isConnected()) {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" invalid socket ").append(vuState.socket.isClosed()).append(" ").append(vuState.socket.isConnected()).append(" agentCh=").append(p.resultCode).toString());
				return;
			}

			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(",工号=").append(vuState.oper).append(",内线通道=").append(p.resultCode).append(",来电号码=").append(p.callerId).append(" 发送弹屏信息开始...")
						.toString());
			} else {
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" oper=").append(vuState.oper).append(" phone=").append(p.callerId).append(" write for business data ,agent ch=").append(vuState
						.channelNo).append(" oper=").append(vuState.oper).toString());
			}
			String terminalTxt = p.ttsText;
			// A blank text is sent as "NA" so the last field of the frame is never empty.
			if (terminalTxt == null || terminalTxt.trim().length() == 0) {
				terminalTxt = "NA";
			}

			String p1 = null;
			String p2 = p.callerId;

			// At level 7 and above the caller number is masked: the last two chars become "**", so
			// "13812345678" becomes "138123456**". The length test trims, but the substring does
			// not.
			if (DefaultCallFlow.getPhoneMaskLevel() >= 7) {
				if (p2 != null && p2.trim().length() >= 3) {
					p2 = new StringBuffer(String.valueOf(p2.substring(0, p2.length() - 2))).append("**").toString();
				} else {
					p2 = "***";
				}
			}

			// The version tags are matched by substring in the order t1v4, t1v3, t1v2, so a popVer
			// containing several tags uses the first one found here. Anything else falls through
			// to the untagged legacy format.
			if (VP.popVer.indexOf("t1v4") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				// Drops the first two digits of the year, so the 14-char yyyyMMddHHmmss stamp
				// becomes the 12-char yyMMddHHmmss.
				createTimeS = createTimeS.substring(2);
				p1 = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v4,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("ty=").append(p5).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("op=").append(vuState.oper).append(",");
				tmpSB.append("sn=").append(p.duration).append(",");
				// t1v4 adds ty (p5), op, sn and so (p8) ahead of the dm field, which always comes
				// last.
				tmpSB.append(new StringBuffer("so=").append(p8).append(",").append("dm=").toString()).append(terminalTxt);
				p1 = tmpSB.toString();
			} else if (VP.popVer.indexOf("t1v3") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				createTimeS = createTimeS.substring(2);
				// The call id is createTime in millis followed by the channel type, e.g. 123456789
				// and 5 give "1234567895".
				String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v3,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("id=").append(id).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("op=").append(vuState.oper).append(",");
				tmpSB.append("sn=").append(p.duration).append(",");
				tmpSB.append("dm=").append(terminalTxt);
				p1 = tmpSB.toString();
			} else if (VP.popVer.indexOf("t1v2") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				createTimeS = createTimeS.substring(2);
				String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v2,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("id=").append(id).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("dm=").append(terminalTxt);
				p1 = tmpSB.toString();
			} else {
				// Legacy frame is "type,phone,1000,createTime,text", and a non-numeric caller is
				// sent as "0". The t1v* formats send "9" instead.
				if (!b) p2 = "0";
				p1 = new StringBuffer(String.valueOf(p.type)).append(",").append(p2).append(",")
						.append("1000").append(",").append(p.createTime).append(",").append(terminalTxt)
						.toString();
			}

			// While blocking is enabled and the agent's step state is non-zero, the frame is only
			// parked in extraData and nothing is written to the socket here.
			if (VP.socketCheckBlockPop && vuState.getStepState() != 0x0) {
				vuState.extraData = p1;
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" block for business data len=").append(p1.length()).append(" data=").append(p1).toString());
				return;
			}

			Socket sc = vuState.socket;

			DataOutputStream outToClient = new DataOutputStream(sc.getOutputStream());
			// The length prefix is one byte: writeByte keeps only the low 8 bits of the length,
			// and writeBytes sends only the low byte of each char.
			outToClient.writeByte(p1.length());
			outToClient.writeBytes(p1);

			if (VP.lang == 0) {
				log.debug(new StringBuffer("呼入,外线通道=").append(p.type).append(",来电号码=").append(p.callerId).append(",发送弹屏信息结束,长度=").append(p1.length()).append(",数据=").append(p1).toString());
			} else {
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data len=").append(p1.length()).append(" data=").append(p1).toString());
			}
			outToClient.flush();
		} catch (Exception ex) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" sendPopInfo err!").append(ex).append("  agentCh=").append(popAgentNo).append(" and will logout it automatically").toString());
			vu.logout(popAgentNo);
		}
	}

	//通知座席振铃结束: 振铃中的座席(resultCode)收到类型0(空闲)的弹屏,只有带类型的t1v4格式能表示
	private void notifyAgentRingStop(final CallSession p) throws Exception {
		if (VP.popVer.indexOf("t1v4") != -1) {
			sendPopInfo(p, p.resultCode, agentPool, "0", "0");
		}
	}

	/**
	 * Every exception is dropped, including the one thrown when agentPool is still null.
	 */
	public void pollWorker() {
		try {
			this.agentPool.sendBlockPops();
		} catch (Exception e) {
		}
	}

	private void sendCRPopInfo(final CallSession p, final AgentStatusList vu) throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro() && !LicenseInfo.hasStandard()) {
			return;
		}
		log.debug(new StringBuffer("callin ch=").append(p.type).append(" send CR PopInfo ...").toString());
		final boolean b = ComUtil.isNumber(p.callerId);
		ChannelState vuState = vu.findAgent(p.resultCode);
		if (p.request == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" cmdcr=null").toString());
			return;
		}
		if (vuState == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" getByCh null agentCh=").append(p.resultCode).toString());
			return;
		}

		if (vuState.oper.equals("1000")) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to VU.OPER").toString());
			return;
		}

		if (PhoneManager.isExt(vuState.oper)) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to oper is ext").append(vuState.oper).toString());
			return;
		}

		if (vuState.socket == null) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to socket is null agentCh=").append(p.resultCode).toString());
			return;
		}

		try {
			if (vuState.socket.isClosed() || !vuState.socket.isConnected()) {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" invalid socket ").append(vuState.socket.isClosed()).append(" ").append(vuState.socket
						.isConnected()).append(" agentCh=").append(p.resultCode).toString());
				return;
			}

			Socket sc = vuState.socket;

			DataOutputStream outToClient = new DataOutputStream(sc.getOutputStream());
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data").toString());
			String terminalTxt = p.ttsText;
			if (terminalTxt == null || terminalTxt.trim().length() == 0) {
				terminalTxt = "NA";
			}
			String p1 = "";
			// CR frame fields are H=t2v1, v, r, ph, pa and da, each ending with a comma. A missing
			// parameter is sent as "X" and a non-numeric caller as "0".
			p1 = new StringBuffer(String.valueOf(p1)).append("H=t2v1,").toString();
			String vo_id = (String) p.request.getParameter("_vo_id_");
			if (vo_id == null) {
				vo_id = "X";
			}
			p1 = new StringBuffer(String.valueOf(p1)).append("v=").append(vo_id).append(",").toString();
			p1 = new StringBuffer(String.valueOf(p1)).append("r=").append(String.valueOf(p.request.rcode)).append(",").toString();
			if (b) {
				p1 = new StringBuffer(String.valueOf(p1)).append("ph=").append(p.callerId).append(",").toString();
			} else {
				p1 = new StringBuffer(String.valueOf(p1)).append("ph=0,").toString();
			}

			String pa = (String) p.request.getParameter("_para_");
			if (pa == null) {
				pa = "X";
			}
			// URL-encoding with gb2312 turns commas into %2C, so a comma inside the parameter
			// cannot split the comma-separated fields. It also leaves only ASCII for writeBytes.
			pa = URLEncoder.encode(pa, "gb2312");
			p1 = new StringBuffer(String.valueOf(p1)).append("pa=").append(pa).append(",").toString();

			String da = (String) p.request.getParameter("_data_");
			if (da == null) {
				da = "X";
			}
			da = URLEncoder.encode(da, "gb2312");
			p1 = new StringBuffer(String.valueOf(p1)).append("da=").append(da).append(",").toString();
			// Only used to log the frame bytes reread as ISO-8859-1.
			String p2 = new String(p1.getBytes("ISO8859_1"));

			// Same one-byte length prefix as the pop-up frame. The URL-encoded fields keep this
			// payload within single-byte chars.
			outToClient.writeByte(p1.length());
			outToClient.writeBytes(p1);
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data len=").append(p1.length()).append(" data=").append(p1).append(" [")
					.append(p2).append("]").toString());
			outToClient.flush();
		} catch (Exception ex) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" sendCRPopInfo err!").append(ex).append("  agentCh=").append(p.resultCode).append(" and will logout it automatically").toString());
			vu.logout(p.resultCode);
		}
	}

	//按消息类型分发
	private int dispatchMessage(String ttsType, CallSession p) throws Exception {
		if (ttsType != null && ttsType.equals("filemsg")) {
			return handleFileMsg(p);
		} else if (ttsType != null && ttsType.equals("smsmsg")) {
			return handleSmsMsg(p);
		} else if (ttsType != null && ttsType.equals("mailmsg")) {
			return handleMailMsg(p);
		} else if (ttsType != null && ttsType.equals("smsRemoteCall")) {
			return sendSmsRemoteCall(p);
		}
		return 1;
	}

	//短信远程呼叫
	private int sendSmsRemoteCall(CallSession p) throws Exception {
		try {
			if (!VP.smsPhoneRemoteCall) {
				return 1;
			}
			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" SMSServer is null,fatal error!").toString());
				return 1;
			}
			if (!ComUtil.isPhoneStrict(p.callerId)) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:非法来电号码：").append(p.callerId).toString());
				return 1;
			}
			if (!ComUtil.isSMSs(p.fileName)) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:非法接收者手机号码").append(p.fileName).toString());
				return 1;
			}
			String p0 = p.callerId;
			if (p0 == null) {
				p0 = "9";
			}
			// Drops the leading zero of these prefixes, so "013912345678" becomes "13912345678".
			if (p0.startsWith("013") || p0.startsWith("018") || p0.startsWith("015")) {
				p0 = p0.substring(1);
			}
			String p1 = new StringBuffer("PH=").append(p0).append(",").append("TM=").append(DateHelper
					.formatDateLongestString(p.createTime)).append(",").append(p.ttsText).toString();
			String filename = p.fileName;

			senderServer.enqueueTypedSms(filename, p1, "tranout");
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit smsRemoteCall [").append(p1).append("]").toString());
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:").append(e.toString()).toString());
			return 1;
		}
	}

	//短信号码呼入
	private int sendSmsPhoneCallin(CallSession p) throws Exception {
		try {
			log.debug(new StringBuffer("callin smsPhoneCallin=").append(VP.smsPhoneCallin).toString());
			if (VP.smsPhoneCallin == 0) {
				return 1;
			}
			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" SMSServer is null,fatal error!").toString());
				return 1;
			}
			if (!ComUtil.isMobile(p.callerId)) {
				return 1;
			}
			if (VP.ignoreSmsPhoneCallinHP.get(p.callerId) != null) {
				return 1;
			}
			String p1 = VP.smsPhoneCallinTxt;
			if (VP.smsPhoneCallin == 2) {
				p1 = LinegConfig.getSmsCallinText(p.type);
			}
			// A null text sends nothing, but the method still returns 0.
			if (p1 != null) {
				senderServer.enqueueTypedSms(p.callerId, p1, "callin");
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit smsPhoneCallin [").append(p1).append("]").toString());
			}
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" smsPhoneCallin:").append(e.toString()).toString());
			return 1;
		}
	}

	//短信消息
	private int handleSmsMsg(CallSession p) throws Exception {
		if (senderServer == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" SMSServer is null,fatal error!").toString());
			return 1;
		}
		// The caller and the keys collected so far go to the action's value, a mobile number.
		senderServer.enqueueSms(p.dialer.getValue(), messageText(p));
		return 0;
	}

	//邮件消息
	private int handleMailMsg(CallSession p) throws Exception {
		if (senderServer == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" mailServer is null,fatal error!").toString());
			return 1;
		}
		// As handleSmsMsg, to the mail address in the action's value.
		senderServer.enqueueMail(p.dialer.getValue(), p.dialer.getCode(), messageText(p));
		return 0;
	}

	private String messageText(CallSession p) {
		return new StringBuffer("PH=").append(p.callerId).append(",").append("TM=").append(DateHelper
				.formatDateLongestString(p.createTime)).append(",").append(p.ttsText).toString();
	}

	//写文件
	private int handleFileMsg(CallSession p) throws Exception {
		if (VP.msgfileInterval <= 0) {
			return -1;//无此功能
		}
		log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit filemsg ...").toString());
		try {

			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" fileServer is null,fatal error!").toString());
				return 1;
			}

			String p0 = "9";
			if (ComUtil.isPhoneStrict(p.callerId)) {
				p0 = p.callerId;
			}
			String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
			String p1 = p.dialer.toString();
			// Record fields in order: id, time, channel type, caller (or "9" if not a strict
			// phone), volume, dialCount, dialer summary, text. A null dialer throws here and
			// returns 1.
			String p2 = new StringBuffer(String.valueOf(id)).append(",").append(DateHelper.formatDateLongestString(p.createTime)).append(",")
					.append(p.type).append(",").append(p0).append(",")
					.append(p.volume).append(",").append(p.dialCount).append(",")
					.append(p1).append(",").append(p.ttsText).toString();
			senderServer.enqueueMsgFile(id, p2);
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit filemsg [").append(p2).append("]").toString());
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" filemsg:").append(e.toString()).toString());
			return 1;
		}
	}

	//满意度调查输入值转换
	private short toSatisfactionCode(String XS) {
		try {
			String tmpX1 = (String) VP.satisMappingHP.get(XS);
			if (tmpX1 == null || !ComUtil.isNumberStrict(tmpX1)) {
				log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=").append(currentCall.callerId).append(" 错误的调查输入值[").append(XS).append("]").toString());
				String tmpX2 = (String) VP.satisMappingHP.get("-1");
				if (tmpX2 == null || !ComUtil.isNumberStrict(tmpX2)) {
					return 0;
				} else {
					// The cast keeps the low 16 bits, so 70000 becomes 4464.
					return (short) Integer.valueOf(tmpX2).intValue();
				}
			} else {
				return (short) Integer.valueOf(tmpX1).intValue();
			}
		} catch (Exception ex) {
			log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=").append(currentCall.callerId).append(" 错误的调查输入值转换[").append(XS).append("]").toString());
			return 0;
		}
	}
}
