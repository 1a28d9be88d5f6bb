/*
 * Drives calls arriving from SIP callers through a per-channel state machine, moving each channel
 * at most one step per onTick call from line and hook states read fresh at the top of the loop.
 * onEvent must run before onTick, since it stores the agent list, the inbound channel list and the
 * outbound channel manager that onTick reads. A call is picked up in state 0, prompted in 109 and
 * collects digits in 114. It then either rings an inner agent (113) or seizes and dials an out
 * channel (102, 103), and talks in 112. Every ending path in this class goes through 104, which
 * releases agents and channels, drops short recordings, queues the call record and resets the
 * channel to 0.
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

import org.apache.log4j.Logger;

public class CallinStateMachine implements EventListener
{
   static Logger logger = Logger.getLogger(CallinStateMachine.class.getName());
	/**
	 * Receives a copy of each finished external call in state 104; looked up by name once in the
	 * constructor.
	 */
	SenderServerThread senderServer;
	
	/**
	 * Inbound channels walked by onTick; remote-operator calls also seize and release their out
	 * channel here.
	 */
	ChannelList channelPool;
	/**
	 * Out channels for external and inner calls; a channel must go back to the same pool it was
	 * seized from, so releases test hangupCause == 4.
	 */
	ChannelManager2 outChannelPool;
	AgentStatusList agentPool;
	CUtil cUtil;
	/**
	 * Shared holder that CUtil calls fill with strings, such as the caller id and the DTMF digits;
	 * it is reused for every channel.
	 */
	RO result;
	/**
	 * Last return code of a recording, play or ring call; a negative value is treated as failure.
	 */
	int recResult;
	
	public CallinStateMachine()
	{
		senderServer = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");
		channelPool = null;
    outChannelPool = null;
    agentPool = null;
		cUtil = CUtilFactory.getInstance();
    result = new RO();
    recResult = 0;
	}
	/**
	 * Only the third, second and fifth arguments are kept; until this runs the pools are null and
	 * onTick would fail on channelPool.
	 */
	public void onEvent(Object callinPool, Object callPool, Object agentPool, Object callinQueue, Object callQueue)
	{
		this.agentPool = (AgentStatusList) agentPool;
		this.channelPool = (ChannelList) callQueue;
    this.outChannelPool = (ChannelManager2) callPool;
  }
	public void onEvents(Object[] callinPools)
	{
	}
	/**
	 * Returns false for any malformed id instead of throwing, because the substring and parse
	 * calls throw RuntimeException subclasses. For example, "sip8001@host" has no ':' and so is
	 * parsed whole as "sip8001", which fails.
	 */
	private static boolean hasIpCaller(String number)
	{
		try
		{
			String str = number.substring(number.indexOf(":")+1);
			Integer.valueOf(str.substring(0, str.indexOf("@")));
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
	/**
	 * Each call advances every eligible channel by at most one state. Counters in hostId turn
	 * timeouts that are given as durations into tick counts by dividing by VP.loopInterval.
	 */
	public void onTick() throws Exception
	{
		Channel ch;
		String dtmf;
		for(int i=0;i<channelPool.getCount();i++)
		{
			ch = channelPool.getChannel(i);
			// Only channels whose inUse is 0 or 7 are driven here; state 0 sets 7 once it accepts
			// an IP caller.
			if (!(ch.inUse == 0 || ch.inUse == 7))
				continue;
			// beginCount holds the inbound line state for this tick. The states below treat 7 or 0
			// as that line ending, but they hang it up themselves only on 7.
			ch.beginCount = cUtil.LcGetChState(ch.channelNo);
			if(ch.beginCount<0)
				logger.error("callin ch=" + ch.channelNo +" lineState=" + VC.describeExtStatus(ch.beginCount) + ch.beginCount);
			// transferTarget holds the hook state of the agent channel in errorCode, and -1 when
			// no agent channel in the 0–499 range is held; states 113 and 112 test it for 1 and 0.
			if(ch.errorCode>=0&&ch.errorCode<500)
			{
				ch.transferTarget = cUtil.LcGetHookState(ch.errorCode);
			}
			else
				ch.transferTarget = -1;
			// durationCount holds the out channel's line state, and -1 when no out channel is
			// held, so tests for 7 or 0 stay false in that case.
			if(ch.callCase>=0)
			{
				ch.durationCount = cUtil.LcGetChState(ch.callCase);
			}
			else
				ch.durationCount = -1;
			if((ch.busyState!=0)&&(ch.busyState!=112))
			{
				logger.debug("callin ip ch=" + ch.channelNo +" step=" +ch.busyState	+" " + VC.describeState(ch.busyState));
				logger.debug("callin ip ch=" + ch.channelNo +" lineState=" + VC.describeExtStatus(ch.beginCount) + ch.beginCount);
			}
			
			switch(ch.busyState)
			{
			case 0: // wait for ring
				if(ch.beginCount==2)
				{
					//pickup
					cUtil.LcPickup(ch.channelNo);
					//get number
					cUtil.LcGetCallerId(ch.channelNo,result);
					logger.debug("callin ip ch=" +ch.channelNo +" here caller id=" +result.getStr1()); 
					ch.newNumber = result.getStr1();
					// The caller id must be longer than 8 characters and contain "sip". The text
					// between the first ':' and the first '@' is parsed as the IP caller, e.g.
					// "sip:8001@host" gives 8001. A missing '@' or non-numeric text is handled as a
					// failed caller id.
					if (ch.newNumber!=null && ch.newNumber.trim().length()>8 && ch.newNumber.indexOf("sip")!=-1
						&& hasIpCaller(ch.newNumber))
					{
						String str = ch.newNumber.substring(ch.newNumber.indexOf(":")+1);
						ch.internalState = Integer.valueOf(str.substring(0, str.indexOf("@")));
						ch.peerCode=agentPool.getAreaOfCh(ch.internalState) ;
						ch.state=agentPool.getOperOfCh(ch.internalState);
						logger.debug("callin ip ch=" +ch.channelNo +" here ip caller=" +ch.internalState); 
						// Picking up the caller's own agent (pickCh with 7) marks it busy. The
						// agent is freed by number in state 104 through internalState, and
						// ifMillis starts the call clock used for recording length.
						ch.inUse = 7;
						ch.number = null;
						ch.ifMillis = new java.util.Date().getTime();
						ch.voidMillis = 0;
						// This local result shadows the RO field only inside this block.
						int result = agentPool.pickCh(cUtil, ch.internalState, 7);
						if(result<0)
						{
							logger.debug("callin ip ch=" +ch.channelNo +" 远程座席状态非空闲,禁止呼出!");
							// Clearing internalState keeps state 104 from setting an agent idle
							// that pickCh did not take.
							ch.internalState = -1;
							cUtil.LcHangup(ch.channelNo);
							ch.valid = true;
							ch.busyState = 104;
							ch.forState = 1500;
							break;
						}
						//record
						if(VP.recMode==2&&!LicenseInfo.hasDemo()&&!LicenseInfo.hasFull()
							&&!VP.isIgnoreCh(String.valueOf(ch.channelNo))
							&&!VP.isIgnoreAgent(ch.state)
							&&!PhoneManager.isIgnorePhone(ch.newNumber)
							&&WorkTimeChecker.isRecordTime(ch.ifMillis))
						{
							// With recMode 2 the inbound side is recorded from pickup. A null
							// filename skips recording, and a failed start clears ivrCode so that
							// 103 and 104 see no recording.
							ch.ivrCode=VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(ch.channelNo),ch.ifMillis,ch.newNumber);
							if(ch.ivrCode != null)
								recResult = cUtil.LcRecToFile(ch.channelNo, ch.ivrCode, -1, 0, 0, VP.maxRecordTime, 1);
							else
								recResult = 0;
							if(recResult<0)
							{
								ch.number = new StringBuffer().append("step:"+VC.describeState(ch.busyState)
												+" "+cUtil.LcGetLastErr()).toString();
								logger.error("callin ip ch=" +ch.channelNo +" ssm recToFile error "+ch.ivrCode +ch.number);
								ch.ivrCode = null;
							}
						}
						// hostId is the tick counter for the digit timeout in 114. Clearing the
						// DTMF buffer drops tones received before the prompt.
						ch.byteCount = 0;
						ch.hostId = 0;
						cUtil.LcClearRxDtmfBuf(ch.channelNo);
						ch.busyState = 109;
					}
					else
					{
						logger.debug("callin ip ch=" +ch.channelNo +" 获取来电号码失败.");
						cUtil.LcHangup(ch.channelNo);
						ch.valid = true;
						ch.busyState = 104;
						ch.forState = 1500;
					}					
				}
				break;
			case 102: // wait for dial tone on the out channel
				// If the inbound caller is gone, the seized out channel is hung up and returned
				// before the inbound side is closed.
				if(ch.beginCount==7||ch.beginCount==0)
				{
					cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.callCase = -1;
					if(ch.beginCount==7)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState)+" "+" hangup").toString();
					ch.busyState = 104;
					ch.forState = 1512;
					break;
				}
				// A blacklisted target ends the call with 1513 after both channels are hung up and
				// the out channel is released.
				if(PhoneManager.isCalloutBlackPhone(ch.newNumber))
				{
					cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
						+" "+ch.newNumber+" blackPhone").toString();
					ch.callCase = -1;
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1513;
					logger.debug("callin ip ch=" + ch.channelNo +" "+ch.number+"  result="+ch.forState);
					break;
				}
				// Debug recording of the out channel for external calls only. It fills ivrCode,
				// which keeps state 103 from starting a second recording.
				if(VP.RecForDebugOuter&&ch.hangupCause==0&&ch.ivrCode==null)
				{
					ch.ivrCode = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(ch.callCase), ch.ifMillis, ch.newNumber);
					logger.debug("callout ch=" + ch.channelNo + " RecForDebugOuter filename=" + ch.ivrCode);
					if(ch.ivrCode != null)
						recResult = cUtil.LcRecToFile(ch.callCase, ch.ivrCode, -1, 0, 0, VP.maxRecordTime, 1);
					else
						recResult = 0;
					if(recResult<0)
					{
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
										+" "+cUtil.LcGetLastErr()).toString();
						logger.error("ch=" + ch.channelNo +" ssm recToFile error "+ch.ivrCode+" "+ch.number);
						ch.ivrCode = null;
					}
				}
				// On the first tick that passes the checks above, dialing starts at once.
				// Remote-operator calls dial the channel string from getChsByOper instead of the
				// full phone number.
				String dialPhone = PhoneManager.buildFullPhone(ch.newNumber);
				if(ch.hangupCause==4)
					dialPhone = PhoneManager.getChsByOper(ch.newNumber);
				ch.number = new StringBuffer("dial..."+dialPhone).toString();
				logger.debug("callin ip ch=" + ch.channelNo + " dial..." + dialPhone);
				// A return of 0 means dialing was accepted. The dialing sound plays to the caller
				// while 103 polls the result.
				if(cUtil.LcAutoDial(ch.callCase, dialPhone)==0)
				{
					cUtil.LcPlayIndexString(ch.channelNo,"S_DIALING");
					ch.busyState = 103;
					break;
				}
				ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
					+" "+dialPhone+cUtil.LcGetLastErr()).toString();
				cUtil.LcHangup(ch.callCase);
				if (ch.hangupCause==4)
					channelPool.releaseChannel(ch.callCase, cUtil);
				else
					outChannelPool.releaseChannel(ch.callCase, cUtil);
				ch.callCase = -1;
				cUtil.LcHangup(ch.channelNo);
				ch.valid = true;
				ch.busyState = 104;
				ch.forState = 1514;
				logger.debug("callin ip ch=" + ch.channelNo +" "+ch.number+"  result="+ch.forState);
				break;
			case 109: // play the prompt for the phone number
				if(ch.beginCount==7||ch.beginCount==0)
				{
					if(ch.beginCount==7)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState)+" "+" hangup").toString();
					ch.busyState = 104;
					ch.forState = 1501;
					break;
				}
				else if(ch.beginCount!=3)
					break;
				// Entered only when beginCount is 3; any other live state waits. Setting DTMF
				// stop-play lets the first key cut the prompt short.
				cUtil.LcSetDtmfStopPlay(ch.channelNo,1);
 				cUtil.LcClearRxDtmfBuf(ch.channelNo);
				recResult = cUtil.LcPlayIndexString(ch.channelNo,"S_INPUT_PHONE");
				if(recResult<0)
				{
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState) + " playFile=" + ch.longInfo.getVoiceFile() + cUtil.LcGetLastErr()).toString();
					logger.error("callin ip ch=" +ch.channelNo +" "+ch.number);
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1502;
					break;
				}
				// Playback runs on; state 114 collects digits while it plays.
				ch.busyState = 114;
				break;
			case 114: // collect the dialed phone number
				if(ch.beginCount==7||ch.beginCount==0)
				{
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState)+" "+" hangup").toString();
					cUtil.LcStopPlayIndex(ch.channelNo);
					if(ch.beginCount==7)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1503;
					break;
				}
				else if(ch.beginCount!=3)
					break;
				// The whole DTMF buffer is read each tick. The buffer grows, so the timeout
				// counter restarts whenever the string differs from the last tick's copy in
				// callerId.
				cUtil.LcGetDtmfStr(ch.channelNo, result);
				dtmf = result.getStr1();
				logger.debug("callin ip ch=" +ch.channelNo 
								+" getdtmf=["+dtmf+"]" 
								+" dtmfLen="+(cUtil.LcGetRxDtmfLen(ch.channelNo))
								+" phoneLen="+VP.getPhoneLen);
				if(ch.callerId!=null && !ch.callerId.equals(dtmf))
				{
					logger.debug("callin ip ch=" +ch.channelNo 
									+" set timeoutCnt==0");
					ch.hostId = 0;
				}
				ch.callerId = dtmf;
				// Keeps waiting while fewer than getPhoneLen digits have arrived, no '#' was typed
				// and the timeout count is not reached. ++hostId only runs when the first two
				// hold. For example, a timeout of 10000 with an interval of 500 ends the wait on
				// the 20th unchanged tick.
				if(cUtil.LcGetRxDtmfLen(ch.channelNo)<VP.getPhoneLen
					&&(dtmf==null||dtmf.indexOf("#")==-1)
					&&!(++ch.hostId>=VP.waitAgentInputTimeout/VP.loopInterval))
					break;
				// strip the terminating #
				if(dtmf!=null&&dtmf.indexOf("#")!=-1)
					dtmf = dtmf.substring(0, dtmf.indexOf("#"));
				// Both a timeout with no digits and a lone "#" end here with 1504.
				if(cUtil.LcGetRxDtmfLen(ch.channelNo)<1||dtmf==null||dtmf.length()==0)
				{
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState)+" "+"not input phone").toString();
					logger.debug("callin ip ch=" +ch.channelNo +" "+ch.number);
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1504;
					break;
				}
				// hangupCause is reused as the request type: 4 for a remote operator, 1 for an
				// inner phone and 0 for anything else. Only type 0 is queued to senderServer in
				// 104.
				ch.newNumber=PhoneManager.getNetPhone(dtmf);
				if(PhoneManager.isRemoteOper(dtmf))
					ch.hangupCause = 4;
				else if(PhoneManager.isInnerPhone(dtmf))
					ch.hangupCause = 1;
				else
					ch.hangupCause = 0;
				logger.debug("callin ip ch=" +ch.channelNo + " check phone for "+dtmf+" reqType="+ch.hangupCause);
				if(ch.hangupCause==3)
				{}
				if(ch.hangupCause==1)
				{			
					// Inner calls ring a free agent channel directly, with no out channel. The
					// seized agent in errorCode is freed in 104.
					ch.errorCode = agentPool.getIdleAgent(cUtil, "oper", dtmf, 6,false, dtmf,null);
					if(ch.errorCode<0)
					{
						cUtil.LcHangup(ch.channelNo);
						ch.valid = true;
						ch.busyState = 104;
						ch.forState = 1506;
						logger.debug("callin ip ch=" +ch.channelNo +" no idle agent "+" result="+ch.forState);
						break;
					}
					// A strictly numeric target rings with ch.state (the caller's operator) passed
					// as a string; any other target rings plainly.
					if (false == ComUtil.isNumberStrict(ch.newNumber))
						recResult = cUtil.LcStartRing(ch.errorCode);
					else
						recResult = cUtil.LcStartRingStr(ch.errorCode, ch.state);
					if(recResult<0)
					{
						ch.number = new StringBuffer(" step:"+VC.describeState(ch.busyState)+" " +cUtil.LcGetLastErr()).toString();
						cUtil.LcHangup(ch.channelNo);
						ch.valid = true;
						ch.busyState = 104;
						ch.forState = 1507;
						logger.debug("callin ip ch=" +ch.channelNo +ch.number+"  result="+ch.forState);
						break;
					}
					cUtil.LcPlayIndexString(ch.channelNo,"S_DIALING");
					ch.hostId = 0;
					ch.busyState = 113;				
					break;
				}
				logger.debug("callin ip ch=" +ch.channelNo +" get phone........="+ch.newNumber +"|len=" +dtmf.length());
				// For a remote operator, the agent must be free before an inbound channel is
				// seized for the call. A busy agent leaves callCase at -1 and so fails just below
				// with 1508.
				if(ch.hangupCause==4)
				{
					ch.errorCode = agentPool.getIdleAgent(cUtil, "oper", dtmf, 6,false, dtmf,null);
					if(ch.errorCode<0)
					{
						ch.number = new StringBuffer(" step:"+VC.describeState(ch.busyState)
									+" " +"no idle peer ip agent").toString();
						logger.debug("callin ip ch=" +ch.channelNo +ch.number+" result=1507");
						ch.callCase = -1;
					}
					else
						ch.callCase = channelPool.seizeIdleChannel(2, cUtil);
				}
				else
				{
					// External calls take any idle out channel of the "default" group.
					ch.callCase = outChannelPool.getIdleChannel("default", 2, cUtil, "");
				}
				if(ch.callCase<0)
				{
					ch.number = new StringBuffer(" step:"
						+VC.describeState(ch.busyState)+" " +"no idle out channel").toString();
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1508;
					logger.debug("callin ip ch=" +ch.channelNo +" "+ch.number+"  result="+ch.forState);
					break;
				}
				// Picking up the out channel precedes dialing, which state 102 does on the next
				// tick.
				cUtil.LcPickup(ch.callCase);
				ch.busyState = 102;
				logger.debug("callin ip ch=" +ch.channelNo +" will enter WAIT_DIAL_TONE ");
				break;
			case 103: // wait for the dial result
				// The caller hung up while dialing: the pending reason is only logged before both
				// channels are released.
				if(ch.beginCount==7||ch.beginCount==0)
				{
					int reason = cUtil.LcGetPendingReason(ch.channelNo);
					logger.debug("callin ip ch=" + ch.channelNo + "  hangup reason=" + reason);
					cUtil.LcStopPlayIndex(ch.channelNo);
					cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.callCase = -1;
					if(ch.beginCount==7)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1515;
					break;
				}
				// The far side dropped while dialing. The out channel is hung up only on 7, but it
				// is released either way and the caller is always hung up.
				if(ch.durationCount==7||ch.durationCount==0)
				{
					int reason = cUtil.LcGetPendingReason(ch.callCase);
					logger.debug("callin ip ch=" + ch.channelNo + " ouerline hangup reason=" + reason);
					cUtil.LcStopPlayIndex(ch.channelNo);
					if(ch.durationCount==7)
						cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.callCase = -1;
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1516;
					break;
				}
				// number gets the text of the dial result, so each later exit reports it unless it
				// is overwritten.
				int dialResult = cUtil.LcChkAutoDial(ch.callCase);
				logger.debug("callin ip ch=" + ch.channelNo + " dial " + ch.newNumber + " state="
						+ dialResult + " " + VC.describeAutoDialResult(dialResult) + " phone=" + ch.newNumber);
				ch.number = VC.describeAutoDialResult(dialResult);
				// Results 7, 8 and 9 connect the call; 1 and 2 keep polling on later ticks; any
				// other value fails with 1517.
				if(dialResult==7
					||dialResult==8
					||dialResult==9)
				{
					cUtil.LcStopPlayIndex(ch.channelNo);
					// Recording starts on connect only for external calls that have no recording
					// yet, so a file started at pickup or by debug recording in 102 is kept
					// instead.
					if(ch.ivrCode==null&&ch.hangupCause==0
						&&(VP.recMode==1||VP.recMode==2)
						&&!LicenseInfo.hasDemo()&&!LicenseInfo.hasFull()
						&&!VP.isIgnoreAgent(ch.state)
						&&!VP.isIgnoreCh(String.valueOf(ch.channelNo))
						&&!VP.isIgnoreCh(String.valueOf(ch.callCase))
						&&!PhoneManager.isIgnorePhone(ch.newNumber)
						&&WorkTimeChecker.isRecordTime(ch.ifMillis))
					{
						ch.ivrCode = VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(ch.channelNo), ch.ifMillis, ch.newNumber);
						logger.debug("callin ip ch=" + ch.channelNo + " begin recording... file=" + ch.ivrCode);
						if(ch.ivrCode != null)
							recResult = cUtil.LcRecToFile(ch.channelNo, ch.ivrCode, -1, 0, 0, VP.maxRecordTime, 1);
						else
							recResult = 0;
						if(recResult<0)
						{
							ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
											+" "+cUtil.LcGetLastErr()).toString();
							logger.error("callout ip ch=" + ch.channelNo +" ssm recToFile error "+ch.ivrCode+" "+ch.number);
							ch.ivrCode = null;
						}
					}
					// Bridges the caller and the out channel. hostId and the DTMF buffer are reset
					// for the talking state.
					recResult=cUtil.LcTalkWithEx(ch.channelNo, VP.talkVolume, ch.callCase, VP.talkVolume);
					ch.hostId=0;
					cUtil.LcClearRxDtmfBuf(ch.channelNo);
					ch.busyState = 112;
				}
				// states 1 and 2 keep waiting
				else if(dialResult!=2&&dialResult!=1)
				{
					cUtil.LcStopPlayIndex(ch.channelNo);
					cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.callCase = -1;
					cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1517;
					ch.number = new StringBuffer("dail failed. state="+dialResult).toString();
					logger.debug("callin ip ch=" + ch.channelNo +" "+ch.number+"  result="+ch.forState);
				}
				break;
			case 113: // wait for the agent to pick up
				// The caller left while the agent was ringing, so the ring on errorCode stops with
				// result 1510.
				if(ch.beginCount==7||ch.beginCount==0)
				{
					cUtil.LcStopPlayIndex(ch.channelNo);
					cUtil.LcStopRing(ch.errorCode);
					if(ch.beginCount==7)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.number = new StringBuffer("step:"
						+VC.describeState(ch.busyState)+" "+" hangup").toString();
					ch.busyState = 104;
					ch.forState = 1510;
				}
				else if(ch.transferTarget ==1)// agent off hook
				{
					// Agent off hook: stop the dialing sound and the ring, then bridge the caller
					// straight to the agent channel.
					cUtil.LcStopPlayIndex(ch.channelNo);
					cUtil.LcStopRing(ch.errorCode);
					cUtil.LcTalkWithEx(ch.channelNo, VP.talkVolume, ch.errorCode, VP.talkVolume);
					ch.hostId = 0;
					ch.busyState = 112;
				}
				else
				{
					// Counts ticks without pickup. For example, a timeout of 30000 with an
					// interval of 500 gives up on the 61st tick.
					ch.hostId++;
					if(ch.hostId>VP.waitAgentPickUpTimeout/VP.loopInterval)
					{
						cUtil.LcStopPlayIndex(ch.channelNo);
						cUtil.LcStopRing(ch.errorCode);
						cUtil.LcHangup(ch.channelNo);
						ch.valid = true;
						ch.busyState = 104;
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
							+" " +"no peer agent pickup").toString();
						ch.forState = 1511;
						logger.debug("callin ip ch=" +ch.channelNo +" "+ch.number+"  result="+ch.forState);
					}
				}
				break;
			case 112: // talking
				// Out-channel calls end when either side's state is 7 or 0. A side already at 0 is
				// not hung up again, but the out channel is always released.
				if(ch.callCase>=0&&(ch.durationCount==7||ch.durationCount==0||
					ch.beginCount==7||ch.beginCount==0))
				{
					if (ch.durationCount==7)
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
							+" " +"outer hangup").toString();
					else
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)+" " +" hangup").toString();
					cUtil.LcStopTalkWith(ch.channelNo, ch.callCase);
					if(ch.durationCount!=0&&ch.durationCount!=-1)
						cUtil.LcHangup(ch.callCase);
					if (ch.hangupCause==4)
						channelPool.releaseChannel(ch.callCase, cUtil);
					else
						outChannelPool.releaseChannel(ch.callCase, cUtil);
					ch.callCase = -1;
					if(ch.beginCount!=0&&ch.beginCount!=-1)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1520;
					logger.debug("callin ip ch=" +ch.channelNo +" "+ch.number+" result="+ch.forState);					
				}
				else if(ch.errorCode>=0&&ch.errorCode<500&&(ch.transferTarget ==0||
					ch.beginCount==7||ch.beginCount==0))
				{
					// Agent calls end when the agent goes on hook or the caller leaves. In the
					// second case a tone is sent to the agent channel before the bridge is broken.
					if (ch.transferTarget ==0)
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
							+" " +"agent hangup").toString();
					else
					{
						cUtil.LcSendTone(ch.errorCode, 1);
						ch.number = new StringBuffer("step:"+VC.describeState(ch.busyState)
							+" " +"hangup").toString();
					}
					cUtil.LcStopTalkWith(ch.channelNo, ch.errorCode);
					if(ch.beginCount!=0&&ch.beginCount!=-1)
						cUtil.LcHangup(ch.channelNo);
					ch.valid = true;
					ch.busyState = 104;
					ch.forState = 1521;
					logger.debug("callin ip ch=" +ch.channelNo +" "+ch.number+" result="+ch.forState);
					break;
				}	
				else if(ch.ivrCode != null)
				{
					// While talking, flags is 3 when a recording is running and 1 when not; state
					// 104 lowers 3 to 1 if it discards the file.
					ch.flags = 3;
					break;
				}
				else
				{
					ch.flags = 1;
				}
				break;			
			case 104: // finish the call
				// Each transition into 104 in this class sets valid first. A false value means the
				// inbound line has not been hung up, so it is hung up here.
				if(!ch.valid) 
				{
					cUtil.LcHangup(ch.channelNo);
					logger.debug("callin ip ch=" + ch.channelNo + " callin end hangup " + 
								ch.newNumber + " " + ch.channelNo + " err=" + cUtil.LcGetLastErr());
				}
				// errorCode is only released when an agent was actually seized; it stays negative
				// otherwise. The IP caller's own agent, if it was occupied at pickup, is released
				// separately below.
				if (ch.errorCode>=0)
					agentPool.setIdle(ch.errorCode, cUtil);
				// Recording length is measured from pickup in state 0. For example, with
				// leastRecordTime 5, a call shorter than 5000 ms has its file deleted.
				ch.voidMillis = new java.util.Date().getTime();
				if(ch.ivrCode != null)
				{
					cUtil.LcStopRecToFile(ch.channelNo);
					// The file is also dropped for ignored agents or for an ignored channel
					// matching errorCode, unless flags is 2.
					if( (ch.voidMillis-ch.ifMillis < VP.leastRecordTime*1000 ||  
						VP.isIgnoreAgent(ch.state)||
						VP.isIgnoreCh(String.valueOf(ch.errorCode))
						)&&
						ch.flags!=2)
					{
						ComUtil.delFile(ch.ivrCode);
						ch.ivrCode = null;
						if (ch.flags == 3)
							ch.flags = 1;
						else
							ch.flags = 0;
					}
				}
				// The IP caller number is prefixed to the status text so the queued record shows
				// who called.
				ch.number = new StringBuffer("ipCaller=" + ch.internalState + " " + ch.number).toString();
				// Only external calls (type 0) are reported. Inner and remote-operator calls end
				// here without a record.
				if(ch.hangupCause==0)
				{
					senderServer.enqueueCallplusinIP(ch.copy());
				}
				logger.debug("callin ip ch=" +ch.channelNo +" callinCust after stop rec..,ch=" + ch.channelNo
							+" result="+ch.forState +" reqType="+ch.hangupCause);
				// Frees the caller's own agent taken by pickCh in state 0; it stays at -1 when
				// pickCh failed.
				if (ch.internalState>=0)
					agentPool.setIdle(ch.internalState, cUtil);
				// The channel is cleared and returned to state 0 to wait for the next ring.
				ch.clear();
				ch.busyState = 0;
				break;
			default:
				break;
			}
		}
	}
}
