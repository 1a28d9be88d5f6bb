package com.valbetro.v.web;

import com.valbetro.voice.server.AgentStatusList;
import com.valbetro.voice.server.CallInfoQueue;
import com.valbetro.voice.server.CalloutBQueue;
import com.valbetro.voice.server.ChannelList;
import com.valbetro.voice.server.ChannelManager2;
import com.valbetro.voice.server.ChannelManager3;
import com.valbetro.voice.server.FaxChannelList;
import com.valbetro.voice.server.PendingQueue;
import com.valbetro.voice.server.TaskQueue;

/**
 * A node's server (VWebServer on the web node, VoiceServer on the CTI node) as its callers use
 * it through VBeanManager.getVServer().
 */
public interface VServerI {
	public String start() throws Exception;

	public String stop() throws Exception;

	public String restart() throws Exception;

	public String getServerStatus();

	public String status();

	public void statusSet(String status);

	public String startTime();

	public void startTimeSet(String time);

	public String endTime();

	public void endTimeSet(String time);

	public void resetStatus();

	public long getLastMontime();

	public void setLastMontime(long lastMontime);

	public TaskQueue allCallbackReq();

	public PendingQueue allCalloutReq();

	public CalloutBQueue allCalloutbReq();

	public CallInfoQueue allFaxoutReq();

	public ChannelManager2 chStatus();

	public AgentStatusList agentStatus();

	public ChannelList ichStatus();

	public ChannelManager3 rchStatus();

	public FaxChannelList fchStatus();

	public int allCallbackReqCnt();

	public int allCalloutReqCnt();

	public int allCalloutbReqCnt();

	public void allCallbackReqCntSet(int count);

	public void allCalloutReqCntSet(int count);

	public void allCalloutbReqCntSet(int count);

	public int allchCnt();

	public int ichCnt();

	public int rchCnt();

	public int chCnt();

	public int agentchCnt();

	public void allchCntSet(int count);

	public void ichCntSet(int count);

	public void rchCntSet(int count);

	public void chCntSet(int count);

	public void agentchCntSet(int count);
}
