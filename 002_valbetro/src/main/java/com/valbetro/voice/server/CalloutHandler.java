/*
 * Drives a per-tick state machine for agent phone channels. Each onTick call walks the agent pool
 * and, for each eligible channel, samples hook and line states from the CUtil driver. It then
 * performs one step of that channel's call: collecting the dialled digits, dialing an outside
 * line, talking, transfer, hold, conferences, a satisfaction survey and final cleanup. Per-call
 * data lives in the ChannelState objects of the AgentStatusList; `step` selects the branch, and
 * outCh, agentCh, confAgCh, cmdId and calleeNo record what step 6 must release. onEvent must run
 * before the first onTick, because it supplies the agent pool and channel router that onTick uses.
 */
package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.MconfManager;
import com.valbetro.voice.common.PhoneActivityTracker;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.ShortPhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.PlayText;
import com.valbetro.util.RO;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Drives the agent callout state machine; every tick advances each agent channel by one step.
 */
public class CalloutHandler
implements EventListener
{
  /**
   * Assigned in the static initializer at the end of the class and used by every method for its
   * debug, info and error lines.
   */
  static Logger logger;
  /**
   * Reusable Date whose time is reset to the call's start timestamp before each format in
   * sendPopInfo, so one instance serves every pop message built by this handler.
   */
  Date popDate = new Date();
  /**
   * Looked up by name when the handler is created; step 6 hands each reportable finished call to
   * it through enqueueCallout.
   */
  SenderServerThread senderServer = (SenderServerThread)VBeanManager.getServerByName("SenderServerThread");
  /**
   * Outside-line pool, null until onEvent supplies it; the steps use it to pick, occupy, find and
   * release outbound channels, usually pairing each release with an LcHangup on the same channel.
   */
  ChannelManager2 channelRouter = null;
  /**
   * Agent channel pool iterated by onTick, null until onEvent runs; it also finds idle target
   * agents, maps channels to operator and area, and marks channels idle.
   */
  AgentStatusList agentPool = null;
  CUtil cutil = CUtilFactory.getCUtil();
  /**
   * Single DTMF buffer reused by steps 1 and 20: LcGetDtmfStr fills it, getStr1 returns the digits
   * and ba1Len their count.
   */
  RO dtmfBuf = new RO();
  /**
   * Channel processed in the current loop iteration; mapSatisfaction also reads it for its log
   * lines, so it must still point at the surveyed channel when that method runs.
   */
  ChannelState curCall = null;
  /**
   * Scratch values that are always assigned before use within one tick, so nothing depends on
   * their contents across ticks or channels.
   */
  int count = 0;
  String tempStr = null;
  PlayText playText = null;
  /**
   * Return code of the most recent CUtil or router call; throughout the steps a negative value is
   * handled as failure.
   */
  int lastResult = 0;
  /**
   * Counts onTick calls for all channels together; it throttles digit and dial logs to every third
   * tick, the talk-time check to every 200th tick and tip playback to every 600th tick.
   */
  long tickCount = 0L;

  /**
   * Supplies collaborators: o1 becomes the channel router and o2 the agent pool, while o, o3 and
   * o4 are not used. playText is assigned only when LicenseInfo.hasAnyCallType() is true;
   * otherwise it keeps its previous value.
   */
  public void onEvent(Object o, Object o1, Object o2, Object o3, Object o4)
  {
    this.agentPool = ((AgentStatusList)o2);
    this.channelRouter = ((ChannelManager2)o1);
    if (LicenseInfo.hasAnyCallType())
      this.playText = CUtilFactory.getPlayText();
  }

  /**
   * Batch events are not handled by this class; the body is empty.
   */
  public void onEvents(Object[] objarr)
  {
  }

  /**
   * Advances each eligible agent channel by exactly one step. States are sampled before the
   * switch, so every branch sees values taken at the start of this tick; a branch usually just
   * sets `step`, and the new step acts on the next tick.
   */
  public void onTick() throws Exception
  {
    this.curCall = null;
    this.tickCount += 1L;
    for (int i = 0; i < this.agentPool.agentCount(); i++)
    {
      this.curCall = this.agentPool.getAgent(i);

      // Only channel numbers below 500 with useFlag 0, 2 or 4 are driven here; any other channel
      // is skipped and keeps its state untouched for this tick.
      if ((this.curCall.channelNo < 500) && ((this.curCall.useFlag == 0) || (this.curCall.useFlag == 2) || (this.curCall.useFlag == 4)))
      {
        // hookState is the agent handset on channelNo: the steps treat 1 as off-hook, 0 as
        // on-hook, and a negative value is logged here as a driver error.
        this.curCall.hookState = this.cutil.LcGetHookState(this.curCall.channelNo);
        if (this.curCall.hookState < 0) {
          logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" hookState=").append(this.curCall.hookState).append(" outch=").append(this.curCall.outCh).toString());
        }

        // lineState mirrors the outside line, or -1 when no outside channel is held; steps 2, 3,
        // 4, 11 and 20 treat 7 or 0 as the far end gone, while steps 10, 12, 13 and 14 test only
        // 7.
        if (this.curCall.outCh >= 0)
          this.curCall.lineState = this.cutil.LcGetChState(this.curCall.outCh);
        else {
          this.curCall.lineState = -1;
        }
        // During internal calls callDirection holds the hook state of the peer agent channel, or
        // -1 without one; step 7 waits for it to become 1 and step 4 ends the call when it drops
        // to 0.
        if (this.curCall.agentCh >= 0)
          this.curCall.callDirection = this.cutil.LcGetHookState(this.curCall.agentCh);
        else {
          this.curCall.callDirection = -1;
        }
        if (this.curCall.step != 0) {
          int lastStep = this.curCall.step;
        }
        // The log text names step 2 AGENT_WAIT_DIAL_TONE and step 5 AGENT_WAIT_HANGUP;
        // VC.describeState turns the current step into the text stored in callerNo when a call
        // fails.
        switch (this.curCall.step) {
        case 0:
          // Idle channel: the handset going off-hook starts a new call. retryCount and the DTMF
          // buffer are cleared so digits or counts from an earlier call cannot leak into this one.
          if (this.curCall.hookState == 1)
          {
            this.curCall.retryCount = 0;
            this.cutil.LcClearRxDtmfBuf(this.curCall.channelNo);

            // useFlag 2 keeps the channel inside the eligibility filter above for the whole call.
            this.curCall.useFlag = 2;

            // When VP.ctype is 3 the channel itself is picked up and LcPlayTone starts a tone for
            // the agent; step 1 stops it as soon as the first digits arrive.
            if (VP.ctype == 3) {
              this.cutil.LcPickup(this.curCall.channelNo);
              this.cutil.LcPlayTone(this.curCall.channelNo, 450.0F, 60000, 180, "100");
            }

            this.curCall.callerNo = null;

            // operMask and oper come from the pool's mapping for this channel; step 6 may replace
            // the values "1000" and "10010101" with offline lookups before reporting.
            this.curCall.operMask = this.agentPool.getAreaOfCh(this.curCall.channelNo);
            this.curCall.oper = this.agentPool.getOperOfCh(this.curCall.channelNo);

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" call code_oper=").append(this.curCall.oper).append(" code_area=").append(this.curCall.operMask).toString());

            // endSec receives the start time in milliseconds; recording file names, the talk-time
            // limit, the minimum recording length and pop timestamps are all measured from it.
            this.curCall.endSec = System.currentTimeMillis();

            // VP.ser_no is a process-wide counter; each new call here and each extension transfer
            // in step 4 takes the next value as its serial number.
            VP.ser_no += 1L;
            this.curCall.seq = VP.ser_no;

            if (VP.lang == 0)
              logger.debug(new StringBuffer("外呼开始,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(",流水号=").append(VP.ser_no).toString());
            else {
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" sn=").append(VP.ser_no).toString());
            }

            // lastSec is zeroed for the new call and filled with the end time in step 6.
            this.curCall.lastSec = 0L;
            this.curCall.step = 1;

            // Debug recording of the agent channel starts at pickup when RecForDebugAgent is on
            // and per-line debug recording is off; calleeNo holds the recording's file name and
            // stays null while nothing is being recorded.
            if ((VP.RecForDebugAgent) && (this.curCall.calleeNo == null) && (!VP.RecForDebugLine))
            {
              this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.channelNo), this.curCall.endSec, this.curCall.destNum);

              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" RecForDebugAgent filename=").append(this.curCall.calleeNo).toString());

              // reqType is preset to 0 here; step 1 overwrites it once the digits are classified.
              this.curCall.reqType = 0;

              if (this.curCall.calleeNo != null)
                this.lastResult = this.cutil.LcRecToFile(this.curCall.channelNo, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
              else
                this.lastResult = 0;
              // A failed recording start clears calleeNo, so later steps neither stop nor keep a
              // recording that never began; the driver's error text stays in callerNo.
              if (this.lastResult < 0) {
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                this.curCall.calleeNo = null;
              }
            }
          }
          // cmd is only read by this class and reset to -1 once handled, so each command runs
          // once. Command 18 starts a ring test whose timeout step 17 handles.
          if (this.curCall.cmd == 18)
          {
            this.curCall.cmd = -1;
            this.curCall.retryCount = 0;
            this.curCall.useFlag = 2;
            this.curCall.step = 17;
            this.cutil.LcStartRingStr(this.curCall.channelNo, "1000");

          }
          else if (this.curCall.cmd == 19) {
            this.curCall.cmd = -1;
            // Command 19 sends a pop message of type "8" with ivrData as the phone number, then
            // clears both fields so the channel stays idle.
            this.curCall.destNum = this.curCall.ivrData;
            sendPopInfo(this.curCall, "8", "0");

            this.curCall.destNum = null;
            this.curCall.ivrData = null;
          }

          break;
        case 1:
          // Digit collection ends on reaching VP.getPhoneLen digits, on a '#', or after an input
          // timeout.
          if (VP.lang == 0)
            logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(", 开始接收按键.........超时=").append(this.curCall.retryCount).toString());
          else {
            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" begin get phone.........").append(this.curCall.retryCount).toString());
          }

          // Hanging up while dialing goes straight to cleanup at step 6 with result 1200, skipping
          // the tone wait of step 5.
          if (this.curCall.hookState == 0) {
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1200;
          }
          else
          {
            this.cutil.LcGetDtmfStr(this.curCall.channelNo, this.dtmfBuf);
            String dtmfStr = this.dtmfBuf.getStr1();
            int dtmfLen1 = this.dtmfBuf.ba1Len;
            // With ctype 3 the tone started at step 0 is stopped once one or two digits are seen;
            // accepting two covers a tick in which two keys arrived together.
            if (((dtmfLen1 == 1) || (dtmfLen1 == 2)) && (VP.ctype == 3)) {
              this.cutil.LcStopSendTone(this.curCall.channelNo);
            }
            // Digit logs are written only on every third tick to limit their volume.
            if (this.tickCount % 3L == 0L)
            {
              if (VP.lang == 0) {
                logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(", 按键=[").append(dtmfStr).append("]").append(" 长度=").append(dtmfLen1).append(" 缺省收号长度=").append(VP.getPhoneLen).toString());
              }
              else
              {
                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" getdtmf=[").append(dtmfStr).append("]").append(" dtmfLen=").append(dtmfLen1).append(" phoneLen=").append(VP.getPhoneLen).toString());
              }
            }
            // callId keeps the digits seen on the previous tick, and any change restarts the
            // counter, so the timeout measures time since the last key. Example with
            // waitAgentInputTimeout 5 and loopInterval 0.1: each key restarts a wait of 50 ticks.
            if ((this.curCall.callId != null) && (!this.curCall.callId.equals(dtmfStr))) {
              this.curCall.retryCount = 0;
            }
            this.curCall.callId = dtmfStr;

            // keep collecting digits until the phone length, a '#' or the input timeout is reached
            if ((dtmfLen1 < VP.getPhoneLen) && ((dtmfStr == null) || (dtmfStr.indexOf("#") == -1)))
            {
              this.curCall.retryCount += 1;
              // Breaking here leaves the channel in step 1 to poll the digits again on the next
              // tick.
              if (this.curCall.retryCount < VP.waitAgentInputTimeout / VP.loopInterval)
                break;
            }

            // Everything from the first '#' on is dropped, so "1234#" becomes "1234".
            if (dtmfStr != null) {
              if (dtmfStr.indexOf("#") != -1) {
                dtmfStr = dtmfStr.substring(0, dtmfStr.indexOf("#"));
              }

              if (VP.lang == 0)
                logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(" 最终按键 =").append(dtmfStr).toString());
              else
                logger.debug(new StringBuffer(" b4 phone =").append(dtmfStr).toString());
            }

            // No usable digits at timeout give the agent the error tone and move to step 5 with
            // result 1201.
            if ((dtmfLen1 < 1) || (dtmfStr == null) || (dtmfStr.length() == 0))
            {
              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("未输入号码").toString();

              if (VP.lang == 0)
                logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(", 未输入号码").toString());
              else
                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=1201").toString());

              this.curCall.step = 5;
              this.curCall.resultId = 1201;
            }
            else {
              // destNum first gets the network form of the digits; the prefix branches below may
              // replace it.
              this.curCall.destNum = PhoneManager.getNetPhone(dtmfStr);
              // Classification sets reqType: 3 binds a call through the router, 4 joins a meeting,
              // 5 dials via a chosen outside channel, 1 rings an internal agent and 0 dials an
              // outside number. Some service prefixes only play a spoken text and go to step 18
              // without dialing.
              if (dtmfStr.equals("*")) {
                this.curCall.reqType = 3;
              }
              else if (dtmfStr.startsWith(VC.msgCode100))
              {
                // The text after the first five characters is the short code: empty is rejected,
                // fewer than three characters is looked up as a short number for this channel's
                // operator, and three or more is treated as an operator id whose phone is dialed.
                this.tempStr = dtmfStr.substring(5);
                logger.debug(new StringBuffer("短号 temp=").append(this.tempStr.length()).append(" [").append(this.tempStr).append("]").toString());

                if (this.tempStr.length() == 0) {
                  this.playText.play(this.curCall.channelNo, "输入无效", 1);
                  this.curCall.step = 18;
                  break;
                }if (this.tempStr.length() < 3) {
                  this.tempStr = ShortPhoneManager.getPhoneByOper(PhoneManager.getOperByCh2(this.curCall.channelNo), this.tempStr);

                  if ((this.tempStr == null) || (this.tempStr.trim().length() == 0)) {
                    this.playText.play(this.curCall.channelNo, "未配置短号", 1);

                    this.curCall.step = 18;
                    break;
                  }

                }
                else
                {
                  this.tempStr = PhoneManager.getPhoneByoper(this.tempStr);
                  if ((this.tempStr == null) || (this.tempStr.trim().length() == 0)) {
                    this.playText.play(this.curCall.channelNo, "工号未配置电话", 1);

                    this.curCall.step = 18;
                    break;
                  }
                }

                this.curCall.destNum = this.tempStr;
                this.curCall.reqType = 0;
              }
              else if (dtmfStr.startsWith(VC.msgCode101)) {
                this.curCall.reqType = 4;
              }
              else
              {
                if (dtmfStr.startsWith(VC.msgCode102))
                {
                  // Speaks the operator of this channel, or of the channel number typed after the
                  // first five characters, then waits in step 18.
                  this.tempStr = dtmfStr.substring(5);
                  logger.debug(new StringBuffer("temp=").append(this.tempStr.length()).toString());

                  if (this.tempStr.length() == 0) {
                    this.tempStr = PhoneManager.getOperByCh4TTS(String.valueOf(this.curCall.channelNo));
                    this.playText.play(this.curCall.channelNo, this.tempStr, 1);
                  } else {
                    this.tempStr = PhoneManager.getOperByCh4TTS(String.valueOf(this.tempStr));
                    this.playText.play(this.curCall.channelNo, this.tempStr, 1);
                  }

                  this.curCall.step = 18;
                  break;
                }if (dtmfStr.startsWith(VC.msgCode103)) {
                  // Speaks the channels of the operator typed after the first five characters;
                  // empty input plays the invalid-input notice instead.
                  this.tempStr = dtmfStr.substring(5);
                  logger.debug(new StringBuffer("temp=").append(this.tempStr.length()).append(" [").append(this.tempStr).append("]").toString());

                  if (this.tempStr.length() == 0) {
                    this.playText.play(this.curCall.channelNo, "输入无效", 1);
                  }
                  else {
                    this.tempStr = PhoneManager.getChsByOper4TTS(String.valueOf(this.tempStr));
                    this.playText.play(this.curCall.channelNo, this.tempStr, 1);
                  }

                  this.curCall.step = 18;
                  break;
                }if (dtmfStr.startsWith(VC.msgCode104)) {
                  // Plays a fixed balance message; step 18 later tests destNum for this prefix to
                  // decide whether to loop through step 19.
                  this.playText.play(this.curCall.channelNo, "您的当前余额为0元", 1);

                  this.curCall.step = 18;
                  break;
                }if (dtmfStr.startsWith(VC.msgCode105)) {
                  // The text after the first five characters must be "<channel>*<number>":
                  // "12*5551234" gives outCh 12 and destNum "5551234"; a missing star, a trailing
                  // star or a non-numeric channel is rejected with a spoken notice.
                  this.tempStr = dtmfStr.substring(5);
                  logger.debug(new StringBuffer("指定外线路由 temp=").append(this.tempStr.length()).append(" [").append(this.tempStr).append("]").toString());

                  int sep = this.tempStr.indexOf("*");
                  if ((sep == -1) || (this.tempStr.endsWith("*"))) {
                    this.playText.play(this.curCall.channelNo, "输入无效", 1);

                    this.curCall.step = 18;
                    break;
                  }

                  String ch = this.tempStr.substring(0, sep);
                  if (!ComUtil.isNumberStrict(ch))
                  {
                    this.playText.play(this.curCall.channelNo, "通道输入无效", 1);

                    this.curCall.step = 18;
                    break;
                  }
                  this.curCall.destNum = this.tempStr.substring(sep + 1);
                  this.curCall.outCh = Integer.valueOf(ch).intValue();

                  this.curCall.reqType = 5;
                } else if (PhoneManager.isRemoteOper(dtmfStr))
                {
                  // Digits matching a remote operator dial that operator's phone, inner phone
                  // numbers ring an agent, and anything else is dialed outside as typed.
                  this.curCall.destNum = PhoneManager.getPhoneByoper(dtmfStr);
                  this.curCall.reqType = 0;
                } else if (PhoneManager.isInnerPhone(dtmfStr)) {
                  this.curCall.reqType = 1;
                }
                else
                {
                  this.curCall.reqType = 0;
                }
              }

              // reqType -1 is reported with the error tone and result 1234.
              if (this.curCall.reqType == -1) {
                this.cutil.LcSendTone(this.curCall.channelNo, 1);
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append("话机编程失败 ").toString();
                this.curCall.step = 5;
                this.curCall.resultId = 1234;

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=").append(this.curCall.resultId).toString());
                break;
              }if (this.curCall.reqType == 4) {
                // Meeting access continues in step 15, which parses callId again.
                this.curCall.step = 15;
                break;
              }if (this.curCall.reqType == 3) {
                // A single '*' asks the router to bind a call to this channel; the agent then goes
                // to step 5 with result 1220 whether the bind succeeded or not, hearing the error
                // tone only on failure.
                this.lastResult = this.channelRouter.bindCallin(this.curCall.channelNo, dtmfStr);
                if (this.lastResult < 0) {
                  this.cutil.LcSendTone(this.curCall.channelNo, 1);
                }
                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=1220 ").append("r=").append(this.lastResult).toString());

                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(" 抢接电话 ").append(dtmfStr).toString();

                this.curCall.step = 5;
                this.curCall.resultId = 1220;
                break;
              }if (this.curCall.reqType == 1)
              {
                // Internal call: an idle agent matching the digits must exist, otherwise the call
                // ends in step 5 with result 1202.
                this.curCall.agentCh = this.agentPool.getIdleAgent(this.cutil, "oper", dtmfStr, 6, false, dtmfStr, null);

                if (this.curCall.agentCh < 0) {
                  this.cutil.LcSendTone(this.curCall.channelNo, 1);
                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("对方坐席不空闲或未登录").toString();

                  this.curCall.step = 5;
                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=1202").toString());

                  this.curCall.resultId = 1202;
                  break;
                }

                // The target agent's ring carries this operator's id only when destNum and oper
                // are both numeric; otherwise a plain ring is used.
                if (!ComUtil.isNumberStrict(this.curCall.destNum))
                  this.lastResult = this.cutil.LcStartRing(this.curCall.agentCh);
                else if (ComUtil.isNumberStrict(this.curCall.oper)) {
                  this.lastResult = this.cutil.LcStartRingStr(this.curCall.agentCh, this.curCall.oper);
                }
                else
                {
                  this.lastResult = this.cutil.LcStartRing(this.curCall.agentCh);
                }

                // A ring failure goes straight to cleanup in step 6 with result 1230.
                if (this.lastResult < 0) {
                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                  this.curCall.step = 6;

                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=2200").toString());

                  this.curCall.resultId = 1230;
                  break;
                }

                // The agent hears the dialing prompt while step 7 waits for the target agent to
                // answer.
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_DIALING");

                this.curCall.retryCount = 0;
                this.curCall.step = 7;
              } else {
                // Outside calls are first checked against the per-channel permission; a refused
                // channel hears a spoken notice and waits in step 18.
                if (!PhoneManager.ifAllowCalloutByCh(String.valueOf(this.curCall.channelNo))) {
                  this.playText.play(this.curCall.channelNo, "进止外呼", 1);
                  this.curCall.step = 18;
                  break;
                }

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" reqType=").append(this.curCall.reqType).append(" outCh=").append(this.curCall.outCh).append(" get phone........=").append(this.curCall.destNum).append("|len=").append(this.curCall.destNum.length()).toString());

                // destNum is normalised before a line is chosen, because getIdleChannel receives
                // the number; removeCharStrict runs only when VP.removePhoneChar is set, fixMobile
                // always.
                if (VP.removePhoneChar) {
                  this.curCall.destNum = ComUtil.removeCharStrict(this.curCall.destNum);
                }

                this.curCall.destNum = ComUtil.fixMobile(this.curCall.destNum);

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" reqType=").append(this.curCall.reqType).append(" outCh=").append(this.curCall.outCh).append(" get phone........=").append(this.curCall.destNum).append("|len=").append(this.curCall.destNum.length()).toString());

                // reqType 5 tries to occupy the channel the agent typed, while other outside calls
                // let the router choose by operator and number; in both cases a negative outCh
                // means no line was obtained.
                if (this.curCall.reqType == 5)
                  this.curCall.outCh = this.channelRouter.occupyChannel(this.curCall.outCh, 2, this.cutil);
                else {
                  this.curCall.outCh = this.channelRouter.getIdleChannel(this.curCall.oper, 2, this.cutil, this.curCall.destNum);
                }
                if (this.curCall.outCh < 0) {
                  // Without a free line the agent hears the no-line prompt and the error tone, and
                  // the call ends in step 5 with result 1203.
                  this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_NO_CALL2NDCH");
                  this.cutil.LcSendTone(this.curCall.channelNo, 1);
                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append("  sendtone ").toString());

                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("无空闲外线").toString();

                  this.curCall.step = 5;
                  this.curCall.resultId = 1203;
                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=1203 will enter AGENT_WAIT_HANGUP ").append(this.curCall.callerNo).toString());

                  break;
                }
                // The outside line goes off-hook here unless ctype is 3, and step 2 dials on the
                // next tick.
                if (VP.ctype != 3) {
                  this.cutil.LcPickup(this.curCall.outCh);
                }
                this.curCall.step = 2;

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" will enter  AGENT_WAIT_DIAL_TONE ").toString());
              }
            }
          }
          break;
        case 2:
          // Step 2 prepares and dials; this far-end check is skipped when ctype is 3. In every
          // abort path the outside line is hung up and released before outCh is cleared.
          if ((VP.ctype != 3) && ((this.curCall.lineState == 7) || (this.curCall.lineState == 0)))
          {
            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);
            this.curCall.outCh = -1;

            this.cutil.LcSendTone(this.curCall.channelNo, 1);
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("远端挂机").toString();

            this.curCall.step = 5;
            this.curCall.resultId = 1208;
          }
          else if (this.curCall.hookState == 0)
          {
            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1209;
          }
          else {
            // Blacklisted numbers are released before any dialing takes place, with result 1210.
            if (PhoneManager.isCalloutBlackPhone(this.curCall.destNum))
            {
              this.cutil.LcSendTone(this.curCall.channelNo, 1);

              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.curCall.destNum).append(" 黑名单电话").toString();

              this.curCall.outCh = -1;

              this.curCall.step = 5;
              this.curCall.resultId = 1210;

              break;
            }
            // Debug recording for outside calls records the outside channel, not the agent
            // channel; that channel number ends up in the file name, which step 6 splits to stop
            // the recording.
            if ((VP.RecForDebugOuter) && (this.curCall.reqType == 0) && (this.curCall.calleeNo == null) && (!VP.RecForDebugLine))
            {
              this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.outCh), this.curCall.endSec, this.curCall.destNum);

              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" RecForDebugOuter filename=").append(this.curCall.calleeNo).toString());

              if (this.curCall.calleeNo != null)
                this.lastResult = this.cutil.LcRecToFile(this.curCall.outCh, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
              else
                this.lastResult = 0;
              if (this.lastResult < 0) {
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                logger.error(new StringBuffer("ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                this.curCall.calleeNo = null;
              }
            }
            // With VP.calloutPopup set, a pop message is sent using the channel's useFlag as its
            // type.
            if (VP.calloutPopup) {
              sendPopInfo(this.curCall, String.valueOf(this.curCall.useFlag), "0");
            }
            // The session's mode decides whether the agent's seat phone is sent as caller id: it
            // needs a mode above 0 other than 20 and VP.setCalloutSPhone.
            CallSession session = this.channelRouter.findChannel(this.curCall.outCh);
            if ((session.mode > 0) && (session.mode != 20) && (VP.setCalloutSPhone))
            {
              this.curCall.srcNum = PhoneManager.getSeatPhoneByoper(this.curCall.oper);
              this.cutil.LcSetTxCallerId(this.curCall.outCh, this.curCall.srcNum);
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append("  sphone=").append(this.curCall.srcNum).toString());
            }

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" input phone=").append(this.curCall.destNum).append(" outch=").append(session.type).append(" isNetphone=").append(session.silent).toString());

            // Dial string choice: numbers starting with '*' go out unchanged, sessions that are
            // neither silent nor redial get the full phone form, and the others get the net-line
            // form.
            String totalPhone = null;
            if (this.curCall.destNum.startsWith("*"))
              totalPhone = this.curCall.destNum;
            else if ((!session.silent) && (!session.redial))
              totalPhone = PhoneManager.buildFullPhone(this.curCall.destNum);
            else {
              totalPhone = PhoneManager.buildNetLinePhone(this.curCall.destNum);
            }
            this.curCall.callerNo = new StringBuffer("dial...").append(totalPhone).toString();

            if (VP.lang == 0)
              logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(",真正外拨号码=").append(totalPhone).toString());
            else {
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" dial...totalPhone=").append(totalPhone).toString());
            }

            // LcAutoDial returning 0 means dialing started and step 3 polls its progress; any
            // other return releases the line with result 1231.
            if (this.cutil.LcAutoDial(this.curCall.outCh, totalPhone) == 0) {
              this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_DIALING");
              this.curCall.step = 3;
            }
            else
            {
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" 外拨").append(totalPhone).append("失败 ").append(this.cutil.LcGetLastErr()).toString();

              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.outCh = -1;
              this.curCall.step = 5;
              this.curCall.resultId = 1231;
            }
          }
          break;
        case 3:
          // Far end gone while dialing: pending reason 0 plays S_INVALID_OUTCH with result 1232,
          // any other reason gives result 1211; either way the line is released and step 5 waits
          // with the error tone.
          if ((this.curCall.lineState == 7) || (this.curCall.lineState == 0)) {
            int reason = this.cutil.LcGetPendingReason(this.curCall.outCh);
            String tails;
            if (reason == 0)
            {
              tails = "外线无效";
              logger.debug(new StringBuffer("ch=").append(this.curCall.channelNo).append(" outch=").append(this.curCall.outCh).append(" phone=").append(this.curCall.destNum).append(" 远端挂机 挂机原因=").append(tails).toString());

              this.curCall.resultId = 1232;

              this.cutil.LcStopPlayIndex(this.curCall.channelNo);
              this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_INVALID_OUTCH");
            }
            else
            {
              tails = String.valueOf(reason);
              logger.debug(new StringBuffer("ch=").append(this.curCall.channelNo).append(" outch=").append(this.curCall.outCh).append(" phone=").append(this.curCall.destNum).append(" remote hangup reason=").append(tails).toString());

              this.curCall.resultId = 1211;

              this.cutil.LcStopPlayIndex(this.curCall.channelNo);
            }

            this.cutil.LcHangup(this.curCall.outCh);

            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);
            this.curCall.outCh = -1;

            this.cutil.LcSendTone(this.curCall.channelNo, 1);
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("远端挂机").append(" 挂机原因=").append(reason).toString();

            this.curCall.step = 5;
          }
          else if (this.curCall.hookState == 0) {
            this.cutil.LcStopPlayIndex(this.curCall.channelNo);

            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1212;
          }
          else {
            // calloutState is the dial progress from the driver; its text from
            // VC.describeAutoDialResult replaces callerNo on every tick while waiting.
            int calloutState = this.cutil.LcChkAutoDial(this.curCall.outCh);
            if (this.tickCount % 3L == 0L) {
              if (VP.lang == 0)
                logger.debug(new StringBuffer("外呼,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(",号码=").append(this.curCall.destNum).append(" 状态=").append(calloutState).append(" ").append(VC.describeAutoDialResult(calloutState)).toString());
              else {
                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" outch=").append(this.curCall.outCh).append(" dial ").append(this.curCall.destNum).append(" state=").append(calloutState).append(" ").append(VC.describeAutoDialResult(calloutState)).append(" phone=").append(this.curCall.destNum).toString());
              }

            }

            this.curCall.callerNo = VC.describeAutoDialResult(calloutState);

            // With ctype 3 and VP.checkCalloutFinish set, LcIsCalloutFinish returning 1 also
            // counts as connected.
            int phoneGoodFlag = 0;
            if ((VP.ctype == 3) && (VP.checkCalloutFinish)) {
              phoneGoodFlag = this.cutil.LcIsCalloutFinish(this.curCall.outCh);
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" calloutFinish=").append(phoneGoodFlag).toString());
            }

            // States 7, 8, 9 and 2 count as connected; otherwise state 1 is the only one that
            // keeps waiting, and any other state ends the attempt below.
            if ((calloutState == 7) || (calloutState == 8) || (calloutState == 9) || (calloutState == 2) || (phoneGoodFlag == 1))
            {
              this.cutil.LcStopPlayIndex(this.curCall.channelNo);

              boolean reqTest4Record = false;
              // Recording starts on connect only for outside calls with no recording running, in
              // record mode 1 or 2, when neither the operator, either channel nor the number is on
              // an ignore list, and WorkTimeChecker allows recording at the call's start time.
              if ((this.curCall.calleeNo == null) && (this.curCall.reqType == 0) && (VP.recMode == 1 || VP.recMode == 2) && !VP.isIgnoreAgent(this.curCall.oper) && !VP.isIgnoreCh(String.valueOf(this.curCall.channelNo)) && !VP.isIgnoreCh(String.valueOf(this.curCall.outCh)) && !PhoneManager.isIgnorePhone(this.curCall.destNum) && WorkTimeChecker.isRecordTime(this.curCall.endSec))
              {
                reqTest4Record = true;
              }

              if (reqTest4Record) {
                this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.channelNo), this.curCall.endSec, this.curCall.destNum);

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" begin recording... file=").append(this.curCall.calleeNo).toString());

                if (this.curCall.calleeNo != null)
                  this.lastResult = this.cutil.LcRecToFile(this.curCall.channelNo, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
                else {
                  this.lastResult = 0;
                }
                if (this.lastResult < 0) {
                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                  logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                  this.curCall.calleeNo = null;
                }
              }

              // LcTalkWithEx bridges the agent and outside channels with the configured volumes,
              // and the DTMF buffer is cleared so keys pressed during dialing stay out of the talk
              // state.
              this.lastResult = this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.outCh, VP.talkVolume);

              this.curCall.retryCount = 0;
              this.cutil.LcClearRxDtmfBuf(this.curCall.channelNo);
              this.curCall.step = 4;
            } else if ((calloutState != 2) && (calloutState != 1)) {
              // Failed dial: the line is hung up and released first; busy (4) and state 3 then
              // play a spoken notice and wait in step 18, while other states give the error tone
              // and result 1213.
              this.cutil.LcStopPlayIndex(this.curCall.channelNo);

              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              if (calloutState == 4)
              {
                this.playText.play(this.curCall.channelNo, "被叫忙", 0);

                this.curCall.outCh = -1;
                this.curCall.step = 18;
                break;
              }if (calloutState == 3)
              {
                // outCh still holds the old channel number here, so the spoken text names the line
                // that failed; it is cleared right after.
                this.playText.play(this.curCall.channelNo, this.curCall.outCh + "通道无信号", 0);

                this.curCall.outCh = -1;
                this.curCall.step = 18;
                break;
              }

              this.curCall.outCh = -1;
              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(VC.describeAutoDialResult(calloutState)).toString();

              this.curCall.step = 5;
              this.curCall.resultId = 1213;
            }
          }
          break;
        case 4:
          // Talking: outside-line checks run while outCh is held, peer-agent checks while agentCh
          // is held, and commands are taken only on outside calls, where agentCh is below 0.
          if (this.curCall.outCh >= 0) {
            if ((this.curCall.lineState == 7) || (this.curCall.lineState == 0))
            {
              // Only state 7 gets an explicit hang-up; with state 0 the talk is just stopped and
              // the channel released, result 1214.
              if (this.curCall.lineState == 7) {
                this.cutil.LcHangup(this.curCall.outCh);
              }
              this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.outCh = -1;
              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("远端挂机").toString();

              this.curCall.step = 5;
              this.curCall.resultId = 1214;
              break;
            }
            if (this.curCall.hookState == 0)
            {
              this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);

              // With VP.needSatis the outside party is kept for the survey in step 11, and its
              // line is released only after the survey ends.
              if (VP.needSatis) {
                this.curCall.step = 11;
                break;
              }

              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.outCh = -1;
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

              this.curCall.step = 6;
              this.curCall.resultId = 1215;
              break;
            }
            // Talk time is checked every 200 ticks. Example with maxCalloutTime 600: 600000 ms
            // after endSec the agent hears a spoken warning, and after 660000 ms the call is cut
            // with result 1235.
            if ((VP.maxCalloutTime > 0) && (this.tickCount % 200L == 0L))
            {
              long nowTime = System.currentTimeMillis();
              if (nowTime - this.curCall.endSec > VP.maxCalloutTime * 1000 + 60000)
              {
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("通话超时，自动挂断").toString();

                this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);
                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

                this.cutil.LcHangup(this.curCall.outCh);
                this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

                this.curCall.outCh = -1;
                this.cutil.LcSendTone(this.curCall.channelNo, 1);

                this.curCall.step = 5;
                this.curCall.resultId = 1235;
                break;
              }if (nowTime - this.curCall.endSec > VP.maxCalloutTime * 1000)
              {
                this.playText.play(this.curCall.channelNo, "通话超时", 1);
                // The warning branch leaves the switch, so on that tick the peer-agent checks and
                // commands below are not evaluated.
                break;
              }
            }

          }

          // Internal call: the local agent hanging up ends the call with 1216; the peer hanging
          // up, seen as callDirection 0, frees the peer and sends the local agent to step 5 with
          // result 1217.
          if (this.curCall.agentCh >= 0) {
            if (this.curCall.hookState == 0)
            {
              this.cutil.LcSendTone(this.curCall.agentCh, 1);
              this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.agentCh);

              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

              this.curCall.step = 6;
              this.curCall.resultId = 1216;
              break;
            }if (this.curCall.callDirection == 0)
            {
              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.agentCh);

              this.agentPool.setIdle(this.curCall.agentCh, this.cutil);

              this.curCall.callDirection = -1;
              this.curCall.agentCh = -1;

              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("对方坐席挂机").toString();

              this.curCall.step = 5;
              this.curCall.resultId = 1217;
              break;
            }

          }

          // flags 3 marks a call with a recording and 1 a call without; step 6 lowers it when the
          // recording is deleted.
          if (this.curCall.calleeNo != null)
            this.curCall.flags = 3;
          else {
            this.curCall.flags = 1;
          }
          if (this.curCall.agentCh >= 0) break;
          if (this.curCall.cmd < 0) break;
          // Commands 14, 1 and 8 ring a second agent named by ivrData for a three-party
          // conference; setBusy keeps the command, and value 1 suppresses prompts and joins that
          // agent with mode 2 instead of 0 in step 12.
          if ((this.curCall.cmd == 14) || (this.curCall.cmd == 1) || (this.curCall.cmd == 8))
          {
            this.curCall.setBusy = this.curCall.cmd;

            int tempCh = this.agentPool.getIdleAgent(this.cutil, "oper", this.curCall.ivrData, 10, false, this.curCall.destNum, null);

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(VC.describeTransferMode(this.curCall.cmd)).append(" agent2Ch=").append(tempCh).append(" phone=").append(this.curCall.destNum).toString());

            if (tempCh < 0) {
              if (this.curCall.setBusy != 1)
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_INVALID_AGENT");
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("对方坐席不空闲").toString();

              logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(VC.describeTransferMode(this.curCall.cmd)).append("失败,agentch=").append(this.curCall.agentCh).append(" agent2Ch=").append(tempCh).append(" phone=").append(this.curCall.destNum).append(this.curCall.callerNo).toString());

            }
            else
            {
              if (!ComUtil.isNumberStrict(this.curCall.destNum))
                this.lastResult = this.cutil.LcStartRing(tempCh);
              else {
                this.lastResult = this.cutil.LcStartRingStr(tempCh, this.curCall.destNum);
              }
              if (this.lastResult < 0) {
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" agentch=").append(this.curCall.agentCh).append(" agent2Ch=").append(tempCh).append(" phone=").append(this.curCall.destNum).append(this.curCall.callerNo).toString());

                this.agentPool.setIdle(tempCh, this.cutil);
              } else {
                // Command 14 also sends the second agent a pop message of type "7" carrying this
                // operator.
                if (this.curCall.cmd == 14) {
                  sendPopInfo(this.agentPool.findAgent(tempCh), "7", this.curCall.oper);
                }

                // confAgCh records the ringing second agent so steps 12, 13 and 6 can stop, join
                // or free it.
                this.curCall.confAgCh = tempCh;

                this.curCall.retryCount = 0;
                this.curCall.step = 12;
                this.curCall.cmd = -1;
                this.curCall.ivrData = null;
              }
            }
          }
          else if (this.curCall.cmd == 9)
          {
            // Command 9 ends the outside side of the call with result 1219 while the agent hears
            // the error tone in step 5.
            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);

            this.curCall.outCh = -1;

            this.curCall.resultId = 1219;
            this.cutil.LcSendTone(this.curCall.channelNo, 1);
            this.curCall.step = 5;

            this.curCall.cmd = -1;
            this.curCall.ivrData = null;
          }
          else if (this.curCall.cmd == 3)
          {
            // Command 3 puts the call on hold: the bridge is cut and wait music plays to both
            // sides until command 15 arrives in step 14.
            this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);
            this.cutil.LcPlayIndexString(this.curCall.outCh, "S_WAITMUSIC");
            this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_WAITMUSIC");

            this.curCall.step = 14;
            this.curCall.retryCount = 0;

            this.curCall.cmd = -1;
            this.curCall.ivrData = null;
          }
          else if (this.curCall.cmd == 2) {
            // Command 2 transfers the outside party to an extension only when ivrData has exactly
            // VP.extLen characters; other lengths are dropped without action.
            this.count = this.curCall.ivrData.length();

            this.tempStr = this.curCall.ivrData;

            this.curCall.cmd = -1;
            this.curCall.ivrData = null;
            if (this.count == VP.extLen) {
              int tempCh = this.agentPool.getIdleAgent(this.cutil, "oper", this.tempStr, 2, false, this.curCall.destNum, null);

              if (tempCh < 0) {
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("phone=").append(this.curCall.destNum).append(" 内线分机转接 cmd=").append(this.curCall.cmd).append(" cmdValue=").append(this.tempStr).append(" 分机转接,对方坐席不空闲").toString();

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());
              }
              else
              {
                if (!ComUtil.isNumberStrict(this.curCall.destNum))
                  this.lastResult = this.cutil.LcStartRing(tempCh);
                else {
                  this.lastResult = this.cutil.LcStartRingStr(tempCh, this.curCall.destNum);
                }
                if (this.lastResult < 0) {
                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                  this.agentPool.setIdle(tempCh, this.cutil);
                }
                else
                {
                  // The target agent's ChannelState takes over the outside line with outCh, a new
                  // start time and serial, reqType and destNum, starting at step 10, which rings
                  // it. This agent then clears outCh before step 5, so its cleanup does not hang
                  // up the transferred line.
                  ChannelState chState = this.agentPool.findAgent(tempCh);

                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" 目标oper=").append(chState.oper).append(" area=").append(chState.operMask).append(" phone=").append(this.curCall.destNum).append(" 内线分机转接 cmd=").append(this.curCall.cmd).append(" cmdValue=").append(this.tempStr).toString());

                  if (VP.calloutPopup) {
                    sendPopInfo(chState, "6", this.curCall.oper);
                  }

                  chState.outCh = this.curCall.outCh;
                  chState.endSec = new Date().getTime();

                  VP.ser_no += 1L;
                  chState.seq = VP.ser_no;

                  logger.debug(new StringBuffer("callout ch=").append(chState.channelNo).append(" sn=").append(chState.seq).append(" ext transfer ").toString());

                  chState.lastSec = 0L;
                  chState.reqType = this.curCall.reqType;
                  chState.destNum = this.curCall.destNum;
                  chState.step = 10;

                  this.cutil.LcSendTone(this.curCall.channelNo, 1);
                  this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);

                  this.curCall.resultId = 1218;
                  this.curCall.outCh = -1;
                  this.curCall.step = 5;
                }
              }
            }
          }
          else if (this.curCall.cmd == 16) {
            // Command 16 sends ivrData as DTMF digits on the outside line; command 22 sends a type
            // "8" pop message.
            this.cutil.LcSendDtmf(this.curCall.outCh, this.curCall.ivrData);

            this.curCall.cmd = -1;
            this.curCall.ivrData = null;
          } else if (this.curCall.cmd == 22) {
            sendPopInfo(this.curCall, "8", "0");

            this.curCall.cmd = -1;
            this.curCall.ivrData = null;
          }
          break;
        case 5:
          // After an error tone, the channel waits until the handset is on-hook or its state reads
          // negative, then stops the tone and moves to cleanup.
          if ((this.curCall.hookState != 0) && (this.curCall.hookState >= 0))
            break;
          this.cutil.LcStopSendTone(this.curCall.channelNo);

          this.curCall.step = 6;
          break;
        case 6:
          // Cleanup: hangs up and releases every resource still recorded, settles the recording,
          // reports the call and returns the channel to idle at step 0. A field set to -1 marks
          // its resource as released.
          this.curCall.lastSec = new Date().getTime();
          // endOutCh keeps the outside channel from before it is cleared, for the ignore-channel
          // test on the recording below.
          int endOutCh = this.curCall.outCh;
          if (this.curCall.outCh >= 0) {
            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);
            this.curCall.outCh = -1;
          }
          if (this.curCall.confAgCh >= 0) {
            this.agentPool.setIdle(this.curCall.confAgCh, this.cutil);
            this.curCall.confAgCh = -1;
          }
          // hangupCause is used here as a channel number, set idle when it is non-negative.
          if (this.curCall.hangupCause >= 0) {
            this.agentPool.setIdle(this.curCall.hangupCause, this.cutil);
            this.curCall.hangupCause = -1;
          }
          // cmdId holds a meeting conference id from step 15; the channel leaves the group and the
          // id is handed back to MconfManager.
          if (this.curCall.cmdId >= 0) {
            this.cutil.LcExitConfGroup(this.curCall.channelNo, 1);
            MconfManager.releaseMconfId(this.curCall.cmdId);
          }

          if ((VP.RecForDebugOuter) && (this.curCall.reqType != 1) && (this.curCall.reqType >= 0))
          {
            logger.debug(new StringBuffer("ch=").append(this.curCall.channelNo).append(" callout end filename=").append(this.curCall.calleeNo).toString());

            if (this.curCall.calleeNo != null) {
              // the recording channel is the third "_" separated part of the file name
              String[] segs = this.curCall.calleeNo.split("_");
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" RecForDebugOuter stop rec ch=").append(segs[2]).toString());

              this.cutil.LcStopRecToFile(Integer.valueOf(segs[2]));
            }
          }
          else if (this.curCall.calleeNo != null) {
            // The normal recording on the agent channel is stopped before its length is judged.
            this.cutil.LcStopRecToFile(this.curCall.channelNo);

            // The recording is deleted when the call lasted under VP.leastRecordTime seconds or
            // the outside channel is ignored. Example with leastRecordTime 5: a call of 4200 ms
            // between endSec and lastSec loses its file, and flags 3 becomes 1.
            if ((this.curCall.lastSec - this.curCall.endSec < VP.leastRecordTime * 1000) || ((endOutCh >= 0) && (VP.isIgnoreCh(String.valueOf(endOutCh)))))
            {
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" callout del file ").append(this.curCall.calleeNo).toString());

              ComUtil.delFile(this.curCall.calleeNo);
              this.curCall.calleeNo = null;

              if (this.curCall.flags == 3)
                this.curCall.flags = 1;
              else {
                this.curCall.flags = 0;
              }
            }
          }
          // Operator "1000" and area "10010101" are replaced by lookups for this channel when
          // VP.findOfflineIfNoLogon is set, so the report carries an operator even for a channel
          // that was not logged on.
          if (this.curCall.oper.equals("1000"))
          {
            if (VP.findOfflineIfNoLogon) {
              this.curCall.oper = PhoneManager.getOperByCh2(this.curCall.channelNo);
            }
          }

          if ((this.curCall.operMask.equals("10010101")) && 
            (VP.findOfflineIfNoLogon)) {
            this.curCall.operMask = PhoneManager.getAreaByCh2(this.curCall.channelNo);
          }

          // Internal calls (1) and call pickups (3) are not reported; other calls enqueue a copy,
          // because this ChannelState is reused for the channel's next call, and record the
          // number's activity.
          if ((this.curCall.reqType != 1) && (this.curCall.reqType != 3) && (this.curCall.reqType >= 0))
          {
            this.senderServer.enqueueCallout(this.curCall.copy());
            PhoneActivityTracker.recordEvent(this.curCall.destNum, this.curCall.oper, this.curCall.endSec);
          }

          if (VP.lang == 0)
            logger.debug(new StringBuffer("外呼结束,内线通道=").append(this.curCall.channelNo).append(",工号=").append(this.curCall.oper).append(",职员=").append(this.curCall.operMask).append(",结果=").append(this.curCall.resultId).append(",录音文件=").append(this.curCall.calleeNo).toString());
          else
          {
            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" callout after stop rec.. agentCh=").append(this.curCall.agentCh).append(" result=").append(this.curCall.resultId).append(" reqtype=").append(this.curCall.reqType).toString());
          }

          // The channel returns to step 0 as idle, so the next off-hook starts a fresh call.
          this.agentPool.setIdle(this.curCall.channelNo, this.cutil);

          this.curCall.step = 0;
          break;
        case 7:
          // Ringing an internal agent: the local agent hanging up stops the ring with result 1204,
          // and the peer picking up bridges both agents.
          if (this.curCall.hookState == 0)
          {
            this.cutil.LcStopPlayIndex(this.curCall.channelNo);
            this.cutil.LcStopRing(this.curCall.agentCh);

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1204;
          }
          else if (this.curCall.callDirection == 1)
          {
            this.cutil.LcStopPlayIndex(this.curCall.channelNo);
            if (VP.ctype != 3) {
              this.cutil.LcStopRing(this.curCall.agentCh);
            }
            this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.agentCh, VP.talkVolume);

            this.curCall.retryCount = 0;

            // oper is read again from the pool once the peer answers.
            this.curCall.oper = this.agentPool.getOperOfCh(this.curCall.channelNo);
            this.curCall.step = 4;
          }
          else
          {
            this.curCall.retryCount += 1;
            // With waitAgentPickUpTimeout 30 and loopInterval 0.1 the ring gives up after 301
            // ticks, ending with result 1205.
            if (this.curCall.retryCount > VP.waitAgentPickUpTimeout / VP.loopInterval) {
              this.cutil.LcStopPlayIndex(this.curCall.channelNo);
              this.cutil.LcStopRing(this.curCall.agentCh);
              this.cutil.LcSendTone(this.curCall.channelNo, 1);

              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席未接听").toString();

              this.curCall.step = 5;
              this.curCall.resultId = 1205;
            }

          }

          break;
        // Steps 8 and 9 and any unknown value leave the channel unchanged.
        case 8:
        case 9:
        default:
          break;
        case 10:
          // This agent is the target of an extension transfer and rings with the outside line
          // already attached; state 7 on that line ends with result 1206.
          if (this.curCall.lineState == 7) {
            this.cutil.LcStopRing(this.curCall.channelNo);
            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;
            this.cutil.LcSendTone(this.curCall.channelNo, 1);

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("远端挂机").toString();

            this.curCall.step = 5;
            this.curCall.resultId = 1206;
          }
          else {
            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" hookState=").append(this.curCall.hookState).toString());

            if (this.curCall.hookState == 1)
            {
              if (VP.ctype != 3) {
                this.cutil.LcStopRing(this.curCall.channelNo);
              }
              // Same recording conditions as on connect in step 3, except that every reqType but 1
              // qualifies and the outside channel is not checked against the ignore list.
              if (((VP.recMode == 1) || (VP.recMode == 2)) && (this.curCall.reqType != 1) && (this.curCall.calleeNo == null) && (!VP.isIgnoreAgent(this.curCall.oper)) && (!VP.isIgnoreCh(String.valueOf(this.curCall.channelNo))) && (!PhoneManager.isIgnorePhone(this.curCall.destNum)) && (WorkTimeChecker.isRecordTime(this.curCall.endSec)))
              {
                this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.channelNo), this.curCall.endSec, this.curCall.destNum);

                if (this.curCall.calleeNo != null)
                  this.lastResult = this.cutil.LcRecToFile(this.curCall.channelNo, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
                else {
                  this.lastResult = 0;
                }
                if (this.lastResult < 0) {
                  this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                  logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                  this.curCall.calleeNo = null;
                }
              }
              this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.outCh, VP.talkVolume);

              this.curCall.retryCount = 0;
              this.cutil.LcClearRxDtmfBuf(this.curCall.channelNo);
              this.curCall.step = 4;
            }
            else {
              // No answer within the pickup timeout hangs up the outside line and goes to cleanup
              // with result 1207.
              this.curCall.retryCount += 1;
              if (this.curCall.retryCount > VP.waitAgentPickUpTimeout / VP.loopInterval) {
                this.cutil.LcStopRing(this.curCall.channelNo);

                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席未接听").toString();

                this.cutil.LcHangup(this.curCall.outCh);
                this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

                this.curCall.outCh = -1;
                this.curCall.step = 6;
                this.curCall.resultId = 1207;
              }
            }
          }
          break;
        case 11:
          // Survey start: if the outside party has left the call ends with 1238; otherwise the
          // survey prompt plays on the outside channel, whose DTMF buffer is cleared first, and
          // step 20 collects the answer.
          if ((this.curCall.lineState == 7) || (this.curCall.lineState == 0))
          {
            if (this.curCall.lineState == 7) {
              this.cutil.LcHangup(this.curCall.outCh);
            }
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("外线挂断").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1238;
          }
          else
          {
            this.cutil.LcStopPlayIndex(this.curCall.outCh);
            this.cutil.LcClearRxDtmfBuf(this.curCall.outCh);

            this.cutil.LcPlayIndexString(this.curCall.outCh, "S_SATIS");
            this.curCall.retryCount = 0;
            this.curCall.step = 20;
          }
          break;
        case 12:
          // Ringing the conference agent: if either original party hangs up the ring stops and
          // step 4 handles the hang-up on the next tick.
          if (this.curCall.hookState == 0) {
            this.cutil.LcStopRing(this.curCall.confAgCh);
            this.curCall.step = 4;
          }
          else if (this.curCall.lineState == 7) {
            this.cutil.LcStopRing(this.curCall.confAgCh);
            this.curCall.step = 4;
          }
          else if (this.cutil.LcGetHookState(this.curCall.confAgCh) == 1)
          {
            if (VP.ctype != 3) {
              this.cutil.LcStopRing(this.curCall.confAgCh);
            }
            // busyFlag holds the conference group id while the three-party conference exists; step
            // 13 frees it.
            this.curCall.busyFlag = this.cutil.LcCreateConfGroup(3, 3, 3, -1);
            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" a confId=").append(this.curCall.busyFlag).append(" created!").toString());

            if (this.curCall.busyFlag < 0) {
              if (this.curCall.setBusy != 1)
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_SYSTEM_ERR");
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议创建失败").append(this.cutil.LcGetLastErr()).toString();

              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

              this.cutil.LcSendTone(this.curCall.confAgCh, 1);
              this.agentPool.setIdle(this.curCall.confAgCh, this.cutil);

              this.curCall.confAgCh = -1;
              this.curCall.step = 4;
            }
            else {
              this.cutil.LcStopTalkWith(this.curCall.channelNo, this.curCall.outCh);

              // Joins run in the order agent, outside line, second agent, each only when the
              // previous one returned 0. A skipped join keeps -1, so an earlier failure is caught
              // by the check below whatever negative value the driver returned.
              int nRet1 = -1;
              int nRet2 = -1;
              int nRet3 = -1;
              nRet1 = this.cutil.LcJoinConfGroup(this.curCall.busyFlag, this.curCall.channelNo, 0, 3, 0, 1);
              if (nRet1 == 0) {
                nRet2 = this.cutil.LcJoinConfGroup(this.curCall.busyFlag, this.curCall.outCh, 0, 3, 0, 1);
              }
              if (nRet2 == 0) {
                if (this.curCall.setBusy == 1)
                  nRet3 = this.cutil.LcJoinConfGroup(this.curCall.busyFlag, this.curCall.confAgCh, 2, 3, 0, 1);
                else {
                  nRet3 = this.cutil.LcJoinConfGroup(this.curCall.busyFlag, this.curCall.confAgCh, 0, 3, 0, 1);
                }
              }
              // On failure the group is freed, the second agent gets the error tone and is set
              // idle, and the two-party bridge is restored.
              if ((nRet1 == -1) || (nRet2 == -1) || (nRet3 == -1))
              {
                this.cutil.LcFreeConfGroup(this.curCall.busyFlag);
                this.curCall.busyFlag = -1;
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议加入失败").append(this.cutil.LcGetLastErr()).toString();

                logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" outCh").append(this.curCall.outCh).append(" confAgentCh=").append(this.curCall.confAgCh).append(this.curCall.callerNo).toString());

                if (this.curCall.setBusy != 1) {
                  this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_SYSTEM_ERR");
                }
                this.cutil.LcSendTone(this.curCall.confAgCh, 1);
                this.agentPool.setIdle(this.curCall.confAgCh, this.cutil);

                this.curCall.confAgCh = -1;
                this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.outCh, VP.talkVolume);

                this.curCall.step = 4;
              }
              else {
                if (this.curCall.setBusy != 1)
                {
                  if (VP.ctype == 3)
                    this.cutil.LcPlayConfIndexString(this.curCall.busyFlag, "S_CONF_STARTED");
                  else {
                    this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_CONF_STARTED");
                  }
                }
                this.curCall.step = 13;
              }
            }
          } else {
            // No pickup within the pickup timeout frees the second agent and resumes the two-party
            // talk in step 4.
            this.curCall.retryCount += 1;
            if (this.curCall.retryCount > VP.waitAgentPickUpTimeout / VP.loopInterval) {
              this.cutil.LcStopRing(this.curCall.confAgCh);
              if (this.curCall.setBusy != 1)
              {
                if (VP.ctype == 3)
                  this.cutil.LcPlayConfIndexString(this.curCall.busyFlag, "S_INVALID_AGENT");
                else {
                  this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_INVALID_AGENT");
                }
              }
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议,坐席未提机").toString();

              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

              this.agentPool.setIdle(this.curCall.confAgCh, this.cutil);

              this.curCall.confAgCh = -1;
              this.curCall.step = 4;
            }
          }
          break;
        case 13:
          // Conference running: if the local agent or the outside line leaves, the group is freed
          // and step 4 handles the hang-up; if the second agent hangs up it is freed and the agent
          // and outside line are bridged again.
          if (this.curCall.hookState == 0) {
            this.cutil.LcFreeConfGroup(this.curCall.busyFlag);

            this.curCall.busyFlag = -1;
            this.curCall.step = 4;
          }
          else if (this.curCall.lineState == 7) {
            this.cutil.LcFreeConfGroup(this.curCall.busyFlag);

            this.curCall.busyFlag = -1;
            this.curCall.step = 4;
          }
          else if (this.cutil.LcGetHookState(this.curCall.confAgCh) == 0)
          {
            if (this.curCall.setBusy != 1) {
              if (VP.ctype == 3)
                this.cutil.LcPlayConfIndexString(this.curCall.busyFlag, "S_AGENT_EXIT");
              else {
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_AGENT_EXIT");
              }
            }
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议,对方坐席挂机 confId=").append(this.curCall.busyFlag).toString();

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

            this.cutil.LcSendTone(this.curCall.confAgCh, 1);
            this.agentPool.setIdle(this.curCall.confAgCh, this.cutil);

            this.curCall.confAgCh = -1;
            this.cutil.LcFreeConfGroup(this.curCall.busyFlag);

            this.curCall.busyFlag = -1;

            this.cutil.LcClearRxDtmfBuf(this.curCall.channelNo);
            this.curCall.retryCount = 0;

            this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.outCh, VP.talkVolume);

            this.curCall.step = 4;
          }
          break;
        case 14:
          // Hold: an agent hang-up goes to cleanup with 1222, an outside hang-up ends with 1221
          // after logging the pending reason, and command 15 resumes the talk.
          if (this.curCall.hookState == 0) {
            this.cutil.LcStopPlayIndex(this.curCall.channelNo);
            this.cutil.LcStopPlayIndex(this.curCall.outCh);

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

            this.curCall.step = 6;
            this.curCall.resultId = 1222;
          }
          else if (this.curCall.lineState == 7) {
            this.cutil.LcStopPlayIndex(this.curCall.channelNo);
            this.cutil.LcStopPlayIndex(this.curCall.outCh);

            int reason = this.cutil.LcGetPendingReason(this.curCall.outCh);

            String tails = " pr=" + reason;

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("远端挂机").append(tails).toString();

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).append(" pr=").append(reason).toString());

            this.cutil.LcHangup(this.curCall.outCh);
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;
            this.cutil.LcSendTone(this.curCall.channelNo, 1);

            this.curCall.step = 5;
            this.curCall.resultId = 1221;
          }
          else {
            // With loopInterval 0.1 the limit is 1.0 / 0.1 = 10, so stopped music is restarted
            // every 11 ticks.
            this.curCall.retryCount += 1;

            // restart the hold music on both sides roughly once per second
            if (this.curCall.retryCount > 1.0D / VP.loopInterval)
            {
              if (!this.cutil.isPlaying(this.curCall.channelNo))
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "S_WAITMUSIC");
              if (!this.cutil.isPlaying(this.curCall.outCh)) {
                this.cutil.LcPlayIndexString(this.curCall.outCh, "S_WAITMUSIC");
              }
              this.curCall.retryCount = 0;
            }

            if (this.curCall.cmd == 15)
            {
              this.cutil.LcStopPlayIndex(this.curCall.channelNo);
              this.cutil.LcStopPlayIndex(this.curCall.outCh);

              this.cutil.LcClearRxDtmfBuf(this.curCall.channelNo);
              this.cutil.LcClearRxDtmfBuf(this.curCall.outCh);

              this.curCall.retryCount = 0;

              this.cutil.LcTalkWithEx(this.curCall.channelNo, VP.talkVolumeAgent, this.curCall.outCh, VP.talkVolume);

              this.curCall.step = 4;

              this.curCall.cmd = -1;
              this.curCall.ivrData = null;
            }
          }

          break;
        case 15:
        {
          // Meeting access: callId still holds the raw digits from step 1, including any '#', so
          // it is trimmed again. If the characters after the first five are "123*456#", the id is
          // "123" and the password "456".
          String tmp = this.curCall.callId;
          if (tmp.indexOf("#") != -1) {
            tmp = tmp.substring(0, tmp.indexOf("#"));
          }
          // after the 5-character prefix the input is "<conference id>*<password>"
          String mconfInfo = tmp.substring(5);
          // Empty input or input without '*' plays MCONF_ID_ERR and ends with result 1223.
          if ((mconfInfo == null) || (mconfInfo.trim().length() == 0) || (mconfInfo.indexOf("*") == -1))
          {
            this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_ID_ERR");
            this.cutil.LcSendTone(this.curCall.channelNo, 1);
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议信息输入错 ").append(tmp).toString();

            logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ").append(this.curCall.callerNo).toString());

            this.curCall.step = 5;
            this.curCall.resultId = 1223;
          } else {
            logger.debug(new StringBuffer("tmp=").append(mconfInfo).toString());

            String mconf_id = mconfInfo.substring(0, mconfInfo.indexOf("*"));

            logger.debug(new StringBuffer("mconf+_id=").append(mconf_id).toString());

            String mconf_pwd = mconfInfo.substring(mconfInfo.indexOf("*") + 1);

            logger.debug(new StringBuffer("mconf_pwd=").append(mconf_pwd).toString());

            // Both parts must pass isPhoneStrict, otherwise the call ends with result 1224.
            if ((!ComUtil.isPhoneStrict(mconf_id)) || (!ComUtil.isPhoneStrict(mconf_pwd)))
            {
              this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_ID_ERR");
              this.cutil.LcSendTone(this.curCall.channelNo, 1);

              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" result=1220 ").append("r=").append(this.lastResult).toString());

              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(" 会议信息输入错 ").append(tmp).toString();

              this.curCall.step = 5;
              this.curCall.resultId = 1224;
            }
            else {
              // A failed authentication plays MCONF_CHECK_ERR and ends with result 1225.
              if (!MconfManager.authenticate(mconf_id, mconf_pwd)) {
                this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_CHECK_ERR");
                this.cutil.LcSendTone(this.curCall.channelNo, 1);
                this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议验证失败").toString();

                logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" msg=").append(this.curCall.callerNo).toString());

                this.curCall.step = 5;
                this.curCall.resultId = 1225;
              }
              else {
                // getMconfId returning -1 means no group exists for this meeting yet, so this
                // channel creates one, joins it and registers it with assignMconfId; otherwise it
                // joins the existing group and increments the meeting's channel count.
                this.curCall.cmdId = MconfManager.getMconfId(mconf_id);

                if (this.curCall.cmdId == -1)
                {
                  this.curCall.cmdId = this.cutil.LcCreateConfGroup(3, 3, 3, -1);
                  logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" a mconfId=").append(this.curCall.cmdId).append(" created!").toString());

                  if (this.curCall.cmdId < 0) {
                    this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议创建失败").append(this.cutil.LcGetLastErr()).toString();

                    logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" msg=").append(this.curCall.callerNo).toString());

                    this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_CREATE_ERR");
                    this.cutil.LcSendTone(this.curCall.channelNo, 1);
                    this.curCall.step = 5;
                    this.curCall.resultId = 1226;
                  }
                  else {
                    this.lastResult = this.cutil.LcJoinConfGroup(this.curCall.cmdId, this.curCall.channelNo, 0, 3, 0, 1);
                    if (this.lastResult < 0) {
                      this.cutil.LcFreeConfGroup(this.curCall.cmdId);

                      this.curCall.cmdId = -1;
                      this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议加入失败").append(this.cutil.LcGetLastErr()).toString();

                      logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" msg=").append(this.curCall.callerNo).toString());

                      this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_JOIN_ERR");
                      this.cutil.LcSendTone(this.curCall.channelNo, 1);
                      this.curCall.step = 5;
                      this.curCall.resultId = 1227;
                    } else {
                      MconfManager.assignMconfId(mconf_id, this.curCall.cmdId);

                      if (VP.ctype == 3)
                        this.cutil.LcPlayConfIndexString(this.curCall.cmdId, "MCONF_CREATE_OK");
                      else {
                        this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_CREATE_OK");
                      }

                      // Recording here needs only record mode 1 or 2 and an allowed record time;
                      // the ignore lists are not consulted.
                      if ((this.curCall.calleeNo == null) && ((VP.recMode == 1) || (VP.recMode == 2)) && (WorkTimeChecker.isRecordTime(this.curCall.endSec)))
                      {
                        this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.channelNo), this.curCall.endSec, this.curCall.destNum);

                        logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" begin recording... file=").append(this.curCall.calleeNo).toString());

                        if (this.curCall.calleeNo != null)
                          this.lastResult = this.cutil.LcRecToFile(this.curCall.channelNo, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
                        else {
                          this.lastResult = 0;
                        }
                        if (this.lastResult < 0) {
                          this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                          logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                          this.curCall.calleeNo = null;
                        }
                      }
                      if (this.curCall.calleeNo != null)
                        this.curCall.flags = 3;
                      else {
                        this.curCall.flags = 1;
                      }
                      this.curCall.step = 16;
                    }
                  }
                }
                else
                {
                  this.lastResult = this.cutil.LcJoinConfGroup(this.curCall.cmdId, this.curCall.channelNo, 0, 3, 0, 1);
                  if (this.lastResult < 0) {
                    // A failed join to an existing group clears cmdId, so step 6 does not release
                    // a group this channel never joined.
                    this.curCall.cmdId = -1;
                    this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("会议加入失败").append(this.cutil.LcGetLastErr()).toString();

                    logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" msg=").append(this.curCall.callerNo).toString());

                    this.cutil.LcPlayIndexString(this.curCall.channelNo, "MCONF_JOIN_ERR");
                    this.cutil.LcSendTone(this.curCall.channelNo, 1);
                    this.curCall.step = 5;
                    this.curCall.resultId = 1228;
                  } else {
                    MconfManager.incrementChannels(mconf_id);

                    if (VP.ctype != 3) {
                      this.playText.play(this.curCall.channelNo, this.curCall.oper + "加入", 1);
                    }
                    if ((this.curCall.calleeNo == null) && ((VP.recMode == 1) || (VP.recMode == 2)) && (WorkTimeChecker.isRecordTime(this.curCall.endSec)))
                    {
                      this.curCall.calleeNo = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(this.curCall.channelNo), this.curCall.endSec, this.curCall.destNum);

                      logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" begin recording... file=").append(this.curCall.calleeNo).toString());

                      if (this.curCall.calleeNo != null)
                        this.lastResult = this.cutil.LcRecToFile(this.curCall.channelNo, this.curCall.calleeNo, -1, 0L, 0L, VP.maxRecordTime, 1);
                      else {
                        this.lastResult = 0;
                      }
                      if (this.lastResult < 0) {
                        this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append(this.cutil.LcGetLastErr()).toString();

                        logger.error(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" ssm recToFile error ").append(this.curCall.calleeNo).append(" ").append(this.curCall.callerNo).toString());

                        this.curCall.calleeNo = null;
                      }
                    }

                    if (this.curCall.calleeNo != null)
                      this.curCall.flags = 3;
                    else {
                      this.curCall.flags = 1;
                    }
                    this.curCall.step = 16;
                  }
                }
              }
            }
          }
          break;
        }
        case 16:
          // In a meeting until the agent hangs up, which ends with result 1229;
          // MconfManager.dumpEntries runs on every tick meanwhile.
          if (this.curCall.hookState == 0) {
            this.cutil.LcSendTone(this.curCall.agentCh, 1);
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1229;
          } else {
            MconfManager.dumpEntries();
          }
          break;
        case 17:
          // Ring test from command 18: after 10 / VP.loopInterval ticks, 100 with loopInterval
          // 0.1, the ring stops and the channel returns to idle with useFlag 0, without any
          // report.
          this.curCall.retryCount += 1;

          if (this.curCall.retryCount > 10.0D / VP.loopInterval)
          {
            logger.debug("just loop timeout for ringtest");

            this.cutil.LcStopRing(this.curCall.channelNo);

            this.curCall.step = 0;
            this.curCall.useFlag = 0;
          }
          break;
        case 18:
          // Waits for a spoken notice to finish, with LcCheckPlay returning 0 meaning keep
          // waiting; an agent hang-up ends with 1236.
          if (this.curCall.hookState == 0)
          {
            this.cutil.LcSendTone(this.curCall.channelNo, 1);
            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("坐席挂机").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1236;
          }
          else {
            this.lastResult = this.cutil.LcCheckPlay(this.curCall.channelNo);

            if (this.lastResult == 0)
              break;
            // After the notice the balance prefix continues to step 19; everything else gets the
            // error tone and result 1237.
            if (this.curCall.destNum.startsWith(VC.msgCode104))
            {
              this.cutil.LcStopPlayIndex(this.curCall.channelNo);
              this.curCall.step = 19;
            }
            else {
              this.cutil.LcSendTone(this.curCall.channelNo, 1);
              this.curCall.step = 5;
              this.curCall.resultId = 1237;
            }
          }
          break;
        case 19:
          // A random text plays when tickCount reaches a multiple of 600, then step 18 waits for
          // it. Since tickCount is shared by all channels, the pause lasts anywhere from 0 to 599
          // ticks.
          if (this.tickCount % 600L == 0L) {
            this.playText.play(this.curCall.channelNo, randomTip(), 1);
            this.curCall.step = 18;
          }
          break;
        case 20:
          // Survey answer: an outside hang-up ends with 1239; otherwise the first keys read from
          // the outside channel become a score in stepCount and the call ends with 1240.
          if ((this.curCall.lineState == 7) || (this.curCall.lineState == 0))
          {
            if (this.curCall.lineState == 7) {
              this.cutil.LcHangup(this.curCall.outCh);
            }
            this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

            this.curCall.outCh = -1;

            this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("外线挂断").toString();

            this.curCall.step = 6;
            this.curCall.resultId = 1239;
          }
          else
          {
            this.cutil.LcGetDtmfStr(this.curCall.outCh, this.dtmfBuf);
            this.count = this.dtmfBuf.ba1Len;
            this.tempStr = this.dtmfBuf.getStr1();
            if (this.count > 0) {
              logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" satis  dtmf=[").append(this.tempStr).append("] dtmfLen=").append(this.count).toString());

              this.curCall.stepCount = mapSatisfaction(this.tempStr);

              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.outCh = -1;
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("评价结束").toString();

              this.curCall.step = 6;
              this.curCall.resultId = 1240;
            }
            else if ((this.count == 0) && (++this.curCall.retryCount > 45.0D / VP.loopInterval)) {
              this.cutil.LcHangup(this.curCall.outCh);
              this.channelRouter.releaseChannel(this.curCall.outCh, this.cutil);

              this.curCall.outCh = -1;
              this.curCall.callerNo = new StringBuffer("步骤:").append(VC.describeState(this.curCall.step)).append(" ").append("评价超时").toString();

              this.curCall.step = 6;
              this.curCall.resultId = 1241;
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Writes one pop line for curCall to its agent socket; ty and so fill the ty and so fields of
   * the t1v4 format and are not used by the other formats.
   */
  private void sendPopInfo(ChannelState curCall, String ty, String so)
    throws Exception
  {
    // Returns at once unless at least one of the enterprise, pro or standard licences is present.
    if (!LicenseInfo.hasEnterprise())
    if (!LicenseInfo.hasPro())
    if (!LicenseInfo.hasStandard())
    return;

    if (VP.lang == 1) {
      logger.debug(new StringBuffer("callout ch=").append(curCall.channelNo).append(" send PopInfo ...ch=").append(curCall.channelNo).toString());
    }

    // With override fixed at 1 a non-numeric destNum does not stop the send; the formats below
    // replace the phone with "9" or "0" instead.
    int override = 1;
    boolean sendable = ComUtil.isNumber(curCall.destNum);

    if ((!sendable) && 
      (override == 0)) {
      logger.error(new StringBuffer("callout ch=").append(curCall.channelNo).append(" send PopInfo ch=[").append(curCall.channelNo).append("] oper=").append(curCall.oper).append(" failed due to invalid phone [").append(curCall.destNum).append("]").toString());

      return;
    }

    ChannelState curCallTmp = curCall;
    if (curCallTmp == null) {
      logger.error(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" getByCh null agentCh=").append(curCall.agentCh).toString());

      return;
    }

    // Operator "1000" is logged as not logged on and gets no message; a missing, closed or
    // unconnected socket also skips the send.
    if (curCallTmp.oper.equals("1000")) {
      if (VP.lang == 0)
        logger.info(new StringBuffer("外呼,内线通道=").append(curCall.channelNo).append(",外呼号码=").append(curCall.destNum).append(",发送弹屏信息失败,坐席未登录").toString());
      else {
        logger.info(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" send PopInfo failed due to VU.OPER").toString());
      }

      return;
    }if (curCallTmp.socket == null) {
      if (VP.lang == 0)
        logger.info(new StringBuffer("外呼,内线通道=").append(curCall.channelNo).append(",外呼号码=").append(curCall.destNum).append(",发送弹屏信息失败,连接信息丢失").toString());
      else {
        logger.info(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" send PopInfo failed due to socket is null agentCh=").append(curCall.agentCh).toString());
      }

      return;
    }try
    {
      if ((curCallTmp.socket.isClosed()) || (!curCallTmp.socket.isConnected()))
      {
        logger.info(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" invalid socket ").append(curCallTmp.socket.isClosed()).append(" ").append(curCallTmp.socket.isConnected()).append(" agentCh=").append(curCall.agentCh).toString());

        return;
      }

      // A new DataOutputStream wraps the socket stream for each message; it is flushed but not
      // closed, leaving the socket open for later messages.
      DataOutputStream dout = new DataOutputStream(curCallTmp.socket.getOutputStream());

      if (VP.lang == 0)
        logger.debug(new StringBuffer("外呼,内线通道=").append(curCall.channelNo).append(",外呼号码=").append(curCall.destNum).append(",发送弹屏信息开始...").toString());
      else
        logger.debug(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" write for business data").toString());

      StringBuffer tmp = null;
      // dm carries callId, or "NA" when callId is empty.
      String dm2 = curCall.callId;
      if ((dm2 == null) || (dm2.trim().length() == 0)) {
        dm2 = "NA";
      }
      // Example of the masking below: "12345678" becomes "123456**" when the mask level is 15 or
      // more.
      String ph = curCall.destNum;

      // mask the last two digits of the phone number
      if (DefaultCallFlow.getPhoneMaskLevel() >= 15L)
        ph = ph.substring(0, ph.length() - 2) + "**";
      String line;
      // VP.popVer chooses the format by substring, tested in the order t1v4, t1v3, t1v2, so the
      // first match wins. tm is the start time as yyMMddHHmmss, the first two year digits removed
      // by substring(2).
      if (VP.popVer.indexOf("t1v4") != -1)
      {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        this.popDate.setTime(curCall.endSec);
        String tm = sd.format(this.popDate).substring(2);

        String id = String.valueOf(curCall.endSec) + String.valueOf(curCall.channelNo);

        if (!sendable)
          ph = "9";
        tmp = new StringBuffer(128);

        String sp = "9";
        if (curCall.srcNum != null) {
          sp = curCall.srcNum;
        }
        // t1v4 lines are comma-separated key=value pairs: H, ch, ph, sp (srcNum or "9"), ty, tm,
        // op, sn, so and dm.
        tmp.append("H=").append("t1v4").append(",ch=").append(String.valueOf(curCall.channelNo)).append(",ph=").append(ph).append(",sp=").append(sp).append(",ty=").append(ty).append(new StringBuffer(",tm=").append(tm).toString()).append(",op=").append(curCallTmp.oper).append(",sn=").append(curCallTmp.seq).append(",so=").append(so).append(",").append("dm=").append(dm2);

        line = tmp.toString();
      }
      else if (VP.popVer.indexOf("t1v3") != -1)
      {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        this.popDate.setTime(curCall.endSec);
        String tm = sd.format(this.popDate).substring(2);

        String id = String.valueOf(curCall.endSec) + String.valueOf(curCall.channelNo);

        if (!sendable)
          ph = "9";
        tmp = new StringBuffer(128);
        String sp = "9";
        if (curCall.srcNum != null) {
          sp = curCall.srcNum;
        }
        // t1v3 puts id in place of ty and so: the start time in milliseconds followed by the
        // channel number, so start 1000 on channel 12 gives "100012".
        tmp.append("H=").append("t1v3").append(",ch=").append(String.valueOf(curCall.channelNo)).append(",ph=").append(ph).append(",sp=").append(sp).append(",id=").append(id).append(",tm=").append(tm).append(",op=").append(curCallTmp.oper).append(",sn=").append(curCallTmp.seq).append(",").append("dm=").append(dm2);

        line = tmp.toString();
      }
      else if (VP.popVer.indexOf("t1v2") != -1)
      {
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        this.popDate.setTime(curCall.endSec);
        String tm = sd.format(this.popDate).substring(2);

        String id = String.valueOf(curCall.endSec) + String.valueOf(curCall.channelNo);

        if (!sendable)
          ph = "9";
        tmp = new StringBuffer(128);
        String sp = "9";
        if (curCall.srcNum != null) {
          sp = curCall.srcNum;
        }
        // t1v2 has the same fields as t1v3 without op and sn.
        tmp.append("H=").append("t1v2").append(",ch=").append(String.valueOf(curCall.channelNo)).append(",ph=").append(ph).append(",sp=").append(sp).append(",id=").append(id).append(",tm=").append(tm).append(",").append("dm=").append(dm2);

        line = tmp.toString();
      }
      else {
        if (!sendable) {
          ph = "0";
        }
        // Legacy format: channel, phone, the fixed "1000", the start time in milliseconds and dm,
        // separated by commas.
        line = new StringBuffer(String.valueOf(curCall.channelNo)).append(",").append(ph).append(",").append("1000").append(",").append(curCall.endSec).append(",").append(dm2).toString();
      }

      // Framing is one length byte followed by the line; writeBytes sends the low byte of each
      // character.
      dout.writeByte(line.length());
      dout.writeBytes(line);
      if (VP.lang == 0)
        logger.debug(new StringBuffer("外呼,内线通道=").append(curCall.channelNo).append(",外呼号码=").append(curCall.destNum).append(",发送弹屏信息结束,长度=").append(line.length()).append(",数据=").append(line).toString());
      else {
        logger.debug(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" write for business data len=").append(line.length()).append(" data=").append(line).toString());
      }

      dout.flush();
    } catch (Exception e) {
      // Any failure while writing logs out the agent channel stored in curCall.agentCh.
      logger.error(new StringBuffer("callout ch=").append(curCall.channelNo).append(" phone=").append(curCall.destNum).append(" sendPopInfo err!").append(e).append("  agentCh=").append(curCall.agentCh).append(" and will logout it automatically").toString());

      this.agentPool.logout(curCall.agentCh);
    }
  }

  /**
   * Maps survey keys to a score through VP.satisMappingHP; an unknown or non-numeric entry falls
   * back to the "-1" key, and 0 is returned when that is also missing or conversion throws.
   * Example: a mapping of "1" to "5" turns key 1 into 5.
   */
  private short mapSatisfaction(String tmp)
  {
    try {
      String result = (String)VP.satisMappingHP.get(tmp);

      if ((result == null) || (!ComUtil.isNumberStrict(result)))
      {
        logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" 错误的调查输入值[").append(tmp).append("]").toString());

        result = (String)VP.satisMappingHP.get("-1");
        if ((result == null) || (!ComUtil.isNumberStrict(result))) {
          return 0;
        }

      }

      return Integer.valueOf(result).shortValue();
    }
    catch (Exception e) {
      logger.debug(new StringBuffer("callout ch=").append(this.curCall.channelNo).append(" phone=").append(this.curCall.destNum).append(" 错误的调查输入值转换[").append(tmp).append("]").toString()); }

    return 0;
  }

  // picks one of the fixed text snippets at random for playback
  String randomTip()
  {
    // The list is filled once, on the first call, with tipsLoaded guarding the fill.
    if (tipsLoaded == 0) {
      tips.add("1.\t呼出的电话能否实现弹屏和记录？因为我们打电话前如果需要先录入到客户那边，然后再打的话太费时间。所以能不能在呼出电话的时候直接弹屏，记录信息呢？");
      tips.add("参数管理-业务参数 中设定即可");
      tips.add("2.\t把呼叫流水的职员那栏改为“校区”，再加两栏是否需反馈、是否处理");
      tips.add("可以改为“校区”。   增加2栏需要收费，属于新增加需求。");
      tips.add("3.\t翻页能不能设置成除了首页和尾页外，直接定位到第几页？");
      tips.add("有这个功能的。");
      tips.add("4.\t刷新这个问题比较严重，能不能自动刷新？现在需要一直不停地刷新才可以。");
      tips.add("不明白。");
      tips.add("5.\t外转出去的电话里都会有嘟嘟嘟声");
      tips.add("提供下录音。");
      tips.add("6.\t录音中坐席的声音比较清楚，但是对方的声音几乎听不到。");
      tips.add("硬件设置-提高录音音量或录音增益");
      tips.add("他表示，这款侦察机能够在飞机进入巴基斯坦领空之前对其进行探测和识别，");
      tips.add("并且它还能探测地面上的移动目标。报道称，巴国从瑞典购置的另外3架侦察机将于2010年交付。");
      tips.add("苏莱曼在仪式上还宣布了巴国空军未来预警机采购计划。他透露，");
      tips.add("巴基斯坦当前正与中国就加购4架预警机进行协商，它们有望于2012年交付");
      tips.add("\t    。而且，巴国也在就采购 J-10喷气式战斗机与中国进行谈判。此前有报道称，");
      tips.add("巴基斯坦有望从中国获得4架陕西飞机制造公司制造的、配备有源相控阵雷达的Y-8W空中预警及控制飞机");
      tips.add("。此外，巴基斯坦空军首个由中巴联合打造、配备JF-17战机的空军中队将于2010年6月组建完成。(李明)");
      tips.add("巴基斯坦空军迎来首架空中预警机");
      tips.add("巴基斯坦29日在旁遮普省卡姆拉(Kamra)空军基地为从海外引进首架的瑞典Saab-2000预警机举行了入役仪式。Saab 2000预警机装备“爱立眼”机载预警控制系统，将使巴基斯坦空军具备发现中、高空飞机的能力，以及定位在陆地和海上低空飞行的小型飞行器。");
      tips.add("据称，巴基斯坦购买Saab 2000预警机是为了恢复该地区的武器平衡。2009年5月，印度获得了一架以俄罗斯伊尔-76为基础、装备以色列雷达“费尔康”的预警机。费尔康预警机可不受天气条件影响监视400千米范围的空域。");
      tips.add("巴基斯坦空军参谋长拉奥·卡马尔·苏莱曼参加了当天的仪式。苏莱曼将军称，巴空军要用这款预警机来保卫巴国领空，增强巴国应对各种威胁的能力，而不会动摇地区安全，因为其邻国拥有许多相似的系统。报道称，巴国从瑞典购置的另外3架侦察机将于2010年交付。");
      tips.add("2012年起从中国接收四架先进预警机");
      tips.add("苏莱曼在仪式上还宣布了巴国空军未来预警机采购计划。他透露，巴基斯坦当前正与中国就加购4架预警机进行协商，它们有望于2012年交付。而且，巴国也在就采购J-10喷气式战斗机与中国进行谈判。");
      tipsLoaded = 1;
    }

    // A new Random seeded with the current time picks the entry: the first four characters of the
    // long's decimal form are parsed and reduced modulo 25, the list size. Example: "-4821..."
    // gives "-482", absolute value 482, index 7.
    String dm3 = String.valueOf(new Random(new Date().getTime()).nextLong());
    dm3 = dm3.substring(0, 4);
    int x = Math.abs(Integer.valueOf(dm3).intValue()) % 25;
    logger.debug(new StringBuffer("x=").append(x).toString());
    dm3 = (String)tips.get(x);

    return dm3;
  }

  /**
   * Sets up the logger and an empty tip list; the field declarations below carry no initializer,
   * so these values stand.
   */
  static
  {
    logger = Logger.getLogger(CalloutHandler.class.getName());
    tips = new ArrayList();
    tipsLoaded = 0;
  }

  static ArrayList tips;
  static int tipsLoaded;

}
