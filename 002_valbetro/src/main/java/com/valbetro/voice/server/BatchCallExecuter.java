/*
 * Turns batch call files into queued outbound calls and later writes result files for each batch.
 * Each runSendOnce call sets up the reader and queues once, then takes the first listed file that
 * has a batch id, sequence, tag and at least one row. It passes each row that is not a comment
 * through sendCall and records counts and immediate failures in the two maps it is given, then
 * finishes that file. sendCall checks the flow, phone number, blacklist and queue capacity before
 * it enqueues a CallRecord. addMsgDB later compares result counts with added counts for each
 * batch, writes the result files for complete batches and drops batches older than two days.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.cutil.MemTts;
import com.valbetro.v.cutil.TtsBuffer;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.msg.common.MsgFileManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 批量外呼执行类：读取批量呼叫文件，逐行加入外呼队列
 */
public class BatchCallExecuter implements MsgExecuterI
{
  /**
   * 日志
   */
  static Logger log = Logger.getLogger(BatchCallExecuter.class.getName());

  /**
   * 读取文件句柄
   */
  MsgFileManager fileReader = new MsgFileManager();

  /**
   * 外呼队列
   */
  CalloutBQueue callQueue = null;
  
  /**
   * 待处理外呼队列
   */
  PendingQueue calloutQueue = null;

  /**
   * 内存语音合成类
   */
  static MemTts memTtsPlayer = null;

  /**
   * 初始化标志
   */
  boolean initialized = false;

  /**
   * 初始化
   */
  public void initialize()
  {
    fileReader.init(
        "call",
        "fo_bmsg");

    // sendCall both compares this queue's size with VP.maxCalloutb and enqueues new records into
    // it.
    callQueue = VBeanManager.getVServer().allCalloutbReq();
    calloutQueue = VBeanManager.getVServer().allCalloutReq();

    // The field is static, so one player is shared by all executers and is created only when
    // in-memory TTS is enabled; sendCall calls synthesize only under the same VP.useMemTTS check.
    if (memTtsPlayer == null && VP.useMemTTS)
    {
      memTtsPlayer = CUtilFactory.getMemTts();
    }
  }

  public void runSendOnce()
  {  }
  
  public String getBal()
  {
    return null;
  }
  
