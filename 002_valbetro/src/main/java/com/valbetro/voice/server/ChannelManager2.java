/*
 * Keeps a list of CallSession objects, one per channel number, and answers lookup, counting,
 * channel-allocation and task-queueing requests against it under the instance monitor. Allocation
 * starts at getIdleChannel or getIdleChannelWithRule, which use VP.calloutChRule to pick
 * getIdleChannelByRule or getIdleChannelSequence. Both narrow the candidates through
 * LineOperRouter line lists and fall back to pickIdleChannel. A channel that is handed out gets
 * loopCount set to the caller's mode, and releaseChannel later calls reset on it. The queueTask
 * methods find a busy session and write taskId and caseName only while taskId is -1, so a session
 * holds one pending task at a time. Channel state and line voltage come from the CUtil the caller
 * passes in, while hangups use the static cUtil fetched by the constructor.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.LineOperRouter;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps one CallSession per channel number (its type field). tempCh and curCh are shared scratch
 * fields, so a value in them only holds while this instance's monitor is held.
 */
public class ChannelManager2 {

	/**
	 * Raw list of CallSession. Its order is the order getChannel indexes by and the order every
	 * scan and allocation walks.
	 */
	ArrayList channels;
	CallSession tempCh = null;
	CallSession curCh = null;
	/**
	 * Static, so every instance shares it. It is set only when both LicenseInfo checks pass, so a
	 * later instance whose checks fail keeps any value an earlier instance set. hangupChannel and
	 * hangupDetectedIdle call through it.
	 */
	static CUtil cUtil = null;
	static Logger log = Logger.getLogger(ChannelManager2.class.getName());
	public ChannelManager2() {
		super();
		channels = new ArrayList();
		if (LicenseInfo.hasAnyCallType()) {
			if (LicenseInfo.isNotInitial()) {
				cUtil = CUtilFactory.getInstance();
			}
		}
	}

