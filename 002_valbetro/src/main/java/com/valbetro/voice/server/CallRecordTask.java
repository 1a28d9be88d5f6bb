/*
 * Polls the channels of a telephony card and runs a per-channel state machine that detects
 * incoming and outgoing calls, starts and stops recording, and hands each finished call record to
 * the SenderServerThread. onEvent stores the channel table, which onTick needs on every pass.
 * onEvents reads the hang-up voltage threshold from the bot config file. onTick runs once per loop
 * interval. For each channel it reads the line state and voltage, corrects the line state from the
 * voltage, then advances peerState through 0 and 301–307. The static pickedUp flag is shared by
 * every channel and instance, so while one channel holds a forced pickup, no other channel is
 * picked up on voltage.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class CallRecordTask implements EventListener
{
    static Logger logger = Logger.getLogger(CallRecordTask.class.getName());

    VDBServerThread channelListener = null;
    /**
     * Assigned only in onEvent. onTick dereferences it without a null check, so onEvent has to run
     * before the first tick.
     */
    ChannelManager3 channelTable = null;

    /**
     * 基本卡操作实现类 *
     */
    com.valbetro.v.cutil.CUtil telecard = CUtilFactory.getInstance();

    /**
     * Reused output buffer for both LcGetCallerId and LcGetDtmfStr; the result is read right after
     * each call through getStr1.
     */
    RO callerInfo = new RO();

    /**
     * Set true whenever this code lifts the handset through LcPickup. Every LcHangup here clears
     * it. While it is true, the idle voltage check at the top of onTick skips every channel.
     */
    static boolean pickedUp = false;

    /**
     * Holds the return code of the last card call; negative values are the error case checked
     * below.
     */
    int result = 0;

    /**
     * Defaults to 26 and is overwritten by onEvents when the config supplies a value. A reading at
     * or below it is treated like a picked-up line.
     */
    int voltageThreshold = 26;

    /**
     * Only the thread and channel table are kept; the other arguments are ignored.
     */
    public void onEvent(Object vDBServerThread, Object global, Object swithcCardMap,
                        Object channelTable, Object workDir)
    {
        this.channelListener = (VDBServerThread) vDBServerThread;
        this.channelTable = (ChannelManager3) channelTable;
    }

    /**
     * Walks the list of entry maps in order and returns the first non-empty value stored under
     * pname. It returns "" rather than null when no entry has one.
     */
    private String getConfigValue(String pname, ArrayList al)
    {
        for (int ii = 0; ii < al.size(); ii++)
        {
            MyHashMap mm = (MyHashMap) al.get(ii);
            if (mm.get2(pname).length() > 0)
            {
                return mm.get2(pname);
            }
        }
        return "";
    }

    /**
     * Runs a batchRead of the bot config file through FoService and looks through each returned
     * group. A group is used only if its _indexId_ is BoardId and its BoardId is 0. From such a
     * group it takes the first comma-separated field of IsHangupDtrmVoltage as the threshold; for
     * example, "30,5" gives 30. If several groups match, the last one with a value wins. The arg
     * array is not used.
     */
    public void onEvents(Object[] arg)
    {
        try
        {
            FoRequestI fr = new FoRequestLocal("f_shConfig");
            fr.setParameter("action", "batchRead");
            fr.setParameter("_filename_", SysPara.baseRealParentPath + VC.encodedKey + VC.botConfigFileName);

            FoService fs = new FoService();

            FoResponseI fout = new FoResponse();

            fs.execute(fr, fout);

            ArrayList dataall = (ArrayList) fout.getParameter("ArrayList");

            String value = null;
            ArrayList al = null;
            for (int ii = 0; ii < dataall.size(); ii++)
            {
                String isauto;
                al = (ArrayList) dataall.get(ii);

                // Groups describing something other than a board are skipped.
                if (!getConfigValue("_indexId_", al).equals("BoardId"))
                {
                    continue;
                }

                if (!getConfigValue("BoardId", al).equals("0"))
                {
                    continue;
                }

                isauto = getConfigValue("IsHangupDtrmVoltage", al);

                // getConfigValue returns "" when the key is absent, so the trim-length test is
                // what keeps the current threshold in that case.
                if (isauto != null && isauto.trim().length() > 0)
                {
                    value = isauto;

                    voltageThreshold = Integer.valueOf(MySplit.splitComma(value)[0]).intValue();

                }
                logger.debug("VProcessorCallrecT pickup Voltage=" + voltageThreshold);
            }
        }
        catch (Exception e)
        {
            // A missing file, a null list or a non-numeric field all end here, and
            // voltageThreshold keeps whatever value it had, 26 at first.
            logger.error("callrecT  setOwnData error,couldnt get vol para and will use 26 as default,"+e);
        }



    }


    /**
     * Exceptions from the card calls or from sendPopInfo leave this method at once, so the
     * channels after the failing one are not processed in that tick.
     */
    public void onTick() throws Exception
    {
        ChannelSession curChannel = null;
        for (int i = 0; i < channelTable.size(); i++)
        {
            curChannel = channelTable.get(i);

            // Channels whose state is outside 0, 1 and 2 are left alone; case 0 below sets 1 for
            // incoming and 2 for outgoing calls.
            if (curChannel.state != 0 && curChannel.state != 1 && curChannel.state != 2)
            {
                continue;
            }

            // callState is reloaded from the card every tick. The voltage overrides below
            // therefore last only for the rest of this tick.
            curChannel.callState = telecard.LcGetChState(curChannel.channelNo);

            int voltage = telecard.LcGetLineVoltage(curChannel.channelNo);

            if (curChannel.peerState != 0)
            {
                logger.debug("callrec ch=" + curChannel.channelNo + " step=" + curChannel.peerState + " " + VC.describeState(curChannel.peerState) + " lineState=" + VC.describeExtStatus(curChannel.callState) + curChannel.callState + " voltage=" + voltage + " pickup=" + pickedUp);
            }

            if ((voltage <= voltageThreshold) && (curChannel.peerState == 0) && (!pickedUp))
            {
                logger.debug("callrec ch=" + curChannel.channelNo + " Voltimeout=" + curChannel.longTimes + " " + 1.0 / VP.loopInterval);
                if (++curChannel.longTimes >= 0.5 / VP.loopInterval)
                {
                    result = this.telecard.LcPickup(curChannel.channelNo);

                    if (result < 0)
                    {
                        logger.error("callrec ch=" + curChannel.channelNo + " pickup err=" + telecard.LcGetLastErr());
                    }

                    pickedUp = true;

                    logger.debug("callrec ch=" + curChannel.channelNo + " pickuped mannually");

                    // Pretending the line is off hook lets case 0 below take its callState == 1
                    // branch in this same tick.
                    curChannel.callState = 1;
                }
            }

            // For a state 2 call, a low voltage turns callState 0 or 3 into 1. The peerState cases
            // move to 305 on callState 0, so this override keeps the call from being ended while
            // the voltage says the line is still up.
            if ((voltage <= voltageThreshold) && (curChannel.callState == 0 || curChannel.callState == 3)
                    && (curChannel.state == 2))
            {
                curChannel.callState = 1;
                logger.debug("callrec ch=" + curChannel.channelNo + " reset linestate to pickuped  for callout");
            }

            // For state 1 the same override also covers callState 2. It needs the same run of low
            // readings as the forced pickup and shares the longTimes counter.
            if ((voltage <= voltageThreshold) &&
                    (curChannel.callState == 0 || curChannel.callState == 3
                    || curChannel.callState == 2) &&
                    (curChannel.state == 1))
            {
                if (++curChannel.longTimes >= 0.5 / VP.loopInterval)

                    curChannel.callState = 1;
            }

            if (voltage > voltageThreshold)
            {
                curChannel.longTimes = 0;
            }

            // In cases 301, 302, 303, 306 and 307, callState 8 leads to 304 and callState 7 or 0
            // leads to 305. Each of those moves writes a step text into caller and a distinct
            // forState code, which is logged in 305.
            switch (curChannel.peerState)
            {
                case 0:

                    // callState 2 starts the incoming path (state 1, peerState 306). callState 1
                    // starts the outgoing path (state 2, peerState 307). Both clear the call ticks
                    // and load sampleRate and calledPrefix for the channel from the channel table.
                    if (curChannel.callState == 2)
                    {
                        curChannel.state = 1;

                        curChannel.callBeginTick = new Date().getTime();
                        curChannel.connectTick = 0L;
                        curChannel.hangupTick = 0L;
                        curChannel.caller = null;
                        curChannel.sampleRate = channelTable.getCapability(curChannel.channelNo);
                        curChannel.calledPrefix = channelTable.getCalledPrefix(curChannel.channelNo);

                        curChannel.peerState = 306;

                        curChannel.status = 0;

                        // seized records that listening was started, so case 305 knows to stop it.
                        if (curChannel.playRing)
                        {
                            this.telecard.LcListenTo(curChannel.channelNo, curChannel.amfHead);
                            curChannel.seized = true;
                        }

                    } else if (curChannel.callState == 1)
                    {
                        curChannel.retries = 0;
                        // Clearing the DTMF buffer here means case 307 reads only digits dialled
                        // after the line went off hook.
                        this.telecard.LcClearRxDtmfBuf(curChannel.channelNo);

                        curChannel.state = 2;

                        curChannel.caller = null;

                        curChannel.sampleRate = channelTable.getCapability(curChannel.channelNo);
                        curChannel.calledPrefix = channelTable.getCalledPrefix(curChannel.channelNo);
                        logger.debug("callout ch=" + curChannel.channelNo + " call code_area=" + curChannel.sampleRate);

                        curChannel.callBeginTick = new Date().getTime();
                        curChannel.connectTick = 0L;
                        curChannel.hangupTick = 0L;

                        curChannel.peerState = 307;
                        curChannel.status = 5;
                        if (curChannel.playRing)
                        {
                            this.telecard.LcListenTo(curChannel.channelNo, curChannel.amfHead);
                            logger.debug("calloutrec ch=" + curChannel.channelNo + " listen...");
                            curChannel.seized = true;
                        }
                    }

                    break;

                // Once the line state is neither 8, 7 nor 0, the call moves to 302 only when
                // VP.recMode is 1, 2 or 4. In any other mode it stays in 301 until the line state
                // changes.
                case 301:

                    if (curChannel.callState == 8)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" offline").toString();
                        logger.debug(curChannel.caller);

                        curChannel.peerState = 304;
                        curChannel.forState = 1407;

                    } else if (curChannel.callState == 7 || curChannel.callState == 0)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" pending").toString();
                        curChannel.peerState = 305;

                        logger.debug(curChannel.caller);

                        curChannel.forState = 1408;

                    } else
                    {
                        logger.debug("callrec ch=" + curChannel.channelNo + " here step CALLREC_PICKUP mode=" + VP.recMode);
                        if (VP.recMode == 1 || VP.recMode == 2 || VP.recMode == 4)
                        {
                            logger.debug("start rec 压控...");

                            curChannel.peerState = 302;
                        }
                    }

                    break;
                case 302:
                    if (curChannel.callState == 8)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" offline").toString();

                        curChannel.peerState = 304;

                        curChannel.forState = 1409;


                    } else if (curChannel.callState == 7 || curChannel.callState == 0)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" pending").toString();
                        curChannel.peerState = 305;

                        curChannel.forState = 1410;

                    } else
                    {
                        // Recording is skipped by going to 304 when the channel, the agent prefix
                        // or the phone is on an ignore list, or when callBeginTick falls outside
                        // record time.
                        if (VP.isIgnoreCh(String.valueOf(curChannel.channelNo)) || VP.isIgnoreAgent(curChannel.calledPrefix)
                                || PhoneManager.isIgnorePhone(curChannel.called) || !WorkTimeChecker.isRecordTime(curChannel.callBeginTick))
                        {
                            curChannel.peerState = 304;
                        } else
                        {
                            curChannel.playFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(curChannel.channelNo), curChannel.callBeginTick, curChannel.called);

                            if (curChannel.playFile != null)
                            {
                                result = this.telecard.LcRecToFile(curChannel.channelNo, curChannel.playFile, -1, 0L, 0L, VP.maxRecordTime, 1);
                            } else
                            {
                                // With no file name the call still moves on to 303 with result 0.
                                // Because playFile is null, case 305 neither stops a recording nor
                                // deletes a file.
                                result = 0;
                            }

                            if (result < 0)
                            {
                                curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(telecard.LcGetLastErr()).toString();
                                logger.error("callrec ch=" + curChannel.channelNo + " ssm recToFile error " + curChannel.playFile + curChannel.caller);

                                curChannel.playFile = null;
                                curChannel.peerState = 304;
                                curChannel.forState = 1411;

                            } else
                            {
                                // lastTick marks the start of recording; case 305 measures the
                                // recording's length from it.
                                curChannel.lastTick = new Date().getTime();
                                curChannel.peerState = 303;
                            }
                        }
                    }
                    break;

                case 303:
                    if (curChannel.callState == 8)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" offline").toString();
                        curChannel.peerState = 304;

                        curChannel.forState = 1412;

                    } else if (curChannel.callState == 7 || curChannel.callState == 0)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" pending").toString();
                        curChannel.peerState = 305;

                        curChannel.forState = 1413;
                    } else
                    {
                        // status 2 is set only when case 306 auto-answers for a message. For such
                        // calls, retries counts ticks until VP.maxLeaveMsgTime / VP.loopInterval,
                        // then hangs up. Because retries is not capped, the hang-up is repeated on
                        // every later tick until the line state changes.
                        if (curChannel.status == 2 && ++curChannel.retries >= VP.maxLeaveMsgTime / VP.loopInterval)
                        {
                            this.telecard.LcHangup(curChannel.channelNo);
                            pickedUp = false;
                            logger.debug("callrec ch=" + curChannel.channelNo + " leavemsg timeout hangup");
                        }
                        if (curChannel.status != 2)
                        {
                            curChannel.status = 4;
                        }

                        switch (VP.recMode)
                        {
                        }

                    }
                    break;

                case 304:
                    // Reached after an error, a skip or an offline state; any running recording
                    // keeps going until the line reports 7 or 0 and case 305 stops it.
                    if (curChannel.callState != 7 && curChannel.callState != 0) break;

                    curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" to pending").toString();
                    curChannel.peerState = 305;
                    break;

                case 305:
                    // Runs in a single tick: it releases the resources held by the call, decides
                    // whether the recording is kept, queues the record and returns the channel to
                    // idle.
                    if (curChannel.seized)
                        this.telecard.LcStopListenTo(curChannel.channelNo, curChannel.amfHead);

                    // connectTick and hangupTick both take the end time here; connectTick is the
                    // value compared below.
                    curChannel.connectTick = new Date().getTime();
                    curChannel.hangupTick = new Date().getTime();

                    if (curChannel.playFile != null)
                    {
                        this.telecard.LcStopRecToFile(curChannel.channelNo);

                        if (curChannel.status != 2)
                        {
                            curChannel.status = 4;

                            // Recordings shorter than VP.leastRecordTime seconds are deleted and
                            // the status becomes 5. For example, with leastRecordTime 3 the limit
                            // is 3000 ms, so a 2500 ms recording is removed. Message recordings
                            // (status 2) are always kept.
                            if (curChannel.connectTick - curChannel.lastTick < VP.leastRecordTime * 1000)
                            {
                                ComUtil.delFile(curChannel.playFile);
                                curChannel.playFile = null;
                                curChannel.status = 5;
                            }
                        }
                    }

                    //呼入发信息，呼出开始通话一定时间后才发
                    if (curChannel.state == 1 ||
                            (curChannel.state == 2 &&
                                    curChannel.connectTick - curChannel.callBeginTick > 4000) &&
                                    curChannel.called != null && curChannel.called.trim().length() > 0)
                        ((SenderServerThread) VBeanManager.getServerByName("SenderServerThread")).enqueueCallrec(curChannel.copy());
                    // && binds tighter than || in the condition above. A state 1 call is therefore
                    // always queued, while a state 2 call needs more than 4000 ms since
                    // callBeginTick and a non-blank called. The copy is queued so that the reset
                    // below does not change the queued record.
                    logger.debug("callrec ch=" + curChannel.channelNo + " callrec after stop rec..,ch=" + curChannel.channelNo + " result=" + curChannel.forState);


                    //留言结束后，如果通道无效，需要更新归属业务代码
                    if (curChannel.status == 2)
                    {
                        // The same value is tested again in case 306 before it is replaced by
                        // PhoneManager.getAreaByCh2.
                        if (!channelTable.isLoggedIn(curChannel.channelNo))
                        {
                            curChannel.sampleRate = "10010101";
                        }
                    }


                    // peerState is set to 0 explicitly after reset, and the DTMF buffer is
                    // cleared, so the next call starts from case 0 with no leftover digits.
                    curChannel.reset();
                    curChannel.peerState = 0;

                    this.telecard.LcClearRxDtmfBuf(curChannel.channelNo);


                    // Hangs up if the line is still low or a forced pickup is pending. Clearing
                    // pickedUp lets the idle voltage check pick up channels again.
                    if (voltage <= voltageThreshold || pickedUp)
                    {
                        this.telecard.LcHangup(curChannel.channelNo);
                        pickedUp = false;
                        logger.debug("callrec ch=" + curChannel.channelNo + " hangup at the end");
                    }
                    break;

                case 306:
                    if (curChannel.callState == 8)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" offline").toString();
                        curChannel.peerState = 304;

                        curChannel.forState = 1404;

                    } else if (curChannel.callState == 7 || curChannel.callState == 0)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" pending").toString();
                        curChannel.peerState = 305;

                        curChannel.forState = 1405;

                    } else
                    {
                        // From the fourth ring on, the caller ID is read into called and a pop-up
                        // is attempted on every tick. The nSending flag in sendPopInfo lets only
                        // the first attempt go through.
                        if (this.telecard.LcGetRingCount(curChannel.channelNo) >= 4)
                        {
                            this.telecard.LcGetCallerId(curChannel.channelNo, this.callerInfo);
                            logger.debug("callinrec ch=" + curChannel.channelNo + " here caller id=" + callerInfo.getStr1());
                            curChannel.called = callerInfo.getStr1();
                            sendPopInfo(curChannel, channelTable);
                        }

                        // Once answered, the caller ID is fetched here only if the ringing phase
                        // did not supply one. The call then moves to 301 with a cleared DTMF
                        // buffer.
                        if (curChannel.callState == 1)
                        {
                            if (curChannel.called == null || curChannel.called.trim().length() == 0)
                            {
                                this.telecard.LcGetCallerId(curChannel.channelNo, this.callerInfo);
                                logger.debug("callinrec ch=" + curChannel.channelNo + " here caller id=" + callerInfo.getStr1());
                                curChannel.called = callerInfo.getStr1();
                                sendPopInfo(curChannel, channelTable);
                            }
                            curChannel.peerState = 301;
                            this.telecard.LcClearRxDtmfBuf(curChannel.channelNo);
                            curChannel.status = 5;
                        }

                        logger.debug("callrec ch=" + curChannel.channelNo + " timeout=" + curChannel.retries + " " + VP.waitAgentPickUpTimeout / VP.loopInterval);

                        //坐席超时未摘机，自动摘机并放留言提示音
                        if (++curChannel.retries >= VP.waitAgentPickUpTimeout / VP.loopInterval)
                        {
                            // retries has counted ticks since case 0 cleared it. With
                            // VP.waitAgentPickUpTimeout 20 and VP.loopInterval 0.1, this fires on
                            // the 200th tick.
                            result = this.telecard.LcPickup(curChannel.channelNo);
                            if (result < 0)
                            {
                                logger.error("callrec ch=" + curChannel.channelNo + " pickup err=" + telecard.LcGetLastErr());
                            }

                            pickedUp = true;

                            logger.debug("callrec ch=" + curChannel.channelNo + " pickuped mannually");

                            // A prompt named for the channel is tried first. The plain S_LEAVEMSG
                            // prompt is the fallback, and if both fail the call ends through 305
                            // with forState 1406.
                            result = this.telecard.LcPlayIndexString(curChannel.channelNo, "S_LEAVEMSG_" + String.valueOf(curChannel.channelNo));
                            if (result < 0)
                            {
                                logger.debug("callrec ch=" + curChannel.channelNo + " no ch specific S_LEAVEMSG,will find S_LEAVEMSG");
                                result = this.telecard.LcPlayIndexString(curChannel.channelNo, "S_LEAVEMSG");
                                if (result < 0)
                                {
                                    logger.debug("callrec ch=" + curChannel.channelNo + "play S_LEAVEMSG err,will not use S_LEAVEMSG func");
                                    curChannel.forState = 1406;
                                    curChannel.peerState = 305;
                                    // This break leaves only the switch; the for loop goes on with
                                    // the next channel.
                                    break;
                                }
                            }

                            // retries is cleared so that case 303 can reuse it as the message
                            // timeout. pickedUp stays true, so case 305 will hang up at the end.
                            curChannel.retries = 0;
                            logger.debug("callrec ch=" + curChannel.channelNo + "start rec 留言...");
                            curChannel.peerState = 302;
                            curChannel.status = 2;

                            // For a channel that is not logged in, this value is replaced with the
                            // area looked up for the channel.
                            if ("10010101".equals(curChannel.sampleRate) && !channelTable.isLoggedIn(curChannel.channelNo))
                            {
                                curChannel.sampleRate = PhoneManager.getAreaByCh2(curChannel.channelNo);
                            }
                        }
                    }
                    break;

                case 307:

                    if (curChannel.callState == 8)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" offline").toString();
                        curChannel.peerState = 304;

                        curChannel.forState = 1401;

                    } else if (curChannel.callState == 7 || curChannel.callState == 0)
                    {
                        curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append(" pending").toString();
                        curChannel.peerState = 305;
                        curChannel.forState = 1402;

                    } else
                    {
                        //1.获取电话号码
                        logger.debug("calloutrec ch=" + curChannel.channelNo + " begin get phone........." + curChannel.retries);
                        // tranTo keeps the digits seen on the previous tick. When new digits
                        // arrive, retries restarts, so the input timeout is measured from the last
                        // key press.
                        this.telecard.LcGetDtmfStr(curChannel.channelNo, this.callerInfo);
                        String digits = callerInfo.getStr1();

                        logger.debug("calloutrec ch=" + curChannel.channelNo + " getdtmf=[" + digits + "]");
                        if (curChannel.tranTo != null && !curChannel.tranTo.equals(digits))
                        {
                            logger.debug("calloutrec ch=" + curChannel.channelNo + " set timeoutCnt==0");
                            curChannel.retries = 0;
                        }
                        curChannel.tranTo = digits;
                        //2.看是否接到完整的电话号码
                        if ((telecard.LcGetRxDtmfLen(curChannel.channelNo) >= VP.getPhoneLen || (digits != null && digits.indexOf("#") != -1))
                                || (++curChannel.retries >= VP.waitAgentInputTimeout / VP.loopInterval))
                        {
                            // Input is complete when the buffer reaches VP.getPhoneLen digits,
                            // when it contains '#', or when retries reaches
                            // VP.waitAgentInputTimeout / VP.loopInterval. Because of
                            // short-circuiting, retries only advances on ticks where neither of
                            // the first two holds.
                            if (digits != null && digits.indexOf("#") != -1)
                            {

                                // Anything from the first '#' on is dropped: "5551#9" becomes
                                // "5551", and a lone "#" becomes "", which takes the no-input
                                // branch.
                                digits = digits.substring(0, digits.indexOf("#"));
                            }

                            if (telecard.LcGetRxDtmfLen(curChannel.channelNo) >= 1 && digits != null && digits.length() != 0)
                            {
                                // The digits are first turned into a network phone number and then
                                // have the remote prefix removed.
                                curChannel.called = PhoneManager.getNetPhone(digits);

                                curChannel.called = PhoneManager.removeRemotePrefixPhone(curChannel.called);

                                logger.debug("callout ch=" + curChannel.channelNo + " get phone........=" + curChannel.called + "|len=" + digits.length());
                                curChannel.peerState = 301;

                                // The outgoing channel is hung up right after the number is
                                // captured, and the call goes on in 301 with called set.
                                this.telecard.LcHangup(curChannel.channelNo);
                                pickedUp = false;

                                logger.debug("calloutrec ch=" + curChannel.channelNo + " get phone ok! hangeup ch");

                            } else
                            {
                                curChannel.caller = new StringBuffer("step:").append(VC.describeState(curChannel.peerState)).append(" ").append("no input phone").toString();
                                logger.debug("calloutrec ch=" + curChannel.channelNo + " no input phone");
                                this.telecard.LcHangup(curChannel.channelNo);
                                pickedUp = false;

                                curChannel.peerState = 304;

                                curChannel.forState = 1403;
                            }

                        }

                    }


                    break;


                default:
            }
        }
    }
    /**
     * Writes the caller data to the agent's socket. It runs only under an enterprise or pro
     * license, and only once per session while nSending stays true.
     */
    private void sendPopInfo(ChannelSession cho, ChannelManager3 channelManager)
            throws Exception
    {
        if ((!LicenseInfo.hasEnterprise()) && (!LicenseInfo.hasPro())) {
            return;
        }

        logger.debug("send PopInfo ...");
        if (cho.nSending)
        {

            return;
        }

        // nSending is set before the remaining checks, so a call rejected by them is not tried
        // again on later ticks.
        cho.nSending = true;

        if (!ComUtil.isNumber(cho.called)) {
            logger.info("return send PopInfo, !isNumber ...");
            return;
        }

        if (cho.calledPrefix.equals("1000")) {
            logger.info("return send PopInfo, VU.OPER ...");
            return;
        }

        //如果坐席通道的socket为空，说明坐席已经断开.
        if (cho.fs == null)
        {
            logger.debug("socket is null ch=" + cho.channelNo);
            return;
        }
        DataOutputStream dos = null;
        try
        {
            if (!cho.fs.isClosed() && cho.fs.isConnected())
            {
                dos = new DataOutputStream(cho.fs.getOutputStream());
                logger.debug("write for business data");

                // The frame is one length byte followed by the string's bytes. For channel 3,
                // called "5551234" and callBeginTick 12345, the string is "3,5551234,1000,12345",
                // sent after a length byte of 20.
                String recall = String.valueOf(cho.channelNo) + "," + cho.called + "," + "1000" + "," + cho.callBeginTick;

                dos.writeByte(recall.length());
                dos.writeBytes(recall);
                logger.debug("write for business data len=" + recall.length() + " data=" + recall);

                dos.flush();

            } else
            {

                logger.debug("invalid socket " + cho.fs.isClosed() + " " + cho.fs.isConnected() + " ch=" + cho.channelNo);
            }
        }
        catch (Exception e)
        {
            // A write failure logs the agent out through the channel manager instead of
            // propagating out of onTick.
            logger.error("sendPopInfo err!" + e + "  agentCh=" + cho.channelNo + " and will logout it automatically");

            // need to cut the channel
            channelManager.agentLogout(cho.channelNo);
        }
    }


}
