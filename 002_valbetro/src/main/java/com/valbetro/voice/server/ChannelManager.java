/*
 * Keeps one shared list of CallSession records, one per channel number (the session's type field),
 * and hands channels out to outbound calls, back in on release, and to incoming-call pickup and
 * task assignment. The static accessors index the list by position, while the instance methods
 * scan it and match on type or resultCode. A channel is claimed by writing a nonzero mode into
 * loopCount after CUtil reports hang-up state and, unless VP.ctype is 3, nonzero line voltage.
 * Task setters attach work to a live session only while its taskId is still -1. Every scan moves
 * the shared cursor fields, so the instance methods are synchronized.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.voice.common.LineOperRouter;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.util.RO;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ChannelManager {
	/**
	 * Static, so every ChannelManager shares it; addChannel replaces the reference with a new list
	 * instead of editing it in place.
	 */
	static volatile ArrayList channels;
	/**
	 * Cursor left on the last session examined by the find and count scans.
	 */
	CallSession scanCh = null;
	/**
	 * Cursor left on the last session examined by the allocation and task methods; the task
	 * setters rely on it still pointing at the matched session after their loop breaks.
	 */
	CallSession curCh = null;

	public ChannelManager() {
		// Each construction swaps in an empty list, dropping any sessions registered through an
		// earlier instance.
		channels = new ArrayList();
	}

	/**
	 * Here ch is a list position passed to getChannelAt, not a channel number, so a position past
	 * the end throws IndexOutOfBoundsException.
	 */
	public static int getMode(int ch) {

		CallSession myCh = getChannelAt(ch);

		return myCh.mode;

	}

	public static void setMode(int ch, int mode) {

		CallSession myCh = getChannelAt(ch);
		myCh.mode = mode;

	}

	public static int getLevel(int ch) {

		CallSession myCh = getChannelAt(ch);

		return myCh.pos;

	}

	public static void setLevel(int ch, int l) {

		CallSession myCh = getChannelAt(ch);
		myCh.pos = l;

	}
	
	/**
	 * Copies the caller id as bytes in the platform default charset and passes the byte count,
	 * which can exceed the character count. A null callerId throws NullPointerException; otherwise
	 * the result is always 0.
	 */
	public static int copyPhone (int ch,RO obj){
		CallSession myCh = getChannelAt(ch);
		obj.setByteArray1(myCh.callerId.getBytes(),
				myCh.callerId.getBytes().length);
		return 0;

	}
	
	public static int copyPhone2 (int ch,RO obj){
		CallSession myCh = getChannelAt(ch);
		obj.setByteArray1(myCh.callerId.getBytes(),
				myCh.callerId.getBytes().length);
		return 0;

	}

	public static void setPhone(int ch, String p) {

		CallSession myCh = getChannelAt(ch);
		myCh.callerId = p;
	}
	
	
	public static int setModeThree(int ch){

		CallSession myCh = getChannelAt(ch);

		// Mode 3 is written directly; resetMode below writes 0.
		myCh.mode = 3;
		return 0;
		
	}
	
	public static int resetMode(int ch){

		CallSession myCh = getChannelAt(ch);

		myCh.mode = 0;
		return 0;
		
	}

	public static int copyPayload(int ch, RO obj) {
		CallSession myCh = getChannelAt(ch);

		// Unlike getPayloadLength, a null ttsText here throws NullPointerException instead of
		// yielding an empty copy.
		obj.setByteArray1(myCh.ttsText.getBytes(),
				myCh.ttsText.getBytes().length);
		return 0;
	}

	public static void setPayload(int ch, String text) {

		CallSession myCh = getChannelAt(ch);
		myCh.ttsText = text;
	}

	/**
	 * Returns the character count, not the byte count copyPayload passes on; with null text it
	 * returns 0.
	 */
	public static int getPayloadLength(int ch) {
		CallSession myCh = getChannelAt(ch);
		if (myCh.ttsText == null) {
			return 0;
		}
		return (myCh.ttsText.length());
	}

	public static int clearPayload(int ch) {
		CallSession myCh = getChannelAt(ch);
		// Clearing to an empty string rather than null keeps copyPayload from failing afterwards.
		myCh.ttsText = "";
		return 0;
	}


	/**
	 * Sessions are keyed by type: a new session with the same type as an existing entry takes its
	 * position, so adding through here keeps one entry per channel number.
	 */
	public static synchronized void addChannel(CallSession ch) {

		// Work on a copy and publish it whole, so readers holding only the instance lock
		// never see the list while it is being changed.
		ArrayList copy = new ArrayList(channels);
		int i;
		for (i = 0; i < copy.size(); i++) {

			if (((CallSession) copy.get(i)).type == ch.type) {

				copy.set(i, ch);
				channels = copy;

				return;

			}

		}
		copy.add(ch);
		channels = copy;

	}

	public synchronized int getChannelCount() {

		return channels.size();
	}

	/**
	 * Being static synchronized, this locks the class, not a ChannelManager instance.
	 */
	public static synchronized CallSession getChannelAt(int n) {

		return (CallSession) channels.get(n);

	}

	/**
	 * Linear scan by channel number; returns the first session whose type matches, or null.
	 */
	public synchronized CallSession findChannel(int ch) {

		int i;
		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);

			if (scanCh.type == ch) {

				return scanCh;

			}

		}
		return null;

	}

	/*
	 * it is ok if there is no earlier conflict call
	 */
	public synchronized boolean noEarlierConflict(CallSession ch)

	{
		int i;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			// A rival is another channel's session with loopCount 1 or 3 and dialCount 119 or 120.
			// The first rival with a smaller lastActive makes the result false. For example, with
			// ch.lastActive 50, a rival at 40 gives false, while one at 60 is ignored.
			if ((scanCh.loopCount != 0)
					&& ((scanCh.loopCount == 3) || (scanCh.loopCount == 1))
					&& ((scanCh.dialCount == 120) || (scanCh.dialCount == 119))
					&& (scanCh.type != ch.type)) {
				
				if (scanCh.lastActive < ch.lastActive) {

					return false;

				}
			}

		}
		return true;

	}

	/**
	 * Same rival test as noEarlierConflict, but both sessions must also have non-null waitType and
	 * extra that match ignoring case. A null on either side excludes the pair.
	 */
	public synchronized boolean noEarlierSameCaller(CallSession ch)

	{

		int i;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if ((scanCh.loopCount != 0)
					&& ((scanCh.loopCount == 3) || (scanCh.loopCount == 1))
					&& ((scanCh.dialCount == 120) || (scanCh.dialCount == 119))
					&& (scanCh.type != ch.type) && (ch.waitType != null)
					&& (scanCh.waitType != null) && (ch.extra != null)
					&& (scanCh.extra != null)
					&& (ch.waitType.equalsIgnoreCase(scanCh.waitType))
					&& (ch.extra.equalsIgnoreCase(scanCh.extra))) {

				if (scanCh.lastActive < ch.lastActive) {

					return false;

				}
			}

		}
		return true;

	}

	/*
	 * count conflict call
	 */
	public synchronized int countConflicts(CallSession ch)

	{

		int i;
		int c = 0;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			// Uses the same filter as noEarlierSameCaller, so for an unchanged list that method
			// returns true exactly when this count is 0.
			if ((scanCh.loopCount != 0)
					&& ((scanCh.loopCount == 3) || (scanCh.loopCount == 1))
					&& ((scanCh.dialCount == 120) || (scanCh.dialCount == 119))
					&& (scanCh.type != ch.type) && (ch.waitType != null)
					&& (scanCh.waitType != null) && (ch.extra != null)
					&& (scanCh.extra != null)
					&& (ch.waitType.equalsIgnoreCase(scanCh.waitType))
					&& (ch.extra.equalsIgnoreCase(scanCh.extra))) {

				if (scanCh.lastActive < ch.lastActive) {

					c++;

				}
			}

		}
		return c;

	}

	/**
	 * Counts by dialCount alone (119 or 120), whatever loopCount holds, so busy and idle counts
	 * need not add up to the list size.
	 */
	public synchronized int countBusy()

	{

		int i;
		int count = 0;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if ((scanCh.dialCount == 120) || (scanCh.dialCount == 119)) {

				count++;

			}

		}
		return count;

	}

	/**
	 * Idle means loopCount 0, the same test the channel pickers use.
	 */
	public synchronized int countIdle()

	{

		int i;
		int count = 0;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if (scanCh.loopCount == 0) {

				count++;

			}

		}
		return count;

	}

	public synchronized int countBlocked()

	{

		int i;
		int count = 0;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if (scanCh.loopCount == 8) {

				count++;

			}

		}
		return count;

	}

	/**
	 * Matches ani against waitType and index against extra. A null argument gives 0, and sessions
	 * whose fields are null never match because equalsIgnoreCase returns false for null.
	 */
	public synchronized int countByCaller(String ani, String index)

	{

		int i;
		int count = 0;

		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if (((scanCh.dialCount == 120) || (scanCh.dialCount == 119))
					&& (ani != null) && (index != null)
					&& (ani.equalsIgnoreCase(scanCh.waitType))
					&& (index.equalsIgnoreCase(scanCh.extra))) {

				count++;

			}

		}
		return count;

	}

	public synchronized ArrayList listActive()

	{

		int i;
		int count = 0;
		// The returned list is new, but it holds the live session objects, so changes through it
		// affect the registry.
		ArrayList al = new ArrayList();
		for (i = 0; i < channels.size(); i++) {

			scanCh = (CallSession) channels.get(i);
			if ((scanCh.dialCount == 120) || (scanCh.dialCount == 119)) {
				al.add(scanCh);
			}

		}
		return al;

	}
	

	/**
	 * First-fit: takes the first session in list order that is idle, has type below 500, reports
	 * state 0, and has voltage unless VP.ctype is 3. It claims the session and records it in
	 * lastIdleCh, which round robin reads; it returns -1 when none qualifies.
	 */
	private synchronized int pickIdleChannelFirst(int mode,CUtil f) throws Exception{
	    	int i;
			for (i = 0; i < channels.size(); i++) {
				curCh=(CallSession)channels.get(i);
				if(curCh.loopCount==0&&curCh.type<500){
					if(f.LcGetChState(curCh.type)!=0){
	    				logger.debug("ch still not hangup!ch="+curCh.type+" state="+
								f.LcGetChState(curCh.type)+" will look for next ch");
	    				continue;
	    			}
					if(VP.ctype!=3) {
						if(f.LcGetLineVoltage(curCh.type)==0){
			    			continue;
			    		}	
					}
					// The mode must be nonzero, or the channel still looks idle and can be handed
					// out again.
					curCh.loopCount = mode;
					lastIdleCh=curCh.type;
					return curCh.type;
				}
			}
			return -1;
		}
	CallSession okCh=null;
	/**
	 * Shared by the first-fit and round-robin pickers; -1 means nothing has been handed out yet.
	 */
	int lastIdleCh=-1;
	/**
	 * Applies the same tests as first-fit but skips a usable channel equal to lastIdleCh. With
	 * usable channels 1, 2 and 3, successive calls return 1, 2, 1, 2, because only the last choice
	 * is avoided.
	 */
	private synchronized int pickIdleChannelRoundRobin(int mode,CUtil f) throws Exception{
    	int i;
    	okCh=null;
    	logger.debug(" lastIdleCh="+lastIdleCh);
		for (i = 0; i < channels.size(); i++) {
			curCh=(CallSession)channels.get(i);
			if(curCh.loopCount==0&&curCh.type<500){
				if(f.LcGetChState(curCh.type)!=0){
    				logger.debug("ch still not hangup!ch="+curCh.type+" state="+
							f.LcGetChState(curCh.type)+" will look for next ch");
    				continue;
    			}
				
				if(VP.ctype!=3) {
					if(f.LcGetLineVoltage(curCh.type)==0){
		    			continue;
		    		}	
				}
				// prefer a usable channel other than the one handed out last time
				okCh=curCh;
	    		logger.debug("set okcH="+okCh.type);
	    		if(lastIdleCh!=curCh.type){
	    			curCh.loopCount = mode;
	    			lastIdleCh=curCh.type;
	    			logger.debug("return idleCh="+curCh.type);
	    			return curCh.type;
	    		}
	    		
			}
		}
		// Reaching here means every usable channel matched lastIdleCh, so okCh is that one
		// channel, and it is handed out again.
		if(okCh==null) return -1;
		lastIdleCh=okCh.type;
		logger.debug("return okCh="+okCh.type);
		okCh.loopCount = mode;
		return okCh.type;
	}
    
	
    private synchronized int pickIdleChannelByRule(int mode,CUtil f) throws Exception{
    	
    	// VP.calloutChRule 1 selects first-fit; any other value selects round robin.
    	if(VP.calloutChRule==1) return pickIdleChannelFirst(mode,f);
    	else return pickIdleChannelRoundRobin(mode,f);
	}  
	/**
	 * Only the first idle session is examined: state 7 or 0 claims it, and any other state returns
	 * -1 without trying later sessions. It makes no type or voltage check.
	 */
	private synchronized int pickIdleChannelSimple(int mode, CUtil f)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0) {

				int ret = f.LcGetChState(curCh.type);
				logger.debug("getIdleCh ch=" + curCh.type + " inUse="
						+ curCh.loopCount + "　state=" + ret);

				// state 7 or 0: the line is free
				if (ret == 7||ret == 0) {
					curCh.loopCount = mode;
					return curCh.type;
				}
				logger.info("ch still not hangup!ch=" + curCh.type + " state="
						+ f.LcGetChState(curCh.type));
				return -1;

			}

		}
		return -1;
	}

	/**
	 * Claims one named channel. It returns -1 if the channel is unknown, already claimed, not in
	 * state 0, or without voltage when VP.ctype is not 3. The local curCh shadows the field, but
	 * findChannel still moves scanCh.
	 */
	public synchronized int occupyChannel(int ch, int mode, CUtil f)
			throws Exception {
		CallSession curCh = findChannel(ch);
		if (curCh == null) {
			return -1;
		}

		if (curCh.loopCount == 0) {
			if (f.LcGetChState(curCh.type) != 0) {
				logger.debug("ch still not hangup!ch=" + curCh.type + " state="
						+ f.LcGetChState(curCh.type)
						+ " will look for next ch");
				return -1;
			}
			if (VP.ctype != 3) {
				if (f.LcGetLineVoltage(curCh.type) == 0) {
					logger.error("通道=" + curCh.type + " 电压为0，可能电话线没插");
					return -1;
				}
			}
			curCh.loopCount = mode;
			return curCh.type;

		}

		return -1;

	}

	public synchronized boolean isFaxOutAllowed(int ch) throws Exception {
		if (!VP.useLineOper) {
			return true;
		}
		// Elements are cast to Integer, so the router must return integer channel numbers.
		ArrayList al = LineOperRouter.getLinesForOper("faxout");

		int size = al.size();
		// Permissive by default: no routing, or no lines configured for fax-out, allows every
		// channel.
		if(size==0) return true;//未设置传真线路默认都可以
		int i;
		for (i = 0; i < size; i++) {

			int p = ((Integer) al.get(i)).intValue();

			if (p == ch)
				return true;

		}
		return false;

	}

	public synchronized boolean isCallbackAllowed(int ch) throws Exception {

		if (!VP.useLineOper) {
			return true;
		}
		// Same rule as fax-out: an empty callback line list allows any channel.
		ArrayList al = LineOperRouter.getLinesForOper("callback");

		int size = al.size();
		if(size==0) return true;//说明未设置回拨线路的，默认都可以回拨
		int i;
		for (i = 0; i < size; i++) {

			int p = ((Integer) al.get(i)).intValue();

			if (p == ch)
				return true;

		}
		return false;

	}

	public synchronized boolean isCallOutBAllowed(int ch) throws Exception {

		if (!VP.useLineOper) {
			return true;
		}
		ArrayList al = LineOperRouter.getLinesForOper("calloutb");
		int size = al.size();
		// An empty calloutb list allows any channel.
		if(size==0) return true;
		int i;
		for (i = 0; i < size; i++) {

			int p = ((Integer) al.get(i)).intValue();

			if (p == ch)
				return true;

		}

		return false;

	}

	/**
	 * Candidate lines come from the phone prefix first, then from the operator. With neither, the
	 * rule-based picker decides. Listed lines are tried in list order through occupyChannel, so
	 * with oper lines [5, 6] and 5 busy, 6 is returned.
	 */
	public synchronized int getIdleChByOper(String oper, int mode, CUtil f,
			String phone) throws Exception {

		if (!VP.useLineOper) {
			return pickIdleChannelByRule(mode,f);

		}
		int size=0;
		ArrayList al=new ArrayList();
		logger.debug("getIdleCh  oper=" + oper+" mode="+mode+" phone="+phone);
		
		if(phone!=null&&phone.trim().length()>0){
			al = LineOperRouter.getLinesForPrefix(phone);
			size=al.size();
		}
		// Also reached when phone is null or blank, since size is still 0.
		if(size==0){
			al = LineOperRouter.getLinesForOper(oper);
			size=al.size();
		}
		logger.debug("getIdleCh size=" + size+" al="+al);	
		if(size==0){
			return pickIdleChannelByRule(mode,f);
		}
	
		int i;
		for (i = 0; i < size; i++) {
			int p = ((Integer) al.get(i)).intValue();
			int retCh = occupyChannel(p, mode, f);
			if(retCh>=0) return retCh;
		}
		return -1;

	}
	
	CallSession okCh2=null;
	/**
	 * Kept apart from lastIdleCh, so rotation over routed lines does not disturb the unrouted
	 * pickers.
	 */
	int lastIdleCh2=-1;
	
	/**
	 * Round robin over the routed line list: same prefix-then-operator lookup and fallback as
	 * getIdleChByOper, but a usable line equal to lastIdleCh2 is skipped while another usable line
	 * exists.
	 */
	public synchronized int getIdleChByOperRotating(String oper, int mode, CUtil f,
			String phone) throws Exception {

		if (!VP.useLineOper) {
			return pickIdleChannelByRule(mode,f);

		}
		int size=0;
		ArrayList al=new ArrayList();
		logger.debug("getIdleCh lastIdleCh="+lastIdleCh2+" oper=" + oper+" mode="+mode+" phone="+phone);
		if(phone!=null&&phone.trim().length()>0){
			al = LineOperRouter.getLinesForPrefix(phone);
			size=al.size();
		}
		if(size==0){
			al = LineOperRouter.getLinesForOper(oper);
			size=al.size();
		}
		logger.debug("getIdleCh size=" + size+" al="+al);	
		if(size==0){
			return pickIdleChannelByRule(mode,f);
		}
		okCh2=null;
    	
		int i;
		for (i = 0; i < size; i++) {
			int p = ((Integer) al.get(i)).intValue();
			CallSession curCh=this.findChannel(p);
			if (curCh == null) {
				continue;
			}

			if (curCh.loopCount != 0) {//空闲才能用
				continue;
			}
			// Channel numbers from 500 up are never handed out here, matching the pickers.
			if(curCh.type>=500){
				continue;
			}

			if (f.LcGetChState(curCh.type) != 0) {
				logger.debug("ch still not hangup!ch=" + curCh.type + " state="
						+ f.LcGetChState(curCh.type)
						+ " will look for next ch");
				continue;
			}

			
			if(VP.ctype!=3) {
				if (f.LcGetLineVoltage(curCh.type) == 0) {
					continue;
				}
			}

			// prefer a usable channel other than the one handed out last time
			okCh2=curCh;
    		logger.debug("set okcH2="+okCh2.type);
    		if(lastIdleCh2!=curCh.type){
    			curCh.loopCount = mode;
    			lastIdleCh2=curCh.type;
    			logger.debug("return idleCh2="+curCh.type);
    			return curCh.type;
    		}
		}
		if(okCh2==null) return -1;
		lastIdleCh2=okCh2.type;
		logger.debug("return okCh2="+okCh2.type);
		okCh2.loopCount = mode;
		return okCh2.type;

	}
	public synchronized int getIdleChDispatch(String oper, int mode, CUtil f,
			String phone) throws Exception {
		// Rule 1 uses the in-order routed search; other values use the rotating one. Their
		// fallbacks consult the same rule again.
		if(VP.calloutChRule==1) return getIdleChByOper(oper,mode,f,phone);
		else return getIdleChByOperRotating(oper,mode,f,phone);
	}

	/*
	 * set a channel to be idle
	 */
	public synchronized int releaseChannel(int ch, CUtil f) throws Exception

	{

		// Unknown channels return -1; otherwise the method always returns 0 after resetting the
		// session.
		curCh = findChannel(ch);

		if (curCh == null) {

			return -1;

		}

		// Releasing an already idle channel only logs; the reset still happens.
		if (curCh.loopCount == 0) {

			logger.info("confused state! idle ch=" + ch + " "
					+ f.LcGetChState(ch));
		}
		int state=f.LcGetChState(curCh.type);
		// For state 0 or 7 nothing is forced; any other state zeroes loopCount explicitly before
		// reset.
		if ((state == 0)||(state == 7)) {	
		} else {
			logger.info("ch still not hangup!ch=" + ch);
						
			curCh.loopCount = 0;
			
		}

		curCh.reset();
		
		// Releasing the configured trunk channel also marks TrunkManager ready and clears its
		// trunked channel to -1.
		if (VP.trunkCh == curCh.type) {
			TrunkManager.ready = true;
			TrunkManager.trunkedChannel = -1;
			logger.debug("setIdleCh,mainch callin,reset TrunkManager!");

		}
		return 0;

	}

	/*
	 * get the callin channel to be phone's
	 */
	public synchronized int pickupCallin(int agentCh, String phone)
			throws Exception {
		int i;
		CallSession callInCh;
		// A bare "*" picks the longest-ringing unclaimed incoming call instead of a specific line.
		// A null phone throws NullPointerException.
		if (phone.equals("*")) {
			return pickupUnknownCallin(agentCh);
		}
		// Keeps the text after the first '*'; "*801" becomes "801", and with no '*' indexOf gives
		// -1, so the whole string is kept.
		phone = phone.substring(phone.indexOf("*") + 1);
		int wantCh = PhoneManager.getChByOper(phone);
		if (wantCh < 0 || wantCh >=500) {
			return -1;
		}		
		
		for (i = 0; i < channels.size(); i++) {

			callInCh = (CallSession) channels.get(i);
			// The first session with loopCount 1 or 3, dialCount 113, a resultCode equal to the
			// wanted channel and no agent yet (elseIndex -1) is bound to agentCh. If none matches,
			// the result is -2, distinct from the -1 for an unmapped phone.
			if (callInCh.loopCount == 1 || callInCh.loopCount == 3) {

				if (callInCh.dialCount == 113) {
					if (callInCh.resultCode == wantCh) {

						if (callInCh.elseIndex == -1) {
							callInCh.elseIndex = agentCh;

							return callInCh.type;

						}
					}
				}

			}

		}
		return -2;

	}

	/**
	 * Picks the unclaimed session with the largest interval among those with loopCount 1 or 3,
	 * dialCount 113 and resultCode up to 500. With intervals 4 and 9, the 9 wins. The strict
	 * comparison keeps the earlier session on ties, and maxRing starting at -1 lets an interval of
	 * 0 qualify.
	 */
	public synchronized int pickupUnknownCallin(int agentCh) throws Exception {

		int newAgentCh = agentCh;

		int i;

		short maxRing = -1;
		CallSession preCh = null;
		CallSession callInCh;

		for (i = 0; i < channels.size(); i++) {

			callInCh = (CallSession) channels.get(i);
			if (callInCh.loopCount == 1 || callInCh.loopCount == 3) {

				if (callInCh.dialCount == 113) {
					if (callInCh.elseIndex == -1) {

						if (callInCh.resultCode <=500) {

							if (callInCh.interval > maxRing) {

								logger
										.debug("callin prePickupUnknow newAgentCh="
												+ newAgentCh
												+ " maxRing="
												+ maxRing
												+ " Ch="
												+ callInCh.type
												+ " ring_time="
												+ callInCh.interval);
								maxRing = callInCh.interval;
								preCh = callInCh;
							}

						}
					}

				}
			}
		}

		if (preCh != null) {
			preCh.elseIndex = newAgentCh;
			return preCh.type;
		}

		return -1;

	}

	/**
	 * Finds a live session (loopCount 1, 3 or 8) with dialCount 112 whose resultCode is ch. It
	 * refuses one whose taskId is already set, then assigns task 4 with dataSource as caseName.
	 */
	public synchronized int setTask4(int ch, String dataSource) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		// The index test must come before using curCh, because after a full loop curCh is just the
		// last session scanned.
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 4;
		curCh.caseName = dataSource;
		return 0;
	}

	public synchronized int setTask5(int ch, String dataSource) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 5;
		curCh.caseName = dataSource;
		return 0;
	}

	/**
	 * Like setTask4 but matches dialCount 127 and sets no caseName; setTask7 and setTask17 differ
	 * only in the task number.
	 */
	public synchronized int setTask6(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 127) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 6;
		return 0;
	}

	public synchronized int setTask7(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 127) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 7;
		return 0;
	}
	public synchronized int setTask17(int ch) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 127) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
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
	 * Task 2 on the same dialCount 112 match as setTask4.
	 */
	public synchronized int setTask2(int ch, String dataSource)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 2;
		
		curCh.caseName = dataSource;
		return 0;

	}

	/**
	 * Fills the session's request with channel, caller id, start time and the text under "TTS",
	 * creating the request if absent. agentWait selects task 10; otherwise task 13, each with its
	 * fixed case name.
	 */
	public synchronized int setTtsTask(int ch, String s, boolean agentWait)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}

		if (curCh.taskId != -1) {
			return -1;
		}

		if (curCh.request == null) {

			curCh.request = new CRequest();
		}
		curCh.request.setParameter("_ch_", curCh.type + "");
		curCh.request.setParameter("_phone_", curCh.callerId);
		curCh.request.setParameter("_startTime_", "" + curCh.createTime);

		curCh.request.setParameter("TTS", s);
		if(agentWait){
			curCh.taskId = 10;
			curCh.caseName = "_F_TTS_AGENTWAIT_";			
		}
		else{
			curCh.taskId = 13;
			curCh.caseName = "_F_TTS_AGENTNOWAIT_";				
		}

		return 0;
	}

	/**
	 * Same request setup as setTtsTask. agentWait selects task 11, else 12, and _para_ is written
	 * only when para is non-null.
	 */
	public synchronized int setTaskWithPara(int ch, String caseName,boolean agentWait,
			String para) throws Exception {


		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}


		if (curCh.taskId != -1) {
			return -1;
		}

		if (curCh.request == null) {

			curCh.request = new CRequest();
		}
		curCh.request.setParameter("_ch_", curCh.type + "");
		curCh.request.setParameter("_phone_", curCh.callerId);
		curCh.request.setParameter("_startTime_", "" + curCh.createTime);

		if(agentWait){
			curCh.taskId = 11;
			curCh.caseName = caseName;
			if (para != null) {
				curCh.request.setParameter("_para_", para);
			}			
		}
		else{
			curCh.taskId = 12;
			curCh.caseName = caseName;
			if (para != null) {
				curCh.request.setParameter("_para_", para);
			}			
		}

		return 0;
	}
	
		

	/**
	 * Task 14 on the dialCount 112 resultCode match.
	 */
	public synchronized int setTask14(int ch, String dataSource)
			throws Exception {

		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.resultCode == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 14;
		curCh.caseName = dataSource;
		return 0;

	}

	/**
	 * The label variants match the session's own type rather than resultCode. They also require
	 * volume to equal label: a null volume throws NullPointerException, and a null label gives -1.
	 */
	public synchronized int setTask1IfLabel(int ch, String caseName,
			String label) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.type == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		if (!curCh.volume.equals(label)) {
			return -1;

		}
		curCh.taskId = 1;
		curCh.caseName = caseName;
		return 0;
	}

	/**
	 * Task 8 under the same label check.
	 */
	public synchronized int setTask8IfLabel(int ch, String caseName,
			String label) throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.type == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		if (!curCh.volume.equals(label)) {
			return -1;
		}
		curCh.taskId = 8;
		curCh.caseName = caseName;
		return 0;
	}

	/**
	 * Task 9, no caseName.
	 */
	public synchronized int setTask9IfLabel(int ch, String label)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.type == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		if (!curCh.volume.equals(label)) {
			return -1;
		}
		curCh.taskId = 9;
		return 0;
	}

	/**
	 * Task 3, no caseName.
	 */
	public synchronized int setTask3IfLabel(int ch, String label)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 112) {

					if (curCh.type == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		if (!curCh.volume.equals(label)) {

			return -1;
		}
		curCh.taskId = 3;
		return 0;
	}

	/**
	 * Differs from the other label variants by requiring dialCount 137.
	 */
	public synchronized int setTask15IfLabel(int ch, String label)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 1 || curCh.loopCount == 3
					|| curCh.loopCount == 8) {

				if (curCh.dialCount == 137) {

					if (curCh.type == ch)
						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		if (!curCh.volume.equals(label)) {

			return -1;
		}
		curCh.taskId = 15;
		return 0;
	}

	/**
	 * Tests resultCode before state, but accepts the same sessions as setTask6: live, dialCount
	 * 127, resultCode equal to ch.
	 */
	public synchronized int setTask16(int ch, String dataSource)
			throws Exception {
		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.resultCode == ch) {

				if ((curCh.loopCount == 1 || curCh.loopCount == 3 || curCh.loopCount == 8)) {

					if (curCh.dialCount == 127)

						break;

				}

			}
		}// for
		if (i >= channels.size()) {
			return -1;
		}
		if (curCh.taskId != -1) {
			return -1;
		}

		curCh.taskId = 16;
		curCh.caseName = dataSource;
		return 0;

	}
	
	/**
	 * Only sets answered on an idle channel with dialCount 0, so a second call returns -1.
	 * loopCount stays 0, and the pickers, which never read answered, still treat the channel as
	 * idle.
	 */
	public synchronized int markChannelReserved(int ch) throws Exception {

		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0&&curCh.answered == false) {

				if (curCh.type == ch&&curCh.dialCount == 0) {				
						
						curCh.answered = true;
						return 0;
				}

			} 
		}

		return -1;
	
	}
	
	/**
	 * Unlike the other setters, this works on an idle channel and overwrites taskId without
	 * checking for -1.
	 */
	public synchronized int setTask17Case(int ch, String dataSource) throws Exception {

		int i;
		for (i = 0; i < channels.size(); i++) {

			curCh = (CallSession) channels.get(i);
			if (curCh.loopCount == 0) {

				if (curCh.type == ch&&curCh.dialCount == 0) {				
						curCh.taskId = 17;
						curCh.caseName = dataSource;
						return 0;
				}

			} 
		}

		return -1;

	}
	
	/**
	 * Ignores its argument and always returns 0.
	 */
	public synchronized int doNothing(int i) throws Exception {	

		return 0;
	}


	
	/**
	 * Static, so it is initialized when the class loads and is shared by every instance.
	 */
	static Logger logger = Logger.getLogger(ChannelManager.class.getName());

}
