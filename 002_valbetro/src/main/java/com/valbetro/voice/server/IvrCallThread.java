/*
 * Runs one IVR call at a time on its own thread and reports the outcome back over HTTP. A caller
 * hands in a request with setRequest, which raises the pending flag. The run loop polls every 100
 * ms, and processCall fills in derived parameters, runs the executor, and posts the result to
 * AP.v2url. It then clears the request and the flag so the thread can take the next one.
 */
package com.valbetro.voice.server;

import com.eivr.IVRCall;
import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CExecutorI;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VP;

import org.apache.log4j.Logger;

public class IvrCallThread extends Thread {
	static Logger log = Logger.getLogger(IvrCallThread.class.getName());
	MyHttpPost httpPost = null;
	public int threadIndex = -1;
	volatile CRequest request = null; 
	public volatile boolean pending = false; 
	CExecutorI executor = null;
	static ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
	public IvrCallThread(int idx) throws Exception {
		this.threadIndex = idx; 
		httpPost = new MyHttpPost();
		executor = (CExecutorI)Thread.currentThread().getContextClassLoader().loadClass("com.eivr.IVRCall").newInstance();	
	} 
	
	public void run(){		
		try{
			log.info(this + " " + threadIndex +" Hello from a IVRCallThread!..........");

			while(true){
				// An interrupt during this sleep throws outside the inner try, so it reaches the
				// outer catch and ends the loop. Exceptions from processCall are only logged, and
				// polling continues.
				Thread.sleep(100);
				try{
					processCall();				
				}catch (Exception e1){
					log.error("IVRCallThread error! "+e1);
				}
			}
		}catch (Exception e){
			log.info("IVRCallThread  interrupted! "+e);
		}
	} 
	  
	public void startThread() throws Exception { 		 
		start();
        setPriority(NORM_PRIORITY);		 
    }

	public void setThreadIndex(int index){
		this.threadIndex = index;
	}

	public int getThreadIndex(){
		return threadIndex;
	}
 
	public void stopThread() throws Exception{ 
       	log.info("IVRCallThread begin do interrupt id="+threadIndex);
        interrupt();         
    } 
	public boolean isPending(){
		return pending;
	}
	/**
	 * request is written before pending, and both are volatile. So once the worker sees pending
	 * true, the request it reads is already set.
	 */
	public void setRequest(CRequest cr) throws Exception{
		request = cr;
		pending = true;
	}	
	
	private void processCall() throws Exception{		
		if(pending==false) return;
		 
		try{
			log.debug("runOnceForIVRCall thread idx="+threadIndex+"  cr="+request.toString());
		
			// _startTime_ must hold milliseconds as a decimal string. A missing or malformed value
			// throws and is caught below, which sets rcode -1, and the failure is still sent back.
			long startTime = Long.valueOf((String)request.getParameter("_startTime_")).longValue();
			request.setParameter("_call_date_", DateHelper.formatDate(startTime));
			request.setParameter("_start_time_",DateHelper.formatTime(startTime));
			request.setParameter("vo_id", (String)request.getParameter("_vo_id_"));
			String para = (String)request.getParameter("_para_");
			if(para!=null)
				request.setParameter("_para_", para);
			if(executor==null){ 
				log.error("IVRCallThread  ivrcall is null,will new one ");
				 executor = (CExecutorI)new IVRCall();
			}
     		executor.execute(request);
      	}
      	catch(Exception e2){
			if(request!=null)
				request.rcode = -1;
			log.error("IVRCallThread  call err! "+e2);
		}	
		//send response back to V:
		sendBackToV2(request);
		log.debug("runOnceForIVRCall idx="+threadIndex+" completed! cr="+request.toString()+" rcode="+request.rcode);
		// pending is cleared last, after the reply was posted and the request dropped, so a new
		// setRequest only lands once the previous call is fully finished.
		request = null;
		pending = false;
	}

	private void sendBackToV2(CRequest cr) throws Exception{
		 
 		try{
			// These parameters overwrite vo_id and add reply fields on the same request object. A
			// failed post is only logged and is not retried.
			cr.setParameter("vo_id", "sendIVRBack");
			cr.setParameter("vtype", "V");
			cr.setParameter("repType", "xml");
			cr.setParameter("_secs_", VP.secs);
			cr.setParameter("_rcode_", String.valueOf(cr.rcode));

			log.debug("IVRCallThread sendBacktoV2 cr="+cr);
		 	CResponse response =  httpPost.sendRequest_XML_V1(cr,  AP.v2url);
			log.debug("IVRCallThread sendBacktoV2 rep="+response.getmsg());

		}catch(Exception e1){
			 log.error("IVRCallThread  sendBacktoV2 err! "+e1);
		}
	} 
}
