/*
 * Mutable record of one site-map request, shared between NetmapServerThread's queue and whichever
 * thread works on it. status holds a NetmapC code, tid the assigned worker index and pid an
 * outside processor's id. Crawl results sit in pageStore. The accessors lock pageStore while
 * reading its counts, or this object for the completed flag.
 */
package com.valbetro.display.web;

import java.util.HashSet;

public class NetmapRequest {
  public String id_nm;
  public String url = null;
  public String domain = null;

  /**
   * -1 is NetmapC.ST_B4PROCESS, so a new request starts as waiting.
   */
  public int status = -1;
  public String dt_submit;
  public String tm_submit;
  public long ltm_submit;

  public long ltm_process;
  public long ltm_complete;

  public String ip;
  //线程id
  public int tid = -1;
  public String charset = "utf-8";
  public String msg = "";

  public PageStore pageStore = new PageStore();
  
  /**
   * Only "1" makes getCompleted return true; any other value reads as unfinished.
   */
  public String completed="0";
  public String pid=null;

  public void reset() {
     synchronized (pageStore) {
       pageStore.clear();
     }
   
  }
  public int getUrlCnt() {
    return pageStore.getSuccessCount();
  }
  
  
  public int getErrUrlCnt() {
    return pageStore.getErrorCount();
  }  
  
  /**
   * E.g. 2 errors and 0 successes gives true, while 2 errors and 1 success gives false.
   */
  public boolean isErrorFirstTime() {
    synchronized (pageStore) {
      if ((pageStore.getErrorCount() > 0) &&
          (pageStore.getSuccessCount() == 0)) {
        return true;
      }
    }
    return false;

  }

  public boolean getCompleted() {
    synchronized (this) {
      return completed.equals("1");
    }
  }
  
  
  public void setCompleted(String completed) {
    synchronized (this) {
      this.completed=completed;
    }
  }
  public String getLastRunInfo() {
    synchronized (pageStore) {
      return "--->成功:" + this.pageStore.getSuccessCount() +
          " 失败:" + this.pageStore.getErrorCount() +
          " &nbsp;&nbsp;当前页面:" +
          this.pageStore.getCurrentPage() + " 标题:" +
          this.pageStore.getTitle();
    }

  }

public HashSet getErrorUrl() {
  return this.pageStore.getErrorUrls();
  
}


}
