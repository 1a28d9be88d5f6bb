/*
 * Schedules site-map requests onto a pool of at most three NetmapThread workers. Requests live in
 * a static map keyed by id_nm and workers in a static list, so all instances share them, and most
 * access holds the map's lock. addCR queues a request with a per-domain check and a pending limit.
 * A request starts either when dispatchRequest hands it to a worker (tid set) or when fetchRequest
 * gives it to an outside processor (pid set), and updateRequest records the outcome. run ticks
 * once a second: it dispatches every tick, sweeps every 10 ticks and trims workers about every two
 * hours after midnight.
 */
package com.valbetro.display.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *网站地图请求 线程调度器
 *
 */

public class NetmapServerThread extends Thread {
  static Logger log = Logger.getLogger(NetmapServerThread.class.getName());

  public int index=-1;


  //地图申请请求缓存
  static HashMap requests=new HashMap();

  /**
   * Set by addCR; while it is false, dispatchRequest and cleanupRequests return at once.
   */
  static boolean hasPendingRequests=false;

  /**
   * Source of worker indices; it only grows, so a worker created after another was removed gets a
   * fresh index.
   */
  static int threadCounter=0;

  /**
   * Counts requests added but not yet assigned or fetched: addCR raises it, dispatchRequest and
   * fetchRequest lower it.
   */
  static int pendingCount=0;

  static LinkedList threads=new LinkedList();

  //最大线程数
  public static final int MAX_THREADS=3;

  public static final int MAX_QUEUE_SIZE = 10;

  //最大页面处理异常次数
    public static final int RETRY_LIMIT = 1;


    public static final int QUEUE_LIMIT  = 10;
  // 检测间隔 秒
  public static final int CHECK_INTERVAL_SEC = 60 * 60 * 2;

  //保留最小线程数
  public static final int POOL_MIN = 3;

  //处理超时 秒
  public static final int PROCESS_TIMEOUT_SEC = 600;

  //最大未处理时间 秒
  public static final int SUBMIT_TIMEOUT_SEC = 600;

  public static final int NONE_INDEX = -1;

  public NetmapServerThread() {
  }

  public void run() {
    long idx = 0;
    
    try {

      this.log.info(this + " " + this.index+
                    " Hello from a NetmapServerThread!..........");

      while (true) {
        idx = idx + 1;
        // sleep is outside the inner try, so the InterruptedException from stopT reaches the outer
        // catch and ends the loop instead of being logged and retried.
        sleep(1000);
        try {
        	dispatchRequest();
        	if ((idx * 1) % 10 == 0) {
        		//检测queue访问超时未处理、处理超时或未处理完成
        		cleanupRequests();
        	}	
        	
          if (((idx * 1) % CHECK_INTERVAL_SEC) == 0) {
              String curTime = DateHelper.getCurTime();

              // Plain string comparison; reaping runs only when the 7200-tick check lands between
              // "00:00:00" and "06:00:00", otherwise it waits another 7200 ticks.
              if (curTime.compareTo("06:00:00") <= 0 && (curTime.compareTo("00:00:00") >= 0)) {
                log.info("checkThread time=" + curTime);
            	  synchronized (requests) {
            	    reapIdleThreads();
            	  }
              }

          }

        }

        catch (Exception ex1) {
          log.error("NetmapServerThread error! " + ex1);
        }

      }

    }
    catch (Exception ex) {

        this.log.info("NetmapServerThread  interrupted! " + ex);

    }
  }

  public void startT() throws Exception {
    this.start();
    this.setPriority(5);
  }


  public void stopT() throws Exception {
    this.log.info("NetmapServerThread begin do interrupt");
    this.interrupt();

  }


