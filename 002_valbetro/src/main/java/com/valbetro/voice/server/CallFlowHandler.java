/*
 * Drives inbound calls on the channels held by ChannelManager2 through a polled state machine.
 * Each onTick reads the caller line, the agent hook and the second-leg state for every channel,
 * then moves that channel's CallSession on by one step of its dialCount. The steps cover answering
 * and screening, flow prompts and DTMF menus, queueing with waiting music, ringing local agents,
 * dialing remote agents and outer numbers over spare channels, agent-driven blind and consult
 * transfers, message recording and teardown. The three managers passed to onEvent are shared with
 * the rest of the program, and onEvent must run before the first tick. A finished call passes
 * through step 104, which queues a record on SenderServerThread and resets the session, while
 * sendPopInfo pushes caller details to the answering agent's socket.
 */
package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.LineFlowManager;
import com.valbetro.voice.common.PhoneManager;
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
import java.net.Socket;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Per-call data lives in each CallSession returned by trunkManager and survives between ticks. The
 * instance fields here are shared scratch values that are overwritten while each channel is
 * processed.
 */
public class CallFlowHandler implements EventListener {
	static Logger logger = Logger.getLogger(CallFlowHandler.class.getName());
	/**
	 * Resolved by name once, when the handler is constructed, and used only in step 104 to queue
	 * finished call records.
	 */
	SenderServerThread senderServer = (SenderServerThread) VBeanManager
			.getServerByName("SenderServerThread");
	/**
	 * The three managers below start null and are set by onEvent, so onTick depends on onEvent
	 * having been called first.
	 */
	ChannelManager2 trunkManager = null;
	AgentStatusList agentManager = null;
	/**
	 * Pool for second legs that are not returned to trunkManager: legs for agent numbers 500 and
	 * above, legs of channel type 16, and targets that PhoneManager.isRemoteOper accepts.
	 */
	ChannelList remoteAgentPool = null;
	/**
	 * Every Lc call goes through this one driver wrapper. Every channel index used in this class
	 * is passed straight to it.
	 */
	CUtil chipUtil = CUtilFactory.getCUtil();
	/**
	 * Reused out-parameter: LcGetCallerId and LcGetDtmfStr fill it, and the code then reads
	 * getStr1() and ba1Len. Its contents only hold until the next such call for another channel.
	 */
	RO dtmfBuffer = new RO();
	/**
	 * Created only in onEvent, and only for the licences or features listed there. Step 113 calls
	 * play behind a narrower check, so playText is set whenever that branch runs.
	 */
	PlayText playText = null;

	/**
	 * Scratch values that step 112 rebuilds for each channel while it parses agent digits or
	 * commands. Nothing in them carries over from one channel or tick to the next.
	 */
	String dtmfTemp = "";
	boolean dtmfFromInput = false;
	int dtmfLen = 0;
	CallSession pendingCall = null;
	/**
	 * Holds the last driver return code; each play, record, ring or bridge call overwrites it and
	 * the code tests it straight after.
	 */
	int sRet = 0;

	/**
	 * Stores the three managers on every event before the licence check, so the tick loop keeps
	 * working even with an invalid licence. Only the creation of PlayText depends on the licence
	 * edition or on one of the listed feature flags.
	 */
	public void onEvent(Object ob1, Object trunkMgr, Object agentMgr,
			Object extra, Object remoteAgentMgr) {
		agentManager = (AgentStatusList) agentMgr;
		trunkManager = (ChannelManager2) trunkMgr;
		remoteAgentPool = (ChannelList) remoteAgentMgr;
		if (!LicenseInfo.isValid()) {
			return;
		}
		// playText stays null unless one of these holds, which is why step 113 repeats part of
		// this check before it calls play.
		if (LicenseInfo.hasPro() || LicenseInfo.hasEnterprise()
				|| DefaultCallFlow.hasFeature("aa")
				|| DefaultCallFlow.hasFeature("al")
				|| DefaultCallFlow.hasFeature("aq")
				|| DefaultCallFlow.hasFeature("ah")
				|| DefaultCallFlow.hasFeature("as")) {
			playText = CUtilFactory.getPlayText();
		}
	}

	public void onEvents(Object[] events) {
	}

	/**
	 * Makes one pass over every channel in trunkManager and runs one switch step for each eligible
	 * session. Waits are counted in ticks: each timeout compares a per-call counter with a
	 * configured time divided by VP.loopInterval. Any exception from the driver or the managers is
	 * not caught here, so it ends the pass for the remaining channels.
	 */
	public void onTick() throws Exception {
		// Holds the pending reason read when a side hangs up, so it can be written into
		// call.params and the log.
		int ret = 0;
		for (int i = 0; i < trunkManager.channelCount(); i++) {
			CallSession call = trunkManager.getChannel(i);
			// Only sessions whose loopCount is 0, 1 or 3 are driven here; any other value leaves
			// the channel alone for this tick. Answering a call sets loopCount to 1.
			if (call.loopCount != 0 && call.loopCount != 3
					&& call.loopCount != 1)
				continue;
			// retries is overwritten on every tick with the caller channel's state. The steps test
			// it for 2 when idle, for 3 before they play or execute, and for 7, which every step
			// treats as the caller hanging up.
			call.retries = chipUtil.LcGetChState(call.type);
			// A negative state is only logged, and the switch below still runs with it.
			if (call.retries < 0) {
				logger.error(new StringBuffer("callin ch=").append(call.type)
						.append(" lineState=").append(
								VC.describeExtStatus(call.retries)).append(
								call.retries).toString());
			}
			// channel receives the agent phone's hook state, but only for agent numbers 0 to 499.
			// Higher numbers and -1 give -1, so the hook tests (0 treated as agent hung up, 1 as
			// answered) never fire for remote agents.
			if (call.resultCode >= 0 && call.resultCode < 500)
				call.channel = chipUtil.LcGetHookState(call.resultCode);
			else
				call.channel = -1;
			// priority holds the state of the second leg kept in threadId, which is an outer or IP
			// channel. It is -1 when no second leg is held.
			if (call.threadId >= 0)
				call.priority = chipUtil.LcGetChState(call.threadId);
			else
				call.priority = -1;

			// Idle (0) and talking (112) are left out of debug logging so the log is not repeated
			// on every tick.
			if (call.dialCount != 0 && call.dialCount != 112) {
				logger.debug(new StringBuffer("callin ch=").append(call.type)
						.append(" step=").append(call.dialCount).append(" ")
						.append(VC.describeState(call.dialCount)).toString());
				logger.debug(new StringBuffer("callin ch=").append(call.type)
						.append(" lineState=").append(
								VC.describeExtStatus(call.retries)).append(
								call.retries).append(" outerlineState=").append(
								VC.describeExtStatus(call.priority)).append(
								call.priority).toString());
			}
			// dialCount is the step of the per-call state machine. Each case either waits by
			// breaking with the step unchanged, or sets the next step. Result codes stored in
			// maxWait are reported with the call in step 104.
			switch (call.dialCount) {
			// idle, waiting for an incoming ring
			case 0: {
				// Only state 2 on the caller channel starts a call; any other value leaves the
				// channel idle.
				if (call.retries == 2) {
					chipUtil.LcGetCallerId(call.type, dtmfBuffer);
					int ringCount = chipUtil.LcGetRingCount(call.type);
					logger.debug(new StringBuffer("callin ch=").append(call.type)
							.append(" here caller id=").append(dtmfBuffer.getStr1())
							.append(" ringcnt=").append(ringCount).toString());
					call.callerId = dtmfBuffer.getStr1();
					// A caller id that fails the strict phone check or is shorter than three
					// characters counts as unknown. With VP.blockUnknowCaller set, such a call is
					// blocked after the third ring; without it, the call is answered normally once
					// three rings have passed. A valid id is answered on the first tick.
					if (!ComUtil.isPhoneStrict(call.callerId)
							|| call.callerId.length() < 3) {
						if (VP.blockUnknowCaller) {
							// Below three rings nothing happens, and the break keeps the channel
							// in step 0 so the ring count is checked again on the next tick.
							if (ringCount >= 3) {
								logger.error(new StringBuffer("callin ch=")
										.append(call.type).append(" unkowCaller ringcnt=")
										.append(ringCount).append(" [").append(call.callerId)
										.append("] blocked!").toString());
								// The blocked call is picked up and sent straight to the end step.
								// It is still counted, reported with its own serial number and
								// carries the blocked reason in params.
								chipUtil.LcPickup(call.type);
								call.loopCount = 1;
								call.params = "未知号码被阻止";
								call.createTime = System.currentTimeMillis();
								// VP.ser_no is a counter shared by all channels; each answered
								// call takes the next value as its serial, stored in duration.
								VP.ser_no += 1L;
								call.duration = VP.ser_no;
								// expireTime is cleared here and set to the hangup time in step
								// 104, where createTime and expireTime give the length of the
								// call.
								call.expireTime = 0L;
								call.dialCount = 104;
							}
							break;
						}
						if (ringCount < 3) {
							break;
						}
					}
					chipUtil.LcPickup(call.type);
					call.loopCount = 1;
					// params gathers the reason text that is reported at the end, so it is cleared
					// for the new call.
					call.params = null;
					call.createTime = System.currentTimeMillis();
					VP.ser_no += 1L;
					call.duration = VP.ser_no;
					call.expireTime = 0L;
					// A blacklisted caller is answered and marked with result 1140. Step 123 then
					// holds the call for a short pause before it is ended.
					if (PhoneManager.isCallinBlackPhone(call.callerId)) {
						logger.debug(new StringBuffer("callin ch=").append(call.type)
								.append(" hangup blackphone ").append(call.callerId)
								.append(" ").append(call.type).append(" err=")
								.append(chipUtil.LcGetLastErr()).toString());
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append(call.callerId).append(" 黑名单被阻止").toString();
						logger.debug(call.params);
						// errorCode is the tick counter for the pause in step 123, so it has to
						// start at zero.
						call.errorCode = 0;
						call.dialCount = 123;
						call.maxWait = 1140;
						break;
					}
					// recMode 2 records from the moment of answer. recMode 1 instead starts
					// recording when an agent or an outer line answers, in steps 103 and 113. Demo
					// and full licences, ignored channels, agents or phones, and times outside the
					// recording window all skip recording.
					if (VP.recMode == 2 && !LicenseInfo.hasDemo()
							&& !LicenseInfo.hasFull()
							&& !VP.isIgnoreCh(String.valueOf(call.type))
							&& !VP.isIgnoreAgent(call.volume)
							&& !PhoneManager.isIgnorePhone(call.callerId)
							&& WorkTimeChecker.isRecordTime(call.createTime)) {
						// uuid holds the recording file name, and null means there is no
						// recording. Step 104 takes a non-null uuid as the sign that recording
						// must be stopped and the file perhaps deleted.
						call.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String
								.valueOf(call.type), call.createTime, call.callerId);
						if (call.uuid != null) {
							sRet = chipUtil.LcRecToFile(call.type, call.uuid, -1,
									0L, 0L, VP.maxRecordTime, 1);
						} else {
							sRet = 0;
						}
						// On a driver error the call goes on without recording. Clearing uuid
						// keeps step 104 from stopping or deleting a file that was never started.
						if (sRet < 0) {
							call.params = new StringBuffer("步骤:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append(chipUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer("callin ch=").append(
									call.type).append(" ssm recToFile error ")
									.append(call.uuid).append(call.params).toString());
							call.uuid = null;
						}
					}
					// The flow comes from one of four sources: per-line or global, each with a
					// work-time and an off-hours variant.
					if (WorkTimeChecker.isWorkTime(call.createTime)) {
						if (VP.useLineFlow) {
							call.ttsEngine = LineFlowManager.getFlow(call.type);
						} else {
							call.ttsEngine = VP.flowConfigGlobal;
						}
					} else if (VP.useLineFlow) {
						call.ttsEngine = LineFlowManager.getNotWorktimeFlow(call.type);
					} else {
						call.ttsEngine = VP.flowConfigGlobalNotWorktime;
					}
					// stage counts prompt replays and errorCode counts ticks; both start at zero
					// for the new flow.
					call.stage = 0;
					call.errorCode = 0;
					// Clearing the DTMF buffer drops digits pressed during ringing, so they are
					// not taken as menu input.
					chipUtil.LcClearRxDtmfBuf(call.type);
					// The flow's prompt type picks the first step, so the flow, not this code,
					// decides whether a prompt, input or action comes first.
					call.dialCount = call.ttsEngine.getPromptType();
				}
				break;
			}
			// dial the outer or remote number
			case 102: {
				// If the caller hung up before the dial started, both legs are dropped and the
				// spare channel goes back to its pool.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcHangup(call.threadId);
					// Release rule used in most steps: an agent number below 500 with a second leg
					// not of type 16 goes back to trunkManager; anything else goes to
					// remoteAgentPool.
					if (call.resultCode < 500
							&& chipUtil.LcGetChType(call.threadId) != 16) {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					} else {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					}
					// threadId is set to -1 so that later steps and the per-tick priority read
					// treat the call as having no second leg.
					call.threadId = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" 远端挂机 pr").append(ret).toString();
					call.dialCount = 104;
					call.maxWait = 1152;
					break;
				}
				// fileName holds the target: an outer number, or for remote agents the agent
				// number as text. buildFullPhone turns it into the string that is dialed.
				String tranout = PhoneManager.buildFullPhone(call.fileName);
				call.params = new StringBuffer("transfer,dial...").append(
						tranout).toString();