  /**
   * 扫描批量呼叫文件，处理第一个有数据的文件
   */
  public void runSendOnce(Object p_bcallbatchHP, Object p_statisHP)
  {
    // The first map collects counters for each batch id (bid, addtime, addcnt, resultcnt), and the
    // second collects lists of rows keyed by a status string.
    HashMap p_bcallbatchHashMap = (HashMap)p_bcallbatchHP;
    HashMap p_statisHashMap = (HashMap)p_statisHP;
    try
    {
      // Setup is deferred to the first scan and happens once per instance, so the reader and
      // queues are ready before listFiles and sendCall use them.
      if (!initialized)
      {
        initialize();
        initialized = true;
      }
      // A null listing simply skips the loop, so nothing is processed on this call.
      String[] bcallFiles = fileReader.listFiles();
      //每次执行一个文件，扫描读取后直接返回
      for (int nIndex = 0;
          bcallFiles != null && nIndex < bcallFiles.length;
          nIndex++)
      {
        String p_filename = bcallFiles[nIndex];
        String p_bid = fileReader.getBid(p_filename);

        // A file name without a batch id is logged and skipped but not finished, so it is seen
        // again on later scans.
        if (p_bid == null)
        {
          log.error(
              "Bcall get id=null filename="
                  + p_filename);
          continue;
        }

        String p_seq = fileReader.getSeq(p_filename);
        String p_filetag = fileReader.getFileTag(p_filename);
        if (p_seq == null || p_filetag == null)
        {
          log.error(
              "Bcall invalid filename="
                  + p_filename);
          continue;
        }
        //读取一个文件
        ArrayList p_rowlst = fileReader.readRows(p_filename);
        // A file with no rows is not passed to finishFile, and the loop moves on to the next file.
        if (p_rowlst.size() > 0)
        {
          // The first element returned by readRows holds the list of row maps for the file.
          ArrayList p_hplst = (ArrayList) p_rowlst.get(0);
          ArrayList p_erroList = new ArrayList();
          // An existing entry for the same batch id is reused, so a later file with that bid
          // overwrites addtime, addcnt and resultcnt.
          HashMap p_bcallHashMap = (HashMap) p_bcallbatchHashMap.get(p_bid);
          if (p_bcallHashMap == null)
          {
            p_bcallHashMap = new HashMap();
            p_bcallbatchHashMap.put(p_bid, p_bcallHashMap);
          }
          p_bcallHashMap.put("bid", p_bid);
          p_bcallHashMap.put(
              "addtime",
              String.valueOf(System.currentTimeMillis()));
          int p_skipcnt = 0;
          for (int i = 0; i < p_hplst.size(); i++)
          {
            MyHashMap hpItem =
                new MyHashMap();
            MyHashMap oneDataHashMap = (MyHashMap) p_hplst.get(i);
            log.debug(
                "sendOnecall 读取一行内容:"
                    + oneDataHashMap);
            hpItem.put("seq", p_seq);
            hpItem.put("bid", p_bid);
            String tmpid = oneDataHashMap.get2("id");
            // Rows whose id starts with '#' or ';' are treated as comments: they are not sent and
            // they are excluded from addcnt.
            if (tmpid.startsWith("#") || tmpid.startsWith(";"))
            {
              p_skipcnt++;
              log.debug(
                  "id = "
                      + tmpid
                      + " 注释忽略本行");
              continue;
            }
            //  一行的数据
            hpItem.put(
                "id",
                oneDataHashMap.get2("id"));
            hpItem.put(
                "receiver",
                oneDataHashMap.get2("receiver"));
            // Column f1 supplies the flow name and column f2 supplies the TTS text.
            hpItem.put("flow", oneDataHashMap.get2("f1"));
            hpItem.put(
                "date",
                oneDataHashMap.get2("date"));
            hpItem.put(
                "time",
                oneDataHashMap.get2("time"));
            hpItem.put("tts", oneDataHashMap.get2("f2"));
            hpItem.put(
                "custcall_3_16",
                oneDataHashMap.get2("custcall_3_16"));
            hpItem.put(
                "custcall_4_16",
                oneDataHashMap.get2("custcall_4_16"));
            hpItem.put(
                "custcall_5_16",
                oneDataHashMap.get2("custcall_5_16"));
            hpItem.put(
                "custcall_6_16",
                oneDataHashMap.get2("custcall_6_16"));
            hpItem.put(
                "custcall_7_8",
                oneDataHashMap.get2("custcall_7_8"));
            hpItem.put(
                "custcall_8_8",
                oneDataHashMap.get2("custcall_8_8"));
            hpItem.put(
                "custcall_9_8",
                oneDataHashMap.get2("custcall_9_8"));
            hpItem.put(
                "custcall_10_8",
                oneDataHashMap.get2("custcall_10_8"));
            log.debug(
                "sendOnecall 外呼批号bid="
                    + hpItem.get2("bid")
                    + " id="
                    + oneDataHashMap.get2("id")
                    + " receiver="
                    + oneDataHashMap.get2(
                        "receiver")
                    + " flow="
                    + oneDataHashMap.get2(
                        "f1")
                    + " date="
                    + oneDataHashMap.get2(
                        "date")
                    + " time="
                    + oneDataHashMap.get2(
                        "time"));
            log.debug("sendOnecall" + hpItem);
            //扫描到数据开始 尝试发送一个
            String errStr = sendCall(hpItem);
              // Any reply other than "_OK_", including an empty string or the success text from
              // the wav-file path, puts the original row with its msg into the error list.
              if (errStr != null && !errStr.equals("_OK_"))
              {
                //不成功的记录到错误列表
                oneDataHashMap.put("msg", errStr);
                p_erroList.add(oneDataHashMap);
              }
          } // 遍历一个文件
          // For example, a file of 10 rows with 2 comment rows gives addcnt "8".
          p_bcallHashMap.put("addcnt", String.valueOf(p_hplst.size() - p_skipcnt));
            //整理统计数据
          p_bcallHashMap.put(
              "resultcnt",
              String.valueOf(p_erroList.size()));
          HashMap p_statHashMap = (HashMap) p_statisHashMap.get(p_bid);
          if (p_statHashMap == null)
          {
            p_statHashMap = new HashMap();
            p_statisHashMap.put(p_bid, p_statHashMap);
          }
          if (p_erroList.size() > 0)
          {
            // Rejected rows are stored under status key "3" and replace any earlier list under
            // that key for the batch.
            p_statHashMap.put("3", p_erroList);
          }
          // Only one file is handled per call; the method returns right after finishing it.
          fileReader.finishFile(p_filename);
          return;
        } // 扫描到文件中有数据
      } // 遍历文件结束 结束本次Bcall的发送
    }
    catch (Exception ex)
    {
      // Any exception ends this scan and is only logged; the current file is left unfinished.
      log.error("BCallExecuter:runSendOnce:" + ex);
    }
  }

