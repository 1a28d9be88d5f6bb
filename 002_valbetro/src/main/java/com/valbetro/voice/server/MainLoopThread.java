/*
 * Drives the CTI worker modules on a fixed cycle. start2 must be called first: it builds the
 * CtiStarter and stores the channel manager before the thread starts. Each pass increments
 * loopCount, runs the modules that the license flags allow (some only every Nth pass), and then
 * sleeps VP.loopInterval seconds. An interrupt during the sleep ends the loop, which is how
 * stopThread shuts the thread down.
 */
package com.valbetro.voice.server;

import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.PlayText;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VersionManager;

import org.apache.log4j.Logger;

/**
 * 主循环线程
 */
public class MainLoopThread extends Thread
{
  /**
   * loopCount starts at -1, so the first pass is 0 and every modulo check below fires on that
   * first pass. The field is static and shared across instances.
   */
  static long loopCount = -1;

  /**
   * 任务队列 -- 用于任务处理
   */
  TaskQueue context;

  /**
   * CTI 工作模块
   */
  CtiStarter worker;

  /**
   * log4j日志记录
   */
  static Logger log = Logger.getLogger(
		  MainLoopThread.class.getName());

  /**
   * 文本播放
   */
  PlayText playText = null;

  /**
   * 通道管理
   */
  ChannelManager2 channelSource = null;
  
  
  /**
   * 循环运行核心部分，按授权调用各模块，循环固定时间周期
   */
  public void run()
  {
    try
    {
      while (true)
      {
        loopCount++;
        try
        {
          // If both the call and call-plus branches apply, runCommonModule and runAgentModule run
          // twice in the same pass.
          if (LicenseInfo.hasCall()
              || LicenseInfo.hasCallback())
          {
            worker.runFaxModule();
            worker.runRecordModule();
            worker.runCommonModule();
            worker.runAgentModule();
            // runDoModule runs on passes 0, 5, 10 and so on.
            if (loopCount % 5 == 0)
            {
              worker.runDoModule();
            }
          }
          if (LicenseInfo.hasCallPlus())
          {
            worker.runDtmfModule();
            worker.runDtmfStart();
            worker.runBModule();
            worker.runCommonModule();
            
            worker.runAgentModule();
            // This fires when elapsed seconds reach a multiple of 300; with loopInterval 2 it
            // fires on passes 0, 150, 300 and so on.
            if (VP.loopInterval * loopCount % 300 == 0)
            {
              worker.runDoModule();
            }
          }
          //三大功能模块 独立开启
          if (LicenseInfo.hasCallback()
              || VersionManager.val("bb"))
          {
            worker.runVoiceModule();
          }
          //三大功能模块 独立开启
          if (LicenseInfo.hasOffice()
              || LicenseInfo.hasBox()
              || (LicenseInfo.hasTalk() && !LicenseInfo
                  .hasPro()))
          {
            worker.runLineModule();
          }
          if (LicenseInfo.hasTalk())
          {
            if (LicenseInfo.hasPro())
              worker.runIpModule();
          }
          
          // With no call license, only office or box licenses get the line handler; otherwise
          // enterprise, pro or standard licenses run runForModule.
          if(! LicenseInfo.hasCallback()
              && ! LicenseInfo.hasCall()
              && ! LicenseInfo.hasCallPlus())
          {
            if (LicenseInfo.hasOffice() || LicenseInfo.hasBox())
            {
              worker.runLineHandler();
            }
          }
          else
          {
            if (LicenseInfo.hasEnterprise()
                || LicenseInfo.hasPro()
                || LicenseInfo.hasStandard())
            {
              worker.runForModule();
            }
          }
          
          // The player is created on first use and updated every 200 passes.
          if (LicenseInfo.hasAnyCallType() && loopCount % 200 == 0)
          {
            if (playText == null)
            {
              playText = CUtilFactory.getPlayText();
            }
            // 12000 is a multiple of 200, so each reset comes just before an update in the same
            // pass.
            if (loopCount % 12000 == 0)
            {
              playText.reset();
            }
            playText.update();
          }
          // Idle channels are checked for hang-up every 20 passes.
          if (LicenseInfo.hasAnyCallType() && loopCount % 20 == 0)
          {
            channelSource.hangupDetectedIdle();
          }
          //end of executing every module
        }
        catch (Exception e)
        {
          log.error("VThread error! " + e);
        }
        // The sleep is outside the inner try, so an interrupt here reaches the outer catch and
        // ends the thread.
        Thread.sleep((long) (VP.loopInterval * 1000));
      } //end of while
    }
    catch (Exception e)
    {
      //Interrupted cleanly
      log.info("VThread  interrupted! " + e);
    }
  }
  
  public void start2(TaskQueue context,PendingQueue pendingq,
      CalloutBQueue batchq,ChannelManager2 channelSource,
      AgentStatusList agentSource,VDBServerThread dbServer,
      ChannelManager3 trunkSource,ChannelList subs,
      CallInfoQueue ciQueue,FaxChannelList faxlist)
      throws Exception
  {
    // context, worker and channelSource are assigned before start(), so run sees them from its
    // first pass.
    this.context = context;
    worker = new CtiStarter();
    worker.startCti(context, pendingq,batchq, 
        channelSource,agentSource,dbServer,
        trunkSource,subs,ciQueue,faxlist);
    this.channelSource = channelSource;
    start();
    setPriority(MAX_PRIORITY);
  }
  
  
  /**
   * Stop the loop thread. The thread will be wakeup shortly and stop.
   */
  public void stopThread() throws Exception
  {
	// The counter is static, so resetting it affects every instance.
	loopCount = 0L;
    log.info("vThread begin do interrupt");
    //then dispatch to every sub heart
    worker.closeCti();
    interrupt(); //Wake up from Thread sleep
  }
}
