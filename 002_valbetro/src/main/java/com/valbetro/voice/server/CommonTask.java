package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VP;

import org.apache.log4j.Logger;

/**
 * 自动呼出(callauto): 取出坐席通道的外呼请求(PendingItem: id=号码, type=坐席通道, priority=reqType,
 * payload=线路规则), 振铃坐席(步骤9), 坐席摘机后占用外线(步骤8), 再交给坐席外呼模块从步骤2(外线)或7(内线)继续.
 */
public class CommonTask implements EventListener {
	static Logger log = Logger.getLogger(CommonTask.class.getName());
	CUtil cutil = CUtilFactory.getCUtil();
	ChannelManager2 channels = null;
	AgentStatusList agents = null;
	PendingQueue requests = null;

	public void onEvent(Object dbServer, Object chlist, Object aslist, Object o3, Object o4) {
		channels = (ChannelManager2) chlist;
		agents = (AgentStatusList) aslist;
	}

	public void onEvents(Object[] queues) {
		requests = (PendingQueue) queues[0];
	}

	public void onTick() throws Exception {
		ChannelState agent = null;
		for (int i = 0; i < agents.agentCount(); i++) {
			agent = agents.getAgent(i);
			if (agent.channelNo >= 500) continue;
			switch (agent.step) {
			case 0:
				if (agent.useFlag != 0) break;
				PendingItem item = requests.takeByType(agent.channelNo);
				if (item == null) break;
				if (agents.pickCh(cutil, agent.channelNo, 4) < 0) {
					log.debug("callauto ch=" + agent.channelNo + " agent not idle, phone=" + item.id);
					requests.put(item);
					break;
				}
				agent.destNum = item.id;
				agent.reqType = item.priority;
				agent.ivrData = item.payload;
				agent.oper = agents.getOperOfCh(agent.channelNo);
				agent.operMask = agents.getAreaOfCh(agent.channelNo);
				agent.callerNo = null;
				agent.retryCount = 0;
				agent.endSec = System.currentTimeMillis();
				VP.ser_no += 1L;
				agent.seq = VP.ser_no;
				agent.lastSec = 0L;
				if (ComUtil.isNumberStrict(agent.destNum))
					cutil.LcStartRingStr(agent.channelNo, agent.destNum);
				else
					cutil.LcStartRing(agent.channelNo);
				log.debug("callauto ch=" + agent.channelNo + " phone=" + agent.destNum + " reqType=" + agent.reqType + " ring agent");
				agent.step = VC.CALLAUTO_WAIT_AGENT_PICKUP;
				break;
			case VC.CALLAUTO_WAIT_AGENT_PICKUP:
				if (agent.useFlag != 4) break;
				if (cutil.LcGetHookState(agent.channelNo) == 1) {
					cutil.LcStopRing(agent.channelNo);
					cutil.LcClearRxDtmfBuf(agent.channelNo);
					agent.step = VC.CALLAUTO_AUTO_DIAL;
				} else if (++agent.retryCount > VP.waitAgentPickUpTimeout / VP.loopInterval) {
					cutil.LcStopRing(agent.channelNo);
					log.debug("callauto ch=" + agent.channelNo + " phone=" + agent.destNum + " agent not picked up");
					agents.setIdle(agent.channelNo, cutil);
				}
				break;
			case VC.CALLAUTO_AUTO_DIAL:
				if (agent.useFlag != 4) break;
				if (agent.reqType == 1) {
					// 内线: 找被叫坐席振铃, 由步骤7等待其摘机
					agent.agentCh = agents.getIdleAgent(cutil, "oper", agent.destNum, 6, false, agent.destNum, null);
					if (agent.agentCh < 0 || cutil.LcStartRingStr(agent.agentCh, agent.oper) < 0) {
						cutil.LcSendTone(agent.channelNo, 1);
						agent.callerNo = "步骤:" + VC.describeState(agent.step) + " 对方坐席不空闲或未登录";
						agent.step = 5;
						agent.resultId = 1202;
						break;
					}
					cutil.LcPlayIndexString(agent.channelNo, "S_DIALING");
					agent.retryCount = 0;
					agent.step = 7;
					break;
				}
				agent.outCh = channels.getIdleChannelWithRule(agent.oper, 4, cutil, agent.destNum, agent.ivrData);
				if (agent.outCh < 0) {
					cutil.LcPlayIndexString(agent.channelNo, "S_NO_CALL2NDCH");
					cutil.LcSendTone(agent.channelNo, 1);
					agent.callerNo = "步骤:" + VC.describeState(agent.step) + " 无空闲外线";
					agent.step = 5;
					agent.resultId = 1203;
					break;
				}
				if (VP.ctype != 3) {
					cutil.LcPickup(agent.outCh);
				}
				agent.step = 2;
				break;
			default:
				break;
			}
		}
	}
}