  /**
   * 发送一个外呼信息
   * 成功返回_OK_，否则返回出错信息
   */
  private String sendCall(MyHashMap msgMap)
      throws Exception
  {
    Object callflow = null;

    // mycallout stays "2" for ordinary flows and becomes "3" for _F_TTS_; the value is passed into
    // the CallRecord.
    String mycallout = "2"; //默认使用tts 格式
    TtsBuffer memTtsBufer = new TtsBuffer();

    String flowname = msgMap.get2("flow");
    String tts = msgMap.get2("tts");

    try
    {
      //使用wav文件时 flow
      if (flowname != null
          && flowname.equals("_F_WAVFILE_"))
      {
        // The wav-file flow only synthesizes the text and writes it to a .wav file named from the
        // base path, the bid and the current time. It never enqueues a call, and each of its
        // return strings differs from "_OK_".
        mycallout = "3";
        if (tts == null || tts.trim().length() == 0)
        {
          return "未指定播放内容";
        }
        else
        {
          //转化为内存字节流
          if (VP.useMemTTS)
          {
            memTtsPlayer.synthesize(tts, memTtsBufer);
          }
          else
          {
            // Without in-memory TTS, this path returns an empty string, which the caller still
            // counts as a failure.
            return "";
          }
          //合成后写出语音流到文件
          File wavefile =
              new File(
                   SysPara.baseRealParentPath
                      + msgMap.get2("bid")
                      + "_"
                      + DateHelper.getCurDateLongestString3()
                      + ".wav");                     
          // A file with the same generated name is not overwritten.
          if (wavefile.exists())
          {
            return "文件已经存在";
          }
          else
          {
            FileOutputStream outstream = null;
            try
            {
              outstream =
                  new FileOutputStream(wavefile);
              outstream.write(
            		  memTtsBufer.getBytes());
              outstream.flush();
              outstream.close();
            }
            catch (Exception ex)
            {
              return "生成失败" + ex;
            }
            finally
            {
              if (outstream != null)
              {
                try
                {
                  outstream.close();
                }
                catch (Exception e)
                {
                }
              }
            }
          }
          return "生成文件成功";
        }
      }
      else if (flowname != null && !flowname.equals("_F_CA_"))
      {
        // A FlowConfig is built for every flow name except _F_CA_; any exception in this try sends
        // control to the catch, which marks the flow as invalid.
        callflow = new FlowConfig(flowname, 1);
      }
      // A null flow name throws here, and the catch below turns it into the invalid-flow marker.
      if (flowname.equals("_F_TTS_"))
      {
        mycallout = "3";
        if (tts == null || tts.trim().length() == 0)
        {
          return "未指定播放内容";
        }
        else
        {
          //转化为内存字节流
          if (VP.useMemTTS)
          {
            // The synthesized audio stays in memTtsBufer, which is later handed to setBilling.
            memTtsPlayer.synthesize(tts, memTtsBufer);
          }
        } //end of tts nonempty
      }
    }
    catch (Exception ex)
    {
      //流程无效时标记为无效流程
      flowname = "Xa7bYX_6XD35DE";
    } //end of flowname none file or other valid file

    // The marker string assigned in the catch sends control to the final else and its invalid-flow
    // message.
    if (flowname != null && !flowname.equals("Xa7bYX_6XD35DE"))
    {
      String receiver = msgMap.get2("receiver");
      if (!ComUtil.isPhoneStrict(receiver))
      {
        return "电话号码无效!";
      } // 电话号码合法性检查

      //判断黑名单
      try
      {
        // A blacklisted number is reported by an exception, and its text becomes the row's error
        // message.
        PhoneManager.checkPhone(receiver);
      }
      catch (Exception ex)
      {
        return ex.toString();
      }

      //判断内存-全局-不允许溢出
      if (callQueue.size() >= VP.maxCalloutb)
      {
        // The limit is checked before each enqueue; for example, with 500 queued and a maximum of
        // 500, the row is rejected with "外呼容量超限!500:500".
        return "外呼容量超限!" + callQueue.size() + ":" + VP.maxCalloutb;
      }

      String callDate = msgMap.get2("date");
      String callTime = msgMap.get2("time");
      // A missing or malformed date or time falls back to the current date or time.
      if (!DateHelper.isValidDate(callDate))
      {
        callDate = DateHelper.getCurDate();
      }
      if (!DateHelper.isValidTime(callTime))
      {
        callTime = DateHelper.getCurTime();
      }
      CallRecord item =
          new CallRecord(
              receiver,
              flowname,
              msgMap.get2("bid"),
              msgMap.get2("id"),
              mycallout,
              tts, //tts
              2,
              callDate,
              callTime);

      item.info = msgMap.get2("custcall_3_16");
      item.extInfo = msgMap.get2("custcall_4_16");
      item.remark = msgMap.get2("custcall_5_16");
      item.code = msgMap.get2("custcall_6_16");
      item.voiceFile = msgMap.get2("custcall_7_8");
      item.tag = msgMap.get2("custcall_8_8");
      item.detail =
          msgMap.get2("custcall_9_8");
      item.endInfo = msgMap.get2("custcall_10_8");
      //写计费信息到item中
      item.setBilling(memTtsBufer);
      callQueue.enqueue(item);
      // 发送指令成功
      return "_OK_";
    } //合法流程的调用
    else
    {
      return "外呼流程无效!";
    }
  }

