/*
 * Polls every telephone channel once per tick and moves each session through a call state machine
 * that records calls and reports caller numbers. onEvent must run first, because it stores the
 * ChannelManager3 that onTick walks. On each tick, every session in state 0, 1 or 2 gets its line
 * code refreshed through CUtil and is then advanced by its peerState. State 0 spots a new incoming
 * call (306) or outgoing call (307); those states collect the number and pop it, 301 waits for the
 * recMode trigger, 302 starts the file recording and 303 keeps it running. State 304 waits for
 * hang-up, and 305 closes the call, deletes too-short files, queues the call record and SMS to
 * SenderServerThread and returns the session to 0; sendPopInfo writes the number in one of four
 * text layouts chosen by VP.popVer.
 */
package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.LinegConfig;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implements EventListener through onEvent, which captures the channel manager, and onTick;
 * onEvents does nothing. The fields recResult, recRet and dateFormatTime are scratch values reused
 * across all channels, so each result must be read before the next library call overwrites it.
 */
public class CallFlowProcessor implements EventListener {
	/**
	 * Set in the static block at the end of the class, so it is ready before any instance method
	 * runs.
	 */
	static Logger logger;

	/**
	 * Reused Date whose time is set to session.callBeginTick before each timestamp is formatted in
	 * sendPopInfo; formatting calls running at the same moment would overwrite each other's value.
	 */
	Date dateFormatTime = new Date();

	/**
	 * Null until onEvent stores its source argument; onTick dereferences it, so calling onTick
	 * before any onEvent throws NullPointerException.
	 */
	ChannelManager3 channelManager = null;

	/**
	 * Looked up by name from VBeanManager in the constructor and used to queue both finished call
	 * records and SMS texts; submitSmsPhoneCallin logs an error and skips the send when it is
	 * null.
	 */
	SenderServerThread smsSender;
	/**
	 * Telephony library handle from CUtilFactory; every Lc* call below goes through it, keyed by
	 * session.channelNo.
	 */
	CUtil cUtil;

	/**
	 * Output holder filled by LcGetCallerId and LcGetDtmfStr, where getStr1() gives the text and
	 * ba1Len its length; all channels share it, so it is read right after each call.
	 */
	RO recResult = new RO();

	/**
	 * Return code of the last LcRecToFile or LcChkRecToFile call; a negative value is treated as
	 * failure, and LcGetLastErr then supplies the message text.
	 */
	int recRet = 0;

	/**
	 * Resolves the sender and the library instance once; channelManager is set later, by onEvent.
	 */
	public CallFlowProcessor() {
		this.smsSender = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");
		this.cUtil = CUtilFactory.getInstance();
	}

	/**
	 * Uses only the source argument, which must be the ChannelManager3 whose sessions onTick
	 * walks; any other type makes the cast throw ClassCastException.
	 */
	@Override
	public void onEvent(Object sender, Object status, Object event, Object source, Object eventArgs) {
		this.channelManager = (ChannelManager3) source;
	}

	/**
	 * Batched events are ignored; only the source captured by onEvent matters to this class.
	 */
	@Override
	public void onEvents(Object[] eventBatch) {
	}

