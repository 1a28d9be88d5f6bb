package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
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
 * Polls every channel once per tick and drives a per-channel step machine. The path is 0 (idle),
 * then 306 for an incoming call or 307 for outgoing number entry, then 301 (wait for the record
 * trigger), 302 (start recording), 303 (recording), 304 (wait for hang-up) and 305 (finish, then
 * back to 0). chState 8 sends a call to 304 and chState 7 or 0 sends it to 305, each with its own
 * result code.
 */
public class CallFlowProcessor implements EventListener {
	static Logger logger;

	Date dateFormatTime = new Date();

	ChannelManager3 channelManager = null;

	SenderServerThread smsSender;
	CUtil cUtil;

	/**
	 * This is shared scratch for every channel. Its values are valid only right after the call
	 * that filled it.
	 */
	RO recResult = new RO();

	int recRet = 0;

	public CallFlowProcessor() {
		this.smsSender = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");
		this.cUtil = CUtilFactory.getInstance();
	}

	@Override
	public void onEvent(Object sender, Object status, Object event, Object source, Object eventArgs) {
		// onTick uses channelManager without a null check, so this must have been called at least
		// once before the first tick.
		this.channelManager = (ChannelManager3) source;
	}

	@Override
	public void onEvents(Object[] eventBatch) {
	}

	@Override
	public void onTick() throws Exception {
		ChannelSession session = null;
		for (int k = 0; k < this.channelManager.getChannelCount(); k++) {
			session = this.channelManager.getSession(k);

			// only idle, call-in and call-out channels are handled here
			if (session.callType != 0 && session.callType != 1 && session.callType != 2) {
				continue;
			}

			session.chState = this.cUtil.LcGetChState(session.ch);

			// line offline for about 3 seconds: release the channel
			if (session.chState == 8) {
				session.offlineCnt += 1;
				// This is a tick count, not a time. With loopInterval 0.5 the channel is released
				// after 6 consecutive offline reads.
				if (session.offlineCnt >= 3.0D / VP.loopInterval) {
					if (session.recFile != null) {
						this.cUtil.LcStopRecToFile(session.ch);
					}
					session.reset();
					if (VP.ctype == 5) {
						this.cUtil.LcResetOneCh(session.ch);
					}
					// chState is restored after reset() so the rest of this tick still sees the
					// state just read.
					session.chState = 8;

				}

			}

			switch (session.step) {
			case 0:
				// One-shot test recording tagged "888". recTest is cleared first so it runs only
				// once, even if starting fails.
				if (session.recTest == true && session.recFile == null && !VP.RecForDebugLine) {
					session.recTest = false;
					if (VersionManager.isLBox()) {
						this.cUtil.LcCloseAgc(session.ch, 1);
					}
					session.recFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.ch),
							System.currentTimeMillis(), "888");
					if (session.recFile != null) {
						this.recRet = this.cUtil.LcRecToFile(session.ch, session.recFile, -1, 0L, 0L, VP.maxRecordTime, 1);
					} else {
						this.recRet = 0;
					}
					logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append("RecTest recToFile ")
							.append(session.recFile).append(" r=").append(this.recRet).toString());
					if (this.recRet < 0) {
						session.stepMsg = new StringBuffer("步骤:")
								.append(VC.describeState(session.step)).append(" ").append(this.cUtil.LcGetLastErr())
								.toString();
						logger.error(new StringBuffer().append("callrec ch=").append(session.ch)
								.append("rec ssm recToFile error ").append(session.recFile).append(session.stepMsg).toString());
						session.recFile = null;
					} else {
						session.recStartTime = new Date().getTime();
					}
					break;
				}

				if (session.command == 19) {
					session.command = -1;
					// The command's phone is swapped in only for this popup. It is then cleared,
					// and popSent is cleared too, so the next call's own popup is not suppressed.
					session.phone = session.commandPhone;

					sendPopInfo(session, this.channelManager);

					session.phone = null;
					session.commandPhone = null;
					session.popSent = false;

					break;
				}

				if (VP.RecForDebugLine && session.chState != 8) {
					this.recRet = this.cUtil.LcChkRecToFile(session.ch);
					if (session.recFile == null && this.recRet == 0) {
						session.recFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.ch),
								System.currentTimeMillis(), "888");
						this.recRet = this.cUtil.LcRecToFile(session.ch, session.recFile, -1, 0L, 0L, 180000L, 1);