  private void processSlot(
      int voiceslotNum,
      int startIndex,
      int endIndex,
      MyHashMap sslot)
  {
  }

  public void addRcvMsgDB(CRequest cc)
  {
  }
  
  public void runRcvOnce()
  {
  }

  /**
   * 把结果已全部返回的批号写入结果文件
   */
  public void addMsgDB(CRequest cc)
  {
    try
    {
      HashMap p_bcallbatchHP =
    	  (HashMap)cc.getParameter(
                "allBatchCallHP");
      HashMap p_statisHP =
          (HashMap)cc.getParameter(
                "bidsStatisHP");
      // Nothing is written when the batch map is absent.
      if ((p_bcallbatchHP == null))
      {
        return;
      }
      String tmpstr = "";
      // Iteration runs over the batch ids in the statistics map; its counters are stored as
      // strings and parsed with Long.valueOf.
      Set bidset = p_statisHP.keySet();
      long tmpCurrTime = System.currentTimeMillis();
      for (Iterator biditer = bidset.iterator(); biditer.hasNext();)
      {
        String p_bid = (String) biditer.next();
        HashMap statHashMap= (HashMap) p_statisHP.get(p_bid);
        long resultcnt =
            Long.valueOf((String) statHashMap.get("resultcnt")).longValue();
        long addcnt =
            Long.valueOf((String) statHashMap.get("addcnt")).longValue();
        long addtime =
            Long.valueOf((String) statHashMap.get("addtime")).longValue();
        //超过两天的批号丢弃
        if (tmpCurrTime-addtime > 1000*60*60*24*2)
        {
          // 1000*60*60*24*2 = 172,800,000 ms (two days). Expired batches are removed through the
          // iterator, which avoids a ConcurrentModificationException, and are also removed from
          // the batch map.
          biditer.remove();
          p_bcallbatchHP.remove(p_bid);
          log.error("bcallexectuor addMsgDB time expired  bid="+p_bid);
          continue;
        }
        // An incomplete batch is left in both maps and checked again on the next call.
        if (resultcnt != addcnt)
        {
          continue;
        }

        // The summary starts as, for example, "bid=B1;time=...;cnt=8;", and each status list
        // appends entries such as "3=3;".
        tmpstr +=
            "bid="
                + p_bid
                + ";"
                + "time="
                + DateHelper.formatDateLongestString(addtime)
                + ";"
                + "cnt="
                + resultcnt
                + ";";
        HashMap statusMap =
        		(HashMap)p_bcallbatchHP.get(p_bid);
        // A batch with no result map writes no files on this pass and stays in the statistics map.
        if (statusMap == null)
        {
          continue;
        }
        Set statusset = statusMap.keySet();
        for (Iterator statusiter = statusset.iterator();
            statusiter.hasNext();
            )
        {
          String statusno = (String) statusiter.next();
          ArrayList statuslist =
              (ArrayList) statusMap.get(statusno);
          if (statuslist != null && statuslist.size() > 0)
          {
            // Each non-empty status list goes to its own file named bid_1_status.txt, for example
            // B1_1_3.txt.
            fileReader.writeRows(
                p_bid + "_1_" + statusno + ".txt",
                statuslist);
          }
          tmpstr += statusno + "=" + statuslist.size() + ";";
        } //end of send all bid slot from buffer
        // There is a ten-second pause before the summary file is written; it blocks the calling
        // thread.
        Thread.sleep(10000);
        // The summary for the batch goes to bid_1_999.txt.
        fileReader.writeText(
            p_bid + "_1_999.txt",
            tmpstr);
        tmpstr = "";
        // Removing the bid from both maps ensures each completed batch is written only once.
        biditer.remove();
        p_bcallbatchHP.remove(p_bid);
      }
      //end of for bid iterator
    }
    catch (Exception ex)
    {
      log.error("BCall2Executer:addMsgDB:" + ex);
    }
  }
}
