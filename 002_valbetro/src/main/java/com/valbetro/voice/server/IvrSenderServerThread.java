/*
 * Collects outgoing IVR requests keyed by their _crid_ parameter and hands each to a pool of
 * IvrSenderThread workers. addRequest stores a request, and the run loop calls dispatchPending
 * every 100 ms to give each undispatched entry to an idle or new sender. updateRequest later
 * merges the reply into the stored entry and removes it. The map, the pending flag and the sender
 * list are static, so all instances share them.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class IvrSenderServerThread extends Thread {
	static Logger log = Logger.getLogger(IvrSenderServerThread.class.getName());
	public int index = -1;

	static HashMap requestMap=new HashMap();
	static boolean hasPending = false;
	static int senderCounter = 0;
	static LinkedList senderList=new LinkedList();

	public void run(){		
		long counter=0;
		try{
			log.info(this + " " + index +" Hello from a IVRSenderServerThread!..........");
			
			while(true){
				// Counts loop passes of at least 100 ms each. So 216000 passes is about six hours
				// between expiry sweeps, and 234000 is about six and a half hours between sender
				// checks.
				counter++;
				Thread.sleep(100);
				try{
					dispatchPending();
				
					//periodic checks run only between 00:00 and 06:00
					if(counter%216000==0){
						String timeStr = DateHelper.getCurTime(); 
						if(timeStr.compareTo("06:00:00")<=0 && timeStr.compareTo("00:00:00")>=0){  
							log.info("checkCR time="+timeStr);
							removeExpired();
						}
					}
					if(counter%234000==0){
						String timeStr = DateHelper.getCurTime(); 
						if(timeStr.compareTo("06:00:00")<=0 && timeStr.compareTo("00:00:00")>=0){  
							log.info("checkThread time="+timeStr);
							checkSenders();
						}
					}
				}catch (Exception e1){
					log.error("IVRSenderServerThread error! "+e1);
				}
			}
		}catch (Exception e){
			log.info("IVRSenderServerThread  interrupted! "+e);
		}
	} 
	  
	public void startThread() throws Exception { 		 
		start();
        setPriority(NORM_PRIORITY);		 
    } 

	public void stopThread() throws Exception{ 
       	log.info("IVRSenderServerThread begin do interrupt");
        interrupt();         
    } 
	/**
	 * A second request with the same _crid_ replaces the first. The method always returns 0.
	 */
	public int  addRequest(CRequest cr) throws Exception{
		String ckey =(String)cr.getParameter("_crid_");
		synchronized(requestMap){
			requestMap.put(ckey, cr); 
			hasPending = true;
		}
		return 0;
	}

	//发送结束（此时已获得结果），更新状态
	public void updateRequest(CRequest cr) throws Exception{
		String ckey =(String)cr.getParameter("_crid_");
		CRequest oldCR = null;
		synchronized(requestMap){
			oldCR = (CRequest)requestMap.get(ckey);
			if(oldCR==null){
				log.error("IVRSenderServerThread  couldnot get old cr! "+cr);
				return;
			}
			Object key2, value2;		
			// Every reply parameter is copied onto the stored request, overwriting same-named
			// values.
			for(Iterator it=cr.keySet().iterator(); it.hasNext(); ){
					key2 = it.next();
					value2 = (String)cr.getParameter((String)key2);
					oldCR.setParameter((String)key2, (String)value2);
			}
			// _rcode_ must be a decimal integer. If it is missing or malformed, the parse throws
			// after the copy, and the entry stays in the map.
			int rcode = Integer.valueOf((String)cr.getParameter("_rcode_")).intValue();
			oldCR.rcode = rcode;
			log.debug("updateCR reset rcode crid="+ckey+" rcode="+rcode+" cr="+oldCR);
			// Removing the last entry clears hasPending, so dispatchPending and removeExpired
			// return at once.
			requestMap.remove(ckey); 
			if(requestMap.size()==0)
				hasPending = false;
		}
	}
 
	private void removeExpired() throws Exception{
		synchronized(requestMap){ 
			if(!hasPending)return;
			CRequest oldCR;
			long timeSinceStart;
			long now = System.currentTimeMillis(); 

			for(Iterator it=requestMap.keySet().iterator(); it.hasNext(); ){
				String key2 = (String)it.next();
				oldCR  =  (CRequest)requestMap.get(key2);
				// Example: an entry started 400000 ms ago exceeds 360000 and is dropped through
				// the iterator, so the key iteration stays valid.
				timeSinceStart =  now-Long.valueOf((String)(oldCR.getParameter("_startTime_"))).longValue();
				if(timeSinceStart>360000/*6min*/){
					it.remove(); 
				}
			}
		}
	}

	private void dispatchPending() throws Exception{ 
		synchronized(requestMap){ 			
			if(!hasPending)return;
			CRequest oldCR;
			String status; 		
					
			for(Iterator it=requestMap.keySet().iterator(); it.hasNext(); ){
				String key2 = (String)it.next();
				oldCR  =  (CRequest)requestMap.get(key2);
				//skip requests already handed to a sender
				status = (String)oldCR.getParameter("_ifadded_");
				if(status!=null&&status.equals("true"))
					continue; 
				// getSender runs before the entry is marked. If it throws because 32 senders are
				// all busy, the entry stays unmarked and is retried on the next pass.
				IvrSenderThread sender = getSender();
				oldCR.setParameter("_ifadded_","true");
				sender.addRequest(oldCR);
				log.debug("addCR cr="+oldCR);
			}
		}
	}
	private  static  void  checkSenders() throws Exception {
		if(senderList.size()==0)
			return;
		log.debug("IVRSenderServerThread  size="+senderList.size());
		synchronized(senderList){
			for(Iterator it=senderList.iterator(); it.hasNext(); ) {
				IvrSenderThread sender= (IvrSenderThread)it.next();
				// Only idle senders with a non-negative index are removed and interrupted; busy
				// ones keep running.
				if(sender.isBusy()||sender.getIndex()<0)
					continue;
				it.remove();
				sender.stopThread();					
			}
		}
    }

	/**
	 * Returns the first sender in list order whose busy flag is false, or null when the list is
	 * empty or every sender is busy.
	 */
	private  static  IvrSenderThread findIdleSender() throws Exception {
		IvrSenderThread sender=null;
		if(senderList.size()==0){
			return null;
		}
		for(int i=0;i<senderList.size();i++){
			sender=(IvrSenderThread)senderList.get(i);
			if(sender.isBusy()==false)
				return sender;
		} 
		return null;
			 
	}
		
	public static IvrSenderThread getSender() throws Exception {
		IvrSenderThread sender=null;
		log.debug("before get IVRSenderThread ...");
		sender = findIdleSender();
		if(sender==null){
			// The pool grows only when no sender is idle, up to 32 threads. Each new sender takes
			// the next senderCounter value as its index and is started before it is listed.
			if(senderList.size()>=32){
				log.error("max IVRSenderThread limitation err!size="+senderList.size());
				throw new Exception("No IVRSenderThread threads!max limitation "+senderList.size());
			}
			sender = new IvrSenderThread(senderCounter++);
			log.debug("add a new IVRSenderThread index="+sender.index+" size="+senderList.size());
			sender.startThread();
			senderList.add(sender);
		}
		log.debug("after get IVRSenderThread thread ...idx="+sender.index);
		return sender;
	}
}
