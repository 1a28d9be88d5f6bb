/*
 * Runs the batch-call cycle on a background thread. After a 14-second start-up delay, it calls the
 * executer every VP.calloutbInterval seconds, first to scan one batch file and then to apply the
 * results collected since the last pass. Other threads add results through addRequest into
 * requestQueue, and every access to that queue locks on it. The two batch maps are shared between
 * this thread and the executer and are passed to it on every pass.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.web.VMsgFactory;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 批量外呼线程
 */
public class BatchCallThread extends Thread
{
  /**	 * Log4J日志 */
  static Logger log =
    Logger.getLogger(BatchCallThread.class.getName());

  /**	 * 请求队列 */
  LinkedList requestQueue = new LinkedList();

  /**	 * 执行器 */
  Object executer = null;
  
  /**	 * 运行标志 */
  private boolean running = false;
  
  /**	 * 消息工厂 */
  VMsgFactory vMsgFactory = new VMsgFactory();
  
  /**	 * 批号统计结果 */
  HashMap bcallStatisHP = new HashMap();

  /**	 * 批号当前内容 */
  HashMap bcallPendingHP = new HashMap();
  
  /**	 * 每批号内容 */
  HashMap allBatchCallHP = new HashMap();
  
  /**
   * 循环运行核心部分 -- 定时派发批量呼叫并处理返回结果
   */
  public void run()
  {
    long tick = 0;
    try
    {
      //First tick take 4 seconds to settle down
      sleep(4000);
      log.info(this + " " + tick
          + " Hello from a VbcallThread Thread!..........");
      
      //Enter the loop
      sleep(10000);
      while (true)
      {
        // A zero or negative interval pauses the cycle: the loop polls every 30 seconds, and
        // addRequest drops incoming results.
        if (VP.calloutbInterval <= 0)
        {
          Thread.sleep(30000);
          continue;
        }
        sleep(VP.calloutbInterval * 1000);

        // stopExecuter or a failed executer creation sets executer to null, which ends the loop
        // here.
        if (executer == null)
        {
          break;
        }
        // An error in one pass is logged and the loop continues; only an exception from a sleep
        // ends the thread.
        try
        {
          //派发到执行器
          dispatchBatch();
	      //扫描队列结果，操作主体
          flushResults();
        }
        catch (Exception e)
        {
          log.error("bcallThread error! " + e);
        }
        tick++;
      }
    }
    catch (Exception e)
    {
      //Interrupted cleanly 
      log.info("bcallThread  interrupted! " + e);
    }
  }
  
  /**
   * 启动线程并创建执行器
   */
  public void startExecuter() throws Exception 
  {
    // The thread is started before the executer exists, but run sleeps 14 seconds before its first
    // check. If creation fails, executer stays null, the loop breaks at that check, and the
    // exception is rethrown to the caller.
    start();
    setPriority(Thread.MIN_PRIORITY);
    try
    {
      executer = vMsgFactory.createExecuter("Bcall2");
      running = true;
      log.info("VbcallThread Thread!..........started");
    }
    catch(Exception e)
    {
      log.error("bcallExecuter not found! " + e);
      executer = null;
      throw e;
    }
  }
  
  /**
   * Attribute Description
   *
   * @return true-- thread running ,false-- thread stopped
   */
  public boolean isRunning()
  {
    return running;
  }
  
  /**
   * Stop the loop thread. The thread will be wakeup shortly and stop.
   *
   */
  public void stopExecuter() throws Exception
  {
    log.info("bcallThread begin do interrupt");
    running = false;
    executer = null;
    // The interrupt wakes a pending sleep; the InterruptedException reaches the outer catch in
    // run, which ends the thread.
    interrupt();    //Wake up from Thread sleep
  }
  
  /**
   * 派发数据
   * 扫描HashMap--发送到业务处理类，但不作任何更改
   */
  private void dispatchBatch() throws Exception
  {
    // The statistics map is passed as the first argument and the per-batch map as the second.
    if (executer == null)
    {
      return;
    }
    ((MsgExecuterI)executer).runSendOnce(bcallStatisHP,allBatchCallHP);
  }
  
  /**
   * 增加结果请求到队列
   */
  public synchronized void addRequest(CRequest request)
      throws Exception
  {
    // Results are dropped when there is no executer or the cycle is paused.
    if (executer == null)
    {
      return;
    }
    if (VP.calloutbInterval <= 0)
    {
    	return;
    }
    synchronized (requestQueue)
    {
      requestQueue.addLast(request);
    }
  }

  /**
   * 扫描队列结果 
   * 获取结果时，修改主体--包括批号的状态等
   *
   */
  private void flushResults() throws Exception
  {
    if (executer == null)
    {
      return;
    }
    // 	锁定读取结果队列
    synchronized (requestQueue)
    {
      // 均已取来 清空队列
      CRequest cc;
      short count = 0;
      // The size is read inside the lock, and addRequest needs the same lock, so every result
      // queued before the lock was taken is handled in this pass.
      int requestSize = requestQueue.size();
      while (count < requestSize)
      {
        cc = (CRequest)requestQueue.getFirst();
        
        String id = (String) cc.getParameter("id");
        String status = (String) cc.getParameter("result");
        String bid = (String) cc.getParameter("bid");
        String message = null;
        HashMap oneBatchHP = (HashMap) allBatchCallHP.get(bid);
        if (oneBatchHP == null)
        {
          log.error("bcallthread cant find oneBatchHP  bid=" + bid);
          // A result for an unknown batch id is discarded.
          requestQueue.remove(cc);
          count++;
          continue;
        }
        // Results are grouped by their "result" value, and each distinct status gets its own list
        // inside the batch map.
        ArrayList oneBatchIDAL = (ArrayList) oneBatchHP.get(status);
        if (oneBatchIDAL == null)
        {
          oneBatchIDAL = new ArrayList();
          oneBatchHP.put(status,oneBatchIDAL);
        }
        MyHashMap oneBatchID =
            new MyHashMap();
        oneBatchID.put("id",id);
        oneBatchID.put("receiver", cc.getParameter("phone"));
        message = (String)cc.getParameter("msg");
        // A missing or empty message is stored as "".
        if (message == null || message.length() < 1)
        {
          message = "";
        }
        oneBatchID.put("msg",message);
        oneBatchIDAL.add(oneBatchID);
        requestQueue.remove(cc);
        
        //hash 通过bid更改记录状态
        HashMap statHashMap = (HashMap) bcallStatisHP.get(bid);
        // A missing statistics entry leaves the row recorded but resultcnt unchanged.
        if (statHashMap == null)
        {
          log.error("bcallthread cant find bidStatisHP  bid=" + bid);
          count++;
          continue;
        }
        // The counter is kept as a string, so it is parsed, incremented and stored back; "4"
        // becomes "5".
        statHashMap.put("resultcnt", String.valueOf(Long.valueOf((String) statHashMap.get("resultcnt")).longValue() + 1));
        count++;
      } // end of watching slots one by one
    } // end of synchronized requestList
    // addMsgDB runs on every pass, even when nothing was queued, so the checks for completed and
    // expired batches happen on each tick.
    CRequest cc = new CRequest();
    cc.setParameter("allBatchCallHP",allBatchCallHP);
    cc.setParameter("bidsStatisHP",bcallStatisHP);
    //	写结果
    ((MsgExecuterI)executer).addMsgDB(cc);
  }
}