	/**
	 * A session whose type matches an existing entry takes over that slot, so existing indexes
	 * stay stable. Example: types [1,2]; putting type 2 replaces index 1, and putting type 5
	 * appends it at index 2.
	 */
	public synchronized void putChannel(CallSession channel) {
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if (tempCh.type == channel.type) {
				channels.set(i, channel);
				return;
			}
		}
		channels.add(channel);
	}

	public synchronized int channelCount() {
		return channels.size();
	}

	/**
	 * Takes a list index, not a channel number. An index outside the list throws
	 * IndexOutOfBoundsException instead of returning null.
	 */
	public synchronized CallSession getChannel(int i) {
		return (CallSession) channels.get(i);
	}

	/**
	 * Returns the first session whose type equals ch, or null if none matches. occupyChannel,
	 * getIdleChannelSequence and releaseChannel resolve channel numbers through this.
	 */
	public synchronized CallSession findChannel(int ch) {
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			
			if ( tempCh.type == ch ) {
				return tempCh;
			}
		}
		return null;
	}

	/**
	 * Returns false as soon as another channel with loopCount 1 or 3 and dialCount 119 or 120 has
	 * a strictly smaller lastActive than checkCh. Example: checkCh.lastActive=500 and another
	 * channel at 300 with loopCount 3 and dialCount 120 gives false. An equal lastActive does not
	 * block.
	 */
	public synchronized boolean allowsCallout(CallSession checkCh) {
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.loopCount != 0)
					&& (tempCh.loopCount == 3 || tempCh.loopCount == 1)
					&& (tempCh.dialCount == 120 || tempCh.dialCount == 119)
					&& (tempCh.type != checkCh.type)
					&& (tempCh.lastActive < checkCh.lastActive)
				) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same test as allowsCallout, but only against channels with the same waitType and extra,
	 * compared ignoring case. A null on either side never matches.
	 */
	public synchronized boolean allowsSameTarget(CallSession checkCh) {
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.loopCount != 0)
					&& (tempCh.loopCount == 3 || tempCh.loopCount == 1)
					&& (tempCh.dialCount == 120 || tempCh.dialCount == 119)
					&& (tempCh.type != checkCh.type)
					&& (checkCh.waitType!=null && tempCh.waitType!=null && checkCh.extra!=null && tempCh.extra != null && checkCh.waitType.equalsIgnoreCase(tempCh.waitType) && checkCh.extra.equalsIgnoreCase(tempCh.extra))
					&& (tempCh.lastActive < checkCh.lastActive)
				) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses the same conditions as allowsSameTarget but counts every match, so allowsSameTarget
	 * returns false exactly when this returns more than zero.
	 */
	public synchronized int countSameTarget(CallSession checkCh) {
		int count=0;
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.loopCount != 0)
					&& (tempCh.loopCount == 3 || tempCh.loopCount == 1)
					&& (tempCh.dialCount == 120 || tempCh.dialCount == 119)
					&& (tempCh.type != checkCh.type)
					&& (checkCh.waitType!=null && tempCh.waitType!=null && checkCh.extra!=null && tempCh.extra != null && checkCh.waitType.equalsIgnoreCase(tempCh.waitType) && checkCh.extra.equalsIgnoreCase(tempCh.extra))
					&& (tempCh.lastActive < checkCh.lastActive)
				) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Looks only at dialCount 119 or 120 and ignores loopCount.
	 */
	public synchronized int countIncoming() {
		int count = 0;
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.dialCount == 120 || tempCh.dialCount == 119)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every session with loopCount 0, including types of 500 or more that the pick methods
	 * skip.
	 */
	public synchronized int countIdle() {
		int count = 0;
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if (tempCh.loopCount == 0)
				count++;
		}
		return count;
	}

	public synchronized int countSpecial() {
		int count = 0;
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if (tempCh.loopCount == 8)
				count++;
		}
		return count;
	}

	/**
	 * A null oph or dnis gives 0. oph is matched against waitType and dnis against extra, ignoring
	 * case. A null waitType or extra on a session makes equalsIgnoreCase false, so that session is
	 * not counted.
	 */
	public synchronized int countByNumbers(String oph, String dnis) {
		int count = 0;
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.dialCount == 120 || tempCh.dialCount == 119)
					&& (oph != null && dnis != null)
					&& (oph.equalsIgnoreCase(tempCh.waitType) && dnis
							.equalsIgnoreCase(tempCh.extra))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns a new list, but its elements are the live CallSession objects held here.
	 */
	public synchronized ArrayList getIncomingChannels() {
		ArrayList al = new ArrayList();
		for (int i = 0; i < channels.size(); i++) {
			tempCh = (CallSession) channels.get(i);
			if ((tempCh.dialCount == 120 || tempCh.dialCount == 119)) {
				al.add(tempCh);
			}
		}
		return al;
	}

	/**
	 * Takes the first session in list order that has loopCount 0, a type below 500 and channel
	 * state 0, and that either has VP.ctype 3 or nonzero line voltage. A nonzero state only skips
	 * that channel. Recording lastIdleCh here also steers the next round-robin pick.
	 */
	private synchronized int pickIdleChannelSeq(int mode, CUtil mycUtil)
			throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0 && curCh.type < 500) {
				if (mycUtil.LcGetChState(curCh.type) != 0){
					log.debug("ch still not hangup!ch="+curCh.type+" state="+mycUtil.LcGetChState(curCh.type)+" will look for next ch");
				} else {
					if (VP.ctype == 3 ||  mycUtil.LcGetLineVoltage(curCh.type)!=0){
						curCh.loopCount = mode;
						lastIdleCh = curCh.type;
						return curCh.type;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Shared state for pickIdleChannelRound. okCh is scratch; lastIdleCh persists between calls
	 * and is also written by pickIdleChannelSeq.
	 */
	CallSession okCh = null;
	int lastIdleCh = -1;
	
	// Prefers an idle channel other than the one handed out last time
	private synchronized int pickIdleChannelRound(int mode, CUtil mycUtil)
			throws Exception {
		// Cleared so that a candidate left over from an earlier call can never be returned.
		okCh = null;
		log.debug(" lastIdleCh="+lastIdleCh);
		for (int i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0 && curCh.type < 500) {
				if (mycUtil.LcGetChState(curCh.type) != 0){
					log.debug("ch still not hangup!ch="+curCh.type+" state="+mycUtil.LcGetChState(curCh.type)+" will look for next ch");
				} else {
					if (VP.ctype == 3 || mycUtil.LcGetLineVoltage(curCh.type)!=0){
						okCh = curCh;
						log.debug("set okcH="+ okCh.type);
						if ( lastIdleCh!=curCh.type ){
							curCh.loopCount = mode;
							lastIdleCh = curCh.type; 
							log.debug("return idleCh="+ curCh.type);
							return curCh.type;
						}
					}
				}
			}
		}
		// Reached only when every eligible channel equals lastIdleCh, so the repeat is allowed.
		// Example: eligible channels 3 and 5 with lastIdleCh=3 returns 5 inside the loop. If 3 is
		// the only eligible channel, the loop leaves okCh=3 and 3 is returned here.
		if ( okCh == null ){
			return -1;
		} else {
			lastIdleCh = okCh.type;
			log.debug("return okCh="+ okCh.type);
			okCh.loopCount = mode;
			return okCh.type;
		}
		
	}

	/**
	 * calloutChRule 1 takes the first eligible channel; any other value rotates away from the last
	 * one handed out.
	 */
	private synchronized int pickIdleChannel(int mode, CUtil mycUtil)
			throws Exception {
		if (VP.calloutChRule == 1) {
			return pickIdleChannelSeq(mode, mycUtil);
		} else {
			return pickIdleChannelRound(mode, mycUtil);
		}
	}

	/**
	 * Only the first session with loopCount 0 is examined. State 0 or 7 claims it. Any other state
	 * returns -1 without trying later sessions. Type and voltage are not checked here.
	 */
	private synchronized int getIdleChannelStrict(int mode, CUtil mycUtil)
			throws Exception {
		int state = 0;
		for (int i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0) {
				state = mycUtil.LcGetChState(curCh.type);
				log.debug("getIdleCh ch=" + curCh.type + " inUse="
						+ curCh.loopCount + "\u3000state=" + state);

				if (state == 7 || state == 0) {
					curCh.loopCount = mode;
					return curCh.type;
				} else {
					log.info("ch still not hangup!ch=" + curCh.type + " state="
							+ mycUtil.LcGetChState(curCh.type));
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns -1 in four cases: ch is unknown, ch is already in use, its state is nonzero, or its
	 * line voltage is 0 while VP.ctype is not 3. Unlike the pick methods, it does not reject types
	 * of 500 or more.
	 */
	public synchronized int occupyChannel(int ch, int mode, CUtil mycUtil)
			throws Exception {
		CallSession c = findChannel(ch);
		if ( c == null) return -1;
		if (c.loopCount == 0) {
			if (mycUtil.LcGetChState(c.type) != 0){
				log.debug("ch still not hangup!ch="+c.type+" state="+mycUtil.LcGetChState(c.type)+" will look for next ch");
				return -1;
			} else {
				if (VP.ctype == 3 || mycUtil.LcGetLineVoltage(c.type)!=0){
					c.loopCount = mode;
					return c.type;
				} else {
					log.error("通道="+c.type+" 电压为0，可能电话线没插");
					return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Allowed when line routing is off, when no lines are configured for faxout, or when ch is in
	 * the list. List elements are cast to Integer.
	 */
	public synchronized boolean isFaxOutAllowed( int ch ) throws Exception{
		if (!VP.useLineOper){
			return true;
		}
		ArrayList al = LineOperRouter.getLinesForOper("faxout");
		int size = al.size();
		if ( size==0 ) return true;
		for (int i=0; i<size; i++){
			if ( ((Integer)al.get(i)).intValue()==ch ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rule as isFaxOutAllowed, using the callback line list.
	 */
	public synchronized boolean isCallbackAllowed( final int ch ) throws Exception{
		if (!VP.useLineOper){
			return true;
		}
		ArrayList al = LineOperRouter.getLinesForOper("callback");
		int size = al.size();
		if ( size==0 ) return true;
		for (int i=0; i<size; i++){
			if ( ((Integer)al.get(i)).intValue()==ch ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rule as isFaxOutAllowed, using the calloutb line list.
	 */
	public synchronized boolean isCalloutBAllowed( int ch ) throws Exception{
		if (!VP.useLineOper){
			return true;
		}
		ArrayList al = LineOperRouter.getLinesForOper("calloutb");
		int size = al.size();
		if ( size==0 ) return true;
		for (int i=0; i<size; i++){
			if ( ((Integer)al.get(i)).intValue()==ch ){
				return true;
			}
		}
		return false;
	}
	/**
	 * Lookup order: the fm list, then the prefix list for zj, then oper, then callauto when mode
	 * is 4, then callout when mode is 2. The first non-empty list wins, and usedType only feeds
	 * the log. Listed channels are tried in list order through occupyChannel. If every one fails,
	 * the result is -1 with no fallback to pickIdleChannel. Example: fm null, zj blank, oper gives
	 * [4,6], and 4 is busy, so 6 is returned.
	 */
	public synchronized int getIdleChannelByRule(String oper, int mode, CUtil mycUtil,String zj, String fm)
 		throws Exception {
		if (!VP.useLineOper){
			return pickIdleChannel(mode, mycUtil);
		}
		ArrayList al = new ArrayList();
		int size = 0;
		int usedType = -1;
		log.debug("getIdleCh  oper=" + oper + " mode=" + mode + " phone="
				+ zj + " rule=" + fm);
		if (fm != null) {
			al = LineOperRouter.getLinesForOper(fm);
			size = al.size();
			if (size > 0) {
				usedType = 1;
			}
		}
		if (size == 0) {
			// trim() means a zj of only spaces skips the prefix lookup instead of querying with
			// it.
			if (zj != null && zj.trim().length() > 0) {
				al = LineOperRouter.getLinesForPrefix(zj);
				size = al.size();
				if (size > 0) {
					usedType = 2;
				}
			}
		}
		if (size == 0) {
			al = LineOperRouter.getLinesForOper(oper);
			size = al.size();
			if (size > 0) {
				usedType = 3;
			}
		}
		if (size == 0 && mode == 4) {
			al = LineOperRouter.getLinesForOper("callauto");
			size = al.size();
			if (size > 0) {
				usedType = 4;
			}
		}
		if (size == 0&& mode == 2) {
			al = LineOperRouter.getLinesForOper("callout");
			size = al.size();
			if (size > 0) {
				usedType = 5;
			}
		}
		
		
		log.debug("getIdleCh size=" + size + " al=" + al + " use type=" + usedType+" smallestCh");
		// Only a fully empty lookup falls back to unrestricted picking. A non-empty list limits
		// the choice to its channels.
		if (size == 0) {
			return pickIdleChannel(mode, mycUtil);
		}

		for (int i = 0; i < size; i++) {
			int t = ((Integer) al.get(i)).intValue();
			if (occupyChannel(t, mode, mycUtil) >= 0) {
				return t;
			}
		}
		return -1;
	}

	/**
	 * Round-robin state for getIdleChannelSequence, kept apart from okCh and lastIdleCh, so the
	 * two allocation paths rotate independently.
	 */
	CallSession okCh2 = null;
	int lastIdleCh2 = -1;
	
	public synchronized int getIdleChannelSequence(String oper, int mode, CUtil mycUtil,String zj, String fm)
			throws Exception {
		if (!VP.useLineOper){
			return pickIdleChannel(mode, mycUtil);
		}
		ArrayList al = new ArrayList();
		int size = 0;
		int usedType = -1;
		log.debug("getIdleCh  oper=" + oper + " mode=" + mode + " phone="
				+ zj + " rule=" + fm);
		if (fm != null) {
			al = LineOperRouter.getLinesForOper(fm);
			size = al.size();
			if (size > 0) {
				usedType = 1;
			}
		}
		if (size == 0) {
			if (zj != null && zj.trim().length() > 0) {
				al = LineOperRouter.getLinesForPrefix(zj);
				size = al.size();
				if (size > 0) {
					usedType = 2;
				}
			}
		}
		if (size == 0) {
			al = LineOperRouter.getLinesForOper(oper);
			size = al.size();
			if (size > 0) {
				usedType = 3;
			}
		}
		if (size == 0 && mode == 4) {
			al = LineOperRouter.getLinesForOper("callauto");
			size = al.size();
			if (size > 0) {
				usedType = 4;
			}
		}
		if (size == 0&& mode == 2) {
			al = LineOperRouter.getLinesForOper("callout");
			size = al.size();
			if (size > 0) {
				usedType = 5;
			}
		}
		
		
		log.debug("getIdleCh size=" + size + " al=" + al + " use type=" + usedType+" sequence");
		if (size == 0) {
			return pickIdleChannel(mode, mycUtil);
		}
		// The list lookup matches getIdleChannelByRule; selection differs. Unknown, busy and
		// type-500-or-more channels are skipped. A nonzero c.mode also passes the voltage test. A
		// channel other than lastIdleCh2 is preferred. Example: list [2,5], both free,
		// lastIdleCh2=2 returns 5; the next call then returns 2.
		okCh2 = null;
		for (int i = 0; i < size; i++) {
			CallSession c = findChannel(((Integer) al.get(i)).intValue());
			if ( c==null || c.loopCount != 0 || c.type>=500) continue;
			if (mycUtil.LcGetChState(c.type) != 0){
				log.debug("ch still not hangup!ch="+c.type+" state="+mycUtil.LcGetChState(c.type)+" will look for next ch");
			} else {
				if (VP.ctype == 3 || c.mode!=0||mycUtil.LcGetLineVoltage(c.type)!=0){
					okCh2 = c;
					log.debug("set okcH2="+c.type );
					if ( lastIdleCh2!=c.type ){
						c.loopCount = mode;
						lastIdleCh2 = c.type;
						log.debug("return idleCh2="+ c.type  );
						return c.type;
					}
				}
			}
		}
		// Same fallback as pickIdleChannelRound: the previous channel is reused only when it is
		// the sole eligible one.
		if ( okCh2 == null ){
			return -1;
		} else {
			lastIdleCh2 = okCh2.type;
			log.debug("return okCh2="+ okCh2.type);
			okCh2.loopCount = mode;
			return okCh2.type;
		}
	}
	
	/**
	 * Passes fm as null, so the rule lookup begins with the zj prefix list.
	 */
	public synchronized int getIdleChannel(String oper, int mode, CUtil mycUtil,String zj)
			throws Exception {
		if (VP.calloutChRule==1){
			return getIdleChannelByRule(oper,  mode,  mycUtil,zj, null);
		} else {
			return getIdleChannelSequence(oper,  mode, mycUtil, zj, null);
		}
	}

	public synchronized int getIdleChannelWithRule(String oper, int mode,
			CUtil mycUtil,String zj, String fm) throws Exception {
		if (VP.calloutChRule==1){
			return getIdleChannelByRule(oper,  mode,  mycUtil,zj, fm);
		} else {
			return getIdleChannelSequence(oper,  mode, mycUtil, zj, fm);
		}
	}

	
	/**
	 * Returns -1 for an unknown channel. A channel that is already idle is logged, and the release
	 * still goes ahead. loopCount is cleared here only when the state is neither 0 nor 7. reset()
	 * runs in both cases. Releasing the channel in VP.trunkCh also marks TrunkManager ready with
	 * no trunked channel.
	 */
	public synchronized int releaseChannel(int ch, CUtil mycUtil) throws Exception {
		// findChannel itself overwrites tempCh, but curCh is assigned from its return value, so it
		// refers to the session being released.
		curCh = findChannel(ch);
		if ( curCh==null) return -1;
		if (curCh.loopCount == 0) {
			log.info("confused state! idle ch=" + ch + " "
					+ mycUtil.LcGetChState(ch));
		}
		int state = mycUtil.LcGetChState(curCh.type);

		if (state == 7 || state == 0) {

		} else {
			log.info("ch still not hangup!ch=" + ch);
			curCh.loopCount = 0;
		}
		curCh.reset();
		if (VP.trunkCh == curCh.type) {
			TrunkManager.ready = true;
			TrunkManager.trunkedChannel = -1;
			log.debug("setIdleCh,mainch callin,reset TrunkManager!");
		}
		return 0;
	}

	/**
	 * A B of "*" goes to prePickupUnknown. Otherwise the text after the first '*' is looked up as
	 * an operator; with no '*', indexOf gives -1, so the whole string is used. Example: "8*201"
	 * looks up "201". A channel outside 0..499 gives -1. No matching session gives -2.
	 */
	public synchronized int bindCallin(int newAgentCh, String B)
			throws Exception {
		if (B.equals("*")) {
			return prePickupUnknown(newAgentCh);
		}
		String s = B;
		int os = PhoneManager.getChByOper(s.substring(s.indexOf("*")+1));
		int type = -1;
		if ( os<0 || os>=500){
			return -1;
		}
		
		boolean foundUnoccupied = false;
		// Matches a session with loopCount 1 or 3, dialCount 113, resultCode equal to the operator
		// channel, and elseIndex -1. The last condition stops two agents from binding the same
		// session.
		for (int i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount != 1&&curCh.loopCount != 3)
				continue;
			if (curCh.dialCount == 113) {
				if (curCh.resultCode == os&&curCh.elseIndex==-1) {
					
					foundUnoccupied = true;// 找到空闲被叫过的
					type = curCh.type;
					break;
				} 
			}
		}
		if (!foundUnoccupied) {
			// 如果监听的中继线没有在被叫，返回错误
			return -2;
		}
		// curCh still refers to the matched session because the loop broke on it. elseIndex
		// records the binding agent.
		curCh.elseIndex = newAgentCh;
		return type;
	}

	/**
	 * Among unbound sessions with loopCount 1 or 3, dialCount 113 and resultCode below 500, the
	 * one with the largest interval wins. maxRing starts at -1, so an interval of 0 still
	 * qualifies. The strict > keeps the earliest on ties: intervals 3, 7, 7 pick the second
	 * session. Returns -1 when none qualifies.
	 */
	public synchronized int prePickupUnknown(int newAgentCh)
			throws Exception {
		short maxRing = -1;
		CallSession c = null;
		for (int i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount != 1&&curCh.loopCount != 3)
				continue;
			if (curCh.dialCount == 113 && curCh.elseIndex==-1 ) {
				if ( curCh.resultCode<500){
					if ( curCh.interval >maxRing){
						log.debug("callin prePickupUnknow newAgentCh="+newAgentCh+" maxRing="+maxRing+" Ch="+curCh.type+" ring_time="+curCh.interval);
						maxRing = curCh.interval;
						c = curCh;
					}	
				}
			}
		}
		if (c!=null) {
			c.elseIndex = newAgentCh;
			return c.type;
		}
		return -1;
	}

	/**
	 * The loop counter lives outside the loop so that i at the list size means no break happened.
	 * The search matches a session with loopCount 1, 3 or 8, dialCount 112 and resultCode ch. A
	 * session that already has a task (taskId not -1) is refused with -1.
	 */
	public synchronized int queueTask4(int ch, String caseName) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}			
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 4;
		curCh.caseName = caseName;
		return 0;
	}

	/**
	 * Same search and single-task rule as queueTask4; it also stores outcaller in loops.
	 */
	public synchronized int queueTask5(int ch, String caseName, int outcaller)
			throws Exception {
		log.debug("agentCH=" + ch+" outch="+outcaller);
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			log.debug("ch=" + curCh.type + " use=" + curCh.loopCount + " step="
					+ curCh.dialCount + " agentCh=" + curCh.resultCode);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 5;
		curCh.caseName = caseName;
		curCh.loops = outcaller;
		return 0;
	}

	/**
	 * Matches on dialCount 127 instead of 112 and sets no caseName.
	 */
	public synchronized int queueTask6(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 127 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 6;
		return 0;
	}

	/**
	 * Same search as queueTask6, writing taskId 7.
	 */
	public synchronized int queueTask7(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 127 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 7;
		return 0;
	}
	
	/**
	 * Same search as queueTask6, writing taskId 17.
	 */
	public synchronized int queueTask17(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 127 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 17;
		return 0;
	}

	/**
	 * Same search as queueTask4, writing taskId 2.
	 */
	public synchronized int queueTask2(int ch, String caseName)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 2;
		curCh.caseName = caseName;
		return 0;
	}

	/**
	 * Uses the same search as queueTask4. The session's request is created if missing and filled
	 * with the channel, caller id, start time and TTS text before the task is set. waitHangup
	 * selects taskId 10 or 13, each with its own fixed caseName.
	 */
	public synchronized int queueTts(int ch, String tts, boolean waitHangup) throws Exception{
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if ( curCh.request==null ) curCh.request = new CRequest();
		curCh.request.setParameter("_ch_", String.valueOf(curCh.type));
		curCh.request.setParameter("_phone_", curCh.callerId);
		curCh.request.setParameter("_startTime_", String.valueOf(curCh.createTime));
		curCh.request.setParameter("TTS",tts);
		if ( waitHangup ){
			curCh.taskId = 10;
			curCh.caseName = "_F_TTS_AGENTWAIT_";		
		} else {
			curCh.taskId = 13;
			curCh.caseName = "_F_TTS_AGENTNOWAIT_";
		}
		return 0;
	}
	
	/**
	 * Fills the same request parameters as queueTts. file becomes caseName either way; waitHangup
	 * selects taskId 11 or 12. _para_ is written only for a non-null para.
	 */
	public synchronized int queueAgentPara(int ch, String file, boolean waitHangup, String para) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if ( curCh.request==null ) curCh.request = new CRequest();
		curCh.request.setParameter("_ch_", String.valueOf(curCh.type));
		curCh.request.setParameter("_phone_", curCh.callerId);
		curCh.request.setParameter("_startTime_", String.valueOf(curCh.createTime));
		if ( waitHangup ){
			curCh.taskId = 11;
			curCh.caseName = file;
			
			if ( para!=null ) curCh.request.setParameter("_para_", para);
		} else {
			curCh.taskId = 12;
			curCh.caseName = file;
			if ( para!=null ) curCh.request.setParameter("_para_", para);
		}
		return 0;
	}
	
	/**
	 * Same search as queueTask4, writing taskId 14.
	 */
	public synchronized int queueTask14(int ch, String caseName)
	throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.resultCode == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		curCh.taskId = 14;
		curCh.caseName = caseName;
		return 0;
	}
	
	/**
	 * Matches on the session's own type rather than resultCode. It also requires volume to equal
	 * the session's volume: a null argument fails the check, while a null volume on the session
	 * throws.
	 */
	public synchronized int queueTask1Checked(int ch, String file, String volume) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.type == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if (!curCh.volume.equals(volume)){
			 return -1;
		}
		curCh.taskId = 1;
		curCh.caseName = file;
		return 0;
	}
	
	/**
	 * Same checks as queueTask1Checked, writing taskId 8 with file as caseName.
	 */
	public synchronized int queueTask8Checked(int ch, String file, String volume) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.type == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if (!curCh.volume.equals(volume)){
			 return -1;
		}
		curCh.taskId = 8;
		curCh.caseName = file;
		return 0;
	}
	
	/**
	 * Same checks as queueTask1Checked, writing taskId 9 with no caseName.
	 */
	public synchronized int queueTask9Checked(int ch, String volume) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.type == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if (!curCh.volume.equals(volume)){
			 return -1;
		}
		curCh.taskId = 9;
		return 0;
	}
	
	/**
	 * Same checks as queueTask1Checked, writing taskId 3.
	 */
	public synchronized int queueTask3Checked(int ch, String volume) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 112 && curCh.type == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if (!curCh.volume.equals(volume)){
			 return -1;
		}
		curCh.taskId = 3;
		return 0;
	}
	
	/**
	 * Same checks as queueTask1Checked, except that dialCount must be 137.
	 */
	public synchronized int queueTask15Checked(int ch, String volume) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3 || curCh.loopCount == 8) {
				if (curCh.dialCount == 137 && curCh.type == ch) {
					break;
				}
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}
		if (!curCh.volume.equals(volume)){
			 return -1;
		}
		curCh.taskId = 15;
		return 0;
	}
	
	/**
	 * Matches by resultCode and accepts dialCount 127 or 112, covering both searches used by the
	 * other queueTask methods.
	 */
	public synchronized int queueTask16(int ch, String caseName) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {
			curCh = (CallSession) channels.get(i);
			if (curCh.resultCode == ch
					&& (curCh.loopCount == 1||curCh.loopCount == 3 || curCh.loopCount == 8)
					&& (curCh.dialCount == 127 || curCh.dialCount == 112)
			) {
				break;
			}
		}
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
				return -1;
		}
		curCh.taskId = 16;
		curCh.caseName = caseName;
		return 0;
	}

	/**
	 * Claims an idle session with dialCount 0 by setting answered. A second call returns -1
	 * because answered is already true.
	 */
	public synchronized int markChannelReserved(int ch) throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.loopCount == 0 && !cp.answered && cp.type == ch && cp.dialCount == 0) {
				cp.answered = true;
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * Unlike the busy-session queue methods, this does not require taskId -1 and overwrites any
	 * pending task.
	 */
	public synchronized int queueIdleTask17(int ch, String caseName) throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.loopCount == 0 &&  cp.type == ch && cp.dialCount == 0) {
				cp.taskId = 17;
				cp.caseName = caseName;
				return 0;
			}
		}
		return -1;
	}

	/**
	 * For a busy session with dialCount 112 or 113, it returns the hangup result and leaves reset
	 * to the release path. A session with dialCount 0 is hung up and reset here, returning 0. A
	 * channel matching neither case gives -100.
	 */
	public synchronized int hangupChannel(int ch) throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.type == ch
					&& (cp.loopCount == 3 ||cp.loopCount == 1 || cp.loopCount == 8)
					&& (cp.dialCount == 112 || cp.dialCount == 113)) {
				log.debug("直接挂断外线 ch=" + ch);
				return cUtil.LcHangup(ch);
			} else if (cp.type == ch && cp.dialCount == 0) {
				log.debug("直接挂断外线 ch=" + ch);
				cUtil.LcHangup(ch);
				cp.reset();
				return 0;
			}
		}
		return -100;
	}
	
	/**
	 * Every idle session with retries 7 and dialCount 0 is hung up and reset. The return is always
	 * 0.
	 */
	public synchronized int hangupDetectedIdle() throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.loopCount == 0 && cp.retries==7 && cp.dialCount == 0) {
				log.debug("自动检测外线状态，直接挂断外线 ch=" + cp.type);
				cUtil.LcHangup(cp.type);
				cp.reset();
			} 
		}
		return 0;
	}

	/**
	 * An action of "1" stores loops=1, and any other value stores 2. No pending-task check is
	 * made, so taskId 21 replaces whatever was queued.
	 */
	public synchronized int setTask21(int ch, String action) throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.type == ch
					&& (cp.loopCount == 3||cp.loopCount == 1 || cp.loopCount == 8)
				) {
				cp.taskId = 21;
				if ( action.equals("1")){
					cp.loops=1;
				} else {
					cp.loops=2;
				}
				return 0;
			} 
		}
		return -100;
	}

	/**
	 * ch is passed to getChannel as a list index. A bad index throws there, so the null check only
	 * catches a null stored in the list. This method and the setters below take no lock of their
	 * own beyond getChannel's.
	 */
	public int getMode(int ch){
		CallSession oc = getChannel(ch);
		if ( oc == null){
			return -1;
		}
		return oc.retries;
	}
	
	public void setMode(int ch, int mode ){
		getChannel(ch).retries = mode;
	}
	
	public int getRingCount(int ch){
		return getChannel(ch).pos;
	}
	public void setRingCount(int ch, int c ){
		log.debug("set ringcount ch="+ch);
		CallSession oc = getChannel(ch);
		log.debug("set ringcount oc="+oc);
		oc.pos = c;
	}
	
	/**
	 * A null callerId is replaced by "0" and saved on the session before its bytes are copied. The
	 * bytes use the platform default charset, and that byte array's length is passed along.
	 */
	public int fillPhone(int ch, RO ro) {
		CallSession oc = getChannel(ch);
		if ( oc.callerId == null ){
			oc.callerId = "0";
		}
		ro.setByteArray1(oc.callerId.getBytes(),oc.callerId.getBytes().length);
		return 0;
	}
	
	/**
	 * Copies callerId the same way as fillPhone but without the "0" default.
	 */
	public int copyPhoneBytes(int ch, RO ro) {
		CallSession oc = getChannel(ch);
		ro.setByteArray1(oc.callerId.getBytes(),oc.callerId.getBytes().length);
		return 0;
	}
	
	public void setPhone(int ch, String value ){
		getChannel(ch).callerId = value;
	}
	
	public int setMode3( int ch ) {
		getChannel(ch).retries = 3;
		return 0;
	}
	
	public int clearMode( int ch ){
		getChannel(ch).retries = 0;
		return 0;
	}
	
	/**
	 * Copies ttsText the same way fillPhone copies callerId. clearData keeps it as an empty
	 * string, so zero bytes are copied after a clear.
	 */
	public int fillData( int ch, RO ro ){
		CallSession oc = getChannel(ch);
		ro.setByteArray1(oc.ttsText.getBytes(),oc.ttsText.getBytes().length);
		return 0;
	}
	public void setData( int ch, String value ){
		getChannel(ch).ttsText = value;
	}
	/**
	 * Returns 0 for null. Otherwise it counts UTF-16 units, which can differ from the byte count
	 * fillData copies for non-ASCII text.
	 */
	public int getDataLength( int ch ){
		CallSession oc = getChannel(ch);
		if ( oc.ttsText == null ) return 0;
		return oc.ttsText.length();
	}
	public int clearData( int ch ){
		getChannel(ch).ttsText = "";
		return 0;
	}
	
	/**
	 * Every idle session with dialCount 0 gets taskId 20. The return is -1 whether or not any
	 * session matched.
	 */
	public synchronized int markAllIdleTask20() throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.loopCount == 0 && cp.dialCount == 0) {
				cp.taskId = 20;
			}
		}
		return -1;
	}
	
	/**
	 * Marks every session with type ch and dialCount 112 or 4, regardless of loopCount or any
	 * pending task. The return is -1 in all cases.
	 */
	public synchronized int queueTask22(int ch) throws Exception {
		for (int i = 0; i < channels.size(); i++) {
			CallSession cp = (CallSession) channels.get(i);
			if (cp.type == ch&&(cp.dialCount == 112||cp.dialCount == 4)) {
				cp.taskId = 22;
			}
		}
		return -1;
	}
	
}