  public synchronized int addCR(NetmapRequest cr) throws Exception {
	    log.debug("requestCntB4Processing=" + pendingCount+" "+QUEUE_LIMIT);
	    
	/**
	 *判断请求长度
	 *
	 */
	if(pendingCount+1>QUEUE_LIMIT){
        // With QUEUE_LIMIT 10, a call made while 10 requests are pending is rejected (10+1 > 10).
        throw new Exception("err=-101,请求数过多,请稍后再试!");
	}
//	同一主机，还存在未处理完毕的情况
    synchronized (requests) {
      NetmapRequest cr1 = getRequestByDomain(cr.domain);
      
      log.debug("begin add cr...newcr="+cr1);
      
      if (cr1 != null) {
        if (cr1.status == NetmapC.ST_PROCESSING ||
            cr1.status == NetmapC.ST_B4PROCESS) { //处理中或者等待处理
          // Copies the existing request's id into cr so the caller can refer to the request
          // already open for that domain.
          cr.id_nm = cr1.id_nm;
          throw new Exception("err=-100,先前提交的请求尚未处理完毕，请稍后再试！domain");
        }

      }
     
      log.debug("begin add cr...");
      // An existing id_nm is replaced, yet pendingCount still rises by one.
      requests.put(cr.id_nm, cr);
     
      hasPendingRequests = true;
      
      log.debug("begin add cr... ok!");
      pendingCount++;

    }
    // Dispatches at once rather than waiting for the next one-second tick.
    dispatchRequest();

    return 0;
  }

  public NetmapRequest getRequest(String id_nm) throws Exception{
  	  synchronized (requests) {
  		NetmapRequest p=(NetmapRequest) requests.get(id_nm);
  		return p;
  	  }	
  }	  
  /**
   * Returns a waiting or processing match if any, else the first match in HashMap order; every
   * stored request needs a non-null domain.
   */
  public NetmapRequest getRequestByDomain(String domain) throws Exception {
    NetmapRequest found = null;
    synchronized (requests) {
      Iterator keys = requests.keySet().iterator();

      while (keys.hasNext()) {
        String idx = (String) keys.next();
        NetmapRequest cr = (NetmapRequest) requests.get(idx);
        if (cr.domain.equals(domain)) {
          if (cr.status == NetmapC.ST_PROCESSING || cr.status == NetmapC.ST_B4PROCESS) {
            return cr;
          }
          if (found == null) {
            found = cr;
          }
        }
      }
    }

    return found;
  }

  public NetmapRequest getRequestByIp(String ip) throws Exception {
    synchronized (requests) {
      Iterator keys = requests.keySet().iterator();

      while (keys.hasNext()) {
        String idx = (String) keys.next();
        NetmapRequest cr = (NetmapRequest) requests.get(idx);
        // Returns the first match in HashMap order, whatever its status; every stored request
        // needs a non-null ip.
        if (cr.ip.equals(ip)) {
          return cr;
        }
      }
    }

    return null;
  }

  
  private void cleanupRequests() throws Exception {
	  synchronized (requests) {
	      if (!hasPendingRequests) {
	        return;
	      }
	      
	      Set requ=requests.keySet();
	      
	      long now = System.currentTimeMillis();
	      Iterator keys=requ.iterator(); 

	      while (keys.hasNext()) {
	        String idx = (String) keys.next();
	        NetmapRequest cr = (NetmapRequest) requests.get(idx);

	        log.debug("status=" + cr.status + " domain=" + cr.domain +
	                  " id_num=" + cr.id_nm);

	        // An unassigned request past the timeout is only logged and stays in the map for a
	        // later dispatch.
	        if (cr.status == NetmapC.ST_B4PROCESS &&
	                (now - cr.ltm_submit) > PROCESS_TIMEOUT_SEC * 1000) {
	          log.debug("no processor,timeout....");
	        }

	//       处理超时
	       if ((cr.status == NetmapC.ST_PROCESSING) &&
	            (now - cr.ltm_process) > (PROCESS_TIMEOUT_SEC * 1000)) {
	          log.debug("crawling timeout will stop....tid=" + cr.tid);
	          if (cr.tid >= 0) {
	            // For a worker-run request the worker leaves the pool and is set to ST_TIMEOUT;
	            // the request's own status is not changed here.
	            stopThreadByIndex(cr.tid);
	          }

	          else {
	            // A fetched request has tid -1, so it is marked timed out here. The else-if below
	            // is skipped in this pass, so it is removed on the next sweep.
	            cr.status = NetmapC.ST_TIMEOUT;
	            cr.setCompleted("1");
	            cr.ltm_complete = System.currentTimeMillis();

	          }
	        }

	         else if ((cr.status > 0) &&
	                 (now - cr.ltm_complete) > -1000) {
	          //处理完成
	          if (cr.status==NetmapC.ST_OK && cr.tid>=0) {
	            NetmapHtmlWriter.generateHtmlFile(cr);

	          }
	          // Reached for status above zero (ok, failed, timeout, exception); ltm_complete is
	          // stamped on finishing, so the time test holds on the first sweep after. Removing
	          // through the iterator keeps the key-set iteration valid.
	          keys.remove();
	          log.debug("3 remove " + idx);
	        }
	      }
	  }  
  }