	/**
	 * Called once per polling loop. Counters such as longTimes, retries and nElse count these
	 * calls, so a limit like 3.0 / VP.loopInterval turns a time in seconds into a number of ticks.
	 */
	@Override
	public void onTick() throws Exception {
		ChannelSession session = null;
		// Walks channels by index; sessions in state 1 or 2 stay eligible, so calls in progress
		// keep being advanced on every tick.
		for (int k = 0; k < this.channelManager.size(); k++) {
			session = this.channelManager.get(k);

			// only idle, call-in and call-out channels are handled here
			if (session.state != 0 && session.state != 1 && session.state != 2) {
				continue;
			}

			// Refreshed before the state switch so every branch sees the current line code; code 8
			// is handled just below, and codes 7 and 0 are treated as hang-up by the states that
			// follow.
			session.callState = this.cUtil.LcGetChState(session.channelNo);

			// line offline for about 3 seconds: release the channel
			if (session.callState == 8) {
				session.longTimes += 1;
				// Example: with VP.loopInterval 0.5 the limit is 6, so the channel is released on
				// the sixth consecutive tick with code 8; any other code sets the count back to 0.
				if (session.longTimes >= 3.0D / VP.loopInterval) {
					// A recording can still be open in any state, so it is stopped before reset()
					// runs.
					if (session.playFile != null) {
						this.cUtil.LcStopRecToFile(session.channelNo);
					}
					session.reset();
					if (VP.ctype == 5) {
						this.cUtil.LcResetOneCh(session.channelNo);
					}
					// Set again after reset() so that the switch below still runs with the offline
					// code on this tick.
					session.callState = 8;

				}

			} else {
				session.longTimes = 0;
			}

			// Each case either stays in place for another tick or assigns the next peerState; case
			// 305 always ends by setting it back to 0.
			switch (session.peerState) {
			case 0:
				// Standalone test recording for a session flagged fixed: it runs only when no file
				// is open and debug-line recording is off, and fixed is cleared first so the test
				// starts once. The break skips incoming and outgoing detection for this tick.
				if (session.fixed == true && session.playFile == null && !VP.RecForDebugLine) {
					session.fixed = false;
					if (VersionManager.isLBox()) {
						this.cUtil.LcCloseAgc(session.channelNo, 1);
					}
					// The "888" argument sits where the dialled number goes in real recordings
					// (compare peerState 302).
					session.playFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.channelNo),
							System.currentTimeMillis(), "888");
					// A null file name is logged with r=0 and treated as success, so lastTick is
					// still stamped.
					if (session.playFile != null) {
						this.recRet = this.cUtil.LcRecToFile(session.channelNo, session.playFile, -1, 0L, 0L, VP.maxRecordTime, 1);
					} else {
						this.recRet = 0;
					}
					logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append("RecTest recToFile ")
							.append(session.playFile).append(" r=").append(this.recRet).toString());
					// On failure, the step text plus the library error is kept in session.caller,
					// and playFile is cleared so that later stop calls guarded by playFile are not
					// issued for it.
					if (this.recRet < 0) {
						session.caller = new StringBuffer("步骤:")
								.append(VC.describeState(session.peerState)).append(" ").append(this.cUtil.LcGetLastErr())
								.toString();
						logger.error(new StringBuffer().append("callrec ch=").append(session.channelNo)
								.append("rec ssm recToFile error ").append(session.playFile).append(session.caller).toString());
						session.playFile = null;
					} else {
						session.lastTick = new Date().getTime();
					}
					break;
				}

				// gpsNo 19 requests one pop of session.cdn: called is set to it only for the
				// sendPopInfo call, then both are cleared and nSending is reset so that later pops
				// are allowed again.
				if (session.gpsNo == 19) {
					session.gpsNo = -1;
					session.called = session.cdn;

					sendPopInfo(session, this.channelManager);

					session.called = null;
					session.cdn = null;
					session.nSending = false;

					break;
				}

				// Debug-line mode keeps a rolling capture on any channel that is not offline. It
				// starts a 180000 ms recording when none is open and the check call returns 0;
				// otherwise it counts ticks and, past 50.0 / VP.loopInterval, stops and deletes
				// the file so a new one can start.
				if (VP.RecForDebugLine && session.callState != 8) {
					this.recRet = this.cUtil.LcChkRecToFile(session.channelNo);
					if (session.playFile == null && this.recRet == 0) {
						session.playFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.channelNo),
								System.currentTimeMillis(), "888");
						this.recRet = this.cUtil.LcRecToFile(session.channelNo, session.playFile, -1, 0L, 0L, 180000L, 1);

						if (this.recRet == 0) {
							logger.debug(new StringBuffer().append("callin ch=").append(session.channelNo)
									.append(" RecForDebugLine start rec, filename=").append(session.playFile).toString());
						}

