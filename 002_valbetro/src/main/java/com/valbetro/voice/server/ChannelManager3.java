/*
 * Holds one ChannelSession per channel number in a list and finds sessions by linear scan. Agent
 * login, logout and socket-binding methods update session fields by channel. "1000" and "10010101"
 * are the logged-out values of calledPrefix and sampleRate, and a releaseTick of 0 marks a
 * logged-out channel. checkAgentSockets probes each bound agent socket with a TRY_REQ/TRY_REP
 * exchange. It stamps duration when a socket fails and logs the agent out once that stamp is more
 * than 30 seconds old. flushBlockPop sends pending mac text to idle agents. The four marking
 * methods are synchronized on this manager, but the list mutators and socket checks are not.
 */
package com.valbetro.voice.server;

import com.valbetro.v.web.VP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChannelManager3 {

	static   Logger log = Logger.getLogger(ChannelManager3.class); 
	/**
	 * Raw list of ChannelSession in insertion order. A replaced session keeps its slot.
	 */
	ArrayList channels ;
	public ChannelManager3() {
		channels = new ArrayList();
	}
	/**
	 * These stream fields are overwritten for each probed session in checkAgentSockets.
	 */
	DataInputStream input = null;
	DataOutputStream output = null;
	/**
	 * Replaces the first session with the same channelNo at its existing index, otherwise appends.
	 * Channel numbers therefore stay unique as long as sessions are only added through this
	 * method.
	 */
	public void addOrReplace(ChannelSession s){
		for (int i=0;i<channels.size();i++) {
			ChannelSession session = (ChannelSession)channels.get(i);
			if(session.channelNo==s.channelNo){
				channels.set(i,s);
				return;
			}
	    }
		channels.add(s);
	}
	public int size(){
	    return channels.size();
	}
	/**
	 * k is a list position, not a channel number. An out-of-range k throws
	 * IndexOutOfBoundsException.
	 */
	public ChannelSession get(int k){
	    return (ChannelSession)channels.get(k);
	}
  /**
   * findByChannel
   *
   * @param channel
   * @return ChannelSession
   */
  public ChannelSession findByChannel(int channel) {
    for (int k = 0; k < channels.size(); ++k) {
      ChannelSession session = (ChannelSession) channels.get(k);
      if(session.channelNo == channel)
    	  return session;
    }
    return null;
  }

    /**
      * 取前缀
      *
      * @param channel
      * @return String
    */
    public String getCalledPrefix(int channel) {
      for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.channelNo == channel)
        	return session.calledPrefix ;
      }
      // An unknown channel yields "1000", the same logged-out prefix that agentLogout writes.
      return "1000";
    }

    /**
      * 取能力描述
      *
      * @param channel
      * @return String
    */
    public String getCapability(int channel) {
      for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.channelNo == channel)
        	return session.sampleRate;
      }
      // An unknown channel yields "10010101", the logged-out value that agentLogout writes.
      return "10010101";
    }

    /**
       * agent 登陆准备,设为空闲状态并且报时
       *
       * @param ch
       * @return int
     */
    public int agentLogin(int ch,String oper,String area,String module,String volume) throws Exception {
      log.info("RchStatus:agentLogin: "+"ch="+ch+" oper="+oper+" area="+area+" skill="+module+" ext="+volume);
      for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.channelNo == ch) {
          // Login on a busy channel throws. Otherwise reset clears the session before oper and
          // area go into calledPrefix and sampleRate. releaseTick is set to the current time,
          // which isLoggedIn treats as logged in. module and volume are only logged, and an
          // unknown channel returns -1.
          if(session.state != 0){
          	log.info("RchStatus:agentLogin: ch="+ch+" oper="+oper+" login denied while ch inUse!=0");
        	  throw new Exception("通道未空闲时拒绝登录!");
          }
    	  session.reset();
          session.calledPrefix=oper;
          session.sampleRate=area;
          session.releaseTick=(new Date()).getTime();
      	  return 0;
        }
      }
      return -1;
    }

  /**
   * updateAgentSocket
   *
   * @param sock Socket
   * @param oper String
   * @return int
   */
  public int updateAgentSocket(Socket sock,int ch,String oper,String module,String volume) {
	 // In integrate modes 1 and 2 the socket is bound by channel number, so a negative ch never
	 // matches, and oper and volume overwrite calledPrefix and sampleRate. In other modes the
	 // socket goes to the first session whose calledPrefix equals oper. In both cases duration is
	 // reset to 0, which clears any socket-error stamp.
	 if(VP.integrateMode==1||VP.integrateMode==2){
      for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.channelNo == ch && ch>=0) {
          session.fs = sock;
          session.duration = 0;
          session.calledPrefix=oper;
          session.sampleRate=volume;
 	      if(VP.socketCheckDebug)
 	      log.debug("RchStatus:agentUpdateSocket:  "+"ch="+ch+" oper="+oper+" sock="+sock);
          return 0;
        }
      }
      return -1;
	   
    }else{
    	
    for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.calledPrefix !=null&&session.calledPrefix.equals(oper)){
          session.fs = sock;
          session.duration = 0;
          return 0;
        }
      }
     return -1;
    }
  }
  /**
	 * agent 登出
	 *
	 * @param ch
	 * @return -1 if invalid
	 */
	public int agentLogout(int ch) {
		log.info("RChStatus:agentLogout: "+"ch="+ch );
		for (int k = 0; k < channels.size(); ++k) {
			ChannelSession session = (ChannelSession) channels.get(k);
			if (session.channelNo == ch) {
				// A failure to close is only logged. fs and releaseTick are cleared either way, so
				// the channel still counts as logged out.
				try {
					session.calledPrefix = "1000";
					session.sampleRate = "10010101";
					if (session.fs != null) session.fs.close();
				} catch (Exception e) {
					log.error("RChStatus:agentLogout: close socket err! ch="+ch+" "+e);
				}
				session.fs = null;
				session.releaseTick = 0;
				return 0;
			}
		}
		return -1;
	}

  /**
   * Returns false only when a matching channel has releaseTick 0. A channel number that is not in
   * the list counts as logged in.
   */
  public boolean isLoggedIn(int ch){
      for (int k = 0; k < channels.size(); ++k) {
        ChannelSession session = (ChannelSession) channels.get(k);
        if (session.channelNo == ch && session.releaseTick==0) return false;
        }
      return true;
  }

  /**
   * flagIdle
   *
   * @param ch int
   * @return int
   */
  public synchronized int flagIdle(int ch) {
    // Sets fixed on an unfixed channel whose state, peerState and callState are all 0. A second
    // call for the same channel returns -1 until fixed is cleared.
    for (int k = 0; k < channels.size(); ++k) {
      ChannelSession session = (ChannelSession) channels.get(k);
      if (session.state == 0 && !session.fixed &&
          (session.channelNo == ch)) {
        if (session.peerState == 0 && session.callState == 0) {
          session.fixed = true;
          return 0;
        }
      }
    }
    return -1;
  }
  /**
   * setWeightFlag
   *
   * @param ch int
   * @return int
   */
  public synchronized int markWeight(int ch) {
    for (int k = 0; k < channels.size(); ++k) {
      ChannelSession session = (ChannelSession) channels.get(k);
      if (session.channelNo == ch) {
        // gpsNo becomes 22 only when peerState is 301 or 303. Any other peerState, or an unknown
        // channel, returns -1.
        if (session.peerState == 303||session.peerState == 301) {
        	session.gpsNo = 22;
        	return 0;
        }
      }
    }
    return -1;
  }
  /**
   * assignInternalId
   * @param channel int
   * @param cid String
   * @return int
   */
  public synchronized int assignInternalId(int channel,String cid)throws Exception{
	// Return codes: -1 if state or peerState is nonzero, -2 if there is no agent socket or the
	// prefix is logged out, -10 if gpsNo is already set, and -9 if the channel is not found. On
	// success gpsNo becomes 19 and cdn is set to cid.
	boolean mbeFound=false;
    for (int k = 0; k < channels.size(); ++k) {
      ChannelSession session = (ChannelSession) channels.get(k);
      if(session.channelNo==channel){
    	  mbeFound=true;
          if(session.state != 0 || session.peerState != 0)
        	  return -1;
 	      if(session.fs==null || session.calledPrefix==null ||session.calledPrefix.equals("1000") )return -2;
          if(session.state == 0 && session.peerState == 0) {
        	    if(session.gpsNo == -1) {
                	session.gpsNo = 19;
        	    	session.cdn = cid;
        	    	return 0;
        	    }else return -10;
        	 }
      }
    }
    if(mbeFound==false) return -9;
    return -10;
  }


  /**
   * markCleared
   *
   * @param ch int
   * @param calledNumber String
   * @return int
   */
  public synchronized int markCleared(int ch, String calledNumber) {
	    // Returns -1 if the channel's state is 0. It sets cp and called only when state is 2 and
	    // peerState is 301, 302, 303 or 307. Every other case, including an unknown channel,
	    // returns -2.
	    boolean mbeFound = false;
	    for (int k = 0; k < channels.size(); ++k) {
	      ChannelSession session = (ChannelSession) channels.get(k);
	      if(session.channelNo ==ch) {
	    	  mbeFound = true;
	        if(session.state == 0) return -1;
		    if(session.state == 2 &&session.channelNo ==ch) {
				if (session.peerState == 301||session.peerState == 307||session.peerState == 302||session.peerState == 303) {
					session.cp = true;
					session.called = calledNumber;
					return 0;
				}
		    }
	      }
	    }
	    if(mbeFound==false) return -2;
		return -2;
	  }
  /**
   * flushBlockPop
   */
  public void flushBlockPop() throws Exception {
	  // Does nothing unless socketCheckBlockPop is set. For an idle session with pending mac, it
	  // writes one length byte followed by the low byte of each char. A length over 255 therefore
	  // wraps in that byte. mac is cleared whether or not the write succeeds, so each text is sent
	  // at most once.
	  if(!VP.socketCheckBlockPop) return;
	    ChannelSession session = null;
	    for(int k=0;k<channels.size();k++){
	    	session = (ChannelSession) channels.get(k);
	    	if(session.mac!=null&&session.getWorkState()==0) {//空闲，并且有反烦扰
	    		try{
	    			    DataOutputStream stream = new DataOutputStream( session.fs.getOutputStream());
	    				stream.writeByte(session.mac.length());
	    				stream.writeBytes(session.mac);
	    		    log.debug("sendBlockPopInfo "+" oper="+session.calledPrefix+" agentCh="+session.channelNo+" data="+session.mac);
	    		    stream.flush();
	    		    session.mac=null;
	    		}catch(Exception e){
	    			session.mac=null;
	    			log.error("sendBlockPopInfo err!"+e+" oper="+session.calledPrefix +" agentCh="+session.channelNo+" data="+session.mac);
	    		}
	    	}
	    }
  }
  /**
   * checkAgentSockets
   */
  public void checkAgentSockets() throws Exception {
    ChannelSession session = null;
    // now is read once per pass, so each timeout is measured against the start of the pass.
    long now = System.currentTimeMillis();
    for(int k=0;k<channels.size();k++){
    	session = (ChannelSession) channels.get(k);
    	if(session.fs!=null ){
    	  // duration doubles as a socket-error timestamp, with 0 meaning no error. For example, if
    	  // a failure is stamped at time t, a pass at t+31000 ms closes the socket, restores the
    	  // logged-out values and sets the session idle.
    	  if(session.duration!=0&&now-session.duration>30000L){ //socketerrtime已设置，并且超时
    		 log.info("socketErrTime expired,auto logout agent ch="+session.channelNo+" oper="+session.calledPrefix);
    		 session.calledPrefix = "1000";
   	  		 session.sampleRate = "10010101";
   	         session.releaseTick=0;
    		 session.fs.close();session.fs=null;
    		 session.setIdle();
    		 }
    		else if(session.fs.isClosed()||!session.fs.isConnected()){
    		  log.info("invalid socket "+session.fs.isClosed()+" "+session.fs.isConnected());
    		  session.setIdle();
 		      if(session.duration==0) session.duration=System.currentTimeMillis();
    		  log.info("auto SocketErrTime agent ch="+session.channelNo+" oper="+session.calledPrefix);
    		}else{
    			try{
           			input  = new DataInputStream(session.fs.getInputStream());
    				output = new DataOutputStream(session.fs.getOutputStream());
   		    		  if(VP.socketCheckDebug)
    		    		  log.debug("send try ch="+session.channelNo+" socket="+(session.fs == null ? "null" : session.fs.getInetAddress().getHostAddress()));
    		    		  session.setRinging();
    		    	  output.writeByte("TRY_REQ".length());
    		    	  output.writeBytes("TRY_REQ");
    		    	  output.flush();
    		    	  byte[] buf =new byte[64];
      		    	  if(VP.socketCheckDebug)
    		    	      log.debug("read try ch="+session.channelNo+" oper="+session.calledPrefix);
		    		    session.setHangup();
       		     		// The read takes at most 64 bytes in one call, so a reply split across
       		     		// reads will not equal TRY_REP. If the peer has closed, read returns -1
       		     		// and building the String throws, which the catch below treats as a socket
       		     		// error.
       		     		int iLen=input.read(buf, 0, 64);
    		    	  String orderString = new String(buf, 0, iLen);
  				    session.setIdle();
      		    	  if(VP.socketCheckDebug)
    		    		  log.debug("read try ch="+session.channelNo+" ack=["+orderString+"]");
       		     		// A TRY_REP reply clears an existing error stamp. Any other reply stamps
       		     		// the error time if none is set.
       		     		if(orderString.equals("TRY_REP")){
      		     		   if(session.duration!=0){
      		    				session.duration=0;
      		    				log.info("auto2 reset SocketErrTime=0 agent ch="+session.channelNo+" oper="+session.calledPrefix);
      		    			}
       		     		}else {
       		     			log.info("no try_rep["+orderString+"] from client ");
     		    			if(session.duration==0) session.duration=System.currentTimeMillis();
     		    			log.info("auto2 set SocketErrTime agent ch="+session.channelNo+" oper="+session.calledPrefix);
     		    		}
       		     	 }catch(Exception ee){
       		     	    	// An I/O failure during the probe also sets the session idle and keeps
       		     	    	// the first error timestamp.
       		     	    	log.info(ee+",auto3 set SocketErrTime agent ch="+session.channelNo+" oper="+session.calledPrefix);	
       		     	    	session.setIdle();
	   		    			if(session.duration==0) session.duration=System.currentTimeMillis();
	   		    		 }
    	    	 }
    		}
    	}
    }
  }