  private NetmapRequest nextPendingRequest() throws Exception {
    NetmapRequest cr = null;
    NetmapRequest crMin = null;

    synchronized (requests) {
    	
      Iterator keys =requests.keySet().iterator();

      while (keys.hasNext()) {
        String idx = (String) keys.next();
        cr = (NetmapRequest) requests.get(idx);
        // Candidates have neither worker nor outside processor; the smallest ltm_submit wins, e.g.
        // 900 beats 1000, and ties keep the first in map order.
        if ( (cr.tid == NONE_INDEX)&&(cr.pid==null)){
          if (crMin == null) {
            crMin = cr;
          }
          else if (cr.ltm_submit < crMin.ltm_submit) {
            crMin = cr;
          }

        }
      }
    }

    return crMin;

  }

  private void dispatchRequest() throws Exception {
    NetmapRequest cr=null;
    synchronized (requests) {

    if (!hasPendingRequests) {
      return;
    }

    // Stops when the pool is full and every worker is busy; the request waits for a later tick.
    if (!hasFreeCapacity()) {
      return;

    }

    cr = nextPendingRequest();

    if (cr == null) {
      return;
    }

    // getThread reuses an idle worker or starts a new one; null leaves the request pending.
    NetmapThread tmp = getThread();

    //find a  thread!
    this.log.debug("get thread " + tmp);
    if (tmp != null) {
    	
    	// Set before assign so the request already reads as processing under this worker's index
    	// when handed over.
    	cr.tid = tmp.getIndex();
    	cr.status = NetmapC.ST_PROCESSING;
    	cr.ltm_process = System.currentTimeMillis();
    	
      tmp.assign(cr);
      pendingCount--;
    }
    }

  }

  public synchronized NetmapRequest fetchRequest(String procIdx) throws Exception {
    
	    synchronized (requests) {
	    NetmapRequest cr=null;
	    cr = nextPendingRequest();

	    if (cr == null) {
	      return null;
	    }
	    
	    synchronized(cr){
		    log.debug("fetchRequest pid= "+procIdx +" id_num= "+cr.id_nm);
		    // A non-null pid takes the request out of nextPendingRequest's candidates. tid stays
		    // -1, so a processing timeout goes to cleanupRequests' else branch.
		    cr.pid = procIdx;

		    	  cr.status = NetmapC.ST_PROCESSING;
		    	  cr.ltm_process = System.currentTimeMillis();
		    	  pendingCount--;

	    }
	    

	    return cr;
	    }
	  }


  public void updateRequestNotUsed(String id_num,
								          int proc_state,
								          String urlCnt,
								          String msg,
						                  String pageData
								          ) throws Exception {
	    String fold = null;
	    String tmp;
	    NetmapRequest cr=getRequest(id_num);
	    try {
	  	    if (proc_state==NetmapC.ST_OK ) {
	  	        PageStore ps=new PageStore();
	  	        // Entries come from splitting pageData on the first separator and each entry on
	  	        // the second into key and value. Any exception while parsing is recorded by the
	  	        // catch as ST_EXCEPTION.
	  	        String[] folds=MySplit.splitBasic(pageData,"XLCaLlXLh9");

		    	    for(int i=0;i<folds.length;i++){
		    	    	String[] keyValue=MySplit.splitBasic(folds[i],"9hLXlLCLX");
		    	    	ps.put(keyValue[0],keyValue[1]);
		    	    	
		    	    }
		    	     
		          synchronized (cr) {
		            cr.pageStore=ps;
		            cr.pageStore.lastCount=urlCnt;

		          }
	            
	          
	        }
	          
	        synchronized (cr) {
	              cr.status=proc_state;
	              cr.setCompleted("1");
		          cr.ltm_complete=System.currentTimeMillis(); //处理完成
		          cr.msg=msg;
		      
		    }

	    	  
	    }
	    catch (Exception e) {
	      synchronized (cr) {
	            	  cr.status=NetmapC.ST_EXCEPTION;
	              	  cr.setCompleted("1");
	                  cr.ltm_complete=System.currentTimeMillis(); 
	              	  cr.msg=e.toString();

	      }
	          
	    }

	    return ;
	  }