						if (this.recRet == 0) {
							logger.debug(new StringBuffer().append("callin ch=").append(session.ch)
									.append(" RecForDebugLine start rec, filename=").append(session.recFile).toString());
						}

						if (this.recRet < 0) {
							session.stepMsg = new StringBuffer("步骤:")
									.append(VC.describeState(session.step)).append(" ")
									.append(this.cUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer().append("callin ch=").append(session.ch)
									.append("rectest recToFile error ").append(session.recFile).append(session.stepMsg).toString());
							session.recFile = null;
						}
					} else {
						session.timeoutCnt += 1;
						// The debug recording is a rolling scratch file. After 50 s worth of ticks
						// it is stopped and deleted, and a later tick starts a new one.
						if (session.timeoutCnt > 50.0D / VP.loopInterval) {
							this.cUtil.LcStopRecToFile(session.ch);
							logger.debug(new StringBuffer().append("callin ch=").append(session.ch)
									.append(" RecForDebugLine stop rec, filename=").append(session.recFile).append(" del..")
									.toString());
							ComUtil.delFile(session.recFile);
							session.recFile = null;
							session.timeoutCnt = 0;
						}
					}

				}

				if (session.chState == 2) {
					this.cUtil.LcGetCallerId(session.ch, this.recResult);

					int ringCount = this.cUtil.LcGetRingCount(session.ch);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append(" here caller id=")
							.append(this.recResult.getStr1()).append(" ringcnt=").append(ringCount).toString());
					session.phone = this.recResult.getStr1();
					session.callType = 1;
					session.startTime = new Date().getTime();
					// Every new call, incoming or outgoing, takes the next global serial number.
					VP.ser_no += 1L;
					session.serNo = VP.ser_no;
					session.endTime = 0L;
					session.hangupTime = 0L;
					session.stepMsg = null;
					session.area = this.channelManager.getAreaByCh(session.ch);

					// When the manager returns "10010101" and getAreaIfNoLogon is set, the area
					// comes from PhoneManager instead. The same rule applies to operator "1000"
					// below.
					if ((session.area.equals("10010101")) && (VP.getAreaIfNoLogon)) {
						session.area = PhoneManager.getAreaByCh2(session.ch);
					}

					session.oper = this.channelManager.getOperByCh(session.ch);

					if ((session.oper.equals("1000")) && (VP.getAreaIfNoLogon)) {
						session.oper = PhoneManager.getOperByCh2(session.ch);
					}

					session.step = 306;
					session.recStatus = 0;

					if (session.listenEnabled) {
						this.cUtil.LcListenTo(session.ch, session.listenCh);
						session.listening = true;
					}
				} else if ((session.chState == 1) && (session.callType == 0)) {
					session.timeoutCnt = 0;
					this.cUtil.LcClearRxDtmfBuf(session.ch);
					session.callType = 2;
					session.stepMsg = null;
					session.area = this.channelManager.getAreaByCh(session.ch);

					if ((session.area.equals("10010101")) && (VP.getAreaIfNoLogon)) {
						session.area = PhoneManager.getAreaByCh2(session.ch);
					}

					session.oper = this.channelManager.getOperByCh(session.ch);

					if ((session.oper.equals("1000")) && (VP.getAreaIfNoLogon)) {
						session.oper = PhoneManager.getOperByCh2(session.ch);
					}

					session.startTime = new Date().getTime();
					VP.ser_no += 1L;
					session.serNo = VP.ser_no;
					session.endTime = 0L;
					session.hangupTime = 0L;
					session.step = 307;
					session.recStatus = 5;

					if (session.listenEnabled) {
						this.cUtil.LcListenTo(session.ch, session.listenCh);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append(" listen...")
								.toString());
						session.listening = true;
					}

				}

				break;
			case 301:
				if (session.chState == 8) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 断线").toString();
					logger.debug(session.stepMsg);
					session.step = 304;
					session.result = 1406;
				} else if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();

					session.step = 305;
					logger.debug(session.stepMsg);
					session.result = 1407;
				} else if (session.command == 22) {
					sendPopInfo(session, this.channelManager);

					session.command = -1;
					session.commandPhone = null;
				} else {
					String dtmfStr;
					switch (VP.recMode) {
					case 4:
						this.cUtil.LcGetDtmfStr(session.ch, this.recResult);
						// The DTMF buffer is cleared after every non-empty read, so digits read
						// before the '*' are discarded.
						if (this.recResult.ba1Len != 0) {
							dtmfStr = this.recResult.getStr1();

							this.cUtil.LcClearRxDtmfBuf(session.ch);
							if ((dtmfStr != null) && (dtmfStr.indexOf("*") != -1)) {
								logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
										.append("start rec 键控...").toString());
								session.step = 302;
							}
						}
						break;
					case 2:
						if (session.chState == 1) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
									.append("start rec 压控...").toString());
							session.step = 302;
						}

						break;
					case 1:
						logger.debug(new StringBuffer().append(session.bargeInCnt).append(" ")
								.append(VP.bargeInDelay / VP.loopInterval).toString());
						// bargeInCnt only grows on ticks where voice is detected (short-circuit
						// &&) and is not cleared on silent ticks here. With bargeInDelay 0.3 and
						// loopInterval 0.1, recording starts on the third detected tick.
						if ((this.cUtil.LcDetectBargeIn(session.ch) == 1)
								&& (++session.bargeInCnt >= VP.bargeInDelay / VP.loopInterval)) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
									.append(" start rec 声控...").toString());
							session.step = 302;
						}
					}

				}

				break;
			case 302:
				if (session.chState == 8) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 断线").toString();
					session.step = 304;
					session.result = 1408;
				} else if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();

					session.step = 305;
					session.result = 1409;
				} else if ((VP.norecIfNoInput) && (session.callType == 2) && (!ComUtil.isNumber(session.phone))) {
					session.step = 304;
				} else {
					// Recording starts only once per call and only for channels, agents and phones
					// not on the ignore lists, inside record time. Every other case goes straight
					// to waiting for hang-up.
					if ((session.recFile == null) && (!VP.isIgnoreCh(String.valueOf(session.ch)))
							&& (!VP.isIgnoreAgent(session.oper))
							&& (!PhoneManager.isIgnorePhone(session.phone))
							&& (WorkTimeChecker.isRecordTime(session.startTime))) {
						session.recFile = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.ch), session.startTime,
								session.phone);
						if (session.recFile != null) {
							this.recRet = this.cUtil.LcRecToFile(session.ch, session.recFile, -1, 0L, 0L, VP.maxRecordTime, 1);
						} else {
							this.recRet = 0;
						}
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append("recToFile ")
								.append(session.recFile).append(" r=").append(this.recRet).toString());
						if (this.recRet < 0) {
							session.stepMsg = new StringBuffer("步骤:")
									.append(VC.describeState(session.step)).append(" ")
									.append(this.cUtil.LcGetLastErr()).toString();
							logger.error(new StringBuffer().append("callrec ch=").append(session.ch)
									.append(" recToFile error ").append(session.recFile).append(session.stepMsg).toString());
							session.recFile = null;
							session.step = 304;
						} else {
							session.recStartTime = new Date().getTime();
							session.step = 303;
						}
					} else {
						session.step = 304;
					}
				}
				break;
			case 303:
				if (session.chState == 8) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 断线").toString();
					session.step = 304;
					session.result = 1410;
				} else if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();

					session.step = 305;

					session.result = 1411;
				} else {
					session.recStatus = 4;
					// The dialled number is normalised the same way as in step 307, and the flow
					// returns to 301.
					if (session.autoDial) {
						session.phone = PhoneManager.getNetPhone(session.phone);
						session.phone = PhoneManager.removeRemotePrefixPhone(session.phone);
						String fullPhone = PhoneManager.buildFullPhone(session.phone);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
								.append("record...,autodial phone=").append(session.phone).append(" fullphone=")
								.append(fullPhone).toString());
						this.cUtil.LcAutoDial(session.ch, fullPhone);
						session.step = 301;
					} else if (session.command == 22) {
						sendPopInfo(session, this.channelManager);

						session.command = -1;
						session.commandPhone = null;
					} else {
						String dtmfStr;
						switch (VP.recMode) {
						case 4:
							this.cUtil.LcGetDtmfStr(session.ch, this.recResult);
							if (this.recResult.ba1Len != 0) {
								dtmfStr = this.recResult.getStr1();

								this.cUtil.LcClearRxDtmfBuf(session.ch);
								if ((dtmfStr != null) && (dtmfStr.indexOf("#") != -1)) {
									session.step = 304;
									if (session.recFile != null) {
										this.cUtil.LcStopRecToFile(session.ch);

										logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
												.append("stopRecToFile ").append(session.recFile).toString());
										// recStopped keeps step 305 from stopping this recording a
										// second time.
										session.recStopped = true;
										// Recordings shorter than leastRecordTime seconds are
										// deleted. With leastRecordTime 5, anything under 5000 ms
										// is removed and recStatus becomes 5.
										if (new Date().getTime() - session.recStartTime < VP.leastRecordTime * 1000) {
											ComUtil.delFile(session.recFile);
											session.recFile = null;
											session.recStatus = 5;
										}
									}
								}
							}
						}
					}
				}
				break;
			case 304:
				// Only hang-up leaves this step. A channel that stays offline is released by the
				// offline counter at the top of the loop.
				if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();
					session.step = 305;
				}
				break;
			case 305:
				if (session.listening) {
					this.cUtil.LcStopListenTo(session.ch, session.listenCh);
				}

				session.endTime = new Date().getTime();
				session.hangupTime = new Date().getTime();
				// A recording still running at hang-up is stopped here, under the same
				// minimum-length rule as the '#' stop in step 303.
				if ((session.recFile != null) && (!session.recStopped)) {
					session.recStatus = 4;
					this.cUtil.LcStopRecToFile(session.ch);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append("stopRecToFile ")
							.append(session.recFile).toString());
					if (session.endTime - session.recStartTime < VP.leastRecordTime * 1000) {
						ComUtil.delFile(session.recFile);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
								.append("stopRecToFile ").append(session.recFile).append(" del ").toString());
						session.recFile = null;
						session.recStatus = 5;
					}

				}

				// Incoming calls always produce a call record. Outgoing calls produce one only if
				// they lasted over 4000 ms and have a non-blank phone. copy() is queued so the
				// reset below does not clear it.
				if ((session.callType == 1) || ((session.callType == 2) && (session.endTime - session.startTime > 4000L)
						&& (session.phone != null) && (session.phone.trim().length() > 0))) {
					this.smsSender.enqueueCallrec(session.copy());
				}

				// This must run before reset(), because it reads callType and phone.
				submitSmsPhoneCallin(session);

				logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
						.append(" callrec after stop rec..,ch=").append(session.ch).append(" result=")
						.append(session.result).toString());
				session.reset();
				this.cUtil.LcClearRxDtmfBuf(session.ch);
				// With ctype 5 the channel is also reset on the device, the same as on the offline
				// release above.
				if (VP.ctype == 5) {
					this.cUtil.LcResetOneCh(session.ch);
				}
				session.step = 0;
				break;
			case 306:
				if (session.chState == 8) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" " + "断线").toString();
					session.step = 304;
					session.result = 1404;
				} else if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();
					session.step = 305;
					session.result = 1405;
				} else {
					int ringCount = this.cUtil.LcGetRingCount(session.ch);
					logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append(" ringcount=")
							.append(ringCount).toString());
					// A non-negative ringCntB4Popup pops up by ring count once the caller ID is
					// longer than 3 characters. A negative value switches to the stable-caller-ID
					// rule below.
					if ((VP.ringCntB4Popup >= 0) && (session.chState != 1)) {
						this.cUtil.LcGetCallerId(session.ch, this.recResult);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
								.append(" here caller id=").append(this.recResult.getStr1()).toString());
						session.phone = this.recResult.getStr1();

						if ((this.cUtil.LcGetRingCount(session.ch) >= VP.ringCntB4Popup) && (session.phone != null)
								&& (session.phone.length() > 3) && (VP.callinPopup)) {
							sendPopInfo(session, this.channelManager);
						}

					} else if ((VP.ringCntB4Popup < 0) && (session.chState != 1)) {
						this.cUtil.LcGetCallerId(session.ch, this.recResult);
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
								.append(" here caller id=").append(this.recResult.getStr1()).append(" timeCnt=")
								.append(session.timeoutCnt).toString());

						String callerId = this.recResult.getStr1();

						if ((callerId != null) && (callerId.length() > VP.phoneLenB4Popup)) {
							if ((session.phone != null) && (callerId.equals(session.phone))) {
								session.timeoutCnt += 1;
							} else {
								session.phone = callerId;
								session.timeoutCnt = 0;
							}
							if (VP.callinPopup == true) {
								// timeoutCnt counts repeated identical caller-ID reads, so the
								// popup fires on the sixth identical read. With loopInterval 0.1
								// that is about 0.5 s after the number first appears.
								if (session.timeoutCnt == 5) {
									sendPopInfo(session, this.channelManager);
									session.timeoutCnt = 0;
								}
							}
						} else if (ringCount >= 4) {
							session.phone = callerId;

							if (VP.callinPopup == true) {
								sendPopInfo(session, this.channelManager);
							}
						}

					}

					// On answer, a popup is tried even if no caller ID was read while ringing, and
					// then the trigger wait starts with recStatus 5.
					if (session.chState == 1) {
						if ((session.phone == null) || (session.phone.trim().length() == 0)) {
							this.cUtil.LcGetCallerId(session.ch, this.recResult);
							logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
									.append(" here caller id=").append(this.recResult.getStr1()).toString());
							session.phone = this.recResult.getStr1();

							if (VP.callinPopup == true) {
								sendPopInfo(session, this.channelManager);
							}
						} else if (VP.callinPopup == true) {
							sendPopInfo(session, this.channelManager);
						}

						session.step = 301;
						this.cUtil.LcClearRxDtmfBuf(session.ch);
						session.recStatus = 5;
					}
				}

				break;
			case 307:
				if (session.chState == 8) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" offline").toString();

					session.step = 304;
					session.result = 1401;
				} else if ((session.chState == 7) || (session.chState == 0)) {
					session.stepMsg = new StringBuffer("步骤:").append(VC.describeState(session.step)).append(" ")
							.append(" 挂机").toString();

					session.step = 305;
					session.result = 1402;
				} else {
					logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
							.append(" begin get phone.........").append(session.timeoutCnt).toString());

					if (session.autoDial) {
						session.phone = PhoneManager.getNetPhone(session.phone);
						session.phone = PhoneManager.removeRemotePrefixPhone(session.phone);
						String fullPhone = PhoneManager.buildFullPhone(session.phone);
						logger.debug(new StringBuffer().append("callout ch=").append(session.ch)
								.append(" get autodial phone=").append(session.phone).append(" fullphone=")
								.append(fullPhone).toString());

						if (VP.calloutPopup) {
							sendPopInfo(session, this.channelManager);
						}

						this.cUtil.LcAutoDial(session.ch, fullPhone);
						session.step = 301;
					} else {
						this.cUtil.LcGetDtmfStr(session.ch, this.recResult);
						String dtmfStr = this.recResult.getStr1();
						int len = this.recResult.ba1Len;
						logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append(" getdtmf=[")
								.append(dtmfStr).append("]").append(" len=").append(len).toString());
						// Any change in the DTMF buffer restarts the timeout and drops the phone,
						// so the timeout runs from the last keypress, not from off-hook.
						if ((session.lastDtmf != null) && (!session.lastDtmf.equals(dtmfStr))) {
							logger.debug(new StringBuffer().append("callrec ch=").append(session.ch)
									.append(" set timeoutCnt==0").toString());
							session.timeoutCnt = 0;
							session.phone = null;
						}
						session.lastDtmf = dtmfStr;
						// keep waiting for more digits until '#', enough digits or timeout
						if ((len < VP.getPhoneLen)
								&& ((dtmfStr == null) || (dtmfStr.indexOf("#") == -1))) {
							session.timeoutCnt += 1;
							// With waitAgentInputTimeout 5 and loopInterval 0.1, entry is given up
							// after 50 ticks without a change.
							if (session.timeoutCnt < VP.waitAgentInputTimeout / VP.loopInterval) {
								break;
							}
						}
						if ((dtmfStr != null) && (dtmfStr.indexOf("#") != -1)) {
							dtmfStr = dtmfStr.substring(0, dtmfStr.indexOf("#"));
						}

						// No digits entered still moves on to 301, without taking a number from
						// this input. With norecIfNoInput set, step 302 then skips recording
						// because the phone is not numeric.
						if ((len < 1) || (dtmfStr == null) || (dtmfStr.length() == 0)) {
							session.stepMsg = new StringBuffer("步骤:")
									.append(VC.describeState(session.step)).append(" ").append("未输入电话")
									.toString();
							logger.debug(
									new StringBuffer().append("callrec ch=").append(session.ch).append(" no input phone")
											.toString());
							session.step = 301;
							break;
						}
						session.phone = PhoneManager.getNetPhone(dtmfStr);

						session.phone = PhoneManager.removeRemotePrefixPhone(session.phone);

						if (VP.calloutPopup) {
							sendPopInfo(session, this.channelManager);
						}

						logger.debug(
								new StringBuffer().append("callrec ch=").append(session.ch).append(" get phone........=")
										.append(session.phone).append("|len=").append(dtmfStr.length()).toString());
						session.step = 301;
					}
				}

				break;
			}
		}
	}

	private void sendPopInfo(ChannelSession session, ChannelManager3 eventSource) throws Exception {
		if (DefaultCallFlow.isPopupBlocked()) {
			return;
		}
		if (session.popSent) {
			return;
		}
		// popSent is set before the number, operator and socket checks, so a call that fails any
		// of them never retries its popup. Only step 0 (command 19) clears the flag again.
		session.popSent = true;

		boolean isNumber = ComUtil.isNumber(session.phone);

		if (!ComUtil.isNumber(session.phone)) {
			logger.info(new StringBuffer().append("return send PopInfo, !isNumber ...").append(session.phone).toString());

			return;
		}

		if (session.oper.equals("1000")) {
			logger.info("return send PopInfo, VU.OPER ...");
			return;
		}

		if (session.socket == null) {
			logger.info(new StringBuffer().append("socket is null ch=").append(session.ch).toString());
			return;
		}
		try {
			if ((session.socket.isClosed()) || (!session.socket.isConnected())) {
				logger.info(new StringBuffer().append("invalid socket ").append(session.socket.isClosed()).append(" ")
						.append(session.socket.isConnected()).append(" ch=").append(session.ch).toString());

				return;
			}

			DataOutputStream dataOutputStream = new DataOutputStream(session.socket.getOutputStream());

			logger.debug("write for business data");

			String dm = "NA";
			String phone = session.phone;
			// At mask level 7 or above the last two characters are hidden, so "13812345678"
			// becomes "138123456**". Values under 3 non-blank characters become "***".
			if (DefaultCallFlow.getPhoneMaskLevel() >= 7L) {
				if ((phone != null) && (phone.trim().length() >= 3)) {
					phone = phone.substring(0, phone.length() - 2) + "**";
				} else {
					phone = "***";
				}
			}

			String msg = "";

			// popVer is matched by substring in the order t1v4, t1v3, t1v2, so the first token
			// found decides the format. Anything else gets the plain comma format.
			if (VP.popVer.indexOf("t1v4") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.startTime);
				// yyyyMMddHHmmss minus its first two digits gives a 12-digit yyMMddHHmmss time.
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				// The start time in milliseconds with the channel number appended. For example,
				// startTime 1000 on channel 7 gives "10007".
				String id = String.valueOf(session.startTime) + String.valueOf(session.ch);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v3").append(",");
				buff.append("ch=").append(String.valueOf(session.ch)).append(",");
				buff.append("ph=").append(phone).append(",");
				buff.append("sp=").append("9").append(",");
				buff.append("ty=").append(session.callType).append(",");
				buff.append("tm=").append(shortTime).append(",");
				buff.append("op=").append(session.oper).append(",");
				buff.append("sn=").append(session.serNo).append(",");
				buff.append("so=").append("0").append(",");
				buff.append("dm=").append(dm);

				msg = buff.toString();
			} else if (VP.popVer.indexOf("t1v3") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.startTime);
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				String id = String.valueOf(session.startTime) + String.valueOf(session.ch);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v3").append(",");
				buff.append("ch=").append(String.valueOf(session.ch)).append(",");
				buff.append("ph=").append(phone).append(",");
				buff.append("sp=").append("9").append(",");
				buff.append("id=").append(id).append(",");
				buff.append("tm=").append(shortTime).append(",");
				buff.append("op=").append(session.oper).append(",");
				buff.append("sn=").append(session.serNo).append(",");
				buff.append("dm=").append(dm);

				msg = buff.toString();
			} else if (VP.popVer.indexOf("t1v2") != -1) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");

				this.dateFormatTime.setTime(session.startTime);
				String shortTime = sdf1.format(this.dateFormatTime).substring(2);

				String id = String.valueOf(session.startTime) + String.valueOf(session.ch);

				if (!isNumber) {
					phone = "9";
				}

				StringBuffer buff = new StringBuffer(128);

				buff.append("H=").append("t1v2").append(",");
				buff.append("ch=").append(String.valueOf(session.ch)).append(",");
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

				msg = new StringBuffer().append(session.ch).append(",").append(phone).append(",").append("1000")
						.append(",").append(session.startTime).append(",").append(dm).toString();
			}

			// While the agent's work state is non-zero, the message is kept in pendingPopData
			// instead of being written. popSent stays set.
			if ((VP.socketCheckBlockPop) && (session.getWorkState() != 0)) {
				session.pendingPopData = msg;

				logger.debug(new StringBuffer().append("callrec ch=").append(session.ch).append(" phone=")
						.append(session.phone).append(" block for business data len=").append(msg.length())
						.append(" data=").append(msg).toString());

				return;
			}

			// The frame is one byte holding only the low 8 bits of msg.length(), then each char
			// written as a single byte by writeBytes (its high byte is dropped). The receiver must
			// read the length byte first.
			dataOutputStream.writeByte(msg.length());

			dataOutputStream.writeBytes(msg);

			logger.debug(new StringBuffer().append("write for business data len=").append(msg.length()).append(" data=")
					.append(msg).toString());
			dataOutputStream.flush();
		} catch (Exception ex) {
			logger.error(new StringBuffer().append("sendPopInfo err!").append(ex).append("  agentCh=").append(session.ch)
					.append(" and will logout it automatically").toString());
			eventSource.logoutChannel(session.ch);
		}

		logger.debug("return send PopInfo, OK");
	}

	@Override
	public void flush() {
		// Errors from the manager's flush are ignored and never reach the caller.
		try {
			this.channelManager.flush();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns 0 when an SMS was queued, and 1 when it was skipped or failed.
	 */
	private int submitSmsPhoneCallin(ChannelSession session) throws Exception {
		try {
			if (VP.smsPhoneCallin == 0) {
				return 1;
			}
			if (session.callType != 1) {
				return 1;
			}if (this.smsSender == null) {
				logger.error(new StringBuffer().append("callin ch=").append(session.ch)
						.append(" SMSServer is null,fatal error!").toString());
				return 1;
			}if (!ComUtil.isMobile(session.phone)) {
				return 1;
			}if (VP.ignoreSmsPhoneCallinHP.get(session.phone) != null) {
				return 1;
			}

			String smsPhoneCallinTxt = VP.smsPhoneCallinTxt;
			// With smsPhoneCallin 2 the text comes from the channel's line configuration; any
			// other non-zero value uses the global text. A null text sends nothing.
			if (VP.smsPhoneCallin == 2) {
				smsPhoneCallinTxt = LinegConfig.getSmsCallinText(session.ch);
			}
			if (smsPhoneCallinTxt == null) {
				return 1;
			}
			this.smsSender.enqueueMQ(session.phone, smsPhoneCallinTxt, "callin");

			logger.debug(new StringBuffer().append("callrecch=").append(session.ch).append(" submit smsPhoneCallin [")
					.append(smsPhoneCallinTxt).append("]").toString());
			return 0;
		} catch (Exception err) {
			logger.error(
					new StringBuffer().append("callrec ch=").append(session.ch).append(" smsPhoneCallin:").append(err.toString()).toString());
		}
		return 1;
	}

	static {
		logger = Logger.getLogger(CallFlowProcessor.class.getName());
	}
}
