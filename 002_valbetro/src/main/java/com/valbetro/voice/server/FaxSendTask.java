/*
 * Drives outgoing fax calls as a per-channel state machine that onTick advances by one step per
 * call. onEvent must supply the ChannelManager2, and onEvents the request queue and the
 * FaxChannelList, before onTick runs. On each tick, for every voice channel whose loopCount is 0
 * or 11, the line state is read into session.retries and session.dialCount picks the step. Step 0
 * takes a request, claims a fax channel and picks up; 501 dials; 502 waits for an answer; 503 and
 * 504 play a prompt and wait for the fax tone; 505 bridges to the fax channel and starts sending;
 * 506 polls progress. Step 507 reports the result, hangs up, frees the fax channel and returns the
 * session to 0. The fax ChannelStatus travels between steps in session.request under "oneFCh".
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.Date;

import org.apache.log4j.Logger;

public class FaxSendTask
  implements EventListener
{
  static Logger logger = Logger.getLogger(FaxSendTask.class.getName());

  ChannelManager2 channels = null;
  FaxChannelList faxChannels = null;

  CUtil cUtil = CUtilFactory.getInstance();
  /**
   * Single holder shared by all channels; LcFaxGetID fills it and it is read right after, in step
   * 506.
   */
  RO idHolder = new RO();

  SenderServerThread senderServer = (SenderServerThread)VBeanManager.getServerByName("SenderServerThread");

  MessageRecord currentRequest = null;
  CallInfoQueue requestQueue = null;

  /**
   * Shared scratch for the return codes of the record and play calls.
   */
  int recResult = 0;

  public void onEvent(Object sender, Object data1, Object data2, Object data3, Object data4)
  {
    channels = ((ChannelManager2)data1);
  }

  public void onEvents(Object[] params)
  {
    requestQueue = ((CallInfoQueue)params[0]);
    faxChannels = ((FaxChannelList)params[1]);
  }

  // Advances each outgoing fax channel one step: pickup, dial, wait for answer, send, clean up.
  public void onTick() throws Exception {
    CallSession session = null;
    ChannelStatus fStatus = null;
    // No channel is touched unless feature "ar" is enabled.
    if (!DefaultCallFlow.hasFeature("ar")) {
      return;
    }

    for (int i = 0; i < channels.channelCount(); ++i) {
      session = channels.getChannel(i);

      // Only idle sessions (0) or sessions this task marked with 11 in step 0 are handled here.
      if ((session.loopCount != 0) && (session.loopCount != 11)) {
        continue;
      }
      // The line state is read once per tick; steps 502 to 506 jump to 507 when it equals 7.
      session.retries = cUtil.LcGetChState(session.type);

      switch (session.dialCount)
      {
      case 0:
        if (!channels.isFaxOutAllowed(session.type)) {
          break;
        }
        // A request with a null phone is dequeued and not put back, so it is dropped.
        currentRequest = requestQueue.dequeue();
        if ((currentRequest == null) || 
          (currentRequest.phone == null)) {
          break;
        }
        logger.debug("get req=" + currentRequest + " phone=" + currentRequest.phone + 
          " id_msg=" + currentRequest.idMsg);

        // Marks a free fax channel with kind 11; a negative result means none was free.
        session.ivrStatus = faxChannels.acquireIdle(11, cUtil);

        if (session.ivrStatus < 0) {
          logger.debug("无空闲传真通道发送传真. faxch=" + session.ivrStatus);
          // The request goes back on the queue and the whole tick ends, so the remaining channels
          // wait for the next tick.
          requestQueue.enqueue(currentRequest);
          return;
        }

        session.callerId = currentRequest.phone;
        // loopCount 11 keeps this session selected by the filter above on later ticks.
        session.loopCount = 11;

        // Copies the job into the fax record; step 505 reads fileName, startPos and endPos back
        // from extra, duration and weight.
        fStatus = faxChannels.findByChannel(session.ivrStatus);
        fStatus.label = currentRequest.idMsg;
        fStatus.extra = currentRequest.fileName;
        fStatus.duration = currentRequest.startPos;
        fStatus.weight = currentRequest.endPos;
        fStatus.index = currentRequest.priority;

        session.request = new CRequest();
        // Kept in the request so steps 506 and 507 can get the same record back.
        session.request.setParameter("oneFCh", fStatus);

        // A failed pickup still goes through 507 with code 2501, which releases the fax channel
        // already claimed.
        if (cUtil.LcPickup(session.type) != 0) {
          session.params = ("step:" + VC.describeState(session.dialCount) + " " + 
            cUtil.LcGetLastErr());
          session.dialCount = 507;

          session.maxWait = 2501;
          logger.debug("faxout ch=" + session.type + " phone=" + currentRequest.phone + session.params);
        }
        else
        {
          session.params = null;
          session.createTime = new Date().getTime();

          VP.ser_no += 1L;

          session.duration = VP.ser_no;
          // expireTime is set in step 507, and the recording length is measured from createTime.
          session.expireTime = 0L;

          session.dialCount = 501;
          session.state = 0;

          // Recording runs only when recMode is 2, the channel is not ignored, and createTime
          // falls in recording hours.
          if ((VP.recMode == 2) && 
            (!VP.isIgnoreCh(String.valueOf(session.type))) && 
            (WorkTimeChecker.isRecordTime(session.createTime))) {
            session.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.type), session.createTime, session.callerId);

            // A null filename sets recResult to 0, so no error is logged and uuid stays null.
            if (session.uuid != null)
              recResult = cUtil.LcRecToFile(session.type, session.uuid, -1, 0L, 0L, VP.maxRecordTime, 1);
            else {
              recResult = 0;
            }
            if (recResult < 0) {
              session.params = ("step:" + VC.describeState(session.dialCount) + " " + 
                cUtil.LcGetLastErr());

              logger.error("faxout ch=" + session.type + " recToFile error " + session.uuid + " " + session.params);

              // Clearing uuid makes step 507 skip stopping and deleting the recording; the call
              // itself goes on.
              session.uuid = null;
            }

          }

          logger.debug("faxout ch=" + session.type + " wav filename=" + session.uuid);
        }

        break;
      case 501:
        logger.debug("build totalPhone");
        String totalPhone = "";
        // Silent or redial calls use the net-line form of the number; all others use the full
        // form.
        if ((session.silent) || (session.redial))
          totalPhone = PhoneManager.buildNetLinePhone(session.callerId);
        else {
          totalPhone = PhoneManager.buildFullPhone(session.callerId);
        }
        session.params = ("faxout dial phone..." + totalPhone);
        logger.debug("faxout ch=" + session.type + " " + session.params);

        if (cUtil.LcAutoDial(session.type, totalPhone) == 0) {
          session.dialCount = 502;
        } else {
          session.params = ("step:" + VC.describeState(session.dialCount) + " " + totalPhone + 
            cUtil.LcGetLastErr());
          session.dialCount = 507;

          session.maxWait = 2502;
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " " + 
            session.params);
        }

        break;
      case 502:
        if (session.retries == 7) {
          int pr = cUtil.LcGetPendingReason(session.type);
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 远端挂机 pr=" + pr);
          session.dialCount = 507;

          session.maxWait = 2503;
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " " + 
            session.params);
        } else {
          int toneResult = cUtil.LcGetToneAnalyzeResult(session.type);
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " 等待远端摘机 toneResult=" + toneResult + " lineState=" + VC.describeExtStatus(session.retries));

          // Tone results -1, 5, 2, 4 and 7 end the call with 2508. A line state of 3 moves to the
          // prompt step with the wait and play counters cleared. Tone 8 skips the prompt and goes
          // straight to 505. Anything else leaves the step at 502 to check again next tick.
          if ((toneResult == -1) || (toneResult == 5) || 
            (toneResult == 2) || (toneResult == 4) || 
            (toneResult == 7)) {
            session.params = ("步骤:" + VC.describeState(session.dialCount) + " 拨号失败 tr=" + toneResult);
            logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + session.params);

            session.dialCount = 507;

            session.maxWait = 2508;
          }
          else if (session.retries == 3) {
            session.dialCount = 503;

            session.errorCode = 0;
            session.stage = 0;
          } else {
            if (toneResult != 8) break;
            session.dialCount = 505;
          }

        }

        break;
      case 503:
        if (session.retries == 7) {
          int pr = cUtil.LcGetPendingReason(session.type);
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 远端挂机 pr=" + pr);

          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
            session.params);

          session.dialCount = 507;

          session.maxWait = 2505;
        }
        else {
          // Playback is set to stop on DTMF. If the prompt fails, the line is hung up here and
          // hangedUp keeps step 507 from hanging up again.
          cUtil.LcSetDtmfStopPlay(session.type, 1);
          recResult = cUtil.LcPlayIndexString(session.type, "S_START_FAX");
          if (recResult < 0) {
            session.params = ("步骤:" + VC.describeState(session.dialCount) + " playFile=S_FAX_START " + 
              cUtil.LcGetLastErr());

            logger.error("faxout ch=" + session.type + " " + session.params);

            cUtil.LcHangup(session.type);
            session.hangedUp = true;

            session.dialCount = 507;

            session.maxWait = 2506;
          } else {
            session.dialCount = 504;
          }
        }

        break;
      case 504:
        if (session.retries == 7) {
          int pr = cUtil.LcGetPendingReason(session.type);
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 远端挂机 pr=" + pr);

          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
            session.params);

          session.dialCount = 507;

          session.maxWait = 2507;
        } else {
          int toneResult = cUtil.LcGetToneAnalyzeResult(session.type);
          logger.debug("faxout ch=" + session.type + "等待fax timecnt=" + session.errorCode + " faxSendWait=" + VP.faxSendWaitStart + " tr=" + toneResult + " lineState=" + VC.describeExtStatus(session.retries));

          // Tone 2 ends with 2508, the same code step 502 uses for a failed dial.
          if (toneResult == 2) {
            session.params = ("步骤:" + VC.describeState(session.dialCount) + " 远端忙音");
            logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + session.params);

            session.dialCount = 507;

            session.maxWait = 2508;
          } else {
            if (toneResult == 8) {
              session.dialCount = 505;
            } else {
              // While playback reports 1 and stage stays below faxVoiceCnt, the prompt is replayed
              // via 503; continue moves on to the next channel.
              int pc = cUtil.LcCheckPlay(session.type);

              if ((pc > 0) && (pc == 1)) {
                if (++session.stage < VP.faxVoiceCnt) {
                  session.dialCount = 503;
                  continue;
                }
              }
              // errorCode counts ticks spent waiting; with integer division, faxSendWaitStart
              // 30000 and loopInterval 500 allow 60 ticks before the call ends with 2509.
              if (++session.errorCode > VP.faxSendWaitStart / VP.loopInterval) {
                session.dialCount = 121;
                session.maxWait = 2509;

                session.params = ("步骤:" + VC.describeState(session.dialCount) + " 等待开始传真超时");
                logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + session.params);

                session.dialCount = 507;
              }
            }
          }
        }
        break;
      case 505:
        // State 3 marks the call as connected; step 507 turns it into 1 if the recording is
        // discarded.
        session.state = 3;

        // Bridges the voice channel to the claimed fax channel; failure ends with 2510.
        if (cUtil.LcTalkWith(session.type, session.ivrStatus) != 0) {
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 通道连接失败" + 
            cUtil.LcGetLastErr());
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
            session.params);

          session.dialCount = 507;
          session.maxWait = 2510;
        } else {
          fStatus = faxChannels.findByChannel(session.ivrStatus);

          cUtil.LcFaxSetMaxSpeed(VP.faxSpeed);

          // A non-zero level tells step 507 to undo the bridge with LcStopTalkWith.
          fStatus.level = 506;
          session.request.setParameter("oneFCh", fStatus);

          session.dialCount = 506;
          // errorCode is reused from here as the send-time tick counter for step 506.
          session.errorCode = 0;
          int k = -1;
          // A positive startPos selects the range form, sending only from duration to weight;
          // otherwise the whole file is sent.
          if (fStatus.duration > 0)
            k = cUtil.LcFaxStartSendEx(session.ivrStatus, fStatus.extra, fStatus.duration, fStatus.weight);
          else {
            k = cUtil.LcFaxStartSend(session.ivrStatus, fStatus.extra);
          }
          // Only -1 counts as a failed start; any other value moves on to polling in 506.
          if (k == -1) {
            session.params = ("步骤:" + VC.describeState(session.dialCount) + " 开始发送失败" + 
              cUtil.LcGetLastErr());
            logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
              session.params);

            session.dialCount = 507;
            session.maxWait = 2511;
          }
        }

        break;
      case 506:
        if (session.retries == 7) {
          int pr = cUtil.LcGetPendingReason(session.type);
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 远端挂机 pr=" + pr);

          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
            session.params);

          cUtil.LcFaxStop(session.ivrStatus);

          session.dialCount = 507;
          session.maxWait = 2512;
        } else if (++session.errorCode > VP.faxMaxTotalTime / VP.loopInterval)
        {
          // The limit is faxMaxTotalTime / loopInterval ticks, counted from the reset in step 505.
          session.params = ("步骤:" + VC.describeState(session.dialCount) + " 发送超时");
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
            session.params);

          cUtil.LcFaxStop(session.ivrStatus);

          session.dialCount = 507;
          session.maxWait = 2519;
        } else {
          // Each poll refreshes the pages, bytes, remote ID, fax line state and end code in the
          // same record that step 507 queues.
          fStatus = (ChannelStatus)session.request.getParameter("oneFCh");

          fStatus.count = cUtil.LcFaxGetPages(session.ivrStatus);
          fStatus.retries = cUtil.LcFaxGetSendBytes(session.ivrStatus);

          cUtil.LcFaxGetID(session.ivrStatus, idHolder);
          fStatus.code = idHolder.getStr1();
          fStatus.group = cUtil.LcGetChState(session.ivrStatus);
          int checkend = cUtil.LcFaxCheckEnd(session.ivrStatus);
          fStatus.timeout = checkend;
          logger.debug("faxout ch=" + session.type + " phone=" + session.callerId + " checkend=" + 
            checkend + "id=" + fStatus.code + " page=" + fStatus.count + " bytes=" + fStatus.retries);

          // Still sending: tone 2 stops the fax with 2513, tone 8 sets rate 1 to show the
          // handshake began, and any other tone keeps polling.
          if (checkend == 0) {
            int toneResult = cUtil.LcGetToneAnalyzeResult(session.type);

            if (toneResult == 2) {
              cUtil.LcFaxStop(session.ivrStatus);

              session.dialCount = 507;
              session.maxWait = 2513;
              continue;
            }
            if (toneResult != 8) continue; fStatus.rate = 1;
          } else if (checkend == 1) {
            session.dialCount = 507;

            fStatus.priority = 1;
          } else if (checkend == 2) {
            // A failure is classified by how far it got: pages or bytes sent gives 2514, handshake
            // seen gives 2515, neither gives 2516.
            if ((fStatus.count > 0) || (fStatus.retries > 0))
            {
              session.params = ("步骤:" + VC.describeState(session.dialCount) + " 发送文件过程中失败");
              logger.error("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
                session.params);

              session.maxWait = 2514;
            }
            else if (fStatus.rate == 1) {
              session.params = ("步骤:" + VC.describeState(session.dialCount) + " 握手过程中失败");
              logger.error("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
                session.params);

              session.maxWait = 2515;
            } else {
              session.params = ("步骤:" + VC.describeState(session.dialCount) + " 超时对方未按开始键");
              logger.error("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
                session.params);

              session.maxWait = 2516;
            }

            session.dialCount = 507;
          } else if (checkend == 3) {
            // Sets priority 1 and keeps polling unless tone 2 is heard, which stops the fax with
            // 2517.
            fStatus.priority = 1;

            int toneResult = cUtil.LcGetToneAnalyzeResult(session.type);
            if (toneResult != 2)
              continue;
            cUtil.LcFaxStop(session.ivrStatus);

            session.dialCount = 507;
            session.maxWait = 2517;
          }
          else if (checkend == -1) {
            // If the end status cannot be read, the fax is stopped and the call ends with 2518.
            cUtil.LcFaxStop(session.ivrStatus);

            session.params = ("步骤:" + VC.describeState(session.dialCount) + " 取结束状态失败");
            logger.error("faxout ch=" + session.type + " phone=" + session.callerId + " msg=" + 
              session.params + cUtil.LcGetLastErr());

            session.maxWait = 2518;
            session.dialCount = 507;
          }

        }

        break;
      case 507:
        // Reached from every path that leaves steps 0 to 506; the request was set in step 0 before
        // any jump to 507.
        fStatus = (ChannelStatus)session.request.getParameter("oneFCh");

        if (fStatus.level != 0) {
          cUtil.LcStopTalkWith(session.type, session.ivrStatus);
        }

        // The result code and message are copied into the fax record, and a copy is queued so the
        // list entry can be reset by release below.
        fStatus.sessionId = session.maxWait;
        fStatus.address = session.params;

        senderServer.enqueueFax(fStatus.copy());

        if (!session.hangedUp) {
          cUtil.LcHangup(session.type);
        }

        if (session.ivrStatus >= 0)
        {
          // Returns the fax channel to the pool so acquireIdle can hand it out again.
          faxChannels.release(session.ivrStatus, cUtil);
        }

        session.expireTime = new Date().getTime();

        if (session.uuid != null) {
          cUtil.LcStopRecToFile(session.type);

          // Recordings shorter than leastRecordTime seconds are deleted; for example, 5 means
          // anything under 5000 ms of call time.
          if (session.expireTime - session.createTime < VP.leastRecordTime * 1000) {
            ComUtil.delFile(session.uuid);
            session.uuid = null;
            if (session.state == 3) {
              session.state = 1;
            }
            else
            {
              session.state = 0;
            }
          }
        }
        // The session is copied before reset so the queued record keeps this call's values.
        senderServer.enqueueCallin(session.copy());

        logger.debug("faxout ch=" + session.type + " after stop rec..,ch=" + session.type + 
          " result=" + session.maxWait);

        session.reset();
        // Back to step 0, so the channel can take a new request on the next tick.
        session.dialCount = 0;
      }
    }
  }
}