  public void updateRequest(String id_num,
          int proc_state,
          String msg
          ) throws Exception {
	    String fold = null;
	    String tmp;
	    // getRequest gives null for an unknown id, so synchronized(cr) throws
	    // NullPointerException, and the catch's own synchronized(cr) throws it again to the
	    // caller.
	    NetmapRequest cr=getRequest(id_num);
	    try {

	        int okState = NetmapC.ST_OK;
	  	    
	        
	        // A status above zero with ltm_complete stamped lets the next cleanupRequests sweep
	        // remove the request.
	        synchronized (cr) {
	              cr.status=proc_state;
	              cr.setCompleted("1");
		          cr.ltm_complete=System.currentTimeMillis(); 
		          cr.msg=msg;
		      
		    }

	    	  
	    }
	    catch (Exception e) {
	      synchronized (cr) {
	            	  cr.status=NetmapC.ST_EXCEPTION;
	              	  cr.setCompleted("1");
	                  cr.ltm_complete=System.currentTimeMillis();
	              	  cr.msg=e.toString();

	      }
	          
	    }

	    return ;
	  }

  
  private static void reapIdleThreads() throws Exception {
    NetmapThread p = null;

    if (threads.size() < POOL_MIN) {
      return;
    }

  	int j=0;

  	// Makes threads.size() minus POOL_MIN passes over the list head, e.g. 5 workers give 2. Only
  	// idle workers with index above 0 leave the list.
  	for(int i = threads.size() - POOL_MIN; j  < i; j++) {
        p = (NetmapThread) threads.getFirst();

        if (!p.busy  &&  p.getIndex() > 0) { //0号线程不移除
          threads.remove(p);

        }
        p.shutdown();
      }



  }

  private boolean hasFreeCapacity() throws Exception{
 
	  // False only when no worker is idle and the pool already holds MAX_THREADS.
	  if((findIdleThread()==null) &&( threads.size()>=MAX_THREADS)){
		  return false;
	  }
	  
	  return true;
	  
  }
  private static NetmapThread findIdleThread() throws Exception{
	    NetmapThread p = null;
	    if(threads.size()==0){
	    	return null;
	    }	
	    for(int i=0;i<threads.size();i++){
	        p = (NetmapThread) threads.get(i);
	       
	        if (!p.busy) {
	          return p;

	        }
	    	
	    	
	    }	
	    
	    
	    return null;
  }
  
  
  public static NetmapThread getThread() throws Exception {

    NetmapThread p = null;

  

    //Find idle thread
    log.debug("before get NetmapThread ...");
    // Not synchronized itself; dispatchRequest calls it while holding the requests lock.
    p=findIdleThread();
    
    if (p==null) {
       if (threads.size() >= MAX_THREADS) {
    	  log.error("max NetmapThread limitation err!size="+threads.size());
          return null;
       }
       
       p = new NetmapThread(threadCounter++);
       log.debug("add a new NetmapThread index=" + p.index +" size="+threads.size());
       
       // Started before being listed, so every listed worker is already running.
       p.startThread();
       threads.add(p);
            
    }

    log.debug("after get NetmapThread thread ...idx="+p.index);
    
    return p;
  }
  

  private static NetmapThread stopThreadByIndex(int idx) throws Exception {
	    NetmapThread p = null;
	    if(threads.size()==0){
	    	return null;
	    }	
	    for(int i=0;i<threads.size();i++){
	        p = (NetmapThread) threads.get(i);
	        // A matching worker leaves the pool and gets ST_TIMEOUT; the method always returns
	        // null.
	        if (p.getIndex()==idx) {
	        	threads.remove(p);
	        	p.setStatus(NetmapC.ST_TIMEOUT);
	        }        
	    }	
	   return null;
}



}