				logger.info(new StringBuffer("callin ch=").append(call.type)
						.append("phone= ").append(call.callerId).append(
								" transfer to ").append(tranout).append(
								call.params).toString());

				// A zero return means the dial started: the caller hears S_DIALING while step 103
				// polls the result. Any other return tears down both legs and ends the call
				// through the goodbye prompt with result 1153.
				if (chipUtil.LcAutoDial(call.threadId, tranout) == 0) {
					chipUtil.LcPlayIndexString(call.type, "S_DIALING");
					call.dialCount = 103;
					sendPopInfo(call, agentManager);
					break;
				}
				call.params = new StringBuffer("步骤:").append(
						VC.describeState(call.dialCount)).append(" ")
						.append(tranout).append(chipUtil.LcGetLastErr())
						.toString();
				chipUtil.LcHangup(call.type);
				call.hangedUp = true;
				chipUtil.LcHangup(call.threadId);
				if (call.resultCode < 500
						&& chipUtil.LcGetChType(call.threadId) != 16) {
					trunkManager.releaseChannel(call.threadId, chipUtil);
				} else {
					remoteAgentPool.releaseChannel(call.threadId, chipUtil);
				}
				call.threadId = -1;
				call.dialCount = 121;
				call.maxWait = 1153;
				break;
			}
			// wait for the dialed party
			case 103: {
				// While the second leg is neither 7 nor 0, the dial is still live and is polled.
				// Either of those values means the leg is gone, which is handled after this block.
				if (call.priority != 7 && call.priority != 0) {
					if (call.retries == 7) {
						ret = chipUtil.LcGetPendingReason(call.type);
						chipUtil.LcHangup(call.type);
						call.hangedUp = true;
						chipUtil.LcStopPlayIndex(call.type);
						chipUtil.LcHangup(call.threadId);
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(
								" 远端挂机 pr=").append(ret).toString();
						if (call.resultCode < 500
								&& chipUtil.LcGetChType(call.threadId) != 16) {
							trunkManager.releaseChannel(call.threadId, chipUtil);
						} else {
							remoteAgentPool.releaseChannel(call.threadId, chipUtil);
						}
						call.threadId = -1;
						call.dialCount = 104;
						call.maxWait = 1155;
						break;
					}
					// Only dial results 7, 8 and 9 bridge the call. Results 1 and 2 keep waiting,
					// and every other result drops the second leg and ends the call with 1156.
					int dialState = chipUtil.LcChkAutoDial(call.threadId);
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" dial ").append(call.fileName)
							.append(" outCh=").append(call.threadId).append(
									" state=").append(dialState).append(" ").append(
									VC.describeAutoDialResult(dialState)).toString());
					call.params = VC.describeAutoDialResult(dialState);
					if (dialState != 7 && dialState != 8 && dialState != 9) {
						if (dialState != 2 && dialState != 1) {
							chipUtil.LcStopPlayIndex(call.type);
							chipUtil.LcHangup(call.threadId);
							if (call.resultCode < 500
									&& chipUtil.LcGetChType(call.threadId) != 16) {
								trunkManager.releaseChannel(call.threadId, chipUtil);
							} else {
								remoteAgentPool.releaseChannel(call.threadId, chipUtil);
							}
							call.threadId = -1;
							call.params = new StringBuffer("step:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append(VC.describeAutoDialResult(dialState)).toString();
							call.dialCount = 121;
							call.maxWait = 1156;
						}
						break;
					}
					// The dialing prompt is stopped before recording and bridging, so it does not
					// play over the conversation.
					chipUtil.LcStopPlayIndex(call.type);
					// For recMode 1, recording of outer and remote-agent transfers starts here.
					// Both channel numbers are checked against the ignore list.
					if (VP.recMode == 1 && !LicenseInfo.hasDemo()
							&& !LicenseInfo.hasFull()
							&& !VP.isIgnoreCh(String.valueOf(call.threadId))
							&& !VP.isIgnoreCh(String.valueOf(call.type))
							&& !PhoneManager.isIgnorePhone(call.callerId)
							&& WorkTimeChecker.isRecordTime(call.createTime)) {
						call.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String
								.valueOf(call.type), call.createTime, call.callerId);
						if (call.uuid != null) {
							sRet = chipUtil.LcRecToFile(call.type, call.uuid, -1,
									0L, 0L, VP.maxRecordTime, 1);
						} else {
							sRet = 0;
						}
						if (sRet < 0) {
							call.params = new StringBuffer("step:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append(chipUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer("callin ch=").append(
									call.type).append(" ssm recToFile error ")
									.append(call.uuid).append(" ").append(call.params)
									.toString());
							call.uuid = null;
						}
					}
					// Bridges the caller with the second leg at the same volume on both sides.
					// Step 112 then watches both of them.
					sRet = chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
							call.threadId, VP.talkVolume);
					chipUtil.LcClearRxDtmfBuf(call.type);
					// errorCode is reset because step 112 uses it as the timeout counter for agent
					// input.
					call.errorCode = 0;
					call.dialCount = 112;
					break;
				}
				// The second leg reported 7 or 0 while dialing. A leg at 7 is hung up explicitly,
				// and params records whether an outer number or a remote agent hung up, chosen by
				// the same release rule.
				chipUtil.LcStopPlayIndex(call.type);
				if (call.priority == 7) {
					chipUtil.LcHangup(call.threadId);
				}
				if (call.resultCode < 500
						&& chipUtil.LcGetChType(call.threadId) != 16) {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount))
							.append(" 外线号码挂机").toString();
					trunkManager.releaseChannel(call.threadId, chipUtil);
				} else {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount))
							.append(" 呼叫远程坐席时远端挂机").toString();
					remoteAgentPool.releaseChannel(call.threadId, chipUtil);
				}
				call.threadId = -1;
				call.dialCount = 121;
				call.maxWait = 1154;
				break;
			}
			// end of call: hang up, stop recording and report
			case 104: {
				// hangedUp marks that an earlier step already hung up the caller, so the line is
				// not hung up a second time here.
				if (!call.hangedUp) {
					chipUtil.LcHangup(call.type);
					logger.debug(new StringBuffer("callin ch=").append(call.type)
							.append(" callin end hangup ").append(call.callerId)
							.append(" ").append(call.type).append(" err=").append(
									chipUtil.LcGetLastErr()).toString());
				}
				// Any agent number, local or remote, is put back to idle here.
				if (call.resultCode >= 0) {
					agentManager.setIdle(call.resultCode, chipUtil);
				}
				// Hangup time in milliseconds, compared with createTime just below.
				call.expireTime = new Date().getTime();
				if (call.uuid != null) {
					chipUtil.LcStopRecToFile(call.type);
					// A recording is deleted when it is shorter than VP.leastRecordTime seconds or
					// belongs to an ignored agent or agent channel, unless the call left a message
					// (state 2). Example: with leastRecordTime 5, a 3000 ms call loses its file.
					// State 3, set while talking with a recording, then drops to 1.
					if ((call.expireTime - call.createTime < VP.leastRecordTime * 1000
							|| VP.isIgnoreAgent(call.volume)
							|| VP.isIgnoreCh(String.valueOf(call.resultCode)))
							&& call.state != 2) {
						ComUtil.delFile(call.uuid);
						call.uuid = null;
						if (call.state == 3) {
							call.state = 1;
						} else {
							call.state = 0;
						}
					}
				}
				// The record is queued before reset(), and the session then goes back to idle step
				// 0 to wait for the next ring.
				senderServer.enqueueCallin(call.copy());
				logger.debug(new StringBuffer("callin ch=").append(
						call.type).append(" callinCust after stop rec..,ch=")
						.append(call.type).append(" result=").append(
								call.maxWait).toString());
				call.reset();
				call.dialCount = 0;
				break;
			}
			// play the flow prompt
			case 109: {
				// The caller hung up while the prompt was starting, so the call ends with result
				// 1141.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"远端挂机 pr=").append(ret).toString();
					call.dialCount = 104;
					call.maxWait = 1141;
					break;
				}
				// Playback waits until the caller line reports state 3.
				if (call.retries != 3) {
					break;
				}
				// Here key presses are set to stop the prompt (flag 1), unlike the waiting music
				// in step 120, so a caller can answer a menu before the prompt ends.
				chipUtil.LcSetDtmfStopPlay(call.type, 1);
				chipUtil.LcClearRxDtmfBuf(call.type);
				// A flow without a voice prompt goes straight to the input step.
				if (call.ttsEngine.isVoiceEnabled()) {
					sRet = chipUtil.LcPlayIndexString(call.type,
							call.ttsEngine.getVoiceFile());
					// If the prompt file fails to play, the caller is hung up and the call ends
					// with 1142.
					if (sRet < 0) {
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(
								" playFile=").append(
								call.ttsEngine.getVoiceFile()).append(
								chipUtil.LcGetLastErr()).toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.toString());
						chipUtil.LcHangup(call.type);
						call.hangedUp = true;
						call.dialCount = 104;
						call.maxWait = 1142;
						break;
					}
				}
				// Step 114 then waits both for input and for the prompt to finish.
				call.dialCount = 114;
				break;
			}
			// wait until the goodbye prompt ends
			case 110: {
				// A caller hangup during the goodbye skips the wait and goes to the end step.
				if (call.retries == 7) {
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcStopPlayIndex(call.type);
					call.dialCount = 104;
					break;
				}
				// Any nonzero LcCheckPlay result is taken to mean the goodbye prompt is over.
				sRet = chipUtil.LcCheckPlay(call.type);
				if (sRet != 0) {
					call.dialCount = 104;
				}
				break;
			}
			// talking; the agent may transfer by DTMF
			case 112: {
				// When a second leg is held, its state is checked first. A value of 7 or 0 means
				// the outer party or remote agent has left, so the caller gets the goodbye prompt
				// with result 1164.
				if (call.threadId >= 0) {
					if (call.priority == 7 || call.priority == 0) {
						ret = chipUtil.LcGetPendingReason(call.threadId);
						chipUtil.LcStopTalkWith(call.type, call.threadId);
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.append(" outerlineState=").append(call.priority)
								.toString());
						if (call.priority == 7) {
							chipUtil.LcHangup(call.threadId);
						}
						if (call.resultCode < 500
								&& chipUtil.LcGetChType(call.threadId) != 16) {
							trunkManager.releaseChannel(call.threadId, chipUtil);
							call.params = new StringBuffer("步骤:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append("外部号码挂机 pr=").append(ret)
									.toString();
						} else {
							remoteAgentPool.releaseChannel(call.threadId, chipUtil);
							call.params = new StringBuffer("步骤:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append("远程坐席挂机 pr=").append(ret)
									.toString();
						}
						call.threadId = -1;
						call.dialCount = 121;
						call.maxWait = 1164;
						break;
					}
					// The caller hung up while bridged to the second leg: that leg is dropped and
					// the call ends with 1165.
					if (call.retries == 7) {
						ret = chipUtil.LcGetPendingReason(call.type);
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append("远端挂机 pr=").append(ret).toString();
						chipUtil.LcStopTalkWith(call.type, call.threadId);
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.append(" pr=").append(ret).toString());
						chipUtil.LcHangup(call.threadId);
						if (call.resultCode < 500
								&& chipUtil.LcGetChType(call.threadId) != 16) {
							trunkManager.releaseChannel(call.threadId, chipUtil);
						} else {
							remoteAgentPool.releaseChannel(call.threadId, chipUtil);
						}
						call.threadId = -1;
						call.dialCount = 104;
						call.maxWait = 1165;
						break;
					}
				}
				// For a local agent, an agent hanging up ends the call through the goodbye prompt
				// (1166), and a caller hanging up ends it at once (1167).
				if (call.resultCode >= 0 && call.resultCode < 500) {
					if (call.channel == 0) {
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append("坐席挂机").toString();
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.toString());
						chipUtil.LcStopTalkWith(call.type, call.resultCode);
						boolean needSatis = VP.needSatis;
						call.dialCount = 121;
						call.maxWait = 1166;
						break;
					}
					if (call.retries == 7) {
						ret = chipUtil.LcGetPendingReason(call.type);
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append("远端挂机").append(" pr=").append(ret).toString();
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.append(" pr=").append(ret).toString());
						chipUtil.LcStopTalkWith(call.type, call.resultCode);
						call.dialCount = 104;
						call.maxWait = 1167;
						break;
					}
				}
				// state records that the call was talked: 3 with a recording, 1 without. Step 104
				// relies on these values when it decides what to keep.
				if (call.uuid != null) {
					call.state = 3;
				} else {
					call.state = 1;
				}
				// Agent digits are not read while a second leg is held for a local or absent
				// agent, or while the second leg is of type 16. Only calls with no second leg, or
				// remote agents on a leg of another type, reach the DTMF handling below.
				if (call.threadId >= 0 && call.resultCode < 500
						|| call.threadId >= 0
						&& chipUtil.LcGetChType(call.threadId) == 16) {
					break;
				}
				// Digits are read from the agent channel in resultCode, not from the caller.
				chipUtil.LcGetDtmfStr(call.resultCode, dtmfBuffer);
				dtmfLen = dtmfBuffer.ba1Len;
				dtmfTemp = "";
				dtmfFromInput = false;

				if (dtmfLen != 0 || call.taskId >= 0) {
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" phone=").append(call.callerId)
							.append("cmd=").append(call.taskId).append(
									" value=").append(call.caseName)
							.append(" dtmflen=").append(dtmfLen).append(
									" dtmftemp=").append(dtmfTemp).append(
									" dtmf=").append(call.ttsText)
							.toString());
				}

				// Input comes either from digits the agent typed or from a command in taskId with
				// its value in caseName. Command 2 becomes the value plus '#', command 4 puts
				// VP.outPrefix in front, and command 5 starts a consult transfer. Each command is
				// cleared once it is taken, and with no digits and no known command the step just
				// waits.
				if (dtmfLen != 0) {
					dtmfTemp = dtmfBuffer.getStr1();
					dtmfFromInput = true;
				} else if (call.taskId == 2) {
					dtmfTemp = new StringBuffer(
							String.valueOf(call.caseName)).append("#")
							.toString();
					call.taskId = -1;
					call.caseName = null;
				} else if (call.taskId == 5) {
					// consult transfer: the agent talks to the outer line first
					if (call.resultCode > 500) {
						// A consult transfer is refused for agent numbers above 500; the command
						// is dropped and the call goes on as before.
						call.taskId = -1;
						call.caseName = null;
						break;
					}
					// A free channel is taken for caseName. The agent is bridged to that channel
					// while the caller hears waiting music, and step 126 then dials it.
					call.fileName = call.caseName;
					int lineCh = -1;
					// A target that isRemoteOper accepts takes an IP channel; any other target
					// takes a 'tranout' trunk line.
					if (PhoneManager.isRemoteOper(call.fileName)) {
						lineCh = remoteAgentPool.seizeIdleChannel(6, chipUtil);
					} else {
						lineCh = trunkManager.getIdleChannel("tranout",
								call.loopCount, chipUtil, "");
					}
					if (lineCh < 0) {
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(
								" 座席转接(安全)失败,无空闲外线通道,phone=").append(
								call.callerId).append(" agentch=").append(
								call.resultCode).append(" outerphone=")
								.append(call.caseName).append(" dtmf=")
								.append(dtmfTemp).toString());
						call.taskId = -1;
						call.caseName = null;
						break;
					}
					if (chipUtil.LcPickup(lineCh) < 0) {
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(
								" 座席转接(安全)失败,pickup ").append(call.threadId)
								.append(" error.phone=").append(
										call.callerId).append(" agentch=")
								.append(call.resultCode)
								.append(" dtmf=").append(dtmfTemp)
								.toString());
						call.taskId = -1;
						call.caseName = null;
						break;
					}
					call.threadId = lineCh;
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接(安全)外线 ").append(
							" phone=").append(call.callerId).append(
							" outerPhone=").append(call.fileName).append(
							" dtmf=").append(dtmfTemp).append(
							" transferOuterLine=").append(
							VP.transferOuterLine).toString());
					call.dialCount = 126;
					// The caller-agent bridge is broken before the agent is bridged to the new
					// line, so the caller does not hear the consultation.
					chipUtil.LcStopTalkWith(call.type, call.resultCode);
					chipUtil.LcTalkWithEx(call.resultCode, VP.talkVolumeAgent,
							call.threadId, VP.talkVolume);
					chipUtil.LcPlayIndexString(call.type, "S_WAITMUSIC");
					call.taskId = -1;
					call.caseName = null;
					break;
				} else if (call.taskId == 4) {
					if (call.resultCode > 500) {
						call.taskId = -1;
						call.caseName = null;
						break;
					}
					dtmfTemp = new StringBuffer(String.valueOf(VP.outPrefix))
							.append(call.caseName).append("#").toString();
					call.taskId = -1;
					call.caseName = null;
				} else
					break;

				// isIntm decides whether the entry is measured against the extension length or the
				// phone length.
				boolean isIntm = PhoneManager.isInnerPhone(dtmfTemp);
				int reqType = -1;
				String tnum = dtmfTemp;
				// A trailing '#' completes the entry at once. Example: '8001#' gives tnum '8001',
				// with reqType 2 if it is an inner number, 0 if it is another valid phone and -2
				// if it is not valid.
				if (dtmfTemp.endsWith("#")) {
					tnum = dtmfTemp.substring(0, dtmfTemp.indexOf("#"));
					if (!PhoneManager.isValidPhone(tnum)) {
						reqType = -2;
					} else if (isIntm) {
						reqType = 2;
					} else {
						reqType = 0;
					}
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接# ").append("oper=")
							.append(call.volume).append(" phone=").append(
									call.callerId).append(" reqtype=")
							.append(reqType).append("  dtmf=")
							.append(dtmfTemp).toString());
				} else if (++call.errorCode > VP.waitAgentInputTimeout
						/ VP.loopInterval) {
					if (!PhoneManager.isValidPhone(dtmfTemp)) {
						reqType = -3;
					} else if (isIntm) {
						reqType = 2;
					} else {
						reqType = 0;
					}
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接intm ").append("oper=")
							.append(call.volume).append(" phone=").append(
									call.callerId).append(" reqtype=")
							.append(reqType).append("  dtmf=").append(
									dtmfTemp).toString());
				} else if (isIntm) {
					// repeat remembers the last length seen, so each new digit resets the timeout
					// counter.
					if (call.repeat != dtmfLen) {
						call.errorCode = 0;
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append("  座席转接 ch=").append(
								call.type).append(" set timeoutCnt==0").toString());
						call.repeat = dtmfLen;
					}
					if (dtmfLen < VP.extLen)
						break;
					if (dtmfLen > VP.extLen) {
						reqType = -4;
					} else {
						reqType = 2;
					}
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接innp ").append(
							"oper=").append(call.volume).append(
							" phone=").append(call.callerId).append(
							" reqtype=").append(reqType).append(
							"  dtmf=").append(dtmfTemp).toString());
				} else {
					// Other numbers are complete at VP.getPhoneLen digits; a longer entry gives
					// -5.
					if (call.repeat != dtmfLen) {
						call.errorCode = 0;
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append("  座席转接 ch=").append(
								call.type).append(" set timeoutCnt==0").toString());
						call.repeat = dtmfLen;
					}
					if (dtmfLen < VP.getPhoneLen)
						break;
					if (dtmfLen > VP.getPhoneLen) {
						reqType = -5;
					} else {
						reqType = 0;
					}
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接 ").append("oper=")
							.append(call.volume).append(" phone=")
							.append(call.callerId).append(" reqtype=")
							.append(reqType).append("  dtmf=").append(
									dtmfTemp).toString());
				}

				// The entry is rejected when reqType is negative, when it is an outer number typed
				// by the agent (reqType 0 from digits rather than a command), or when tnum is not
				// valid. Typed digits can therefore only reach inner transfers; outer transfers
				// come from commands 2 or 4. The rejected entry is still added to ttsText.
				if (reqType < 0 || (reqType == 0 && dtmfFromInput == true)
						|| !PhoneManager.isValidPhone(tnum)) {
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
					call.ttsText += (";" + dtmfTemp);
					call.errorCode = 0;
					logger.error(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接失败,").append("phone=").append(
							call.callerId).append(" agentch=").append(
							call.resultCode).append(" reqType").append(
							reqType).append(" dtmf=").append(dtmfTemp)
							.toString());
					call.repeat = 0;
					break;
				}

				// ttsText keeps every digit string, separated by ';', and sendPopInfo sends it to
				// agents.
				call.ttsText += (";" + dtmfTemp);
				// DTMF is cleared on the channel that supplied it, which is the second leg for
				// agent numbers of 500 and above.
				if (call.resultCode >= 500) {
					chipUtil.LcClearRxDtmfBuf(call.threadId);
				} else {
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
				}
				call.errorCode = 0;
				call.repeat = 0;

				// A blind outer transfer needs an enterprise or pro licence or feature 'ai', and
				// VP.transferOuterLine set. When either is missing the attempt is only logged and
				// the current conversation goes on.
				if (reqType == 0) {
					// blind transfer to an outer number
					if (!LicenseInfo.hasEnterprise()
							&& !LicenseInfo.hasPro()
							&& !DefaultCallFlow.hasFeature("ai")) {
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" 座席转接失败,sp error")
								.toString());
						break;
					}
					if (!VP.transferOuterLine) {
						logger.debug(new StringBuffer(
								"callin ch=").append(call.type).append(
								" 座席转接失败,transferOuterLine false")
								.toString());
						break;
					}
					// getNetPhone gives the number that step 102 will dial from fileName.
					call.fileName = PhoneManager.getNetPhone(tnum);
					int lineCh = -1;
					if (PhoneManager.isRemoteOper(call.fileName)) {
						lineCh = remoteAgentPool.seizeIdleChannel(6, chipUtil);
					} else {
						lineCh = trunkManager.getIdleChannel("tranout",
								call.loopCount, chipUtil, "");
					}
					if (lineCh < 0) {
						logger.error(new StringBuffer("callin ch=")
								.append(call.type).append(
										" 座席转接(立即)失败,无空闲外线通道,phone=")
								.append(call.callerId).append(
										" agentch=").append(
										call.resultCode).append(
										" reqType").append(reqType)
								.append(" dtmf=").append(dtmfTemp)
								.toString());
						break;
					}
					if (chipUtil.LcPickup(lineCh) < 0) {
						logger.error(new StringBuffer("callin ch=")
								.append(call.type).append(
										" 座席转接(立即)失败,pickup ").append(
										call.threadId).append(
										" error.phone=").append(
										call.callerId).append(
										" agentch=").append(
										call.resultCode).append(
										" reqType").append(reqType)
								.append(" dtmf=")
								.append(dtmfTemp).toString());
						break;
					}
					call.threadId = lineCh;
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" 座席转接(立即)外线 ").append(
							" phone=").append(call.callerId).append(
							" outerPhone=")
							.append(call.fileName).append(" dtmf=")
							.append(dtmfTemp)
							.append(" transferOuterLine=").append(
									VP.transferOuterLine)
							.toString());
					// Step 102 dials fileName on the seized line. Meanwhile the agent gets a tone,
					// leaves the bridge and is set idle, and resultCode -1 marks that no agent
					// holds the call any more.
					call.dialCount = 102;
					chipUtil.LcSendTone(call.resultCode, 1);
					chipUtil.LcStopTalkWith(call.type, call.resultCode);
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					break;
				}

				// An inner transfer needs exactly VP.extLen digits. reqType 2 from a '#' entry or
				// a timeout can have another length, and such entries are refused here.
				if (tnum.length() != VP.extLen) {
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
					call.errorCode = 0;
					logger.error(new StringBuffer("callin ch=")
							.append(call.type).append(
									" 座席转接失败,输入长度和分机号不符,").append("phone=").append(
									call.callerId).append(" agentch=")
							.append(call.resultCode).append(" reqType")
							.append(reqType).append(" dtmf=")
							.append(dtmfTemp).toString());
					break;
				}

				call.params = new StringBuffer("步骤:").append(
						VC.describeState(call.dialCount)).append(" input:")
						.append(tnum).toString();
				// Looks for the agent with the typed number. A negative result means that agent is
				// not free, and the current agent keeps the call.
				int agent2Ch = agentManager.getIdleAgent(chipUtil, "oper", tnum,
						call.loopCount, false, call.callerId, call.calledNumber);
				int lineCh = -1;
				logger.debug(new StringBuffer("callin ch=").append(call.type)
						.append(" 坐席转接 getIdle ch=").append(call.type).append(
								" agent2Ch=").append(agent2Ch)
						.append(" netphone=").append(tnum)
						.toString());
				if (agent2Ch < 0) {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("对方坐席不空闲").toString();
					logger.error(new StringBuffer("callin ch=").append(
							call.type).append(" 内线转接失败,agentch=").append(
							call.resultCode).append(" agent2Ch=").append(
							agent2Ch).append(" phone=").append(call.callerId)
							.append(call.params)
							.toString());
					break;
				}

				// A local target is rung, with the caller id shown when it is strictly numeric,
				// and step 113 waits for pickup. If ringing fails, the target is set idle again
				// and the current agent keeps the call.
				if (agent2Ch >= 0 && agent2Ch < 500) {
					if (!ComUtil.isNumberStrict(call.callerId))
						sRet = chipUtil.LcStartRing(agent2Ch);
					else
						sRet = chipUtil.LcStartRingStr(agent2Ch,
								call.callerId);
					if (sRet < 0) {
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append(chipUtil.LcGetLastErr())
								.toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" agentch=").append(
								call.resultCode).append(" agent2Ch=")
								.append(agent2Ch).append(" phone=").append(
										call.callerId).append(call.params)
								.toString());
						agentManager.setIdle(agent2Ch, chipUtil);
						break;
					}
					call.dialCount = 113;
				} else {
					// A target numbered 500 or above is reached through an IP channel: fileName
					// takes the agent number, and step 102 dials it.
					lineCh = remoteAgentPool.seizeIdleChannel(6, chipUtil);
					if (lineCh < 0) {
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append("无空闲IP通道").toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" 内线转接失败,agentch=")
								.append(call.resultCode).append(" agent2Ch=")
								.append(agent2Ch).append(" phone=").append(
										call.callerId).append(call.params)
								.toString());
						agentManager.setIdle(agent2Ch, chipUtil);
						break;
					}
					chipUtil.LcPickup(lineCh);
					call.fileName = String.valueOf(agent2Ch);
					call.dialCount = 102;
					logger.debug(new StringBuffer("callin  ch=").append(
							call.type).append(" ip outCh=")
							.append(lineCh).append(" outerPhone=")
							.append(call.fileName).append(
									" 内线转接 will enter WAIT_DIAL_TONE ")
							.toString());
				}

				// The current agent is freed only after the new target is ringing or being dialed.
				// A remote current agent also has its IP leg hung up and released; a local one
				// gets a tone and leaves the bridge.
				agentManager.setIdle(call.resultCode, chipUtil);

				if (call.resultCode >= 500) {
					chipUtil.LcStopTalkWith(call.type, call.threadId);
					chipUtil.LcHangup(call.threadId);
					remoteAgentPool.releaseChannel(call.threadId, chipUtil);
				} else {
					chipUtil.LcSendTone(call.resultCode, 1);
					chipUtil.LcStopTalkWith(call.type, call.resultCode);
				}

				// threadId becomes the new IP line (or -1 for a local target) and resultCode
				// becomes the new agent, so later steps act on the new target.
				call.threadId = lineCh;
				call.resultCode = agent2Ch;
				logger.debug(new StringBuffer("callin ch=").append(
						call.type).append(" 坐席转接 ch=").append(call.type).append(
						" agentCh=").append(call.resultCode).append(
						" outCh=").append(call.threadId)
						.toString());

				sendPopInfo(call, agentManager);
				break;
			}
			// ringing an agent
			case 113: {
				// interval records how long the agent has been ringing: errorCode ticks times
				// VP.loopInterval.
				call.interval = (short) (int) (call.errorCode * VP.loopInterval);

				// The caller hung up while the agent was ringing: ringing stops, offset is
				// incremented and the call ends with 1161.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					call.offset++;
					chipUtil.LcStopPlayIndex(call.type);
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("远端挂机 pr=").append(ret).toString();
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					chipUtil.LcStopRing(call.resultCode);
					call.maxWait = 1161;
					break;
				}
				// The agent picked up: ringing stops, the agent's oper and area are noted, and
				// recording may start.
				if (call.channel == 1) {
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopRing(call.resultCode);
					call.volume = agentManager.getOperOfCh(call.resultCode);

					String operFlags;
					operFlags = agentManager.getAreaOfCh(call.resultCode);
					// flags takes the agent's area unless getAreaOfCh returns the literal
					// '10010101'.
					if (!operFlags.equals("10010101"))
						call.flags = operFlags;

					if (VP.recMode == 1 && call.uuid == null
							&& !LicenseInfo.hasDemo()
							&& !LicenseInfo.hasFull()
							&& !VP.isIgnoreAgent(call.volume)
							&& !VP.isIgnoreCh(String.valueOf(call.type))
							&& !VP.isIgnoreCh(String.valueOf(call.resultCode))
							&& !PhoneManager.isIgnorePhone(call.callerId)
							&& WorkTimeChecker.isRecordTime(call.createTime)) {
						call.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String
								.valueOf(call.type), call.createTime, call.callerId);
						if (call.uuid != null) {
							sRet = chipUtil.LcRecToFile(call.type, call.uuid, -1,
									0L, 0L, VP.maxRecordTime, 1);
						} else {
							sRet = 0;
						}
						if (sRet < 0) {
							call.params = new StringBuffer("step:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append(chipUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer("callin ch=").append(
									call.type).append(" ssm recToFile error ")
									.append(call.uuid).append(" ").append(call.params)
									.toString());
							call.uuid = null;
						}
					}

					// With a suitable licence and VP.playOper set, an agent whose oper is not
					// '1000' is announced through playText, and step 125 makes the bridge once the
					// announcement ends. Otherwise caller and agent are bridged at once.
					if (LicenseInfo.isValid()
							&& (LicenseInfo.hasPro()
									|| LicenseInfo.hasEnterprise()
									|| DefaultCallFlow.hasFeature("aa"))
							&& VP.playOper && call.volume != null
							&& !call.volume.equals("1000")) {
						logger.debug(new StringBuffer("callin ch=").append(call.type)
								.append(" begin playtext ").append(call.volume)
								.toString());
						playText.play(call.type, call.volume);
						call.dialCount = 125;
						break;
					}
					chipUtil.LcClearRxDtmfBuf(call.type);
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
					call.errorCode = 0;
					chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
							call.resultCode, VP.talkVolumeAgent);
					call.dialCount = 112;
					break;
				}

				// Ringing times out after VP.waitAgentPickUpTimeout / VP.loopInterval ticks. The
				// call then moves to the no-answer flow of the current action in dialer, and the
				// rung agent is freed.
				if (++call.errorCode > VP.waitAgentPickUpTimeout
						/ VP.loopInterval) {
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopRing(call.resultCode);
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("坐席未接听").toString();
					call.offset++;
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" ").append(call.params)
							.append(" flowId=").append(
									call.ttsEngine.getFlowId()).append(
									" actionId=").append(
									call.dialer.getCode()).toString());
					call.ttsEngine = new FlowConfig(call.dialer.getNoAnswerFlowId());
					call.dialer = null;
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" ").append(call.params)
							.append("use new flowId=").append(
									call.ttsEngine.getFlowId()).toString());
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
					break;
				}

				// elseIndex names a different channel that took the call. It is only followed if
				// that channel is off hook; otherwise it is cleared. When it is followed, the rung
				// agent is freed and the channel in elseIndex becomes the agent.
				if (call.elseIndex >= 0) {
					// another agent picked up instead
					if (chipUtil.LcGetHookState(call.elseIndex) == 0) {
						call.elseIndex = -1;
						break;
					}
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopRing(call.resultCode);
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = call.elseIndex;
					sendPopInfo(call, agentManager);
					call.volume = agentManager.getOperOfCh(call.resultCode);

					String operFlags;
					operFlags = agentManager.getAreaOfCh(call.resultCode);
					if (!operFlags.equals("10010101"))
						call.flags = operFlags;

					if (VP.recMode == 1 && call.uuid == null
							&& !LicenseInfo.hasDemo()
							&& !LicenseInfo.hasFull()
							&& !VP.isIgnoreAgent(call.volume)
							&& !VP.isIgnoreCh(String.valueOf(call.type))
							&& !VP.isIgnoreCh(String.valueOf(call.resultCode))
							&& !PhoneManager.isIgnorePhone(call.callerId)
							&& WorkTimeChecker.isRecordTime(call.createTime)) {
						call.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String
								.valueOf(call.type), call.createTime, call.callerId);
						if (call.uuid != null) {
							sRet = chipUtil.LcRecToFile(call.type, call.uuid, -1,
									0L, 0L, VP.maxRecordTime, 1);
						} else {
							sRet = 0;
						}
						if (sRet < 0) {
							call.params = new StringBuffer("step:").append(
									VC.describeState(call.dialCount)).append(" ")
									.append(chipUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer("callin ch=").append(
									call.type).append(" ssm recToFile error ")
									.append(call.uuid).append(" ").append(call.params)
									.toString());
							call.uuid = null;
						}
					}

					// This bridge uses VP.talkVolume on both sides, where the normal answer path
					// gives the agent side VP.talkVolumeAgent.
					chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
							call.resultCode, VP.talkVolume);
					chipUtil.LcClearRxDtmfBuf(call.type);
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
					call.errorCode = 0;
					call.dialCount = 112;
					call.elseIndex = -1;
				}
				break;
			}
			// wait for caller input
			case 114: {
				// The caller hung up while the step was waiting for input, so the call ends with
				// 1143.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"远端挂机 pr").append(ret).toString();
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					call.maxWait = 1143;
					break;
				}
				if (call.retries != 3) {
					break;
				}
				// When input is enabled, digits are accepted under one of three rules. With a
				// user-defined transfer, once VP.extLen digits are in or the digits match a
				// configured input action. Without one and without a DTMF rule, on the first
				// digit. Without one but with a rule, only once a '#' appears. Example: with
				// extLen 4 and a user transfer, '12' waits unless '12' is an action key.
				if (call.ttsEngine.isInputEnabled()) {
					chipUtil.LcGetDtmfStr(call.type, dtmfBuffer);
					int dtmfLen = dtmfBuffer.ba1Len;
					int nLen = chipUtil.LcGetRxDtmfLen(call.type);
					String voiceRet = "";
					voiceRet = dtmfBuffer.getStr1();

					logger.debug(new StringBuffer("callin ch=").append(call.type)
							.append("  dtmf=[").append(voiceRet).append(
									"] dtmfLen=").append(dtmfLen).append(
									" dtmfLen2=").append(nLen).toString());
					if ((call.ttsEngine.hasUserDefTransfer() && (
							dtmfLen >= VP.extLen || call.ttsEngine
							.hasInputAction(dtmfBuffer.getStr1()))) ||
						(!call.ttsEngine.hasUserDefTransfer() &&
							dtmfLen >= 1 && !call.ttsEngine.hasDtmfRule()) || (
							 !call.ttsEngine.hasUserDefTransfer() &&
							 dtmfLen >= 1 && call.ttsEngine.hasDtmfRule() && voiceRet.indexOf("#") != -1)
						) {
						chipUtil.LcStopPlayIndex(call.type);
						chipUtil.LcClearRxDtmfBuf(call.type);
						logger.debug(new StringBuffer("callin ch=").append(call.type)
								.append(" dtmf =").append(voiceRet).toString());
						call.ttsText += (voiceRet + ";");
						// The matching action is kept in dialer for step 122. If nothing matches,
						// the call ends through the goodbye prompt with 1144.
						call.dialer = call.ttsEngine.getActionForInput(voiceRet);
						if (call.dialer == null) {
							call.params = new StringBuffer("步骤:").append(VC
									.describeState(call.dialCount)).append(" 流程=")
									.append(call.ttsEngine.getFlowId()).append(
											" 未配置执行步骤").toString();
							logger.error(new StringBuffer("callin ch=").append(
									call.type).append(" ").append(call.params)
									.toString());
							call.maxWait = 1144;
							call.dialCount = 121;
							break;
						}
						call.dialCount = 122;
						break;
					}
				}
				// An input-only flow plays nothing and times out after getInputTimeout /
				// VP.loopInterval ticks, with result 1145.
				if (call.ttsEngine.isInputOnly()
						&& ++call.errorCode > call.ttsEngine.getInputTimeout()
								/ VP.loopInterval) {
					call.dialCount = 121;
					call.maxWait = 1145;
					break;
				}

				// With a voice prompt, nothing more happens until LcCheckPlay returns a positive
				// value, meaning the prompt is done.
				if (call.ttsEngine.isVoiceEnabled()) {
					ret = chipUtil.LcCheckPlay(call.type);
					if (ret > 0) {
						if (ret == 1) {
							// A return of 1 replays the prompt through step 109 until stage
							// reaches getPlayCount(). With a count of 3, the prompt plays three
							// times in all.
							if (++call.stage < call.ttsEngine.getPlayCount()) {
								call.dialCount = 109;
								break;
							}
						}
						// A flow that needs no input goes to step 122 with dialer unset, and that
						// step then uses the '_other_' action.
						if (call.ttsEngine.isVoiceNoInput()) {
							call.dialCount = 122;
							break;
						}
						// After the prompt, the input timeout runs. When it expires the '_other_'
						// action is taken, or the call ends with 1124 if there is no such action.
						if (++call.errorCode > call.ttsEngine
								.getInputTimeout()
								/ VP.loopInterval) {
							chipUtil.LcStopPlayIndex(call.type);
							chipUtil.LcClearRxDtmfBuf(call.type);
							logger.debug(new StringBuffer("callin ch=").append(
									call.type).append(" step:").append(
									VC.describeState(call.dialCount)).append(
									" timeout noinput,invoke other input's option")
									.toString());
							call.dialer = call.ttsEngine
									.getActionForInput("_other_");
							if (call.dialer == null) {
								call.params = new StringBuffer("步骤:").append(VC
										.describeState(call.dialCount)).append(
										"result=1124 流程=").append(
										call.ttsEngine.getFlowId()).append(
										"未配置执行步骤").toString();
								logger.error(new StringBuffer("callin ch=")
										.append(call.type).append(" ").append(
												call.params).toString());
								call.maxWait = 1124;
								call.dialCount = 121;
								break;
							}
							call.dialCount = 122;
						}
					}
				}
				break;
			}
			// record a left message
			case 115: {
				// A hangup on the caller line during the message step ends the call with 1172.
				if (call.retries == 7) {
					call.params = new StringBuffer("step:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("agent hangup").toString();
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					call.maxWait = 1172;
					break;
				}
				// Recording does not start until the S_LEAVEMSG prompt has stopped.
				sRet = chipUtil.LcCheckPlay(call.type);
				if (sRet == 0) {
					break;
				}
				// Recording starts only once, because uuid stays set on later ticks. Unlike the
				// other steps, only demo and full licences prevent it here.
				if (call.uuid == null && !LicenseInfo.hasDemo()
						&& !LicenseInfo.hasFull()) {
					call.uuid = VoiceFileHelper.buildVoiceFilenameFromAL(String
							.valueOf(call.type), call.createTime, call.callerId);
					if (call.uuid != null) {
						sRet = chipUtil.LcRecToFile(call.type, call.uuid, -1,
								0L, 0L, VP.maxRecordTime, 1);
					} else {
						sRet = 0;
					}
					if (sRet < 0) {
						call.params = new StringBuffer("step:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append(chipUtil.LcGetLastErr()).toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" ssm recToFile error ")
								.append(call.uuid).append(call.params)
								.toString());
						call.uuid = null;
					}
				}
				// State 2 makes step 104 keep the file whatever its length.
				call.state = 2;
				// Any key ends the message with 1173. Otherwise recording ends after
				// VP.maxLeaveMsgTime / VP.loopInterval ticks with 1174.
				if (chipUtil.LcGetRxDtmfLen(call.type) >= 1) {
					call.params = new StringBuffer("step:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"agent stop rec").toString();
					call.dialCount = 121;
					call.maxWait = 1173;
					break;
				}
				if (++call.errorCode > VP.maxLeaveMsgTime / VP.loopInterval) {
					call.params = new StringBuffer("step:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"timeout stop rec").toString();
					call.dialCount = 121;
					call.maxWait = 1174;
				}
				break;
			}
			// waiting music; look for an idle agent
			case 119: {
				// The caller hung up while waiting, so the call ends with 1159 and lastSend is
				// stamped.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" pendingreason=").append(ret)
							.toString());
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcStopPlayIndex(call.type);
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("远端挂机 pr=").append(ret).toString();
					call.dialCount = 104;
					call.maxWait = 1159;
					call.lastSend = System.currentTimeMillis();
					break;
				}
				// Each time the music ends, step 120 plays it again until stage reaches
				// VP.playWaitMusicCnt. After that, the call goes back to the flow named by the
				// current action's getFlowId().
				if (chipUtil.LcCheckPlay(call.type) > 0) {
					if (++call.stage < VP.playWaitMusicCnt) {
						call.dialCount = 120;
						break;
					}
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"无空闲坐席").toString();
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(
							"  still no idle agent when wait music,goto parent flow ")
							.append(" flowId=").append(
									call.dialer.getFlowId()).append(
									" actionId=").append(
									call.dialer.getCode()).toString());
					call.ttsEngine = new FlowConfig(call.dialer.getFlowId());
					call.dialer = null;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
					call.lastSend = System.currentTimeMillis();
					break;
				}

				// Free resources are only looked for when trunkManager.allowsSameTarget(call)
				// agrees, and only while the music is still playing.
				if (trunkManager.allowsSameTarget(call)) {
					// An 'outer' target waits for a free 'autoout' line for the number in extra,
					// then goes to step 102. While no line is free, the caller keeps waiting.
					if (call.waitType.equals("outer")) {
						int lineCh = trunkManager.getIdleChannel(
								"autoout", call.loopCount, chipUtil, call.extra);
						if (lineCh >= 0) {
							call.threadId = lineCh;
							call.fileName = call.extra;
							chipUtil.LcPickup(call.threadId);
							call.dialCount = 102;
							logger.debug(new StringBuffer("callin ch=").append(
									call.type).append("waitValue=").append(
									call.extra).append(
									" transfer to outer,will enter  TRK_WAIT_DIAL_TONE")
									.toString());
						}
						break;
					}

					int agent2Ch = agentManager.getIdleAgent(chipUtil,
							call.waitType, call.extra, call.loopCount, true,
							call.callerId, call.calledNumber);
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" idle agentCh=").append(agent2Ch)
							.toString());
					// A local agent is rung: on success the caller hears S_TRANSFER and step 113
					// waits. If ringing fails, the call is hung up and ends with 1160.
					if (agent2Ch >= 0 && agent2Ch < 500) {
						call.step = 2;
						call.lastSend = System.currentTimeMillis();
						call.resultCode = agent2Ch;
						if (!ComUtil.isNumberStrict(call.callerId))
							sRet = chipUtil.LcStartRing(agent2Ch);
						else
							sRet = chipUtil.LcStartRingStr(agent2Ch,
									call.callerId);
						if (sRet == 0) {
							call.errorCode = 0;
							chipUtil.LcStopPlayIndex(call.type);
							chipUtil.LcPlayIndexString(call.type, "S_TRANSFER");
							call.retryTimes++;
							sendPopInfo(call, agentManager);
							call.dialCount = 113;
							break;
						}
						chipUtil.LcHangup(call.type);
						call.hangedUp = true;
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(
								" ").append(chipUtil.LcGetLastErr())
								.toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.toString());
						call.dialCount = 104;
						call.maxWait = 1160;
						break;
					}
					if (agent2Ch >= 500) {
						// remote agents are reached over an IP channel
						call.resultCode = agent2Ch;
						// A seize result of -1 sends the caller to the busy flow; any other
						// negative value sends the caller to the no-answer flow.
						call.threadId = remoteAgentPool.seizeIdleChannel(6, chipUtil);
						if (call.threadId < 0) {
							if (call.threadId == -1)
								call.ttsEngine = new FlowConfig(call.dialer
										.getBusyFlowId());
							else
								call.ttsEngine = new FlowConfig(call.dialer
										.getNoAnswerFlowId());
							logger.debug(new StringBuffer("callin ch=").append(
									call.type).append(" no idle ip agent, agentCh=")
									.append(agent2Ch).append(
											", goto busy/noanswer/invalid ")
									.append(" flowId=").append(
											call.ttsEngine.getFlowId()).append(
											" actionId=").append(
											call.dialer.getCode()).toString());
							call.dialer = null;
							call.stage = 0;
							call.errorCode = 0;
							chipUtil.LcClearRxDtmfBuf(call.type);
							call.dialCount = call.ttsEngine.getPromptType();
							break;
						}
						chipUtil.LcPickup(call.threadId);
						call.fileName = String.valueOf(call.resultCode);
						call.dialCount = 102;
						logger.debug(new StringBuffer("callin  ch=").append(
								call.type).append(" ip outCh=").append(call.threadId)
								.append(" outerPhone=").append(call.fileName)
								.append(" will enter WAIT_DIAL_TONE ").toString());
						break;
					}
					// A result of -2 or -3 from getIdleAgent ends the wait with the no-answer
					// flow. Other negative values keep the music going.
					if (agent2Ch != -2 && agent2Ch != -3) {
						logger.debug(new StringBuffer("callin ch=").append(
								call.type).append(" agentCh=").append(agent2Ch)
								.append(" no idle agent, continue to wait music")
								.toString());
						break;
					}
					call.ttsEngine = new FlowConfig(call.dialer.getNoAnswerFlowId());
					call.dialer = null;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					chipUtil.LcStopPlayIndex(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
				}
				break;
			}
			// start the waiting music
			case 120: {
				// step is set to 3 here and to 2 when step 119 finds an agent.
				call.step = 3;
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"远端挂机 pr=").append(ret).toString();
					call.dialCount = 104;
					call.maxWait = 1157;
					break;
				}
				// Key presses do not stop the waiting music (flag 0), and the DTMF buffer is
				// cleared before the music starts.
				chipUtil.LcSetDtmfStopPlay(call.type, 0);
				chipUtil.LcClearRxDtmfBuf(call.type);
				sRet = chipUtil.LcPlayIndexString(call.type, "S_WAITMUSIC");
				// If the music fails to start, the caller is hung up and the call ends with 1158.
				if (sRet < 0) {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							chipUtil.LcGetLastErr()).toString();
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					call.maxWait = 1158;
					break;
				}
				call.dialCount = 119;
				break;
			}
			// play goodbye
			case 121: {
				// A caller hangup here skips the goodbye prompt and goes straight to the end step.
				if (call.retries == 7) {
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					break;
				}
				// The goodbye prompt is started once. Step 110 waits for it to end before moving
				// to the final step.
				chipUtil.LcPlayIndexString(call.type, "S_BYE");
				call.dialCount = 110;
				break;
			}
			// execute the selected flow action
			case 122: {
				// The caller hung up before the action ran, so the call ends with 1146.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"远端挂机 pr=").append(ret).toString();
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					call.dialCount = 104;
					call.maxWait = 1146;
					break;
				}
				if (call.retries != 3) {
					break;
				}
				// A flow with execution disabled ends the call at once with 1147, without a
				// goodbye prompt.
				if (!call.ttsEngine.isExecEnabled()) {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"执行步骤-否").toString();
					call.maxWait = 1147;
					call.dialCount = 104;
					break;
				}
				// With no chosen action, as after a prompt that needs no input, the '_other_'
				// action is used. If none is configured, the call ends through the goodbye prompt
				// with 1148.
				if (call.dialer == null) {
					call.dialer = call.ttsEngine.getActionForInput("_other_");
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(
							" flowAction==null get other's flowAction =")
							.append(call.dialer).toString());
					if (call.dialer == null) {
						call.params = new StringBuffer("步骤:").append(VC
								.describeState(call.dialCount)).append(" 流程=")
								.append(call.ttsEngine.getFlowId()).append(
										"未配置执行步骤").toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.toString());
						call.dialCount = 121;
						call.maxWait = 1148;
						break;
					}
				}

				// An 'invoke' action either jumps to another flow, starts the message step or
				// starts the waiting music. An invoke whose type is neither 'flow' nor 'func' ends
				// the call with 1149. An invoke 'func' with any other value carries on into the
				// transfer handling below.
				if (call.dialer.getKind().equals("invoke")) {
					if (call.dialer.getType().equals("flow")) {
						call.ttsEngine = new FlowConfig(call.dialer
								.getValue());
						call.dialer = null;
						call.errorCode = 0;
						call.stage = 0;
						chipUtil.LcClearRxDtmfBuf(call.type);
						call.dialCount = call.ttsEngine.getPromptType();
						break;
					}
					if (!call.dialer.getType().equals("func")) {
						call.params = new StringBuffer("步骤:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append("不支持的配置").toString();
						logger.error(new StringBuffer("callin ch=").append(
								call.type).append(" ").append(call.params)
								.append(" flowId=").append(
										call.ttsEngine.getFlowId()).append(
										" actionId=").append(
										call.dialer.getCode()).toString());
						call.maxWait = 1149;
						call.dialCount = 104;
						break;
					}
					if (call.dialer.getValue().equals("func_leavemsg")) {
						chipUtil.LcClearRxDtmfBuf(call.type);
						chipUtil.LcPlayIndexString(call.type, "S_LEAVEMSG");
						call.errorCode = 0;
						call.dialCount = 115;
						break;
					}
					if (call.dialer.getValue().equals("func_wait")) {
						call.errorCode = 0;
						call.stage = 0;
						call.lastActive = System.currentTimeMillis();
						call.dialCount = 120;
						break;
					}
				} else if (!call.dialer.getKind().equalsIgnoreCase(
						"transfer")) {
					// Action kinds other than 'invoke' and 'transfer' end the call with 1150.
					call.params = new StringBuffer("step:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append("unsupported configuration").toString();
					logger.error(new StringBuffer("callin ch=").append(
							call.type).append(" ")
							.append(call.params).append(" flowId=")
							.append(call.ttsEngine.getFlowId())
							.append(" actionId=").append(
									call.dialer.getCode())
							.toString());
					call.dialCount = 104;
					call.maxWait = 1150;
					break;
				}

				// For a transfer, the action's type picks the kind of target and its value names
				// the target. Both are kept for step 119.
				call.waitType = call.dialer.getType();
				call.extra = call.dialer.getValue();
				logger.debug(new StringBuffer("callin ch=").append(
						call.type).append("  waitType=").append(
						call.waitType).append(" waitValue=").append(
						call.extra).toString());

				// If trunkManager already counts calls for this target, the caller goes to the
				// busy flow instead of queuing.
				if (trunkManager.countByNumbers(call.waitType, call.extra) > 0) {
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(
							" 已有其它呼入等待no idle agent,goto busy ").append(
							" flowId=").append(
							call.ttsEngine.getFlowId()).append(
							" actionId=").append(
							call.dialer.getCode()).toString());
					call.ttsEngine = new FlowConfig(call.dialer.getBusyFlowId());
					call.dialer = null;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
					break;
				}

				// An outer target takes a free 'autoout' line at once and goes to step 102; if no
				// line is free, the caller goes to the busy flow.
				if (call.waitType.equalsIgnoreCase("outer")) {
					int outerIdle = trunkManager.getIdleChannel("autoout", 5,
							chipUtil, call.extra);
					if (outerIdle < 0) {
						logger.debug(new StringBuffer("callin ch=")
								.append(call.type).append(
										" no idle outer ch,goto busy ")
								.append(" flowId=").append(
										call.ttsEngine.getFlowId())
								.append(" actionId=").append(
										call.dialer.getCode())
								.toString());
						call.ttsEngine = new FlowConfig(call.dialer
								.getBusyFlowId());
						call.dialer = null;
						call.stage = 0;
						call.errorCode = 0;
						chipUtil.LcClearRxDtmfBuf(call.type);
						call.dialCount = call.ttsEngine.getPromptType();
						break;
					}
					call.threadId = outerIdle;
					call.fileName = call.extra;
					chipUtil.LcPickup(call.threadId);
					call.dialCount = 102;
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(
							" transfer to outer,will enter  TRK_WAIT_DIAL_TONE")
							.toString());
					break;
				}

				// flags takes the target's area, and retryTimes counts the transfer attempt,
				// before the agent lookup.
				call.flags = agentManager.resolveArea(call.waitType, call.extra);
				call.retryTimes++;

				int agent2Ch = agentManager.getIdleAgent(chipUtil,
						call.waitType, call.extra, call.loopCount, true,
						call.callerId, call.calledNumber);
				if (agent2Ch < 0) {
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" no idle agent, agentCh=")
							.append(agent2Ch).append(
									", goto busy/noanswer/invalid ")
							.append(" flowId=").append(
									call.ttsEngine.getFlowId()).append(
									" actionId=").append(
									call.dialer.getCode()).toString());
					// -1 is counted in dialState and leads to the busy flow. Any other negative
					// value is counted in newStatus and leads to the no-answer flow.
					if (agent2Ch == -1) {
						call.dialState++;
						call.ttsEngine = new FlowConfig(call.dialer
								.getBusyFlowId());
					} else {
						call.newStatus++;
						call.ttsEngine = new FlowConfig(call.dialer
								.getNoAnswerFlowId());
					}
					call.dialer = null;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
					break;
				}
				// A local agent is rung and step 113 waits for pickup. If ringing fails, the call
				// is hung up and ends with 1151.
				if (agent2Ch >= 0 && agent2Ch < 500) {
					call.resultCode = agent2Ch;
					if (!ComUtil.isNumberStrict(call.callerId))
						sRet = chipUtil.LcStartRing(agent2Ch);
					else
						sRet = chipUtil.LcStartRingStr(agent2Ch,
								call.callerId);
					if (sRet < 0) {
						call.params = new StringBuffer("step:").append(
								VC.describeState(call.dialCount)).append(" ")
								.append(chipUtil.LcGetLastErr()).toString();
						chipUtil.LcHangup(call.type);
						call.hangedUp = true;
						call.dialCount = 104;
						call.maxWait = 1151;
						break;
					}
					call.errorCode = 0;
					chipUtil.LcPlayIndexString(call.type, "S_TRANSFER");
					sendPopInfo(call, agentManager);
					call.dialCount = 113;
					break;
				}

				// remote agents are reached over an IP channel
				call.resultCode = agent2Ch;
				// Agent numbers of 500 and above go through an IP channel, which step 102 then
				// dials. If no channel can be seized, the result picks the busy or the no-answer
				// flow.
				call.threadId = remoteAgentPool.seizeIdleChannel(6, chipUtil);
				if (call.threadId < 0) {
					if (call.threadId == -1)
						call.ttsEngine = new FlowConfig(call.dialer
								.getBusyFlowId());
					else
						call.ttsEngine = new FlowConfig(call.dialer
								.getNoAnswerFlowId());
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" no idle agent, agentCh=")
							.append(agent2Ch).append(
									", goto busy/noanswer/invalid ")
							.append(" flowId=").append(
									call.ttsEngine.getFlowId()).append(
									" actionId=").append(
									call.dialer.getCode()).toString());
					call.dialer = null;
					call.stage = 0;
					call.errorCode = 0;
					chipUtil.LcClearRxDtmfBuf(call.type);
					call.dialCount = call.ttsEngine.getPromptType();
					break;
				}
				chipUtil.LcPickup(call.threadId);
				call.fileName = String.valueOf(call.resultCode);
				call.dialCount = 102;
				logger.debug(new StringBuffer("callin  ch=").append(
						call.type).append(" ip outCh=").append(call.threadId)
						.append(" outerPhone=").append(call.fileName)
						.append(" will enter WAIT_DIAL_TONE ").toString());
				break;
			}
			// short pause before ending a blocked call
			case 123: {
				// 4.0 is divided in floating point. With VP.loopInterval of 0.5 the counter has to
				// pass 8, so the call ends on the ninth tick.
				if (++call.errorCode > 4.0 / VP.loopInterval)
					call.dialCount = 104;
				break;
			}
			// announce the agent to the caller
			case 125: {
				// The agent hung up during the announcement, so the caller gets the goodbye prompt
				// with 1162.
				if (call.channel == 0) {
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"坐席挂机").toString();
					logger.debug(new StringBuffer("callin ch=").append(call.type)
							.append(" ").append(call.params).toString());
					chipUtil.LcStopPlayIndex(call.type);
					call.dialCount = 121;
					call.maxWait = 1162;
					break;
				}
				// The caller hung up during the announcement, so the call ends with 1163.
				if (call.retries == 7) {
					ret = chipUtil.LcGetPendingReason(call.type);
					logger.debug(new StringBuffer("callin ch=").append(
							call.type).append(" pendingreason=").append(ret)
							.toString());
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ").append(
							"远端挂机 pr=").append(ret).toString();
					logger.debug(new StringBuffer("callin ch=").append(call.type)
							.append(" ").append(call.params).toString());
					chipUtil.LcStopPlayIndex(call.type);
					call.dialCount = 104;
					call.maxWait = 1163;
					break;
				}

				// The step waits for the announcement to finish. S_FORYOU is then started and the
				// bridge made in the same tick.
				sRet = chipUtil.LcCheckPlay(call.type);
				if (sRet == 0)
					break;

				chipUtil.LcPlayIndexString(call.type, "S_FORYOU");
				chipUtil.LcClearRxDtmfBuf(call.type);
				call.errorCode = 0;
				chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
						call.resultCode, VP.talkVolumeAgent);
				chipUtil.LcClearRxDtmfBuf(call.resultCode);
				call.dialCount = 112;
				break;
			}
			// agent consults an outer line; dial it
			case 126: {
				// The caller hung up during the consult. The agent hears S_CHHANGUP, and the
				// consult leg is hung up and released: type 16 to the remote pool, anything else
				// to trunkManager, a rule keyed on channel type rather than agent number. The
				// agent then gets a tone and is freed, and the call ends with 1168.
				if (call.retries == 7) {
					chipUtil.LcPlayIndexString(call.resultCode, "S_CHHANGUP");
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcHangup(call.threadId);
					if (chipUtil.LcGetChType(call.threadId) == 16) {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					} else {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					}
					call.threadId = -1;
					chipUtil.LcSendTone(call.resultCode, 1);
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" 远端挂机").toString();
					call.dialCount = 104;
					call.maxWait = 1168;
					break;
				}
				// The agent hung up during the consult: the consult leg is released, the agent is
				// freed and the caller gets the goodbye prompt with 1169.
				if (call.channel == 0) {
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcHangup(call.threadId);
					if (chipUtil.LcGetChType(call.threadId) == 16) {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					} else {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					}
					call.threadId = -1;
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" 坐席挂机").toString();
					call.dialCount = 121;
					call.maxWait = 1169;
					break;
				}
				// The consult leg is dialed once. Step 127 follows whether or not the dial
				// started; a failure is only logged.
				String tranout = PhoneManager.buildFullPhone(call.fileName);
				call.params = new StringBuffer("transfer safe,dial...").append(
						tranout).toString();
				logger.info(new StringBuffer("callin ch=").append(call.type)
						.append("phone= ").append(call.callerId).append(
								" transfer safe to [").append(tranout).append("]")
						.append(call.params).toString());
				if (chipUtil.LcAutoDial(call.threadId, tranout) == 0) {
					call.dialCount = 127;
					break;
				}
				logger.error(new StringBuffer("callin ch=").append(call.type)
						.append("phone= ").append(call.callerId).append(
								" transfer safe to [").append(tranout).append("]")
						.append(chipUtil.LcGetLastErr()).toString());
				call.dialCount = 127;
				break;
			}
			// consult call in progress; the agent decides by command
			case 127: {
				// When the consult leg reports 7, the agent is told with S_CH2HANGUP, but only if
				// LcCheckPlay on the agent channel is nonzero. The step still waits for a command.
				if (call.priority == 7) {
					logger.error(new StringBuffer("callin ch=").append(call.type)
							.append("phone= ").append(call.callerId).append(
									" transfer safe to outerline hangup").toString());
					if (chipUtil.LcCheckPlay(call.resultCode) != 0) {
						chipUtil.LcPlayIndexString(call.resultCode, "S_CH2HANGUP");
					}
				}
				// The caller hung up during the consult call. The same teardown as in step 126
				// runs, ending with 1170.
				if (call.retries == 7) {
					chipUtil.LcPlayIndexString(call.resultCode, "S_CHHANGUP");
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcHangup(call.threadId);
					if (chipUtil.LcGetChType(call.threadId) == 16) {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					} else {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					}
					call.threadId = -1;
					chipUtil.LcSendTone(call.resultCode, 1);
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount))
							.append(" 远端挂机").toString();
					call.dialCount = 104;
					call.maxWait = 1170;
					break;
				}
				// The agent hung up during the consult call. Both the caller and the consult leg
				// are dropped, ending with 1171.
				if (call.channel == 0) {
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcHangup(call.type);
					call.hangedUp = true;
					chipUtil.LcHangup(call.threadId);
					if (chipUtil.LcGetChType(call.threadId) == 16) {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					} else {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					}
					call.threadId = -1;
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" 坐席挂机").toString();
					call.dialCount = 121;
					call.maxWait = 1171;
					break;
				}
				// The dial result is only logged and stored in params; only the agent's command
				// decides what happens to the transfer.
				int dialState = chipUtil.LcChkAutoDial(call.threadId);
				logger.debug(new StringBuffer("callin ch=").append(call.type)
						.append(" dial ").append(call.fileName).append(" state=")
						.append(dialState).append(" ").append(
								VC.describeAutoDialResult(dialState)).toString());
				call.params = VC.describeAutoDialResult(dialState);
				// Command 6 connects the caller to the consult leg and frees the agent. Command 7
				// bridges the caller back to the agent and drops the consult leg. Any other
				// command leaves the step waiting.
				if (call.taskId == 6) {
					// hand the caller over to the outer line
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
							call.threadId, VP.talkVolume);
					chipUtil.LcSendTone(call.resultCode, 1);
					agentManager.setIdle(call.resultCode, chipUtil);
					call.resultCode = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" callouter safetalk").toString();
				} else if (call.taskId == 7) {
					// return the caller to the agent
					chipUtil.LcStopPlayIndex(call.type);
					chipUtil.LcStopTalkWith(call.resultCode, call.threadId);
					chipUtil.LcTalkWithEx(call.type, VP.talkVolume,
							call.resultCode, VP.talkVolumeAgent);
					chipUtil.LcHangup(call.threadId);
					if (chipUtil.LcGetChType(call.threadId) == 16) {
						remoteAgentPool.releaseChannel(call.threadId, chipUtil);
					} else {
						trunkManager.releaseChannel(call.threadId, chipUtil);
					}
					call.threadId = -1;
					call.params = new StringBuffer("步骤:").append(
							VC.describeState(call.dialCount)).append(" ")
							.append(" callouter safereturn").toString();
				}
				if (call.taskId != 6 && call.taskId != 7) {
					break;
				}
				// After either command the session goes back to talking in step 112 with its DTMF
				// buffers cleared. resultCode is -1 after command 6, so the agent buffer is only
				// cleared after command 7.
				call.taskId = -1;
				call.caseName = null;
				chipUtil.LcClearRxDtmfBuf(call.type);
				if (call.resultCode >= 0) {
					chipUtil.LcClearRxDtmfBuf(call.resultCode);
				}
				call.errorCode = 0;
				call.dialCount = 112;
				break;
			}
			default:
				break;
			} // switch
		} // for
	}

	/**
	 * Pushes one length-prefixed line of caller details to the socket of the agent in
	 * call.resultCode. It returns silently for editions other than enterprise, pro or standard,
	 * for an unknown agent, for oper '1000', and for a missing or closed socket. A write error
	 * logs the agent out.
	 */
	private void sendPopInfo(CallSession call, AgentStatusList agentManager)
			throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro()
				&& !LicenseInfo.hasStandard())
			return;

		logger.debug(new StringBuffer("callin ch=").append(call.type).append(
				" send PopInfo ...").append("phone=").append(call.callerId)
				.append(" agentCh=").append(call.resultCode)
				.toString());
		// strictCheck is fixed at 1, so a non-numeric caller id never stops the send; further down
		// it is sent as '0' instead.
		int strictCheck = 1;

		boolean validPhone = true;
		validPhone = ComUtil.isNumber(call.callerId);
		if (!validPhone && strictCheck == 0) {
			logger.error(new StringBuffer("callin ch=").append(call.type)
					.append(" send PopInfo ch=[").append(call.type).append(
							"] oper=").append(call.volume).append(
							" failed due to invalid phone [").append(
							call.callerId).append("]").toString());
			return;
		}

		ChannelState cd = agentManager.findAgent(call.resultCode);
		if (cd == null) {
			logger.error(new StringBuffer("callin ch=").append(call.type)
					.append(" phone=").append(call.callerId).append(
							" getByCh null agentCh=").append(
							call.resultCode).toString());
			return;
		}
		if (cd.oper.equals("1000")) {
			logger.info(new StringBuffer("callin ch=").append(call.type).append(" phone=")
					.append(call.callerId).append(" send PopInfo failed due to VU.OPER")
					.toString());
			return;
		}

		// Only agents with a socket attached get the details.
		if (cd.socket == null) {
			logger.info(new StringBuffer("callin ch=").append(call.type).append(" phone=")
					.append(call.callerId).append(
							" send PopInfo failed due to socket is null agentCh=")
					.append(call.resultCode).toString());
			return;
		}
		try {
			if (cd.socket.isClosed() || !cd.socket.isConnected()) {
				logger.info(new StringBuffer("callin ch=").append(call.type)
						.append(" phone=").append(call.callerId).append(
								" invalid socket ")
						.append(cd.socket.isClosed()).append(" ").append(
								cd.socket.isConnected()).append(" agentCh=")
						.append(call.resultCode).toString());
				return;
			}

			Socket socket = cd.socket;
			DataOutputStream o = new DataOutputStream(socket.getOutputStream());

			logger.debug(new StringBuffer("callin ch=").append(call.type)
					.append(" phone=").append(call.callerId).append(
							" write for business data")
					.toString());

			// ttsText carries the digit history; 'NA' is sent when it is null or blank.
			String dtmf = call.ttsText;
			if (dtmf == null || dtmf.trim().length() == 0)
				dtmf = "NA";
			String saveString = null;

			// higher editions hide the last two digits of the caller
			String cPhone = call.callerId;
			// With a mask level of 15 or more, the last two characters are replaced: '12345'
			// becomes '123**'.
			if (DefaultCallFlow.getPhoneMaskLevel() >= 15L && cPhone.length() >= 2) {
				cPhone = cPhone.substring(0, cPhone.length() - 2) + "**";
			}

			// Record layout, comma-separated: channel, phone, the literal '1000', createTime and
			// digits. Example: channel 5, caller '12345', createTime 42 and no digits give
			// '5,12345,1000,42,NA', which is 18 characters long.
			if (validPhone) {
				saveString = new StringBuffer().append(call.type).append(",")
						.append(cPhone).append(",").append("1000").append(",")
						.append(call.createTime).append(",")
						.append(dtmf).toString();

			} else {
				saveString = new StringBuffer().append(call.type).append(",0,").append(
						"1000").append(",").append(
						call.createTime).append(",").append(dtmf)
						.toString();
			}

			// The length goes out as a single byte ahead of the text. writeBytes then writes the
			// low byte of each character.
			o.writeByte(saveString.length());
			o.writeBytes(saveString);

			logger.debug(new StringBuffer("callin ch=").append(call.type)
					.append(" phone=").append(call.callerId).append(
							" write for business data len=").append(
							saveString.length()).append(" data=").append(
							saveString).toString());
			o.flush();
		} catch (Exception ex) {
			logger.error(new StringBuffer("callin ch=").append(call.type)
					.append(" phone=").append(call.callerId).append(
							" sendPopInfo err!").append(ex).append(
							"  agentCh=").append(call.resultCode).append(
							" and will logout it automatically").toString());

			// Any failure while checking or writing the socket logs the agent in resultCode out.
			agentManager.logout(call.resultCode);
		}
	}
}
