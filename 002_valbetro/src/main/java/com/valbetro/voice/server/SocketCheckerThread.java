/*
 * Background thread that repeatedly runs agent socket checks, with the checker chosen by license
 * flags. startChecker stores the AgentStatusList and ChannelManager3 before calling start, so run
 * sees them. Each pass waits while integrateMode is 2, runs one check, then sleeps
 * socketCheckInterval seconds. An error in a pass is logged and the loop goes on, while an
 * interrupt, such as the one stopChecker sends, ends run.
 */
package com.valbetro.voice.server;

import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.web.VP;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.log4j.Logger;

public class SocketCheckerThread extends Thread{
	static   Logger log = Logger.getLogger(SocketCheckerThread.class);
	AgentStatusList agentStatus ;
	ChannelManager3 channelManager;
	public SocketCheckerThread() {
	}
	DataInputStream input = null;
	DataOutputStream output = null;
	static int interruptCount=0;
  public void run() {
    long loopSeq = 0;
    try {
          // Waits 3 s before the first check.
          Thread.sleep(3000);
      log.info(this+" "+loopSeq+" Hello from a db "+SocketCheckerThread.class.getSimpleName()+"!..........");
      while (true) {
    	  try{
    		  // While integrateMode is 2, no check runs and the mode is read again every 10 s. An
    		  // interrupt during this sleep is passed on below and ends the thread.
    		  while(VP.integrateMode==2){
    			  Thread.sleep(10000);
    		  }
    		  checkSockets();
    	  }catch(InterruptedException e){
    		  // Rethrowing keeps the generic catch below from swallowing the interrupt, so the
    		  // outer handler logs it and the thread ends.
    		  throw e;
    	  }catch(Exception e){
    		  log.error(SocketCheckerThread.class.getSimpleName()+" error! "+e);
    	  }
          // The interval is in seconds and may be fractional; for example, 2.5 gives a 2500 ms
          // sleep.
          Thread.sleep((long) (VP.socketCheckInterval*1000.0));
        loopSeq++;
      }
    } catch (Exception e) {
    		log.info(SocketCheckerThread.class.getSimpleName()+"  interrupted! "+e);  
    }
  }
  public AgentStatusList getAgentStatus() {
    return agentStatus;
  }
  public void startChecker(AgentStatusList agentStatus,ChannelManager3 channelManager) throws Exception {
    	  log.info(SocketCheckerThread.class.getSimpleName()+" start here"+this);
	  this.agentStatus = agentStatus;
	  this.channelManager = channelManager;
      start();
      // The priority is set after start, so the thread may already be running at its initial
      // priority.
      this.setPriority(Thread.NORM_PRIORITY);
  }
  public void stopChecker() throws Exception {
   interruptCount=0; 
   log.info(SocketCheckerThread.class.getSimpleName()+" begin do interrupt");
     interrupt();
  }
  private void checkSockets() throws Exception {
   // A callback, call or call-plus license uses agentStatus only together with an enterprise, pro
   // or standard edition. Without one of those editions no check runs and the second branch is not
   // tried. The ChannelManager3 probe runs only without talk and with office or box.
   if (LicenseInfo.hasCallback()||LicenseInfo.hasCall()||LicenseInfo.hasCallPlus()) {
	   if(LicenseInfo.hasEnterprise()||LicenseInfo.hasPro()||LicenseInfo.hasStandard())
      agentStatus.checkSockets();
         } else if (!LicenseInfo.hasTalk()&&(LicenseInfo.hasOffice()||LicenseInfo.hasBox())) {
      channelManager.checkAgentSockets();
    }
  }
}
