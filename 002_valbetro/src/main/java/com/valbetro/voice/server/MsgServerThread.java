/*
 * Runs a background thread that moves queued message requests for mail, SMS, fax, MQ and message
 * files into per-channel executers and drives their send and receive passes on a one-second tick.
 * Caller threads add CRequest objects to LinkedList queues through the queue methods, always
 * synchronized on the queue itself. On each scheduled tick, run drains a queue into its executer's
 * addMsgDB or addRcvMsgDB and then calls runSendOnce or runRcvOnce. Executers are built by name
 * through VMsgFactory in init. Every queue method and every flush or send/receive helper does
 * nothing while its executer field is null.
 */
package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.b.rmd.rmd.web.RmdProW;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.web.VMsgFactory;
import com.valbetro.v.web.VersionManager;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MsgServerThread extends Thread {
  
  static Logger logger = Logger.getLogger(MsgServerThread.class.getName());
  /**
   * Each queue is filled by caller threads and emptied by this thread, so every access locks the
   * queue object. mailQueue feeds the Email executer.
   */
  LinkedList mailQueue = new LinkedList(); 
  LinkedList smsQueue = new LinkedList(); 
  /**
   * Holds outgoing faxes whose faxtype is HFAX, which are drained into faxExecuter.
   */
  LinkedList hfaxQueue = new LinkedList(); 
  /**
   * Holds incoming fax requests, which go to the same faxExecuter through addRcvMsgDB rather than
   * addMsgDB.
   */
  LinkedList faxRcvQueue = new LinkedList(); 
  LinkedList mqRcvQueue = new LinkedList(); 

  
  LinkedList msgfileQueue = new LinkedList(); 
  /**
   * Receives every fax whose faxtype is missing or not HFAX.
   */
  LinkedList nfaxQueue=new LinkedList();
  LinkedList spareQueue=new LinkedList();
  
  /**
   * Executers are held as Object and cast to MsgExecuterI at each use. A null field marks the
   * channel as off, so its queue methods drop requests and the loop skips it.
   */
  Object mailExecuter = null;
  Object bmailExecuter = null;
  Object smsExecuter = null;
  Object faxExecuter = null;
  Object bsmsExecuter = null;
  Object mqExecuter = null;
  
  Object msgfileExecuter = null;
  
  Object nfaxExecuter=null;
  RmdProW rmdPro = null;
  
  /**
   * Starts at -1 so the first pass sees tick 0, where tick % n is 0 for any n, so each enabled
   * task runs on the first pass.
   */
  long tick = -1;
  private boolean ready = false;
  
  VMsgFactory msgFactory = new VMsgFactory();

  /**
   * Set before each call inside a task block so the error log names the failing call; for example,
   * step=1 in the mail block means sendMailOnce threw.
   */
  short step = 0;
  MsgStore store=new MsgStore();
  
  public void run() {
    try {
      Thread.sleep(1000);
      logger.info(this + " Hello from a ComMsgServerThread Thread!..........");
      Thread.sleep(5000);
      // Each pass sleeps one second and then increments tick. A task with interval n runs when
      // tick is a multiple of n, so mailInterval 10 runs at ticks 0, 10, 20, roughly every 10
      // seconds plus the time the work takes. An interval of zero or less disables the task. Each
      // block has its own catch, so a failure in one channel neither stops the others nor ends the
      // loop.
      for (; true;) {
        Thread.sleep(1000);
        tick++;
        if (AP.mailInterval > 0 && (tick % AP.mailInterval) == 0) {
          try {
            step = 0;
            // Draining before sending means requests queued since the last pass are stored by
            // addMsgDB before runSendOnce runs.
            flushMailQueue();            
            step = 1;
            sendMailOnce();
            if(AP.mailBMailInServer){
            step = 2;
            sendBMailOnce();
            }
          }
          catch (Exception e) {
            logger.error("mailThread error! " + e + " step=" + step);
          }          
        }
        
        if (AP.smsInterval > 0 && (tick % AP.smsInterval) == 0) {       
          try {            
            step = 0;            
            flushSmsQueue();
            step = 1;
            runSmsSendOnce();
            
            step = 2;
            // Receive needs both conditions. With smsInterval 2 the block runs at ticks 0, 2, 4,
            // 6, but receive runs only at 0, 6 and 12.
            if(tick%3==0){
            runSmsRcvOnce();
            }
            if(AP.smsBSMSInServer){          
            step = 3;
            runBSmsSendOnce();
            }
            
          }
          catch (Exception e) {
            logger.error("smsThread error! " + e + " step=" + step);
          }          
        }
        
       if (AP.faxInterval > 0 && (tick % AP.faxInterval) == 0) {
          try {
            step = 0;
                  // Both outgoing fax queues are drained before either send pass, and receive
                  // handling follows as step 2.
                  flushFaxQueue();
            
                  flushNfaxQueue();
            step = 1;            
            runFaxSendOnce();
          
            runNfaxSendOnce();
            //do fax receive
            step = 2;
              flushFaxRcvQueue();
              runNfaxRcvOnce();
          }
          catch (Exception e) {
            logger.error("faxThread error! " + e + " step=" + step);
          }          
       }
        if(AP.msgfileInterval>0 && (tick % AP.msgfileInterval) == 0){
          try {
            step = 0;
            flushMsgfileQueue();            
            step = 1;
            flushMsgfileQueue();
          }
          catch (Exception e) {
            logger.error("msgfileThread error! " + e + " step=" + step);
          }          
        }
        
        // Runs every 150 ticks, and only when the license version number is at least 306.
        if(tick % 150 == 0 
            && LicenseInfo.getVersionNumber() >= 306){
          try {
            checkRmd();
          }
          catch (Exception e) {   
            logger.error("checkRmdThread error! " + e + " step=" + step);
          }          
        }
        
        if(tick % 3 == 0 
            && LicenseInfo.getVersionNumber() >= 306){
        }
        
        if(AP.v2internetFlag&&AP.v2internetInterval > 0&&(tick %AP.v2internetInterval) == 0){
          try {  
            refreshIp();
          }
          catch (Exception e) {
            logger.error("refreshIP error! " + e );
          }          
        }        
        
        // The MQ incoming queue is drained every 8 ticks, independent of any configured interval.
        if (tick % 8 == 0) {
            try {
              flushMqRcvQueue();
            } catch (Exception e) {
              logger.error("runOnceForSendMQ error! "
                  + e);
            }
        }
        
      }
    } catch (Exception ie) {
      logger.info("ComThread  interrupted! " + ie);
    }
  }

  /**
   * Starts the thread before creating the executers; run waits 6 seconds before its first task
   * pass. The HFAX executer is built only when VersionManager.isas() and val("ar") are both true,
   * and otherwise stays null, so HFAX and incoming fax requests are dropped. Each create method
   * catches its own exception, so a failing channel does not stop the others from being created.
   */
  public void init() throws Exception {
    start();
    setPriority(Thread.MIN_PRIORITY);
    createMailExecuters();
    createSmsExecuters();    
    createMsgfileExecuter();
    createMqExecuter();
    if(VersionManager.isas()){
        if(VersionManager.val("ar"))
            createFaxExecuter();
    }
    createNfaxExecuter();
    
  }
  
  /**
   * Called from run only while v2internetFlag is set and v2internetInterval has elapsed.
   */
  public void refreshIp() throws Exception{
    AP.refreshWanIP();
  } 

  public void createMsgfileExecuter() throws Exception {
    try {
      msgfileExecuter = msgFactory.createExecuter("Msgfile");
      logger.info("VmsgfileThread Thread!..........started");
    }catch (Exception e) {
      logger.error("msgfileExecuter not found! " + e);
      msgfileExecuter = null;
    }
  }
  
  /**
   * If either SMS or BSMS creation throws, both fields become null, so the channel exists only
   * with both executers. createMailExecuters follows the same pattern.
   */
  public void createSmsExecuters() throws Exception {
    try {
       smsExecuter = msgFactory.createExecuter("SMS");
       bsmsExecuter = msgFactory.createExecuter("BSMS");
      logger.info("VsmsThread Thread!..........started");
    }
    catch (Exception e) {
      logger.error("SmsExecuter not found! " + e);
      smsExecuter = null;
      bsmsExecuter = null;
    }
  }
  
  public void createMqExecuter() throws Exception {
    try {
      mqExecuter = msgFactory.createExecuter("MQ");
      logger.info("MQ Thread!..........started");
    } catch (Exception e) {
      logger.error("MQExecuter not found! " + e);
      mqExecuter = null;
    }
  }

  public void createFaxExecuter() throws Exception {
    try {
         faxExecuter = msgFactory.createExecuter("FAX");
    }
    catch (Exception e) { 
      logger.error("FaxExecuter not found! " + e);
      faxExecuter = null;
    }
  }

  public void createNfaxExecuter() throws Exception {
    try {
       nfaxExecuter=msgFactory.createExecuter("NFAX");
    }
    catch(Exception e){
      logger.error("FaxExecuter not found! "+e);
      nfaxExecuter=null;
    }   
  }
  
  public void createMailExecuters() throws Exception {
    try {
       mailExecuter = msgFactory.createExecuter("Email");
       bmailExecuter = msgFactory.createExecuter("BEmail");
      logger.info("VmailThread Thread!..........started");
    }
    catch (Exception e) {
      logger.error("MailExecuter not found! " + e);
      mailExecuter = null;
      bmailExecuter = null;
    }
  }
  
  /**
   * True only when both the Email and BEmail executers exist.
   */
  public boolean isMailReady() {
    if(mailExecuter == null || bmailExecuter == null) return false;
    return true;
  }

  public boolean isSmsReady() {
    if(smsExecuter == null || bsmsExecuter == null) return false;
    return true;
  }
  
  public boolean isFaxReady() {
    if(faxExecuter == null ) return false;
    return true;
  }
  
  public boolean isMsgfileReady(){
    if(msgfileExecuter ==null) return false;
    return true;
  }

  /**
   * Nulls the mail, SMS and fax executers before interrupting, so queue calls after this drop
   * their requests. The nfax, MQ and msgfile executers keep their values.
   */
  public void shutdown() throws Exception {
    logger.info("ComMsgThread begin do interrupt");
    bmailExecuter = null;
    mailExecuter = null;
    bsmsExecuter = null;
    smsExecuter = null;
    faxExecuter = null;
    interrupt();

  }
  
      
  /**
   * Uses the current date and time as the schedule. Returns without queueing when mailExecuter is
   * null.
   */
  public void queueMail(String r_address,String title,String content) throws Exception {   
    if (mailExecuter == null) return;
    CRequest mailreq = new CRequest();
    mailreq.setParameter("receiver",r_address);
    mailreq.setParameter("title",title);
    mailreq.setParameter("date_schedule",DateHelper.getCurDate());
    mailreq.setParameter("time_schedule",DateHelper.getCurTime());
    mailreq.setParameter("memo",content);
    synchronized(mailQueue) {
    	mailQueue.addLast(mailreq);
    	}
  }
  
  public void queueMailRequest(CRequest req) throws Exception {   
    if (mailExecuter == null) return;
    synchronized(mailQueue) {
      mailQueue.addLast(req);
    }
  }  

  /**
   * The size is read once inside the lock, so exactly that many head elements are moved, each
   * passed to addMsgDB and then removed. The lock is held during the addMsgDB calls, so producers
   * block until the drain ends. If addMsgDB throws, the failing request stays at the head and is
   * retried on the next pass.
   */
  private void flushMailQueue() throws Exception {
    if(mailExecuter==null)return;
    synchronized(mailQueue) {
      int tsize=mailQueue.size();
      for(short i=0;i<tsize;i++) {
        CRequest req=(CRequest)mailQueue.getFirst();
        if(mailExecuter!=null) ((MsgExecuterI)mailExecuter).addMsgDB(req);
        mailQueue.remove(req);
      }
    }
  }
  
  private void sendMailOnce() throws Exception {
    if(mailExecuter!=null) ((MsgExecuterI)mailExecuter).runSendOnce();
  }

 private void sendBMailOnce() throws Exception {
    if(bmailExecuter!=null) ((MsgExecuterI)bmailExecuter).runSendOnce();
  }


  public void queueSms(String r_address,String content) throws Exception { 
    if(smsExecuter == null) return;
    CRequest smsreq = new CRequest();
    smsreq.setParameter("receiver",r_address);
    smsreq.setParameter("date_schedule",DateHelper.getCurDate());
    smsreq.setParameter("time_schedule",DateHelper.getCurTime());
    smsreq.setParameter("memo",content);
    synchronized(smsQueue) {
    	smsQueue.addLast(smsreq);
    }
  }
  /**
   * Same as queueSms, plus a "type" parameter passed through to the executer.
   */
  public void queueSmsWithType(String r_address,String content, String type) throws Exception { 
    if(smsExecuter == null) return;
    CRequest smsreq = new CRequest();
    smsreq.setParameter("receiver",r_address);
    smsreq.setParameter("type",type);
    smsreq.setParameter("date_schedule",DateHelper.getCurDate());
    smsreq.setParameter("time_schedule",DateHelper.getCurTime());
    smsreq.setParameter("memo",content);
    synchronized(smsQueue) {
      smsQueue.addLast(smsreq);
    }
  }
  public void queueSmsRequest(CRequest req) throws Exception { 
    if(smsExecuter == null) return;
    synchronized(smsQueue) {
        smsQueue.addLast(req);
    }    
  }
  
  /**
   * Routes by faxtype. "HFAX" goes to hfaxQueue and needs faxExecuter; any other value, including
   * a missing one, goes to nfaxQueue and needs nfaxExecuter.
   */
  public void queueFax(CRequest req) throws Exception {    
    String faxtype = (String)req.getParameter("faxtype");
    if(faxtype!=null&&faxtype.equals("HFAX")){
      if(faxExecuter == null) return;
      synchronized(hfaxQueue) {
        hfaxQueue.addLast(req);
      }
    }else{
      if(nfaxExecuter==null)return;
      synchronized(nfaxQueue){
        nfaxQueue.addLast(req);
      }
    }
  }
  
  public void queueFaxReceive(CRequest req) throws Exception { 
    if(faxExecuter == null) return;
    synchronized(faxRcvQueue) {
      faxRcvQueue.addLast(req);
    }
  }

  public void queueMqRequest(CRequest req) throws Exception {
      if (mqExecuter == null) return;
      synchronized (mqRcvQueue) {
          mqRcvQueue.addLast(req);
      }
  }
  
  /**
   * Same drain pattern as flushMailQueue: a fixed count read under the lock, store first, then
   * remove.
   */
  private void flushSmsQueue() throws Exception {
    if(smsExecuter==null)return;
    synchronized(smsQueue) {
      int tsize=smsQueue.size();
      for(short i=0;i<tsize;i++) {
        CRequest req=(CRequest)smsQueue.getFirst();        
        ((MsgExecuterI)smsExecuter).addMsgDB(req);
        smsQueue.remove(req);
      }
    }
  }
  
  private void flushFaxQueue() throws Exception {
    if(faxExecuter==null)return;
    synchronized(hfaxQueue) {
      int tsize=hfaxQueue.size();
      for(short i=0;i<tsize;i++) {
        CRequest req=(CRequest)hfaxQueue.getFirst();
        logger.debug(" runOnceForSaveOutFax ");
        ((MsgExecuterI)faxExecuter).addMsgDB(req);
        hfaxQueue.remove(req);
    
      }
    }
  }
  
  private void flushNfaxQueue() throws Exception {
    if(nfaxExecuter==null)return;
    synchronized(nfaxQueue){
      int tsize=nfaxQueue.size();
      for(short i=0;i<tsize;i++){
        CRequest req=(CRequest)nfaxQueue.getFirst();
        logger.debug(" runOnceForSaveOut n Fax , oo_nfax="+nfaxExecuter);
        ((MsgExecuterI)nfaxExecuter).addMsgDB(req);
        nfaxQueue.remove(req);

      }
    }
  }
  
  private void runSmsSendOnce() throws Exception {
    if(smsExecuter!=null) ((MsgExecuterI)smsExecuter).runSendOnce();
  }
  
  private void runFaxSendOnce() throws Exception {
    if(faxExecuter!=null) ((MsgExecuterI)faxExecuter).runSendOnce();
  }
  
  private void runNfaxSendOnce() throws Exception {
    if(nfaxExecuter!=null) ((MsgExecuterI)nfaxExecuter).runSendOnce();
  }
     
  private void runNfaxRcvOnce() throws Exception {
    if(nfaxExecuter!=null) ((MsgExecuterI)nfaxExecuter).runRcvOnce();
  }

  private void runBSmsSendOnce() throws Exception {
    if(bsmsExecuter!=null) ((MsgExecuterI)bsmsExecuter).runSendOnce();
  }
  
  private void runSmsRcvOnce() throws Exception {
    if(smsExecuter!=null) ((MsgExecuterI)smsExecuter).runRcvOnce();
  }

  /**
   * Uses addRcvMsgDB because this queue carries received messages, not outgoing ones.
   */
  private void flushMqRcvQueue() throws Exception {
	if (mqExecuter == null)
		return;
	synchronized (mqRcvQueue) {
		int tsize = mqRcvQueue.size();
		for (short i = 0; i < tsize; i++) {
			CRequest req = (CRequest) mqRcvQueue.getFirst();
			((MsgExecuterI) mqExecuter).addRcvMsgDB(req);
			mqRcvQueue.remove(req);
		}
	}
  }
  
  private void flushFaxRcvQueue() throws Exception {
    if(faxExecuter==null)return;
    synchronized(faxRcvQueue) {
      int tsize=faxRcvQueue.size();
      for(short i=0;i<tsize;i++) {
        CRequest req=(CRequest)faxRcvQueue.getFirst();
        ((MsgExecuterI)faxExecuter).addRcvMsgDB(req);
        faxRcvQueue.remove(req);
    
      }
    }
  }
  
  /**
   * The request carries only id and memo. The id is what flushMsgfileQueue groups requests by.
   */
  public void queueMsgfile(String id,String content) throws Exception { 
    if(msgfileExecuter == null) return;
    CRequest msgfileReq = new CRequest();
    msgfileReq.setParameter("id",id);
    msgfileReq.setParameter("memo",content);
    synchronized(msgfileQueue) {
      msgfileQueue.addLast(msgfileReq);
    }
  }  
  
  public void queueMsgfileRequest(CRequest req) throws Exception { 
    if(msgfileExecuter == null) return;
    synchronized(msgfileQueue) {
        msgfileQueue.addLast(req);
    }    
  }
  
  // Collects queued requests sharing the id of the first valid one and hands them over as one batch
  private void flushMsgfileQueue() throws Exception{
    if(msgfileExecuter==null)return;
    ArrayList list = new ArrayList();
    String id = null;
    synchronized(msgfileQueue) {
      int tsize=msgfileQueue.size();
      for(short i=0;i<tsize;i++) {
        CRequest req=(CRequest)msgfileQueue.getFirst();
        if(req==null)return;
        String currentId = (String)req.getParameter("id");
        // A request with a missing or blank id is removed and logged, and never joins a batch.
        if(currentId==null||currentId.trim().length()==0){
          msgfileQueue.remove(req);
          logger.error("msgfileExecuter: id is null"+req.toString());
          continue;
        }
        // The first valid id becomes the batch key. A request whose id differs, compared ignoring
        // case, is left in the queue and not added to the list.
        if(id==null)
          id = currentId;
        else if(!currentId.equalsIgnoreCase(id))
          continue;
        list.add(req);
        msgfileQueue.remove(req);
      }
      // No valid request was collected, so nothing is handed to the executer.
      if(list.size()==0){
        return;
      }
      // The batch goes over as a single CRequest. For example, queued requests A1 and A2 with id
      // "A" become one request with CRequestAll=[A1, A2] and id "A".
      CRequest req=new CRequest();
      req.setParameter("CRequestAll",list);
      req.setParameter("id",id);
      ((MsgExecuterI)msgfileExecuter).addMsgDB(req);
    }
  }
        
  /**
   * Delegates to the MsgStore held by this thread.
   */
  int getCount() throws Exception {
    return store.getCount();
  }
  /**
   * Creates RmdProW on the first call and reuses it afterwards, returning whatever rofcr reports.
   */
  public int checkRmd() throws Exception {
    if (rmdPro == null) {
        rmdPro = new RmdProW();
    }
    return rmdPro.rofcr();
  }
  
  
}
