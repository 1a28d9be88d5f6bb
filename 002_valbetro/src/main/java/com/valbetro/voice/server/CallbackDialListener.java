/*
 * Drives outbound callback calls on each tick as a per-channel state machine keyed by
 * session.dialCount. onEvent supplies the channel manager and onEvents supplies the task queue,
 * and both must be set before onTick runs. State 0 takes the oldest queued entry, picks up the
 * line and may start recording. State 206 dials the full phone number. State 207 polls the dial
 * result and then starts a work-time or off-time flow, keeps polling, or hangs up. Each failure
 * moves the session to state 104 with a maxWait code and a step description in params.
 */
package com.valbetro.voice.server;

import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.voice.common.WorkTimeChecker;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.util.RO;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.Date;

import org.apache.log4j.Logger;

public class CallbackDialListener implements EventListener {

	static   Logger log = Logger.getLogger(CallbackDialListener.class); 
	SenderServerThread senderServer = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");
	public CallbackDialListener() {
	}
	ChannelManager2 channelManager = null;
	CUtil cutil = CUtilFactory.getInstance();
	RO ro = new RO();
	TimestampedName entry = null;
  TaskQueue taskQueue=null;
  int recResult=0;
	public void onEvent(Object src_, Object event, Object param1, Object param2,Object param3) {
	    	channelManager = (ChannelManager2) event;
	  }
	public void onEvents(Object[] params) {
	    	taskQueue = (TaskQueue) params[0];
	  }
	public void onTick() throws Exception {
	  CallSession session =null;
	  for (int k=0;k<channelManager.channelCount();k++) {
		      session=channelManager.getChannel(k);
		      // Only sessions with loopCount 0 or 3 are handled. State 0 sets loopCount to 3, so a
		      // channel this listener has claimed is still processed on later ticks.
		      if(session.loopCount!=0&&session.loopCount!=3) continue;
		      // retries is refreshed from the line state on every tick, and state 207 treats a
		      // value of 7 as a remote hangup.
		      session.retries = cutil.LcGetChState(session.type);
		      switch(session.dialCount){
		      case 0:
		    	  if(!channelManager.isCallbackAllowed(session.type))
		    		  break;
		    	  // The entry is taken off the queue here. If the queue is empty or the entry has
		    	  // no name, the channel stays in state 0 and is tried again on the next tick.
		    	  entry = taskQueue.pollOldest();
      	          if(entry==null||entry.name==null) break;
 		    	  session.callerId =entry.name;
 		    	  session.loopCount=3;
	    		  // A nonzero pickup result ends the call with maxWait 2001, even though loopCount
	    		  // is already 3.
	    		  if(cutil.LcPickup(session.type)!=0){
    		    	session.params="step:"+ VC.describeState(session.dialCount)+" "+cutil.LcGetLastErr();
    		    	session.dialCount=104;
    		    	session.maxWait=2001;break;
   		          }
    		      session.params=null;
    		      session.createTime=(new Date()).getTime();
    		      // VP.ser_no is a shared counter. It is incremented here and its new value is
    		      // stored in duration as this call's serial number.
    		      ++VP.ser_no;
    		      session.duration=VP.ser_no;
    		      session.expireTime=0;
    		      session.dialCount=206;
       	          // Recording starts only if recMode is 2, debug-line recording is off, the agent,
       	          // channel and phone are not ignored, and createTime falls within recording time.
       	          if(VP.recMode==2 && !VP.RecForDebugLine){
    		         if(!VP.isIgnoreAgent(session.volume)
	    		         &&!VP.isIgnoreCh(String.valueOf(session.type))
    		    		 &&!PhoneManager.isIgnorePhone(session.callerId)
    		    		 &&WorkTimeChecker.isRecordTime(session.createTime)){
    			        session.uuid=VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(session.type),session.createTime,session.callerId);
    			        if(session.uuid!=null)
       			           recResult=cutil.LcRecToFile(session.type,session.uuid,-1,0,0,VP.maxRecordTime,1);
                        else recResult=0;
    			        // A negative recording result is logged and uuid is cleared, but the dial
    			        // still goes ahead in state 206.
    			        if(recResult<0){
    	    		    	session.params="step:"+ VC.describeState(session.dialCount)+" "+cutil.LcGetLastErr();
      	              	    log.error("ssm recToFile error "+session.uuid+" "+session.params);
    			    	    session.uuid=null;
    			        }
    		           }
    		         } 
    		    break;
    	     case 206: 
		    	  String phone = PhoneManager.buildFullPhone(session.callerId);
    		      session.params="callback dial phone..."+phone;
			 	  log.debug("ch="+session.type+" "+session.params);
		          // A result of 0 moves the session to 207 to poll the dial. Any other result
		          // hangs up and ends the call with maxWait 2002.
		          if(cutil.LcAutoDial(session.type,phone)==0) session.dialCount=207;
   		          else {
		    	    session.params="step:"+ VC.describeState(session.dialCount)+" "+phone+cutil.LcGetLastErr();
       	            cutil.LcHangup(session.type);session.hangedUp=true;
          		    session.dialCount=104;
          		    session.maxWait=2002;
 		          }	 
	    	   break;//dial
    	     case 207: 
    	    	if(session.retries==7){
   		    	    session.params="step:"+ VC.describeState(session.dialCount)+" "+"remote hangup";
       	            cutil.LcHangup(session.type);session.hangedUp=true;
         		    session.dialCount=104;
         		    session.maxWait=1001;
         		    break;
    	        }
    	        int state=0;int amdstate=-2;
    	        // When checkCRing is set and ctype is 2, the AMD result is mapped onto the same
    	        // codes LcChkAutoDial returns. For example, amdstate 0 becomes 7, 1 or 2 becomes
    	        // 2, and -1 becomes 1. An unlisted value leaves state at 0, which leads to a
    	        // hangup below.
    	        if(VP.checkCRing&&VP.ctype==2){
    	        	amdstate=cutil.LcGetAMDResult(session.type);
    	        	log.debug("calloutb dial "+session.callerId+" amdstate="+amdstate);
			    	if(amdstate==-1) state=1;
			    	if(amdstate==0) state=7;
			    	else if(amdstate==1) state=2;
			    	else if(amdstate==2) state=2;
			    	else if(amdstate==3) state=11;
			    	else if((amdstate==4)||(amdstate==5)) state=6;
			    	else if(amdstate==6) state=4;
			    	else if(amdstate==7) state=8;
    	        }else state=cutil.LcChkAutoDial(session.type);
		         log.debug("callback dial "+session.callerId+" state="+state+" "+VC.describeState(state));
       	         session.params=VC.describeState(state);
       	         // For states 7, 8 and 9, createTime decides whether the work-time or off-time
       	         // flow is used. errorCode and stage are reset and the DTMF buffer is cleared so
       	         // earlier key presses do not feed the flow. The flow's prompt type then becomes
       	         // the next dialCount.
       	         if((state==7) ||(state==8) ||(state==9)){
       	        	 if(WorkTimeChecker.isWorkTime(session.createTime)){
    	    			 session.ttsEngine = new FlowConfig(FetchConfig.workTimeFlow);
    	    		 }else{
    	    			 session.ttsEngine = new FlowConfig(FetchConfig.offTimeFlow);
    	    		 }
    	         	log.debug(" flowConfig="+session.ttsEngine);
 	    		     session.errorCode=0;
 	    		     session.stage=0;
   		 		     cutil.LcClearRxDtmfBuf(session.type);
   		             session.dialCount=session.ttsEngine.getPromptType();
  		             break;
  		         }
       	        // States 1 and 2 keep the session in 207 so the result is polled again on the next
       	        // tick. Every other state hangs up with maxWait 1002.
       	        if((state==2)||(state==1)){
            	}else {
          	    	session.params="step:"+ VC.describeState(session.dialCount)+" "+VC.describeState(state);
      	            cutil.LcHangup(session.type);session.hangedUp=true;
       		        session.dialCount=104;
           		    session.maxWait=1002;
      	            break;
       	        }
		      }
    }//for
  }//end onTick
}
