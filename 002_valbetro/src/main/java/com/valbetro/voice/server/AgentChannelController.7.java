package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler{
	VRequest request;
	/**
	 * Starts at -1, so a path that returns without setting the rcode reports -1.
	 */
	VResponse response = new VResponse(-1);
	String voId = null;
	static Logger logger;
	static long callCounter;
	String pendingText = null;

	private VResponse scheduleSms() throws Exception {
		String tmp = " ";
		try {
			MsgServerThread smsS = (MsgServerThread) VBeanManager
					.getServerByName("ComMsgThread");
			// This return leaves the rcode at its initial -1.
			if (smsS == null) {
				response.setmsg("SMSServer is null,fatal error!");
				return response;
			}
			if (!smsS.isSmsReady()) {
				throw new Exception("短信服务未启动");
			}
			CRequest r = new CRequest();
			tmp = request.getParameter("time_type");
			// Only "1" sends at the current date and time. Null or any other value uses the
			// caller's schedule fields.
			if (tmp == null || !tmp.equals("1")) {
				r.setParameter("date_schedule",
						request.getParameter("date_schedule"));
				r.setParameter("time_schedule",
						request.getParameter("time_schedule"));
			} else {
				r.setParameter("date_schedule", DateHelper.getCurDate());
				r.setParameter("time_schedule", DateHelper.getCurTime());
			}

			String sms = request.getParameter("receiver");
			// The receiver is checked before anything is queued; a rejected number ends in the
			// catch with rcode -1.
			if (!ComUtil.isSMSs(sms)) {
				throw new Exception("非法接收者手机号码" + sms);
			}
			r.setParameter("receiver", sms);
			r.setParameter("title", request.getParameter("title"));
			r.setParameter("memo", request.getParameter("memo"));
			r.setParameter("retry_cnt", request.getParameter("retry_cnt"));
			r.setParameter("id_area", request.getParameter("id_area"));
			r.setParameter("id_oper", request.getParameter("id_oper"));

			// Success below means the request was queued, not that the message was sent.
			smsS.queueSmsRequest(r);
		} catch (Exception e) {
			response.setRCode(-1);
			response.setmsg(e.toString());
			return response;
		}

		response.setRCode(0);
		response.setmsg("信息已被提交");
		return response;
	}
	private VResponse playTts() throws Exception {
		// With isv() set, the call is forwarded to AP.v2url and none of the local checks below
		// run. The rcode is 0 whatever the remote side answers.
		if (LicenseManager.isv()) {
			MyHttpPost sender = new MyHttpPost();
			CResponse resp = null;
			CRequest r = new CRequest();
			resp = new CResponse(0);
			r.setParameter("vo_id", "playTTS");
			r.setParameter("ch", request.getParameter("ch"));
			r.setParameter("oper", request.getParameter("oper"));
			r.setParameter("_secs_", AP.secs);
			r.setParameter("repType", "rep2xml");
			r.setParameter("tts", request.getParameter("tts"));
			r.setParameter("if_wait", request.getParameter("if_wait"));		      
			resp = sender.sendRequest_XML_V1(r, AP.v2url);
			response.setRCode(0);
			response.setmsg(resp.getmsg());			
			return response;
		}
		String tmp = null;
		response.setRCode(0);
		// Local handling needs a valid license with edition E or P, or a valid "ah" flow. Refusals
		// still carry rcode 0, so callers must read the message.
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getEdition().equalsIgnoreCase("E")
					|| LicenseInfo.getEdition().equalsIgnoreCase("P")
					|| DefaultCallFlow.isValidFlow("ah")) {
			} else {
				response.setRCode(0);
				response.setmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setmsg("本版本不支持该操作");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		// The given ch is used only when it is numeric and has no '-'. Otherwise the channel is
		// looked up from oper, and a negative lookup result means there is none. After this step
		// Integer.valueOf below cannot fail on agent_ch.
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("oper"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		// get tts
		String tts = request.getParameter("tts");
		if (tts == null || tts.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("无播放内容");
			return response;
		}
		// is wait
		tmp = request.getParameter("if_wait");
		if (tmp == null || tmp.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有等待标志");
			return response;
		}
		boolean bWait = false;
		// Only the exact value "true" waits; any other non-empty value means no wait.
		if (tmp.equals("true")) {
			bWait = true;
			try {
				// The FlowConfig is built only to check that the flow exists. A throw means it is
				// invalid, and the object is dropped.
				new FlowConfig("_F_TTS_AGENTWAIT_", 1);
			} catch (Exception e3) {
				response.setmsg("_F_TTS_AGENTWAIT_流程无效!");
				return response;
			}

		} else {
			try {
				new FlowConfig("_F_TTS_AGENTNOWAIT_", 1);
			} catch (Exception e3) {
				response.setmsg("_F_TTS_AGENTNOWAIT_流程无效!");
				return response;
			}
		}

		// call

		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		// A negative result means the channel is not in an inbound call.
		if (ch_s.queueTts(Integer.valueOf(agent_ch).intValue(), tts, bWait) < 0) {
			response.setRCode(0);
			response.setmsg("分机不处于呼入通话状态! ch=" + agent_ch);
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}

	private VResponse pushFlow() throws Exception {
		if (LicenseManager.isv()) {
			MyHttpPost sender = new MyHttpPost();
			CResponse resp = null;
			CRequest r = new CRequest();
			resp = new CResponse(0);
			r.setParameter("vo_id", "push2flow");
			r.setParameter("ch", request.getParameter("ch"));
			r.setParameter("oper", request.getParameter("oper"));
			r.setParameter("_secs_", AP.secs);
			r.setParameter("repType", "rep2xml");
			r.setParameter("flow", request.getParameter("flow"));
			r.setParameter("para", request.getParameter("para"));
			r.setParameter("if_wait", request.getParameter("if_wait"));			      
			resp = sender.sendRequest_XML_V1(r, AP.v2url);
			response.setRCode(0);
			response.setmsg(resp.getmsg());			
			return response;
		}		
		String tmp = null;
		response.setRCode(0);
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getEdition().equalsIgnoreCase("E")
					|| LicenseInfo.getEdition().equalsIgnoreCase("P")
					|| DefaultCallFlow.isValidFlow("aq")) {
			} else {
				response.setRCode(0);
				response.setmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setmsg("本版本不支持该操作");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("oper"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		// get flow_name
		String flow_name = request.getParameter("flow");
		// para may be null and is passed on unchecked.
		String parameter =request.getParameter("para");

		if (flow_name == null || flow_name.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有目的流程");
			return response;
		}
		try {
			new FlowConfig(flow_name, 1);
		} catch (Exception e3) {
			response.setmsg("目的流程无效!");
			return response;
		}
		// is wait
		tmp = request.getParameter("if_wait");
		if (tmp == null || tmp.trim().length() == 0) {
			response.setRCode(0);
			response.setmsg("没有等待标志");
			return response;
		}
		boolean bWait = false;
		if (tmp.equals("true")) {
			bWait = true;
		}
		// call
		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		if (ch_s.queueAgentPara(Integer.valueOf(agent_ch).intValue(), flow_name, bWait,parameter) < 0) {
			response.setRCode(0);
			response.setmsg("分机状态无效! ch=" + agent_ch);
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}

	private VResponse listAllStatus() throws Exception {
		response.setRCode(0);
		ArrayList l = new ArrayList();
		AgentStatusList as = VBeanManager.getVServer().agentStatus();
		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		// When the server is stopped, empty lists are used, so the result holds no entries.
		if (VBeanManager.getVServer().status().equals("已停止")) {
			as = new AgentStatusList();
			ch_s =  new ChannelManager2();
		}
		long l1 = System.currentTimeMillis();

		int i = 0;
		while (i < ch_s.channelCount()) {
			// Only channels whose loopCount is 1, 3 or 8 are listed from the channel manager.
			int step = ch_s.getChannel(i).loopCount;
			if (step == 1 || step == 3 || step == 8) {
				CallSession c = ch_s.getChannel(i);
				// Entries with oper "1000" are left out here and in the agent loop below.
				if (c.volume.equals("1000")) {
					i++;
					continue;
				}
				MyHashMap map = new MyHashMap();
				map.put("ch", String.valueOf(c.type));
				map.put("inUse", String.valueOf(c.loopCount));
				map.put("inUseName", VC.getInUseName(c.loopCount));
				map.put("status", VC.getStatusName(c.channel));
				map.put("step", VC.getStepName(c.dialCount));
				map.put("oper", c.volume);
				map.put("narea", PhoneManager.getNameAreaByOper(c.volume));
				map.put("n2area", PhoneManager.getNameArea2ByOper(c.volume));
				map.put("n3area", PhoneManager.getNameArea3ByOper(c.volume));

				map.put("setBusy", "");
				l.add(map);
			}
			i++;
		}

		i = 0;
		while (i < as.size()) {
			ChannelState c = as.get(i);
			// only agents in use states 0, 2 or 4, or on channels from 500 up
			if (!(c.useFlag == 0
					|| c.useFlag == 2
					|| c.useFlag == 4 || c.channelNo >= 500) ) {
				i++;
				continue;
			}
			if (c.oper.equals("1000")) {
				i++;
				continue;
			}
			MyHashMap map = new MyHashMap();
			map.put("ch", String.valueOf(c.channelNo));
			map.put("inUse", String.valueOf(c.useFlag));
			map.put("inUseName", VC.getInUseName(c.useFlag));
			map.put("status", VC.getStatusName(c.hookState));
			map.put("step", VC.getStepName(c.step));
			map.put("oper", c.oper);
			map.put("narea", PhoneManager.getNameAreaByOper(c.oper));
			map.put("n2area", PhoneManager.getNameArea2ByOper(c.oper));
			map.put("n3area", PhoneManager.getNameArea3ByOper(c.oper));
			map.put("loginTime", DateHelper.formatTime(c.startSec));
			map.put("idleTime", DateHelper.formatTime(c.createTime));
			map.put("idleTime", DateHelper.formatTime(c.createTime));
			map.put("setBusy", (c.setBusyFlag ? "示忙" : ""));
			l.add(map);
			i++;
		}
		response.setData("allAgent", l);
		return response;
	}

	private VResponse getChStatusXml() throws Exception {
		response.setRCode(0);
		response.setRCode(0);
		StringBuffer sb = new StringBuffer(4096);
		AgentStatusList as = VBeanManager.getVServer().agentStatus();
		// A stopped server yields a result element with no chStatus children.
		if (VBeanManager.getVServer().status().equals("已停止")) {
			as = new AgentStatusList();
		}
		String pattern = request.getParameter("area_pattern");
		if (pattern == null) {
			pattern = "%";
		}
		// the area prefix before '%' filters the agents
		int idx = pattern.indexOf("%");
		// The pattern must contain '%'. Without it indexOf returns -1 and substring throws. With
		// "01%" idx is 2, so only agents whose area starts with "01" are kept. With null or "%"
		// idx is 0 and every agent passes.
		pattern = pattern.substring(0, idx);
		long l1 = System.currentTimeMillis();

		// The header declares gb2312, so the response must be sent in that encoding.
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(l1);
		sb.append("\"").append(" vo_id=\"").append(voId).append("\"").append(
				">");
		ChannelState c = null;
		int i = 0;
		logger.debug("getChStatus agentSize=" + as.size());
		while (i < as.size()) {
			c = as.get(i);
			if (c.oper.equals("1000")) {
				i++;
				continue;
			}
			if (idx > 0) {
				String areaOper = PhoneManager.getAreaByOper(c.oper);
				// An area shorter than idx makes this substring throw rather than skip the agent.
				String as_area = areaOper.substring(0, idx);
				if (!as_area.equals(pattern)) {
					i++;
					continue;
				}
			}

			sb.append("<chStatus>");
			sb.append("<ch>").append(c.channelNo).append("</ch>");
			sb.append("<inUse>").append(escapeXml(VC.getInUseName(c.useFlag)))
					.append("</inUse>");
			sb.append("<status>").append(escapeXml(VC.getStatusName(c.hookState)))
					.append("</status>");
			sb.append("<step>").append(escapeXml(VC.getStepName(c.step)))
					.append("</step>");
			sb.append("<oper>").append(escapeXml(c.oper)).append("</oper>");
			sb.append("<narea>").append(
					escapeXml(PhoneManager.getNameAreaByOper(c.oper)))
					.append("</narea>");
			sb.append("<n2area>").append(
					escapeXml(PhoneManager.getNameArea2ByOper(c.oper)))
					.append("</n2area>");
			sb.append("<n3area>").append(
					escapeXml(PhoneManager.getNameArea3ByOper(c.oper)))
					.append("</n3area>");
			sb.append("<loginTime>").append(
					escapeXml(DateHelper.formatTime(c.startSec))).append(
					"</loginTime>");
			sb.append("<idleTime>").append(
					escapeXml(DateHelper.formatTime(c.createTime))).append(
					"</idleTime>");
			sb.append("<listen>_NA_</listen>");
			sb.append("<setBusy>")
					.append(escapeXml((c.setBusyFlag ? "示忙" : "_NA_"))).append(
							"</setBusy>");
			sb.append("</chStatus>");
			i++;
		}
		sb.append("</result>");
		response.setRCode(0);
		response.setmsg(sb.toString());
		return response;
	}

	private VResponse queryCallStatus() throws Exception {
		if (LicenseManager.isv()) {
			// In isv() mode the result of sendRequestV1 is returned as is.
			return this.sendRequestV1();
		}
		response.setRCode(0);
		if (LicenseInfo.isValid()) {
			if (LicenseInfo.getEdition().equalsIgnoreCase("E")
					|| LicenseInfo.getEdition().equalsIgnoreCase("P")
					|| DefaultCallFlow.isValidFlow("ap")) {
			} else {
				response.setRCode(0);
				response.setXMLmsg("本版本不支持该操作");
				return response;
			}
		} else {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		// Get oper
		String oper = request.getParameter("oper");
		// The other party's extension is required; an empty value ends the call before any channel
		// lookup.
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("对方分机无效(为空)!");
			return response;
		}
		// Get ch
		String agent_ch = request.getParameter("ch");
		if (agent_ch == null || (!ComUtil.isNumber(agent_ch))
				|| agent_ch.indexOf("-") != -1) {
			// The fallback channel comes from operLocal, not oper, because oper here is the other
			// party's extension.
			int localChannel = PhoneManager.getChByOper(request
					.getParameter("operLocal"));
			if (localChannel < 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + localChannel);
				return response;
			}
			agent_ch = String.valueOf(localChannel);
		}

		ChannelManager2 ch_s = VBeanManager.getVServer().chStatus();
		// A negative result from the channel manager falls back to the agent status list. The
		// error is reported only when both return a negative value.
		if (ch_s.queueTask14(Integer.valueOf(agent_ch).intValue(), oper) < 0) {
			if (VBeanManager.getVServer().agentStatus().copyPhoneBytes(Integer.valueOf(agent_ch),
					oper) < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于通话状态! ch=" + agent_ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

}
