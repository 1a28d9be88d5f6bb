/*
 * Sends one IVR request at a time to VP.vurl on its own thread. addRequest stores the request and
 * sets busy, and the run loop checks every 100 ms. sendRequest posts the request and then clears
 * both fields, so the dispatcher sees the thread as idle again.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VP;

import org.apache.log4j.Logger;

public class IvrSenderThread extends Thread {
	static Logger log = Logger.getLogger(IvrSenderThread.class.getName());
	public int index = -1;
	volatile CRequest request = null;
	volatile boolean busy = false;
	MyHttpPost httpPost = null;

	public IvrSenderThread(int id) throws Exception{		
		httpPost = new MyHttpPost();
		index = id;
	}
	
	public void run(){		
		try{
			log.info(this + " " + index +" Hello from a IVRSenderThread!..........");
			while(true){
				Thread.sleep(100);
				try{
					sendRequest();
				}catch (Exception e1){
					log.error("IVRSenderThread error! "+e1);
				}
			}
		}catch (Exception e){
			log.info("IVRSenderThread  interrupted! "+e);
		}
	} 
 
	public void startThread() throws Exception { 
		start();
        setPriority(NORM_PRIORITY);
    }
	public void setIndex(int idx){
		this.index = idx;
	}

	public int getIndex(){
		return index;
	}
 
	public void stopThread() throws Exception{ 
       	log.info("IVRSenderThread begin do interrupt, id="+index);
        interrupt(); 
    } 
	public boolean isBusy(){
		return busy;
	}
	/**
	 * A request offered while busy is logged and dropped, not queued.
	 */
	public void addRequest(CRequest cr) throws Exception{
		if(busy)
			log.error("IVRSenderThread isCalling when addCR! ");
		else{
			request = cr; 
			busy = true;
		}
	}	
	
	private void sendRequest() throws Exception{//to V		
		if(busy!=true) return;
		  
		try{
			// These parameters and a failure rcode of -1 are set on the object handed in, which is
			// the same entry the dispatcher keeps in its map.
			request.setParameter("vo_id", "sendIVR");
			request.setParameter("vtype", "B");
			request.setParameter("repType", "xml");
			request.setParameter("_secs_", VP.secs);
			CResponse response = httpPost.sendRequest_XML_V1(request, VP.vurl);
			log.debug("runOnceForIVRSend rep="+response.getmsg());
		}
		catch(Exception e2){
			if(request!=null)
				request.rcode = -1;
			log.error("runOnceForIVRSend  call err! "+e2);
		}
		request = null;
		busy = false;
	}
	
}
