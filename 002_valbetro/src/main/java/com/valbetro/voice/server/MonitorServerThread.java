/*
 * Runs a low-priority thread that about every three seconds collects the voice server's channel,
 * agent, inbound and optional fax status. It flattens that status into one delimited text payload
 * and posts it over HTTP with the request id sendMon. startMonitor starts the loop and stopMonitor
 * interrupts it, while sendStatus picks between the full report and sendRchStatus based on
 * LicenseInfo. The HTTP client is created inside run after the start-up delay, so sendStatus needs
 * run to have reached that point.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import org.apache.log4j.Logger;

public class MonitorServerThread extends Thread {
	static Logger log;
	MyHttpPost httpPost = null;
	/**
	 * Starts at -1, so the first increment gives 0 and 0 % 3 sends a report on the very first loop
	 * tick.
	 */
	long tickCount = -1;
	/**
	 * Set only when LicenseInfo.isNotInitial() is true; sendStatus uses it to read each agent's
	 * hook state.
	 */
	static CUtil cutil;

	static {
		MonitorServerThread.log = Logger.getLogger(MonitorServerThread.class.getName());
		MonitorServerThread.cutil = null;
	}

	public void run() {
		try {
			if (LicenseInfo.isNotInitial()) {
				MonitorServerThread.cutil = CUtilFactory.getInstance();
			}
			// The two sleeps delay the first report by about seven seconds after start, and an
			// interrupt during them ends the thread before any report is sent.
			Thread.sleep(4000L);
			MonitorServerThread.log.info(this + " Hello from a MonitorServerThread Thread!..........");
			Thread.sleep(3000L);
			this.httpPost = new MyHttpPost();
			while (true) {
				// One-second ticks; with the modulo below, a report goes out on ticks 0, 3, 6 and
				// so on, about every three seconds plus the time each send takes.
				Thread.sleep(1000L);
				this.tickCount += 1L;
				if (this.tickCount % 3L == 0L)
					try {
						sendStatus();
					} catch (Exception e) {
						MonitorServerThread.log.error("MonitorServerThread error! " + e);
					}
			}
		} catch (Exception e2) {
			MonitorServerThread.log.info("MonitorServerThread  interrupted! " + e2);
		}
	}

	public void startMonitor() throws Exception {
		start();
		// Priority 1 is Thread.MIN_PRIORITY; because it is set after start, the thread may briefly
		// run at its inherited priority.
		setPriority(1);
	}

	public void stopMonitor() throws Exception {
		MonitorServerThread.log.info("MonitorServerThread begin do interrupt");
		interrupt();
	}

	private String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	// Fields are separated by ';', records by '+', and each section ends with "XZYE".
	public void sendStatus() throws Exception {
		// When LicenseInfo reports another type, only the sendRchStatus report is posted and the
		// sections below are skipped.
		if (LicenseInfo.hasAnyOtherType()) {
			sendRchStatus();
			return;
		}
		StringBuffer status = new StringBuffer(4096);

		ChannelManager2 mgr = VBeanManager.getVServer().chStatus();

		AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
		ChannelList inChList = VBeanManager.getVServer().ichStatus();
		FaxChannelList faxList = VBeanManager.getVServer().fchStatus();
		String vserverstatus = VBeanManager.getVServer().status();
		// The header holds server status, start time, end time and then six counts, each followed
		// by ';', and then the first XZYE marker with no leading space.
		status.append(vserverstatus).append(";" + VBeanManager.getVServer().startTime()).append(";" + VBeanManager.getVServer().endTime())
				.append(";");
		// When the status equals this literal, the live lists are replaced with new empty ones, so
		// every count is 0 and the sections carry no records.
		if (vserverstatus.equals("已停止")) {
			mgr = new ChannelManager2();
			agentList = new AgentStatusList();
			inChList = new ChannelList();
			faxList = new FaxChannelList();
		}
		status.append(mgr.channelCount()).append(";").append(agentList.agentCount()).append(";" + inChList.getCount()).append(";");
		status.append(VBeanManager.getVServer().allCalloutReq().size()).append(";").append(VBeanManager.getVServer().allCalloutbReq().size())
				.append(";").append(VBeanManager.getVServer().allCallbackReq().size()).append(";");
		status.append("XZYE");
		int idx = 0;
		for (int ii = 0; ii < mgr.channelCount(); ii++) {
			CallSession ch = mgr.getChannel(ii);
			// idx counts the records written so far, so '+' goes only between records and never
			// before the first.
			if (idx != 0)
				status.append("+");
			idx++;
			status.append(ch.type).append(";").append(ch.mode).append(";");
			status.append(ch.loopCount).append(";").append(ch.retries).append(";");
			status.append(ch.dialCount).append(";").append(nullToEmpty(ch.callerId)).append(";");
			status.append(ch.resultCode).append(";").append(ch.threadId).append(";");
			// A value of "1000" is sent as an empty field and a non-null uuid as the single letter
			// R, so neither value itself is transmitted.
			if (ch.volume.equals("1000"))
				status.append(";");
			else
				status.append(ch.volume).append(";");
			if (ch.uuid == null)
				status.append(";");
			else
				status.append("R;");
			status.append(ch.createTime).append(";").append(ch.expireTime).append(";");
			status.append(ch.lastActive).append(";").append(nullToEmpty(ch.waitType)).append(";").append(nullToEmpty(ch.extra)).append(";");
			// Every record in every section, sendRchStatus included, ends up with 19
			// semicolon-terminated fields padded with empty ones, so field positions line up
			// across sections; keep that count when adding or removing a field.
			status.append(";;;;");
		}
		status.append(" XZYE");
		idx = 0;
		for (int ii = 0; ii < agentList.agentCount(); ii++) {
			ChannelState chState = agentList.getAgent(ii);
			if (idx != 0)
				status.append("+");
			idx++;
			status.append(chState.channelNo).append(";").append(chState.resultCode).append(";");
			// Hook state is queried live for each agent at send time rather than read from the
			// stored list.
			status.append(chState.useFlag).append(";").append(MonitorServerThread.cutil.LcGetHookState(chState.channelNo)).append(";");
			status.append(chState.step).append(";").append(nullToEmpty(chState.destNum)).append(";");
			status.append(chState.agentCh).append(";").append(chState.outCh).append(";");
			if (chState.oper.equals("1000"))
				status.append(";");
			else
				status.append(chState.oper).append(";");
			if (chState.calleeNo == null)
				status.append(";");
			else
				status.append("R;");
			status.append(chState.endSec).append(";").append(chState.lastSec).append(";");
			status.append(";;;");
			status.append(chState.startSec).append(";").append(chState.createTime).append(";").append(";");
			status.append(chState.setBusyFlag ? 1 : 0).append(";");
		}
		status.append(" XZYE");
		idx = 0;
		for (int ii = 0; ii < inChList.getCount(); ii++) {
			Channel chState = inChList.getChannel(ii);
			if (idx != 0)
				status.append("+");
			idx++;
			status.append(chState.channelNo).append(";").append(chState.weight).append(";");
			status.append(chState.inUse).append(";").append(chState.beginCount).append(";");
			status.append(chState.busyState).append(";").append(nullToEmpty(chState.newNumber)).append(";");
			status.append(chState.errorCode).append(";").append(chState.callCase).append(";");
			if (chState.state.equals("1000"))
				status.append(";");
			else
				status.append(chState.state).append(";");
			if (chState.ivrCode == null)
				status.append(";");
			else
				status.append("R;");
			status.append(chState.ifMillis).append(";").append(chState.voidMillis).append(";");
			status.append(chState.releaseMillis).append(";").append(nullToEmpty(chState.partyNumber)).append(";")
					.append(nullToEmpty(chState.sideNumber)).append(";");
			status.append(";;;;");
		}
		// The fax section and its extra marker appear only when the "ar" feature is on, so the
		// payload holds four XZYE markers, or five with fax.
		if (DefaultCallFlow.hasFeature("ar")) {
			status.append(" XZYE");
			idx = 0;
			for (int ii = 0; ii < faxList.count(); ii++) {
				ChannelStatus chState = faxList.get(ii);
				// Records of kind 12 are skipped before idx is incremented, so they are not
				// counted and the separators stay correct.
				if (chState.kind == 12)
					continue;
				if (idx != 0)
					status.append("+");
				idx++;
				status.append(chState.channelId).append(";").append(chState.state).append(";");
				status.append(chState.kind).append(";").append(chState.group).append(";");
				status.append(chState.level).append(";").append(nullToEmpty(chState.text)).append(";");
				status.append("-1").append(";").append("-1").append(";");
				status.append(";");
				status.append(";");
				status.append(";").append(";");
				status.append(";").append(";").append(";");
				status.append(";;;;");
			}
		}
		status.append(" XZYE");
		CRequest crq = new CRequest();
		crq.setParameter("vo_id", "sendMon");
		crq.setParameter("_log_", "0");
		crq.setParameter("_operlog_", "0");
		crq.setParameter("vtype", "V");
		crq.setParameter("repType", "xml");
		crq.setParameter("_secs_", VP.secs);
		crq.setParameter("data", status.toString());
		// Posts to the URL in VP.vurl; an exception here propagates to run, which logs it and
		// keeps looping.
		this.httpPost.sendRequest_XML_V1(crq, VP.vurl);
	}

	public void sendRchStatus() throws Exception {
		StringBuffer status = new StringBuffer(4096);

		ChannelManager3 inChList = VBeanManager.getVServer().rchStatus();

		String vserverstatus = VBeanManager.getVServer().status();
		status.append(vserverstatus).append(";" + VBeanManager.getVServer().startTime()).append(";" + VBeanManager.getVServer().endTime())
				.append(";");
		if (vserverstatus.equals("已停止")) {
			inChList = new ChannelManager3();
		}

		status.append(inChList.size()).append(";");
		status.append("XZYE");
		int idx = 0;
		for (int ii = 0; ii < inChList.size(); ii++) {
			ChannelSession chState = inChList.get(ii);
			if (idx != 0)
				status.append("+");
			idx++;
			status.append(chState.channelNo).append(";").append(chState.upDownState).append(";");
			status.append(chState.state).append(";").append(chState.callState).append(";");
			status.append(chState.peerState).append(";").append(nullToEmpty(chState.called)).append(";");
			status.append(";").append(";");
			if (chState.calledPrefix.equals("1000"))
				status.append(";");
			else
				status.append(chState.calledPrefix).append(";");
			if (chState.playFile == null)
				status.append(";");
			else
				status.append("R;");

			status.append(chState.callBeginTick).append(";").append(chState.connectTick).append(";");
			status.append(";");
			status.append(";").append(";");

			// playRing becomes the 18th field as 1 or 0, followed by one empty field to reach 19.
			if (chState.playRing)
				status.append(chState.releaseTick).append(";").append(chState.hangupTick).append(";1;;");
			else
				status.append(chState.releaseTick).append(";").append(chState.hangupTick).append(";0;;");

		}

		status.append(" XZYE");
		CRequest crq = new CRequest();
		crq.setParameter("vo_id", "sendMon");
		crq.setParameter("_log_", "0");
		crq.setParameter("_operlog_", "0");
		crq.setParameter("vtype", "V");
		crq.setParameter("repType", "xml");
		crq.setParameter("_secs_", VP.secs);
		crq.setParameter("data", status.toString());
		this.httpPost.sendRequest_XML_V1(crq, VP.vurl);
	}
}