						if (this.recRet < 0) {
							session.caller = new StringBuffer("步骤:")
									.append(VC.describeState(session.peerState)).append(" ")
									.append(this.cUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer().append("callin ch=").append(session.channelNo)
									.append("rectest recToFile error ").append(session.playFile).append(session.caller).toString());
							session.playFile = null;
						}
					} else {
						session.retries += 1;
						// Example: VP.loopInterval 0.5 gives a limit of 100, so the file is
						// dropped on the 101st counted tick.
						if (session.retries > 50.0D / VP.loopInterval) {
							this.cUtil.LcStopRecToFile(session.channelNo);
							logger.debug(new StringBuffer().append("callin ch=").append(session.channelNo)
									.append(" RecForDebugLine stop rec, filename=").append(session.playFile).append(" del..")
									.toString());
							ComUtil.delFile(session.playFile);
							session.playFile = null;
							session.retries = 0;
						}
					}

				}

				// Incoming detection: code 2 reads the caller ID into session.called, marks the
				// session as call-in (state 1), takes the next global serial number and moves to
				// 306.
				if (session.callState == 2) {
					this.cUtil.LcGetCallerId(session.channelNo, this.recResult);

					int ringCount = this.cUtil.LcGetRingCount(session.channelNo);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append(" here caller id=")
							.append(this.recResult.getStr1()).append(" ringcnt=").append(ringCount).toString());
					session.called = this.recResult.getStr1();
					session.state = 1;
					session.callBeginTick = new Date().getTime();
					// VP.ser_no is shared by all channels; each new call takes the next value as
					// session.begin, which sendPopInfo sends as sn.
					VP.ser_no += 1L;
					session.begin = VP.ser_no;
					session.connectTick = 0L;
					session.hangupTick = 0L;
					session.caller = null;
					// When the channel manager returns the literal "10010101" here, or "1000" for
					// calledPrefix, and VP.getAreaIfNoLogon is set, PhoneManager supplies the
					// value from the channel instead. A calledPrefix still equal to "1000" also
					// stops sendPopInfo.
					session.sampleRate = this.channelManager.getCapability(session.channelNo);

					if ((session.sampleRate.equals("10010101")) && (VP.getAreaIfNoLogon)) {
						session.sampleRate = PhoneManager.getAreaByCh2(session.channelNo);
					}

					session.calledPrefix = this.channelManager.getCalledPrefix(session.channelNo);

					if ((session.calledPrefix.equals("1000")) && (VP.getAreaIfNoLogon)) {
						session.calledPrefix = PhoneManager.getOperByCh2(session.channelNo);
					}

					session.peerState = 306;
					session.status = 0;

					// With playRing set, the channel is joined to session.amfHead through
					// LcListenTo, and seized records this so that 305 can undo it.
					if (session.playRing) {
						this.cUtil.LcListenTo(session.channelNo, session.amfHead);
						session.seized = true;
					}
				} else if ((session.callState == 1) && (session.state == 0)) {
					session.retries = 0;
					this.cUtil.LcClearRxDtmfBuf(session.channelNo);
					session.state = 2;
					session.caller = null;
					session.sampleRate = this.channelManager.getCapability(session.channelNo);

					if ((session.sampleRate.equals("10010101")) && (VP.getAreaIfNoLogon)) {
						session.sampleRate = PhoneManager.getAreaByCh2(session.channelNo);
					}

					session.calledPrefix = this.channelManager.getCalledPrefix(session.channelNo);

					if ((session.calledPrefix.equals("1000")) && (VP.getAreaIfNoLogon)) {
						session.calledPrefix = PhoneManager.getOperByCh2(session.channelNo);
					}

					session.callBeginTick = new Date().getTime();
					VP.ser_no += 1L;
					session.begin = VP.ser_no;
					session.connectTick = 0L;
					session.hangupTick = 0L;
					session.peerState = 307;
					session.status = 5;

					if (session.playRing) {
						this.cUtil.LcListenTo(session.channelNo, session.amfHead);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append(" listen...")
								.toString());
						session.seized = true;
					}

				}

				break;
			// Waits for the trigger that starts recording. Code 8 leads to 304 and codes 7 or 0
			// lead straight to 305, each with its own forState value; states 302, 303, 306 and 307
			// open with the same pattern.
			case 301:
				if (session.callState == 8) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 断线").toString();
					logger.debug(session.caller);
					session.peerState = 304;
					session.forState = 1406;
				} else if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();

					session.peerState = 305;
					logger.debug(session.caller);
					session.forState = 1407;
				} else if (session.gpsNo == 22) {
					sendPopInfo(session, this.channelManager);

					session.gpsNo = -1;
					session.cdn = null;
				} else {
					String dtmfStr;
					// VP.recMode picks the trigger: 4 waits for a '*' among received digits, 2 for
					// line code 1, and 1 for barge-in detection. Any other value stays in 301
					// until hang-up or offline.
					switch (VP.recMode) {
					case 4:
						this.cUtil.LcGetDtmfStr(session.channelNo, this.recResult);
						if (this.recResult.ba1Len != 0) {
							dtmfStr = this.recResult.getStr1();

							// The '*' is searched for only in the digits read on this tick, and
							// those digits are discarded either way.
							this.cUtil.LcClearRxDtmfBuf(session.channelNo);
							if ((dtmfStr != null) && (dtmfStr.indexOf("*") != -1)) {
								logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
										.append("start rec 键控...").toString());
								session.peerState = 302;
							}
						}
						break;
					case 2:
						if (session.callState == 1) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
									.append("start rec 压控...").toString());
							session.peerState = 302;
						}

						break;
					case 1:
						logger.debug(new StringBuffer().append(session.nElse).append(" ")
								.append(VP.bargeInDelay / VP.loopInterval).toString());
						// nElse grows only on ticks where barge-in is detected, because && skips
						// the increment otherwise, and it is not reset here, so detections add up.
						// Example: VP.bargeInDelay 2 and VP.loopInterval 0.5 need 4 detecting
						// ticks.
						if ((this.cUtil.LcDetectBargeIn(session.channelNo) == 1)
								&& (++session.nElse >= VP.bargeInDelay / VP.loopInterval)) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
									.append(" start rec 声控...").toString());
							session.peerState = 302;
						}
					}

				}

				break;
			// Tries to start the file recording once, then moves to 303 on success or to 304
			// otherwise.
			case 302:
				if (session.callState == 8) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 断线").toString();
					session.peerState = 304;
					session.forState = 1408;
				} else if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();

					session.peerState = 305;
					session.forState = 1409;
				} else if ((VP.norecIfNoInput) && (session.state == 2) && (!ComUtil.isNumber(session.called))) {
					session.peerState = 304;
				} else {
					// Recording is skipped, going straight to 304, when a file is already open,
					// when the channel, the calledPrefix or the number is on an ignore list, or
					// when WorkTimeChecker rejects the call's start time.
					if ((session.playFile == null) && (!VP.isIgnoreCh(String.valueOf(session.channelNo)))
							&& (!VP.isIgnoreAgent(session.calledPrefix))
							&& (!PhoneManager.isIgnorePhone(session.called))
							&& (WorkTimeChecker.isRecordTime(session.callBeginTick))) {
						// The file name is built from the channel, callBeginTick and the number; a
						// null name counts as success below, so the call moves to 303 without a
						// file.
						session.playFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.channelNo), session.callBeginTick,
								session.called);
						if (session.playFile != null) {
							this.recRet = this.cUtil.LcRecToFile(session.channelNo, session.playFile, -1, 0L, 0L, VP.maxRecordTime, 1);
						} else {
							this.recRet = 0;
						}
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append("recToFile ")
								.append(session.playFile).append(" r=").append(this.recRet).toString());
						if (this.recRet < 0) {
							session.caller = new StringBuffer("步骤:")
									.append(VC.describeState(session.peerState)).append(" ")
									.append(this.cUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer().append("callrec ch=").append(session.channelNo)
									.append(" recToFile error ").append(session.playFile).append(session.caller).toString());
							session.playFile = null;
							session.peerState = 304;
						} else {
							session.lastTick = new Date().getTime();
							// lastTick marks the start of recording; 303 and 305 compare against
							// it to delete recordings shorter than VP.leastRecordTime seconds.
							session.peerState = 303;
						}
					} else {
						session.peerState = 304;
					}
				}
				break;
			// Recording is running; the call leaves this state through offline, hang-up, the
			// session.cp dial or a '#' key.
			case 303:
				if (session.callState == 8) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 断线").toString();
					session.peerState = 304;
					session.forState = 1410;
				} else if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();

					session.peerState = 305;

					session.forState = 1411;
				} else {
					session.status = 4;
					// With session.cp set, the number is normalised, the dial string from
					// PhoneManager.buildFullPhone is auto-dialled and the session goes back to
					// 301.
					if (session.cp) {
						session.called = PhoneManager.getNetPhone(session.called);
						session.called = PhoneManager.removeRemotePrefixPhone(session.called);
						String fullPhone = PhoneManager.buildFullPhone(session.called);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
								.append("record...,autodial phone=").append(session.called).append(" fullphone=")
								.append(fullPhone).toString());
						this.cUtil.LcAutoDial(session.channelNo, fullPhone);
						session.peerState = 301;
					} else if (session.gpsNo == 22) {
						sendPopInfo(session, this.channelManager);

						session.gpsNo = -1;
						session.cdn = null;
					} else {
						String dtmfStr;
						// Only recMode 4 can end the recording early: a '#' stops it and moves to
						// 304, and upSending is set so that 305 does not stop or measure the file
						// again.
						switch (VP.recMode) {
						case 4:
							this.cUtil.LcGetDtmfStr(session.channelNo, this.recResult);
							if (this.recResult.ba1Len != 0) {
								dtmfStr = this.recResult.getStr1();

								this.cUtil.LcClearRxDtmfBuf(session.channelNo);
								if ((dtmfStr != null) && (dtmfStr.indexOf("#") != -1)) {
									session.peerState = 304;
									if (session.playFile != null) {
										this.cUtil.LcStopRecToFile(session.channelNo);

										logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
												.append("stopRecToFile ").append(session.playFile).toString());
										session.upSending = true;
										// Example: VP.leastRecordTime 3 and a stop 2000 ms after
										// lastTick give 2000 < 3000, so the file is deleted and
										// status 5 is set instead of 4.
										if (new Date().getTime() - session.lastTick < VP.leastRecordTime * 1000) {
											ComUtil.delFile(session.playFile);
											session.playFile = null;
											session.status = 5;
										}
									}
								}
							}
						}
					}
				}
				break;
			// Reached after an early stop, an offline line or a skipped recording; the call waits
			// here for a hang-up code before closing.
			case 304:
				if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();
					session.peerState = 305;
				}
				break;
			// Closes the call in one tick; connectTick and hangupTick both receive the current
			// time.
			case 305:
				// Undoes the LcListenTo from state 0 when seized was set.
				if (session.seized) {
					this.cUtil.LcStopListenTo(session.channelNo, session.amfHead);
				}

				session.connectTick = new Date().getTime();
				session.hangupTick = new Date().getTime();
				// A file still open, with upSending false, is stopped here and status becomes 4;
				// if it is shorter than VP.leastRecordTime it is deleted and status becomes 5.
				if ((session.playFile != null) && (!session.upSending)) {
					session.status = 4;
					this.cUtil.LcStopRecToFile(session.channelNo);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append("stopRecToFile ")
							.append(session.playFile).toString());
					if (session.connectTick - session.lastTick < VP.leastRecordTime * 1000) {
						ComUtil.delFile(session.playFile);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
								.append("stopRecToFile ").append(session.playFile).append(" del ").toString());
						session.playFile = null;
						session.status = 5;
					}

				}

				// Call-in sessions are always queued. Call-out sessions are queued only when more
				// than 4000 ms have passed since callBeginTick and the number is not blank; for
				// example, a call-out closed 3500 ms after its start is not queued. What is queued
				// is session.copy(), and the session itself is reset below.
				if ((session.state == 1) || ((session.state == 2) && (session.connectTick - session.callBeginTick > 4000L)
						&& (session.called != null) && (session.called.trim().length() > 0))) {
					this.smsSender.enqueueCallrec(session.copy());
				}

				// Called for every closed call; submitSmsPhoneCallin itself keeps only call-in
				// sessions with a mobile number.
				submitSmsPhoneCallin(session);

				logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
						.append(" callrec after stop rec..,ch=").append(session.channelNo).append(" result=")
						.append(session.forState).toString());
				// Clearing the digit buffer and, for VP.ctype 5, resetting the channel repeats the
				// offline release at the top of onTick.
				session.reset();
				this.cUtil.LcClearRxDtmfBuf(session.channelNo);
				if (VP.ctype == 5) {
					this.cUtil.LcResetOneCh(session.channelNo);
				}
				session.peerState = 0;
				break;
			// Incoming call before line code 1: the caller ID is polled on each tick and may be
			// popped, and code 1 moves the session to 301.
			case 306:
				if (session.callState == 8) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" " + "断线").toString();
					session.peerState = 304;
					session.forState = 1404;
				} else if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();
					session.peerState = 305;
					session.forState = 1405;
				} else {
					int ringCount = this.cUtil.LcGetRingCount(session.channelNo);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append(" ringcount=")
							.append(ringCount).toString());
					// With VP.ringCntB4Popup >= 0 and VP.callinPopup set, the pop goes out once
					// the ring count reaches that value and the caller ID is longer than 3
					// characters; nSending keeps this to one pop.
					if ((VP.ringCntB4Popup >= 0) && (session.callState != 1)) {
						this.cUtil.LcGetCallerId(session.channelNo, this.recResult);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
								.append(" here caller id=").append(this.recResult.getStr1()).toString());
						session.called = this.recResult.getStr1();

						if ((this.cUtil.LcGetRingCount(session.channelNo) >= VP.ringCntB4Popup) && (session.called != null)
								&& (session.called.length() > 3) && (VP.callinPopup)) {
							sendPopInfo(session, this.channelManager);
						}

					} else if ((VP.ringCntB4Popup < 0) && (session.callState != 1)) {
						this.cUtil.LcGetCallerId(session.channelNo, this.recResult);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
								.append(" here caller id=").append(this.recResult.getStr1()).append(" timeCnt=")
								.append(session.retries).toString());

						String callerId = this.recResult.getStr1();

						// The same caller ID, longer than VP.phoneLenB4Popup, must be read on 5
						// further ticks, and a different ID restarts the count: reading A six
						// times pops on the sixth read. A short or missing ID is popped as read
						// once the ring count is 4 or more.
						if ((callerId != null) && (callerId.length() > VP.phoneLenB4Popup)) {
							if ((session.called != null) && (callerId.equals(session.called))) {
								session.retries += 1;
							} else {
								session.called = callerId;
								session.retries = 0;
							}
							if (VP.callinPopup == true) {
								if (session.retries == 5) {
									sendPopInfo(session, this.channelManager);
									session.retries = 0;
								}
							}
						} else if (ringCount >= 4) {
							session.called = callerId;

							if (VP.callinPopup == true) {
								sendPopInfo(session, this.channelManager);
							}
						}

					}

					// Line code 1 ends this state. If no number was read yet, it is fetched once
					// more; the number is popped when VP.callinPopup is set, the digit buffer is
					// cleared and the session moves to 301.
					if (session.callState == 1) {
						if ((session.called == null) || (session.called.trim().length() == 0)) {
							this.cUtil.LcGetCallerId(session.channelNo, this.recResult);
							logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
									.append(" here caller id=").append(this.recResult.getStr1()).toString());
							session.called = this.recResult.getStr1();

							if (VP.callinPopup == true) {
								sendPopInfo(session, this.channelManager);
							}
						} else if (VP.callinPopup == true) {
							sendPopInfo(session, this.channelManager);
						}

						session.peerState = 301;
						this.cUtil.LcClearRxDtmfBuf(session.channelNo);
						session.status = 5;
					}
				}

				break;
			// Outgoing call: with session.cp set the stored number is normalised and auto-dialled,
			// otherwise the number is collected from digits typed on the line; both paths end in
			// 301.
			case 307:
				if (session.callState == 8) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" offline").toString();

					session.peerState = 304;
					session.forState = 1401;
				} else if ((session.callState == 7) || (session.callState == 0)) {
					session.caller = new StringBuffer("步骤:").append(VC.describeState(session.peerState)).append(" ")
							.append(" 挂机").toString();

					session.peerState = 305;
					session.forState = 1402;
				} else {
					logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
							.append(" begin get phone.........").append(session.retries).toString());

					if (session.cp) {
						session.called = PhoneManager.getNetPhone(session.called);
						session.called = PhoneManager.removeRemotePrefixPhone(session.called);
						String fullPhone = PhoneManager.buildFullPhone(session.called);
						logger.debug(new StringBuffer().append("callout ch=").append(session.channelNo)
								.append(" get autodial phone=").append(session.called).append(" fullphone=")
								.append(fullPhone).toString());

						if (VP.calloutPopup) {
							sendPopInfo(session, this.channelManager);
						}

						this.cUtil.LcAutoDial(session.channelNo, fullPhone);
						session.peerState = 301;
					} else {
						// Digit collection: tranTo holds the string seen on the previous tick, and
						// a change resets the wait counter and clears called.
						this.cUtil.LcGetDtmfStr(session.channelNo, this.recResult);
						String dtmfStr = this.recResult.getStr1();
						int len = this.recResult.ba1Len;
						logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append(" getdtmf=[")
								.append(dtmfStr).append("]").append(" len=").append(len).toString());
						if ((session.tranTo != null) && (!session.tranTo.equals(dtmfStr))) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo)
									.append(" set timeoutCnt==0").toString());
							session.retries = 0;
							session.called = null;
						}
						session.tranTo = dtmfStr;
						// keep waiting for more digits until '#', enough digits or timeout
						if ((len < VP.getPhoneLen)
								&& ((dtmfStr == null) || (dtmfStr.indexOf("#") == -1))) {
							session.retries += 1;
							// While fewer than VP.getPhoneLen digits and no '#' have arrived, wait
							// up to VP.waitAgentInputTimeout / VP.loopInterval ticks. Example: 10
							// and 0.5 give 20, so on the twentieth counted tick the digits
							// received so far are used.
							if (session.retries < VP.waitAgentInputTimeout / VP.loopInterval) {
								break;
							}
						}
						// Everything from the first '#' onward is dropped, so "8001234#9" becomes
						// "8001234".
						if ((dtmfStr != null) && (dtmfStr.indexOf("#") != -1)) {
							dtmfStr = dtmfStr.substring(0, dtmfStr.indexOf("#"));
						}

						// When nothing was typed, the step text 未输入电话 ("no phone entered") goes
						// into caller and the call still moves to 301 without a number.
						if ((len < 1) || (dtmfStr == null) || (dtmfStr.length() == 0)) {
							session.caller = new StringBuffer("步骤:")
									.append(VC.describeState(session.peerState)).append(" ").append("未输入电话")
									.toString();
							logger.debug(
									new StringBuffer().append("callrec ch=").append(session.channelNo).append(" no input phone")
											.toString());
							session.peerState = 301;
							break;
						}
						// The typed digits go through the same PhoneManager normalisation as the
						// session.cp path before the pop.
						session.called = PhoneManager.getNetPhone(dtmfStr);

						session.called = PhoneManager.removeRemotePrefixPhone(session.called);

						if (VP.calloutPopup) {
							sendPopInfo(session, this.channelManager);
						}

						logger.debug(
								new StringBuffer().append("callrec ch=").append(session.channelNo).append(" get phone........=")
										.append(session.called).append("|len=").append(dtmfStr.length()).toString());
						session.peerState = 301;
					}
				}

				break;
			}
		}
	}

	/**
	 * Sends a pop message for the session's number through session.fs. It returns without sending
	 * when no enterprise, pro or standard licence exists, when nSending is already set, when the
	 * number is not numeric, when calledPrefix is "1000", or when session.fs is null, closed or
	 * not connected. Any exception in the write path is logged and the channel is logged out
	 * through eventSource.agentLogout.
	 */
	private void sendPopInfo(ChannelSession session, ChannelManager3 eventSource) throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro() && !LicenseInfo.hasStandard()) {
			return;
		}
		if (session.nSending) {
			return;
		}
		// Set before the remaining checks, so a session that fails them is not tried again until
		// nSending is cleared.
		session.nSending = true;

		boolean isNumber = ComUtil.isNumber(session.called);

		if (!ComUtil.isNumber(session.called)) {
			logger.info(new StringBuffer().append("return send PopInfo, !isNumber ...").append(session.called).toString());

			return;
		}

		if (session.calledPrefix.equals("1000")) {
			logger.info("return send PopInfo, VU.OPER ...");
			return;
		}

		if (session.fs == null) {
			logger.info(new StringBuffer().append("socket is null ch=").append(session.channelNo).toString());
			return;
		}
		try {
			if ((session.fs.isClosed()) || (!session.fs.isConnected())) {
				logger.info(new StringBuffer().append("invalid socket ").append(session.fs.isClosed()).append(" ")
						.append(session.fs.isConnected()).append(" ch=").append(session.channelNo).toString());

				return;
			}

			DataOutputStream dataOutputStream = new DataOutputStream(session.fs.getOutputStream());

			logger.debug("write for business data");

			String dm = "NA";
			String phone = session.called;
			// At mask level 7 or more, the last two characters become "**", so "13812345678"
			// becomes "138123456**"; numbers whose trimmed length is below 3 become "***".
			if (DefaultCallFlow.getPhoneMaskLevel() >= 7L) {
				if ((phone != null) && (phone.trim().length() >= 3)) {
					phone = phone.substring(0, phone.length() - 2) + "**";
				} else {
					phone = "***";
				}
			}

			String msg = "";

			// VP.popVer is matched by substring in this order: t1v4, t1v3, t1v2, then a plain
			// comma list. t1v2 sends H, ch, ph, sp, id, tm and dm as key=value pairs; t1v3 adds op
			// and sn before dm; t1v4 replaces id with ty, which is session.state, and also adds
			// so.
			if (VP.popVer.indexOf("t1v4") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.callBeginTick);
				// substring(2) drops the first two digits of the year, leaving yyMMddHHmmss in 12
				// characters.
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				String id = String.valueOf(session.callBeginTick) + String.valueOf(session.channelNo);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v4").append(",");
				buff.append("ch=").append(String.valueOf(session.channelNo)).append(",");
				buff.append("ph=").append(phone).append(",");
				buff.append("sp=").append("9").append(",");
				buff.append("ty=").append(session.state).append(",");
				buff.append("tm=").append(shortTime).append(",");
				buff.append("op=").append(session.calledPrefix).append(",");
				buff.append("sn=").append(session.begin).append(",");
				buff.append("so=").append("0").append(",");
				buff.append("dm=").append(dm);

				msg = buff.toString();
			} else if (VP.popVer.indexOf("t1v3") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.callBeginTick);
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				// id joins the start tick and the channel digits as text, so tick 1000 on channel
				// 12 gives "100012".
				String id = String.valueOf(session.callBeginTick) + String.valueOf(session.channelNo);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v3").append(",");
				buff.append("ch=").append(String.valueOf(session.channelNo)).append(",");
				buff.append("ph=").append(phone).append(",");
				buff.append("sp=").append("9").append(",");
				buff.append("id=").append(id).append(",");
				buff.append("tm=").append(shortTime).append(",");
				buff.append("op=").append(session.calledPrefix).append(",");
				buff.append("sn=").append(session.begin).append(",");
				buff.append("dm=").append(dm);

				msg = buff.toString();
			} else if (VP.popVer.indexOf("t1v2") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.callBeginTick);
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				String id = String.valueOf(session.callBeginTick) + String.valueOf(session.channelNo);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v2").append(",");
				buff.append("ch=").append(String.valueOf(session.channelNo)).append(",");
				buff.append("ph=").append(phone).append(",");
				buff.append("sp=").append("9").append(",");
				buff.append("id=").append(id).append(",");
				buff.append("tm=").append(shortTime).append(",");
				buff.append("dm=").append(dm);

				msg = buff.toString();
			} else {
				if (!isNumber) {
					phone = "0";
				}

				// Plain layout: channel, number, the literal "1000", the start tick and dm, for
				// example "5,13812345678,1000,<tick>,NA".
				msg = new StringBuffer().append(session.channelNo).append(",").append(phone).append(",").append("1000")
						.append(",").append(session.callBeginTick).append(",").append(dm).toString();
			}

			// With VP.socketCheckBlockPop set and a non-zero work state, the message is stored in
			// session.mac instead of being written; flush() calls the channel manager's
			// flushBlockPop.
			if ((VP.socketCheckBlockPop) && (session.getWorkState() != 0)) {
				session.mac = msg;

				logger.debug(new StringBuffer().append("callrec ch=").append(session.channelNo).append(" phone=")
						.append(session.called).append(" block for business data len=").append(msg.length())
						.append(" data=").append(msg).toString());

				return;
			}

			// Frame layout: one byte holding the low eight bits of msg.length(), then one byte per
			// character, since writeBytes keeps only each char's low byte.
			dataOutputStream.writeByte(msg.length());

			dataOutputStream.writeBytes(msg);

			logger.debug(new StringBuffer().append("write for business data len=").append(msg.length()).append(" data=")
					.append(msg).toString());
			dataOutputStream.flush();
		} catch (Exception ex) {
			logger.error(new StringBuffer().append("sendPopInfo err!").append(ex).append("  agentCh=").append(session.channelNo)
					.append(" and will logout it automatically").toString());
			eventSource.agentLogout(session.channelNo);
		}

		logger.debug("return send PopInfo, OK");
	}

	/**
	 * Delegates to channelManager.flushBlockPop(); every exception, including a
	 * NullPointerException before onEvent has run, is swallowed.
	 */
	public void flush() {
		try {
			this.channelManager.flushBlockPop();
		} catch (Exception ex) {
		}
	}

	/**
	 * Queues the configured call-in SMS to the number of a closed call-in session. It returns 0
	 * when the text was queued and 1 for every skip or failure; exceptions are logged and also
	 * give 1.
	 */
	private int submitSmsPhoneCallin(ChannelSession session) throws Exception {
		try {
			// VP.smsPhoneCallin 0 turns the feature off; 2 takes the text per channel from
			// LinegConfig, and any other value uses VP.smsPhoneCallinTxt.
			if (VP.smsPhoneCallin == 0) {
				return 1;
			}
			if (session.state != 1) {
				return 1;
			}if (this.smsSender == null) {
				logger.error(new StringBuffer().append("callin ch=").append(session.channelNo)
						.append(" SMSServer is null,fatal error!").toString());
				return 1;
			}if (!ComUtil.isMobile(session.called)) {
				return 1;
			}if (VP.ignoreSmsPhoneCallinHP.get(session.called) != null) {
				return 1;
			}

			String smsPhoneCallinTxt = VP.smsPhoneCallinTxt;
			if (VP.smsPhoneCallin == 2) {
				smsPhoneCallinTxt = LinegConfig.getSmsCallinText(session.channelNo);
			}
			// A null text, whether global or per channel, skips the send.
			if (smsPhoneCallinTxt == null) {
				return 1;
			}
			this.smsSender.enqueueTypedSms(session.called, smsPhoneCallinTxt, "callin");

			logger.debug(new StringBuffer().append("callrecch=").append(session.channelNo).append(" submit smsPhoneCallin [")
					.append(smsPhoneCallinTxt).append("]").toString());
			return 0;
		} catch (Exception err) {
			logger.error(
					new StringBuffer().append("callrec ch=").append(session.channelNo).append(" smsPhoneCallin:").append(err.toString()).toString());
		}
		return 1;
	}

	static {
		// Runs once at class initialisation, before any instance exists.
		logger = Logger.getLogger(CallFlowProcessor.class.getName());
	}
}
