/*
 * Keeps an in-memory list of ChannelState records, one per seat channel, looked up by linear scans
 * on channelNo. Seats are logged in and out, bound to a client socket, probed for liveness and
 * sent pop messages through it, picked for calls, and given pending commands. getIdleAgent
 * dispatches on a from/to pair to private pick methods. Each pick method claims at most one seat
 * by writing a nonzero useFlag, preferring the smallest createTime. setIdle later clears the claim
 * and stamps createTime with the current time. The oper "1000" and mask "10010101", written by
 * logout and by the socket timeout, mark a seat as logged out for every counter and picker.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneActivityTracker;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.RuleAcdManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.web.VP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class AgentStatusList {
  /**
   * Raw list of ChannelState. updateAgent replaces a record with the same channelNo in place
   * instead of adding a second one.
   */
  ArrayList agents;
  static Logger logger = Logger.getLogger(AgentStatusList.class.getName());
  /**
   * Stream wrappers reassigned on every probe in checkSockets and never closed there; closing a
   * wrapper would also close the agent socket's stream.
   */
  DataInputStream in = null;
  DataOutputStream out = null;
  /**
   * Scratch references reused by updateSocket, updateAgent, resetAgent and getOperOfCh in place of
   * locals.
   */
  ChannelState agent = null;
  ChannelState tmpAgent = null;
  /**
   * Passed to LcChkSendTone in setIdle.
   */
  RO ro = new RO();
  /**
   * Assigned by the constructor only when LicenseInfo.isNotInitial() is true. login reads this
   * static field, while the pick methods use the CUtil handed to them.
   */
  static CUtil cutil = null;

  public AgentStatusList() {
    if(LicenseInfo.isNotInitial()) {
      cutil = CUtilFactory.getInstance();
    }
    agents = new ArrayList();
  }

  /**
   * Replaces the record whose channelNo matches, or appends when there is none.
   */
  public void updateAgent(ChannelState agent){
    for(int i=0;i<agents.size();i++){
      tmpAgent = (ChannelState)agents.get(i);
      if(tmpAgent.channelNo == agent.channelNo){
        agents.set(i,agent);
        return;
      }
    }
    agents.add(agent);
  }

  public synchronized int updateSocket(Socket sock, int channelNo, String oper, String skill, String operMask) {
    // A null or empty oper changes nothing but still reports success (0).
    if(oper==null||oper.length()==0) {
      return 0;
    }
    // Both branches write the same fields and differ only in the debug line. Zeroing lastActive
    // stops the socket-error clock that checkSockets uses for its 90-second auto logout.
    if(VP.integrateMode==1||VP.integrateMode==2){
      for (int i = 0; i < agents.size(); i++) {
        agent = (ChannelState) agents.get(i);
        // The channelNo >= 0 test keeps a negative lookup from binding a socket even if some
        // record carries that number.
        if (agent.channelNo == channelNo && channelNo >= 0) {
          agent.socket = sock;
          agent.lastActive = 0;
          agent.oper = oper;
          agent.operMask = operMask;
          agent.mode = skill;
          if (VP.socketCheckDebug) {
            logger.debug("AgentStatus:agentUpdateSocket: integratedMode=" +
                         VP.integrateMode +
                         " ch=" + channelNo +
                         " oper=" + oper +
                         " area=" + operMask +
                         " skill=" + agent.mode +
                         " sock=" + sock);
          }
          return 0;
        }
      }
    }
    else {
      for (int i = 0; i < agents.size(); i++) {
        agent = (ChannelState) agents.get(i);
        if (agent.channelNo == channelNo && channelNo >= 0) {
          if (VP.socketCheckDebug) {
            logger.debug("AgentStatus:agentUpdateSocket: integratedMode=0" +
                         " ch=" + channelNo +
                         " oper=" + oper +
                         " area=" + operMask +
                         " sock=" + sock +
                         " skill=" + skill);
          }
          agent.oper = oper;
          agent.operMask = operMask;
          agent.mode = skill;
          agent.socket = sock;
          agent.lastActive = 0;
          return 0;
        }
      }
    }
    // No record holds this channel.
    return -1;
  }

  /**
   * Checks whether oper may log in at seatNo. Returns -2 when seatNo holds a different logged-in
   * oper, and the other channel when oper is logged in elsewhere. Returns -1 when seatNo has no
   * record, and -100 when the seat is free and oper appears nowhere else. The scan stops at the
   * first decisive record, so list order decides between -2 and another channel when both apply.
   */
  public synchronized int checkOperFree(int seatNo,String oper) throws Exception{
    ChannelState agent = null;
    boolean isFind = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==seatNo){
        isFind = true;
        // A null oper, the logged-out "1000" or the same oper leaves this seat free. The scan goes
        // on to look for the oper on other channels.
        if(agent.oper==null||agent.oper.equals("1000")||agent.oper.equals(oper)) {
          continue;
        }else{
          return -2;
        }
      }
      else {
        if(agent.oper!=null&&agent.oper.equals(oper)){
          return agent.channelNo;
        }
      }
    }
    if(!isFind){
      return -1;
    }
    return -100;
  }

  public synchronized int login(int seatNo,String oper,String operMask,String skill,String extra) throws Exception {
    ChannelState agent = null;
    logger.info("AgentStatus:agentLogin: ch=" + seatNo + " oper=" + oper +
                " area=" + operMask + " skill=" + skill + " ext=" + extra
                );
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if (agent.channelNo == seatNo) {
        // Channels below 500 that report a nonzero hook state or are in use keep their call state.
        // Only the login fields are overwritten; there is no reset() and createTime is left as it
        // was, so an ongoing call is not disturbed.
        if(seatNo<500&&(cutil.LcGetHookState(seatNo)!=0||agent.useFlag!=0)){
          agent.oper = oper;
          agent.operMask = operMask;
          agent.startSec = new Date().getTime();

          agent.mode = skill;
          agent.extra = extra;
          agent.setBusyFlag = false;
          return 0;
        }
        else if(seatNo>=500&&agent.useFlag!=0){
          logger.info("AgentStatus:agentLogin: ch=" + seatNo + " oper=" + oper + " " +
                      " inUse=" + agent.useFlag + " login denied while ch is inUse");
          throw new Exception("远程座席未空闲时拒绝登录!");
        }else{
          agent.reset();
          agent.oper = oper;
          agent.operMask = operMask;
          agent.startSec = new Date().getTime();

          agent.createTime = new Date().getTime();
          agent.mode = skill;
          agent.extra = extra;
          agent.setBusyFlag = false;
          return 0;
        }
      }
    }
    // -1 when seatNo has no record.
    return -1;
  }

  /**
   * Returns false only when a record for seatNo has startSec 0, the value logout and the socket
   * timeout write; an unknown seat gives true. Not synchronized.
   */
  public boolean isChFree(int seatNo){
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==seatNo&&agent.startSec==0){
        return false;
      }
    }
    return true;
  }

  public synchronized int logout(int seatNo) {
    ChannelState agent = null;
    logger.info("AgentStatus:agentLogout: ch=" + seatNo);
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if(agent.channelNo==seatNo){
        try{

          logger.info(
            "AgentStatus:agentLogout: " +
            "ch=" + seatNo +
            " reset oper");
          // Writes the logged-out values that the pickers and counters test for: oper "1000", mask
          // "10010101" and skill "1".
          agent.oper = "1000";
          agent.operMask = "10010101";

          agent.startSec = 0;

          agent.createTime = 0;
          agent.mode = "1";
          agent.extra = null;

          // An exception from close skips the two assignments after it and is swallowed, and 0 is
          // still returned.
          if(agent.socket!=null){
            agent.socket.close();
          }
          agent.socket = null;

          agent.setBusyFlag = false;
        }catch(Exception ex){
        }
        return 0;
      }
    }
    return -1;
  }

  /**
   * Only runs when VP.socketCheckBlockPop is on. It sends each pending extraData to agents whose
   * getStepState() is 0 as one length byte followed by writeBytes output, which keeps only the low
   * byte of each char. extraData is cleared on success and on failure alike, so a failed pop is
   * dropped, not retried.
   */
  public void sendBlockPops() throws Exception{
    if(!VP.socketCheckBlockPop) {
      return;
    }
    for (int i = 0; i < agents.size(); i++) {
      ChannelState agent = (ChannelState) agents.get(i);
      if(agent.extraData!=null&&agent.getStepState()==0){
        DataOutputStream cout = null;
        try{
          cout = new DataOutputStream(agent.
                                      socket.getOutputStream());
          cout.writeByte(agent.extraData.length());
          cout.writeBytes(agent.extraData);
          logger.debug(
            "sendBlockPopInfo  oper=" +
            agent.oper +
            " agentCh=" + agent.channelNo +
            " data=" + agent.extraData);
          cout.flush();
          agent.extraData = null;
        }
        catch(Exception ex){
          agent.extraData = null;
          logger.error(
            "sendBlockPopInfo err!" + ex + " oper=" +
            agent.oper +
            " agentCh=" + agent.channelNo +
            " data=" + agent.extraData);
        }
      }
    }
  }

  // Probes every client socket with TRY_REQ and logs the agent out after 90 seconds of failures.
  public void checkSockets() throws Exception {
    // lastActive holds the time of the first failed probe, with 0 meaning healthy. A failure only
    // sets it while it is 0, so the 90-second window runs from the first failure, not the latest.
    ChannelState agent = null;
    String ret = null;
    byte[] buf = new byte[64];
    long curTime = System.currentTimeMillis();
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if(VP.socketCheckDebug)
        logger.debug("checkSocket ch="+agent.channelNo+" oper="+agent.oper+" socket="+agent.socket);
      if (agent.socket != null ) {
        // Example: first failure stamped at 1,000,000 ms. A pass at 1,090,001 ms sees 90,001 >
        // 90,000 and writes the same logged-out values as logout, then closes and drops the
        // socket.
        if(agent.lastActive!=0&&(curTime-agent.lastActive)>90*1000){
          logger.info(
            "socketErrTime expired," + "auto logout agent ch=" +
            agent.channelNo + " oper=" + agent.oper);

          agent.oper = "1000";
          agent.operMask = "10010101";

          agent.startSec = 0;

          agent.createTime = 0;
          agent.mode = "1";

          agent.setBusyFlag = false;
          agent.extra = null;

          // lastActive stays set here. updateSocket zeroes it when the client binds again, and a
          // null socket skips this agent on later passes.
          agent.socket.close();
          agent.socket = null;
          agent.markIdle();
          continue;
        }
        // A closed or unconnected socket is not probed. It only starts the failure clock when the
        // clock is not already running.
        if(agent.socket.isClosed()||!agent.socket.isConnected()){
          logger.info("invalid socket "+agent.socket.isClosed()+" "+agent.socket.isConnected());
          agent.markIdle();
          if (agent.lastActive == 0) {
            agent.lastActive = System.
                               currentTimeMillis();
          }
          logger.info(
                "auto SocketErrTime agent ch=" +
                agent.channelNo + " oper=" + agent.oper);
          continue;
        }
        try{
         in = new DataInputStream(agent.
                                    socket.getInputStream());
         out = new DataOutputStream(agent.
                                     socket.getOutputStream());
         if (VP.socketCheckDebug)
           logger.debug("send try ch=" + agent.channelNo +
                        " socket=" +
                        (agent.socket==null?"null":agent.socket.getInetAddress().getHostAddress()));
          // markBusy, markDone and markIdle bracket the TRY_REQ write and the blocking read, so
          // the agent's step state changes across the probe.
          agent.markBusy();
          String msg = "TRY_REQ";
          out.writeByte(msg.length());
          out.writeBytes(msg);
          out.flush();
          if (VP.socketCheckDebug)
            logger.debug("read try ch=" + agent.channelNo + " oper=" + agent.oper);
          agent.markDone();
          // One read of up to 64 bytes, compared as a whole, so the reply must arrive as exactly
          // TRY_REP in a single read. If the peer has closed, read returns -1 and new String
          // throws; the catch then counts this as a failure.
          int n = in.read(buf, 0, 64);
          ret = new String(buf, 0, n);
          agent.markIdle();
          if (VP.socketCheckDebug) {
            logger.debug("read try ch=" + agent.channelNo + " ack=[" + ret +
                         "]");
          }

          // A correct reply stops the failure clock.
          if (ret.equals("TRY_REP")) {
            if (agent.lastActive != 0) {
              agent.lastActive = 0;
              logger.info(
                "auto2 reset SocketErrTime=0 agent ch=" +
                agent.channelNo + " oper=" + agent.oper);
            }
          }
          else {
            // Any other reply starts the failure clock if it is not already running.
            logger.info("no try_rep[" + ret +
                        "] from client ");
            if (agent.lastActive == 0) {
              agent.lastActive = System.
                                 currentTimeMillis();
            }
            logger.info(
                  "auto2 set SocketErrTime agent ch=" +
                  agent.channelNo + " oper=" + agent.oper);
          }
        }catch(Exception ex){
          // I/O errors count as a failed probe in the same way.
          logger.info(""+ex+",auto3 set SocketErrTime agent ch=" +
             agent.channelNo + " oper=" + agent.oper);
          agent.markIdle();
          if(agent.lastActive==0){
            agent.lastActive =  System.currentTimeMillis();
          }
        }

      }
    }
  }

  /**
   * Includes logged-out channels; use it with getAgent to walk the list by index.
   */
  public int agentCount() {
    return agents.size();
  }

  public ChannelState getAgent(int index) {
    return (ChannelState)agents.get(index);
  }

  /**
   * Takes a list index, not a channel number; an out-of-range index throws
   * IndexOutOfBoundsException.
   */
  public synchronized void resetAgent(int index) {
    tmpAgent = (ChannelState)agents.get(index);
    tmpAgent.reset();
  }

  /**
   * There is no break, so when several records share ch the last one wins. A null or "1000" oper
   * means logged out. With VP.findOfflineIfNoLogon the oper comes from PhoneManager.getOperByCh2
   * for the channel; without it, VP.defaultOper is returned.
   */
  public String getOperOfCh(int ch) {
    String oper = VP.defaultOper;
    for (int i = 0; i < agents.size(); i++) {
      tmpAgent = (ChannelState) agents.get(i);
      if (tmpAgent.channelNo == ch) {
        oper = tmpAgent.oper;
      }
    }
    if(oper==null||oper.equals("1000")){
      if(VP.findOfflineIfNoLogon){
        return PhoneManager.getOperByCh2(ch);
      }
      return VP.defaultOper;
    }
    return oper;
  }

  /**
   * First record whose oper matches, or -2 when none does.
   */
  public int findChByOper(String findOper){
    for (int i = 0; i < agents.size(); i++) {
      ChannelState agent = (ChannelState) agents.get(i);
      if(agent.oper!=null&&agent.oper.equals(findOper)) {
        return agent.channelNo;
      }
    }
    return -2;
  }

  /**
   * Same fallback as getOperOfCh, but the loop stops at the first match and "10010101" counts as
   * the logged-out mask.
   */
  public String getAreaOfCh(int ch) {
    String area = VP.defaultArea;
    for (int i = 0; i < agents.size(); i++) {
      ChannelState agent = (ChannelState) agents.get(i);
      if (agent.channelNo == ch) {
        area = agent.operMask;
        break;
      }
    }
    if(area==null||area.equals("10010101")){
      if(VP.findOfflineIfNoLogon){
        return PhoneManager.getAreaByCh2(ch);
      }
      return VP.defaultArea;
    }
    return area;
  }

  /**
   * A negative channel returns null without scanning. setIdle and pickBySkillNologon use this
   * lookup.
   */
  public ChannelState findAgent(int ch) {
    if (ch < 0) return null;
    for (int i = 0; i < agents.size(); i++) {
      ChannelState agent = (ChannelState) agents.get(i);
      if (agent.channelNo == ch) {
        return agent;
      }
    }
    return null;
  }

  /**
   * Counts logged-in seats that are neither in use nor set busy. Unlike the pickers, it does not
   * query the hook state.
   */
  public synchronized int countAvailable() throws Exception {
    ChannelState agent = null;
    int nAgent = 0;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.useFlag!=0||agent.setBusyFlag||agent.oper==null||
         agent.oper.equals("1000")) {
        continue;
      }
      nAgent++;
    }
    return nAgent;
  }

  /**
   * Like countAvailable but counts seats with a nonzero useFlag as well, so every logged-in seat
   * that is not set busy is counted.
   */
  public synchronized int countWorking() throws Exception {
    ChannelState agent = null;
    int nAgent = 0;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.setBusyFlag||agent.oper==null||
         agent.oper.equals("1000")) {
        continue;
      }
      nAgent++;
    }
    return nAgent;
  }

  /**
   * Fallback that ignores login. It accepts any seat with useFlag 0, not set busy and, below
   * channel 500, hook state 0. Returns -1 when the list has seats but none qualifies, and -3 when
   * the list is empty.
   */
  private synchronized int pickAnyIdle(CUtil cutil, int useFlag) throws Exception {
    ChannelState agent = null;
    ChannelState idleOne = null;
    boolean hasSeat = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      hasSeat = true;
      if(agent.useFlag!=0||agent.setBusyFlag) continue;
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if (agent.channelNo < 500) {
                      logger.info("agent still not hangup! ch=" + agent.channelNo + " " +
                                  cutil.LcGetHookState(agent.channelNo));
                    }
                    continue;
      }
      // The first candidate is claimed. The claim moves to any later candidate with an older
      // createTime, releasing the previous one, so only one seat ends up claimed. Example: ch 3
      // idle since 100 and ch 7 idle since 50; ch 3 is claimed, then released, and 7 is returned.
      if(idleOne==null){
        agent.useFlag = useFlag;
        idleOne = agent;
      }
      else if(agent.createTime<idleOne.createTime){
        idleOne.useFlag = 0;
        agent.useFlag = useFlag;
        idleOne = agent;
      }
    }
    if(idleOne==null){
      return hasSeat?-1:-3;
    }
    else {
      return idleOne.channelNo;
    }
  }

  /**
   * Builds a map whose "idle" and "work" lists hold "channel,oper" strings for logged-in seats.
   * In-use or set-busy seats go to work, seats below 500 with a nonzero hook state go to neither,
   * and the rest go to idle. Nothing is claimed.
   */
  public synchronized HashMap getAgentStatus(CUtil cutil) throws Exception {
    ChannelState agent = null;
    HashMap result = new HashMap();
    ArrayList idle = new ArrayList();
    ArrayList work = new ArrayList();
    result.put("idle",idle);
    result.put("work",work);
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.oper==null||agent.oper.equals("1000")) {
        continue;
      }
      if(agent.useFlag!=0||agent.setBusyFlag){
        work.add(new StringBuffer().append(agent.channelNo).append(",").append(agent.oper).toString());
        continue;
      }
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if(agent.channelNo<500)
          logger.info("agent still not hangup! ch="+
            agent.channelNo+" "+cutil.LcGetHookState(agent.channelNo));
        continue;
      }
      idle.add(new StringBuffer().append(agent.channelNo).append(",").append(agent.oper).toString());
    }
    return result;
  }

  /**
   * Like pickAnyIdle but limited to logged-in seats. Returns -1 when some seat is logged in but
   * none qualifies, and -2 when no seat is logged in.
   */
  private synchronized int pickIdle(CUtil cutil, int useFlag) throws Exception {
    ChannelState agent = null;
    ChannelState idleOne = null;
    boolean onAgent = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.oper==null||agent.oper.equals("1000")) {
        continue;
      }
      onAgent = true;
      if(agent.useFlag!=0||agent.setBusyFlag) continue;
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if(agent.channelNo<500)
          logger.info("agent still not hangup! ch="+
            agent.channelNo+" "+cutil.LcGetHookState(agent.channelNo));
        continue;
      }
      if(idleOne==null){
        agent.useFlag = useFlag;
        idleOne = agent;
      }
      else if(agent.createTime<idleOne.createTime){
        idleOne.useFlag = 0;
        agent.useFlag = useFlag;
        idleOne = agent;
      }
    }
    if(idleOne==null){
      return onAgent?-1:-2;
    }
    else {
      return idleOne.channelNo;
    }
  }

  /**
   * Routes to the oper that PhoneActivityTracker prefers for outerOper, claiming the first free,
   * on-hook logged-in record with that oper. Returns -1 when there is no preference or no such
   * record; getIdleAgent then falls back to pickIdle.
   */
  private synchronized int pickByOperRule(CUtil cutil, int useFlag,
                                          String outerOper) throws Exception {
    ChannelState agent = null;
    String toOper = PhoneActivityTracker.getPreferredOper(outerOper);
    if (toOper == null)return -1;

    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if (agent.oper == null) {
        continue;
      }
      if (agent.oper.equals("1000")) continue;
      if (agent.useFlag != 0 || agent.setBusyFlag) continue;
      if (!toOper.equals(agent.oper)) {
        continue;
      }
      if (agent.channelNo < 500 &&
          cutil.LcGetHookState(agent.channelNo) != 0) {
        if (agent.channelNo < 500) {
          logger.info("agent still not hangup! ch=" +
                      agent.channelNo + " " +
                      cutil.LcGetHookState(agent.channelNo));
        }
        continue;
      }

      agent.useFlag = useFlag;
      return agent.channelNo;
    }
    return -1;
  }

  /**
   * Among free logged-in seats, picks the one with the highest getPhoneCount(oper, outerOper). The
   * strict > keeps the earliest record on ties; counts 2, 5, 5 select the second record. Only the
   * winner's hook state is checked, so a nonzero state releases it and returns -1 without trying
   * the next best.
   */
  private synchronized int pickBySimilarOper(CUtil cutil, int useFlag,
                                          String outerOper) throws Exception {
    ChannelState agent = null;
    ChannelState idle = null;
    int maxSim = 0, sim = 0;
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if (agent.oper == null) {
        continue;
      }
      if (agent.oper.equals("1000")) continue;
      if (agent.useFlag != 0 || agent.setBusyFlag) continue;

      sim = PhoneActivityTracker.getPhoneCount(agent.oper,outerOper);

      if (idle == null) {
        agent.useFlag = useFlag;
        idle = agent;
        maxSim = sim;
      }
      else if (sim > maxSim) {
        idle.useFlag = 0;
        agent.useFlag = useFlag;
        idle = agent;
        maxSim = sim;
      }
    }
    if (idle == null) {
      return -1;
    }
    else if (idle.channelNo < 500 &&
               cutil.LcGetHookState(idle.channelNo) != 0) {
        logger.info("agent still not hangup! ch=" +
                    idle.channelNo + " " +
                    cutil.LcGetHookState(idle.channelNo));
        idle.useFlag = 0;
        return -1;
    }
    else {
      return idle.channelNo;
    }
  }

  /**
   * Runs only when mode is "cust_phone"; otherwise it returns -2. The rule's oper set goes into
   * resp under "opersHP" before the scan, so getIdleAgent can use it for the offline fallback even
   * on a negative result. Returns -1 when a listed oper is present but none is free, and -2 when
   * none is present.
   */
  private synchronized int pickByCustPhone(CUtil cutil, String mode, int useFlag,
                                           String custPhone, CResponse resp) throws
      Exception {
    if (mode != null && mode.equals("cust_phone")) {
      ChannelState agent = null;
      ChannelState idleOne = null;
      boolean hasAcdOper = false;
      HashMap opersHP = RuleAcdManager.getOperSet("cust_phone", custPhone);
      resp.setParameter("opersHP", opersHP);
      logger.debug("getIdleAgentByRule opersHP=" + opersHP);
      for (int i = 0; i < agents.size(); i++) {
        agent = (ChannelState) agents.get(i);
        // Only seats whose oper is in the rule's set take part; hasAcdOper records that at least
        // one such seat exists, busy or not.
        if (!opersHP.containsKey(agent.oper)) continue;
        hasAcdOper = true;
        if (agent.useFlag != 0 || agent.setBusyFlag) continue;
        if (agent.channelNo < 500 &&
            cutil.LcGetHookState(agent.channelNo) != 0) {
          if (agent.channelNo < 500) {
            logger.info("agent still not hangup! ch=" +
                        agent.channelNo + " " +
                        cutil.LcGetHookState(agent.channelNo));
          }
          continue;
        }
        if (idleOne == null) {
          agent.useFlag = useFlag;
          idleOne = agent;
        }
        else if (agent.createTime < idleOne.createTime) {
          idleOne.useFlag = 0;
          agent.useFlag = useFlag;
          idleOne = agent;
        }
      }
      if (idleOne == null) {
        return hasAcdOper ? -1 : -2;
      }
      else {
        return idleOne.channelNo;
      }
    }
    return -2;
  }

  /**
   * Same selection as pickByCustPhone, with the oper set taken from PhoneManager.getOpersBySPhone.
   * A null sphone returns -2 before anything is stored in resp.
   */
  private synchronized int pickBySPhone(CUtil cutil, String mode, int useFlag,
                                           String sphone, CResponse resp) throws
      Exception {
    if (mode != null && mode.equals("sphone")) {
      if(sphone==null){
        return -2;
      }
      ChannelState agent = null;
      ChannelState idleOne = null;
      boolean hasAcdOper = false;
      HashMap opersHP = PhoneManager.getOpersBySPhone(sphone);
      resp.setParameter("opersHP", opersHP);
      logger.debug("getIdleAgentByRuleSPhone opersHP=" + opersHP);
      for (int i = 0; i < agents.size(); i++) {
        agent = (ChannelState) agents.get(i);
        if (!opersHP.containsKey(agent.oper)) continue;
        hasAcdOper = true;
        if (agent.useFlag != 0 || agent.setBusyFlag) continue;
        if (agent.channelNo < 500 &&
            cutil.LcGetHookState(agent.channelNo) != 0) {
          if (agent.channelNo < 500) {
            logger.info("agent still not hangup! ch=" +
                        agent.channelNo + " " +
                        cutil.LcGetHookState(agent.channelNo));
          }
          continue;
        }
        if (idleOne == null) {
          agent.useFlag = useFlag;
          idleOne = agent;
        }
        else if (agent.createTime < idleOne.createTime) {
          idleOne.useFlag = 0;
          agent.useFlag = useFlag;
          idleOne = agent;
        }
      }
      if (idleOne == null) {
        return hasAcdOper ? -1 : -2;
      }
      else {
        return idleOne.channelNo;
      }
    }
    return -2;
  }

  /**
   * Returns "-1" unless mode is "outer", and returns oper unchanged unless it is "bysphone". For
   * "bysphone", the first record whose oper is in the sphone's oper set yields that oper's phone
   * from getPhoneByoper. Otherwise each map value is looked up as an oper, and the first phone
   * passing ComUtil.isPhoneStrict is returned.
   */
  public synchronized String resolveOuterOper(String mode,String oper,
      String sphone) throws Exception {
    if(mode==null||!mode.equals("outer")){
      return "-1";
    }
    else{
     if(!oper.equals("bysphone"))
        return oper;
      else {
        HashMap opersHP = PhoneManager.getOpersBySPhone(sphone);
        ChannelState agent = null;
        boolean hasOper = false;
        String availOper = null;
        for (int i = 0; i < agents.size(); i++) {
          agent = (ChannelState) agents.get(i);
          if (opersHP.containsKey(agent.oper)) {
            availOper = agent.oper;
            hasOper = true;
            break;
          }
        }
        String outer = null;
        if (hasOper) {
          outer = PhoneManager.getPhoneByoper(availOper);
          return outer;
        }
        else {
          for (Iterator iter = opersHP.keySet().iterator(); iter.hasNext(); ) {
            String tmpO = (String) opersHP.get((String) iter.next());
            outer = PhoneManager.getPhoneByoper(tmpO);
            if (outer != null && ComUtil.isPhoneStrict(outer)) {
              return outer;
            }
          }
        }
        return "-1";
      }
    }
  }

  /**
   * A null mode or "1", the value logout writes, means no skill. hasAcdAgent turns true for any
   * record with the skill, busy or not, so -1 means the skill is staffed but nobody is free and -2
   * means no record has it. Login is not checked, only mode.
   */
  private synchronized int pickBySkill(CUtil cutil, String skill, int useFlag) throws Exception {
    ChannelState agent = null;
    ChannelState idleOne = null;
    boolean hasAcdAgent = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.mode==null||agent.mode.equals("1")) {
        continue;
      }
      if(agent.mode.equals(skill)){
        hasAcdAgent = true;
      }
      if(agent.useFlag!=0||agent.setBusyFlag||!agent.mode.equals(skill)) continue;
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if(agent.channelNo<500)
          logger.info("agent still not hangup! ch="+
            agent.channelNo+" "+cutil.LcGetHookState(agent.channelNo));
        continue;
      }
      if(idleOne==null){
        agent.useFlag = useFlag;
        idleOne = agent;
      }
      else if(agent.createTime<idleOne.createTime){
        idleOne.useFlag = 0;
        agent.useFlag = useFlag;
        idleOne = agent;
      }
    }
    if (idleOne == null) {
      return hasAcdAgent?-1:-2;
    }
    else {
      return idleOne.channelNo;
    }
  }

  /**
   * Offline fallback over the channels PhoneManager lists for the skill, regardless of login or
   * mode; returns -3 when the list is empty. Entries are parsed with Integer.valueOf, so a
   * non-numeric entry throws NumberFormatException. Channels without a record are skipped, and
   * since the list is non-empty here a miss returns -1.
   */
  private synchronized int pickBySkillNologon(CUtil cutil, String skill,
                                              int useFlag) throws Exception {
    ChannelState agent = null;
    ChannelState idleOne = null;
    boolean hasAcdAgent = false;
    ArrayList chs = PhoneManager.getChsBySkill(skill);
    if(chs.size()==0){
      return -3;
    }
    logger.debug("getIdleAgentBySkillNologon ch="+chs);
    for(int i=0;i<chs.size();i++) {
      hasAcdAgent = true;
      agent = findAgent(Integer.valueOf((String)chs.get(i)).intValue());
      if(agent==null) {
        continue;
      }
      if(agent.useFlag!=0||agent.setBusyFlag) continue;
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if(agent.channelNo<500)
          logger.info("agent still not hangup! ch="+
            agent.channelNo+" "+cutil.LcGetHookState(agent.channelNo));
        continue;
      }
      if(idleOne==null){
        agent.useFlag = useFlag;
        idleOne = agent;
      }
      else if(agent.createTime<idleOne.createTime){
        idleOne.useFlag = 0;
        agent.useFlag = useFlag;
        idleOne = agent;
      }
    }
    if (idleOne == null) {
      return hasAcdAgent?-1:-2;
    }
    else {
      return idleOne.channelNo;
    }
  }



  /**
   * Same choice as pickBySimilarOper, but limited to records whose mode equals skill and without
   * requiring a logged-in oper. getPhoneCount gets whatever oper the record holds.
   */
  private synchronized int pickBySkillSimilar(CUtil cutil, String skill,
                                              int useFlag, String outerOper) throws
      Exception {
    ChannelState agent = null;
    ChannelState idle = null;
    int maxSim = 0, sim = 0;
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if (agent.mode == null||agent.mode.equals("1")) {
        continue;
      }
      if (agent.useFlag != 0 || agent.setBusyFlag || !agent.mode.equals(skill)) {
        continue;
      }

      sim = PhoneActivityTracker.getPhoneCount(agent.oper,outerOper);

      if (idle == null) {
        agent.useFlag = useFlag;
        idle = agent;
        maxSim = sim;
      }
      else if (sim > maxSim) {
        idle.useFlag = 0;
        agent.useFlag = useFlag;
        idle = agent;
        maxSim = sim;
      }
    }
    if (idle == null) {
      return -1;
    }
    else if (idle.channelNo < 500 &&
               cutil.LcGetHookState(idle.channelNo) != 0) {
        logger.info("agent still not hangup! ch=" +
                    idle.channelNo + " " +
                    cutil.LcGetHookState(idle.channelNo));
        idle.useFlag = 0;
        return -1;
    }
    else {
      return idle.channelNo;
    }
  }

  /**
   * The preferred oper is looked up from eventName, which getIdleAgent fills with outerOper, and
   * that oper must also hold the skill. Returns -2 when the tracker has no preference, and -1 when
   * no free on-hook record matches.
   */
  private synchronized int pickByCodeRule(CUtil cutil, String skill,
                                              int useFlag, String eventName) throws
      Exception {
    ChannelState agent = null;
    String toOper = PhoneActivityTracker.getPreferredOper(eventName);
    if (toOper == null) {
      return -2;
    }

    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.mode==null||agent.mode.equals("1")) {
        continue;
      }
      if(agent.useFlag!=0||agent.setBusyFlag||!agent.mode.equals(skill)) continue;
      if (!toOper.equals(agent.oper)) {
        continue;
      }
      if(agent.channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0){
        if(agent.channelNo<500)
          logger.info("agent still not hangup! ch="+
                      agent.channelNo+" "+cutil.LcGetHookState(agent.channelNo));
        continue;
      }
      agent.useFlag = useFlag;
      return agent.channelNo;
    }
    return -1;
  }

  /**
   * Maps the from/to pair that getIdleAgent also takes to an area mask. A null from means any
   * oper. skill or a "%" wildcard gives the default "10010101". oper or ext looks up the oper's
   * area, ch looks up the channel's area, and anything else gives the default.
   */
  public synchronized String resolveArea(String from ,String to) throws Exception {
    int acdFrom = -1;
    if(from==null){
      from = "oper";
      to = "%";
    }
    // && binds tighter than ||, so this reads: skill, or (oper or ext with to equal to "%").
    if (from.equals("skill")||(from.equalsIgnoreCase("oper")||from.equals("ext"))&&to.equalsIgnoreCase("%")){
      return "10010101";
    }
    else if (from.equalsIgnoreCase("oper")||from.equals("ext"))  {

      return PhoneManager.getAreaByOper(to);
    }
    else if (from.equalsIgnoreCase("ch"))  {
      // Integer.valueOf throws NumberFormatException when to is not numeric.
      return PhoneManager.getAreaByCh(Integer.valueOf(to));
    }
    else {

      return "10010101";
    }
  }

  /**
   * Entry point for choosing a seat. Every path that returns a channel number has set that seat's
   * useFlag to useFlag; negative results mean no seat was claimed. A null from is treated as oper
   * with wildcard "%".
   */
  public synchronized int getIdleAgent(CUtil cutil,String from ,String to, int useFlag,boolean canThread,
                                       String outerOper,String sphone) throws
      Exception {
    int acdFrom = -1;
    if(from==null){
      from = "oper";
      to = "%";
    }
    // Rule routing by customer phone, with outerOper passed as the phone. When no logged-in seat
    // is found and offline lookup is on, PhoneManager maps the rule's oper set to a channel, which
    // pickCh then claims.
    if (from.equals("rule") && to.equals("cust_phone")) {
      CResponse resp = new CResponse(0);
      int ch =pickByCustPhone(cutil,to,useFlag,outerOper,resp);
      if(ch<0&&VP.findOfflineIfNoLogon){
        HashMap opersHP = (HashMap)resp.getParameter("opersHP");
        logger.debug("after getIdleAgentByRule ch＝"+ch+" opersHP="+opersHP);
        int ch2 = PhoneManager.getChByOpers(opersHP);
        logger.debug("after getChByOpers ch2＝"+ch2+" opersHP="+opersHP);
        if(ch2<0)
          return ch2;
        return pickCh(cutil,ch2,useFlag);
      }
      return ch;
    }
    // Same layering for rules keyed by the service phone sphone.
    if (from.equals("rule") && to.equals("sphone")) {
      CResponse resp = new CResponse(0);
      int ch =pickBySPhone(cutil,to,useFlag,sphone,resp);
      if(ch<0&&VP.findOfflineIfNoLogon){
        HashMap opersHP = (HashMap)resp.getParameter("opersHP");
        logger.debug("after getIdleChBySPhone ch＝"+ch+" opersHP="+opersHP);
        int ch2 = PhoneManager.getChByOpers(opersHP);
        logger.debug("after getChByOpers ch2＝"+ch2+" opersHP="+opersHP);
        if(ch2<0)
          return ch2;
        return pickCh(cutil,ch2,useFlag);
      }
      return ch;
    }
    else if(from.equals("skill")){
      // VP.agentAcdRule 2 tries the oper preferred for outerOper within the skill, and rule 3 the
      // most similar oper. Each falls back to plain longest-idle within the skill, and any other
      // rule uses longest-idle directly. The channels configured for the skill are the last resort
      // when offline lookup is on.
      int ch = -1;
      if(VP.agentAcdRule==2){
        ch = pickByCodeRule(cutil, to, useFlag,outerOper);
        if(ch<0){
          ch = pickBySkill(cutil,to,useFlag);
        }
      }
      else if(VP.agentAcdRule==3){
        ch = pickBySkillSimilar(cutil, to, useFlag,outerOper);
        if(ch<0){
          ch = pickBySkill(cutil,to,useFlag);
        }
      }
      else{
        ch = pickBySkill(cutil,to,useFlag);
      }
      if(ch<0&&VP.findOfflineIfNoLogon){
        ch=pickBySkillNologon(cutil,to,useFlag);
      }
      return ch;
    }
    else if (from.equals("oper") || from.equals("ext")){

      // "%" means any seat. It uses the same rule 2 / rule 3 layering as skill routing, but over
      // all logged-in seats, then pickAnyIdle, which ignores login.
      if(to.equalsIgnoreCase("%")){
        int ch = -1;
        if(VP.agentAcdRule==2){
          ch = pickByOperRule(cutil, useFlag,outerOper);
          if(ch<0){
            ch=pickIdle(cutil, useFlag);
          }
        }else if(VP.agentAcdRule==3){
          ch = pickBySimilarOper(cutil, useFlag,outerOper);
          if(ch<0){
            ch=pickIdle(cutil, useFlag);
          }
        }else{
          ch=pickIdle(cutil, useFlag);
        }

        if(ch<0&&VP.findOfflineIfNoLogon){
          ch=pickAnyIdle(cutil, useFlag);
        }
        return ch;
      }
      else{
        // The logged-out marker is never a routable oper.
        if(to!=null&&to.equals("1000")){
          return -3;
        }
        // A named oper resolves to its logged-in channel, or with offline lookup to its configured
        // channel. That channel is then claimed through pickCh.
        int ch = findChByOper(to);
        if(ch<0&&VP.findOfflineIfNoLogon){
          ch = PhoneManager.getChByOper(to);
          if(ch<0){
            return ch;
          }
        }
        if(ch<0)
          return ch;
        return pickCh(cutil,ch,useFlag);
      }
    }
    else if(from.equals("ch")){
      // Direct channel request; a non-numeric to throws NumberFormatException.
      return pickCh(cutil,Integer.valueOf(to),useFlag);
    }
    // Any other from value.
    return -1;
  }

  /**
   * Claims the given channel if its record has useFlag 0, is not set busy and, below 500, reports
   * hook state 0. Returns -1 when the channel exists but cannot be claimed, and -3 when it has no
   * record.
   */
  public synchronized int pickCh(CUtil cutil,int channelNo, int useFlag) throws Exception {
    ChannelState agent = null;
    boolean hasOper = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==channelNo) {
        hasOper = true;
        if(agent.useFlag!=0||agent.setBusyFlag) continue;
        // && binds tighter than ||: channels 500 and above skip the hook query entirely.
        if(channelNo>=500||channelNo<500&&cutil.LcGetHookState(agent.channelNo)==0){
          agent.useFlag = useFlag;
          return agent.channelNo;
        }
      }
    }
    return hasOper?-1:-3;
  }

  /**
   * Claims a channel only while it has useFlag 2 and step 5; below 500 it must also report hook
   * state 1. Returns -1 when no record has the channel, -2 when the state does not match, and -3
   * when the hook state is not 1. The busy flag is not checked.
   */
  public synchronized int pickRinging(CUtil cutil,int channelNo, int useFlag) throws Exception {
    ChannelState agent = null;
    int ret = -1;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==channelNo) {
        ret = -2;
        if(agent.useFlag!=2||agent.step!=5) continue;
        ret = -3;
        if(channelNo>=500||(channelNo<500&&cutil.LcGetHookState(agent.channelNo)==1)){
          agent.useFlag = useFlag;
          return agent.channelNo;
        }
      }
    }
    return ret;
  }

  /**
   * Releases a seat after a call. It stops any tone still sent on channels below 500, clears call
   * fields and the pending command, and puts step back to 0. Not synchronized; it returns -1 only
   * for an unknown channel.
   */
  public int setIdle(int channelNo,CUtil cutil) throws Exception {
    ChannelState agent = findAgent(channelNo);
    if(agent==null) return -1;
    logger.debug("set idle agent ch="+channelNo+" use="+agent.useFlag);
    if(channelNo<500&&cutil.LcChkSendTone(channelNo,ro)==1){
      if(cutil.LcStopSendTone(channelNo)<0){
        logger.error("sendStopTone error ch="+channelNo+" "+cutil.LcGetLastErr());
      }
    }
    // Releasing a seat that is already idle is only logged; the reset still runs.
    if(agent.useFlag==0)
       logger.info("confused state! idle agent ch="+agent.channelNo+" "+(channelNo<500?cutil.LcGetHookState(agent.channelNo):-1));
    if(channelNo<500&&cutil.LcGetHookState(agent.channelNo)!=0)
        logger.info("agent still not hangup!  ch="+agent.channelNo+" use="+agent.useFlag+" hook"+cutil.LcGetHookState(agent.channelNo));
    if(agent.step!=0){
      logger.debug("agent step is not idle,reseted!  agent="+agent.describe());
      agent.step=0;
    }
    agent.useFlag = 0;
    agent.calleeNo = null;
    agent.destNum = null;
    agent.stepCount = 0;
    agent.lineState = -1;
    agent.retryCount = 0;
    agent.callId = null;
    agent.outCh = -1;
    // A linked agent channel has its tone stopped and is released by a recursive call before the
    // link is cleared, so both sides of the pair end up idle.
    if(agent.agentCh>=0){
      if(agent.agentCh<500&&cutil.LcStopSendTone(agent.agentCh)<0){
        logger.error("sendStopTone error ch="+channelNo+" "+cutil.LcGetLastErr());
      }
      setIdle(agent.agentCh,cutil);
      agent.callDirection = -1;
      agent.agentCh = -1;
    }

    // This timestamp is the createTime the pickers compare, and the smallest wins, so the seat
    // released earliest is chosen first.
    agent.createTime = new Date().getTime();
    logger.debug("set ch="+agent.channelNo+" idletime="+agent.createTime);

   agent.reqType = -1;
   agent.flags = 0;
   agent.resultId = -1;
   agent.busyMode = "1";
   agent.cmd = -1;
   agent.ivrData = null;
   agent.setBusyFlag = false;

   return 0;
  }

  /**
   * Sets the manual busy flag, which every pick method except pickRinging and countAvailable skip.
   * Returns -1 for an unknown channel. setIdle, login and logout all put it back to false.
   */
  public int setBusy(int channelNo,boolean isBusy){
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==channelNo) {
        agent.setBusyFlag = isBusy;
        return 0;
      }
    }
    return -1;
  }

  /**
   * Also false for an unknown channel.
   */
  public boolean isBusy(int channelNo){
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==channelNo) {
        return agent.setBusyFlag;
      }
    }
    return false;
  }

  /**
   * Queues command 2 with translatedTo as its data for a seat in use (useFlag 2 or 4) at step 4.
   * The loop nulls agent after each miss, so agent is non-null only on a full match. Only one
   * command can be pending: a cmd other than -1 gives -1, and setIdle puts cmd back to -1.
   */
  public synchronized int requestCmd2(int channelNo,String translatedTo) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;

    agent.cmd =2;
    agent.ivrData = translatedTo;
    return 0;
  }

  /**
   * Command 14 with oper as data. It has the same state and pending checks as requestCmd2, and
   * oper is not compared with the seat's oper.
   */
  public synchronized int requestCmd14(int channelNo,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    agent.cmd =14;
    agent.ivrData = oper;
    return 0;
  }

  /**
   * Command 1 with dest as data. The seat's current oper must also equal oper, so only the
   * logged-in oper can issue it.
   */
  public synchronized int requestCmd1(int channelNo,String dest,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(!agent.oper.equals(oper))
      return -1;
    agent.cmd = 1;
    agent.ivrData = dest;
    return 0;
  }

  /**
   * Command 8 carrying caller, with the same state, pending and oper checks as requestCmd1.
   */
  public synchronized int requestCmd8(int channelNo,String caller,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(!agent.oper.equals(oper))
      return -1;
    agent.cmd = 8;
    agent.ivrData = caller;
    return 0;
  }

  /**
   * Command 9 carries no data; ivrData keeps whatever it held before.
   */
  public synchronized int requestCmd9(int channelNo,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(!agent.oper.equals(oper))
      return -1;
    agent.cmd = 9;
    return 0;
  }

  /**
   * Command 3, with the same checks as requestCmd9.
   */
  public synchronized int requestCmd3(int channelNo,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==4&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(!agent.oper.equals(oper))
      return -1;
    agent.cmd = 3;
    return 0;
  }

  /**
   * Command 15 requires step 14 instead of 4, plus the oper match.
   */
  public synchronized int requestCmd15(int channelNo,String oper) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if((agent.useFlag==2||agent.useFlag==4)&&agent.step==14&&
         agent.channelNo==channelNo){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(!agent.oper.equals(oper))
      return -1;
    agent.cmd = 15;
    return 0;
  }

  /**
   * Command 16 with mode as data. It needs step 4 and an outbound leg; outCh must not be -1, the
   * value setIdle writes.
   */
  public synchronized int requestCmd16(int channelNo,String mode) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==channelNo&&(agent.useFlag==2||agent.useFlag==4)&&
         agent.step==4){
         break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    if(agent.outCh==-1){
      return -1;
    }
    agent.cmd = 16;
    agent.ivrData = mode;
    return 0;
  }
  /**
   * Queues command 19 for an idle, logged-in seat addressed by serviceID as its channel number.
   * Returns -9 when no record has that channel, -1 when it is in use or not at step 0, -2 when it
   * has no socket or is logged out, and -10 when a command is pending.
   */
  public synchronized int requestCmd19(int serviceID,String requestData) throws Exception {

    ChannelState agent = null;
    boolean hasServiceId = false;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==serviceID){
        hasServiceId = true;
        break;
      }
    }
    // hasServiceId, not a null agent, marks the match, because agent still holds the last record
    // when nothing matches.
    if(!hasServiceId) return -9;
    if(agent.useFlag!=0||agent.step!=0) return -1;
    if(agent.socket==null||agent.oper==null||agent.oper.equals("1000")) {
        return -2;
    }
    if(agent==null||(agent.useFlag!=0||agent.step!=0)) return -1;

    if(agent.cmd!=-1) return -10;

    agent.cmd = 19;

    agent.ivrData = requestData;
    return 0;
  }

  /**
   * Command 18 for a seat addressed by serviceID that is idle (useFlag 0, step 0); socket and
   * login are not checked.
   */
  public synchronized int requestCmd18(int serviceID) throws Exception {
    ChannelState agent = null;
    for(int i=0;i<agents.size();i++) {
      agent = (ChannelState)agents.get(i);
      if(agent.channelNo==serviceID&&agent.useFlag==0&&agent.step==0) {
        break;
      }
      agent = null;
    }
    if(agent==null) return -1;
    if(agent.cmd!=-1) return -1;
    agent.cmd = 18;
    return 0;
  }

  /**
   * Pushes a message to the seat's client as one length byte followed by
   * "H=t3v1,ch=<channel>,msg=<mqdata>". Returns -1 when the socket is null, closed or not
   * connected. A write failure is logged and, like an unknown channel, still returns 0. Not
   * synchronized.
   */
  public int popMq(int channelNo,String mqdata) throws Exception {
    ChannelState agent = null;
    for (int i = 0; i < agents.size(); i++) {
      agent = (ChannelState) agents.get(i);
      if(agent.channelNo==channelNo){
        if(agent.socket==null){
          logger.info("popMQ ch="+agent.channelNo+" popMQ, PopInfo failed due to socket is null");
          return -1;
        }
        try{
          if(agent.socket.isClosed()||!agent.socket.isConnected()){
            logger.info("popMQ ch="+agent.channelNo+" popMQ, invalid socket "+agent.socket.isClosed()+" "+agent.socket.isConnected());
            return -1;
          }
          logger.debug("popMQ ch="+agent.channelNo+" popMQ,  oper="+agent.oper+"  write for mq data "+" oper="+agent.oper);
          StringBuffer sb = new StringBuffer(128);
          sb.append("H=t3v1,ch=").append(String.valueOf(agent.channelNo)).
              append(",msg=").append(mqdata);
          String msg = sb.toString();
          DataOutputStream cout = null;
          cout = new DataOutputStream(agent.
                                      socket.getOutputStream());
          cout.writeByte(msg.length());
          cout.writeBytes(msg);
          logger.debug("popMQ ch="+agent.channelNo+"  write for mq data len="+msg.length()+" data="+msg);
          cout.flush();
          return 0;
        }catch(Exception ex){
          logger.error("popMQ ch="+agent.channelNo+"  write for mq data  err!"+ex+"  ");
        }

      }
    }
    return 0;
  }

}
