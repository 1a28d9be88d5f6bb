package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class AgentChannelController implements ServiceHandler {
	VRequest request;
	VResponse  response=new VResponse(-1);
	String voId = null;

	// picks the status listing by the "type" parameter; missing or -1 lists everything
	private VResponse buildStatusByType() throws Exception {

		if (LicenseInfo.hasBox()) {
			return boxStatusXml();
		}

		String type = request.getParameter("type");
		if(type == null || type.equals("-1")){
			return allStatusXml();
		}
		if(type.equals("0")){
			return buildChStatusXml();
		}
		if(type.equals("1")){
			return buildIchStatusXml();
		}
		if(type.equals("2")){
			return buildAgentStatusXml();
		}
		if(type.equals("3")){
			return boxStatusXml();
		}

		response.setRCode(0);
		response.setXMLerror("不支持的类型type");

		return response;
	}

	private VResponse buildChStatusXml() throws Exception {

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024 * 4);
		ChannelManager2 chs = VBeanManager.getVServer().chStatus();
		FaxChannelList fchs = VBeanManager.getVServer().fchStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new ChannelManager2();
			fchs = new FaxChannelList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" chCnt=\"").append(chs.channelCount()).append("\"").append(" fchCnt=\"").append(fchs.
	count()).append("\">");
		CallSession data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.channelCount(); i++) {
			data = chs.getChannel(i);
			j = data.loopCount;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.type).append("</ch>");

			//通道类型
			result.append("<type>外线</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.inUseName(data.loopCount))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.chStatusName(data.retries))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.stepName(data.dialCount))).append("</step>");

			//对端通道
			if (data.threadId >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.threadId + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.chStatusName(data.priority))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.resultCode + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.agentStatusName(data.channel))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.callerId)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.speed)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.ringback)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.ttsText)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.params)).append("</msg>");

			if(data.volume.equals("1000")){
				result.append("<oper>").append("_NA_").append("</oper>");
			}else{
				result.append("<oper>").append(valueOrNa(data.volume)).append("</oper>");
			}

			if(data.uuid == null){
				result.append("< file>_NA_< /file>");
			}else{
				result.append("< file>录音中< /file>");
			}

			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.createTime))).append("</startTime>");

			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.expireTime))).append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");

		}

		for (i = 0; i < fchs.count(); i++) {
			ChannelStatus channel = fchs.get(i);
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(channel.channelId).append("</ch>");

			//通道类型
			result.append("<type>").append(valueOrNa(VC.typeName(channel.state))).append("</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.inUseName(channel.kind))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.chStatusName(channel.group))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.stepName(channel.level))).append("</step>");

			//对端通道
			result.append("<peerCh>").append("-1").append("</peerCh>");
			result.append("<pstatus>").append("_NA_").append("</pstatus>");

			result.append("<phone>").append(valueOrNa(channel.text)).append("</phone>");

			//客户id
			result.append("<cust_id>").append("_NA_").append("</cust_id>");

			result.append("<contact>").append("_NA_").append("</contact>");

			result.append("<dtmf>").append("_NA_").append("</dtmf>");

			result.append("<msg>").append("_NA_").append("</msg>");

			result.append("<oper>").append("_NA_").append("</oper>");

			if(channel.extra == null){
				result.append("< file>_NA_< /file>");
			}else{
				result.append("< file>_NA_< /file>");
			}

			result.append("<startTime>").append("_NA_").append("</startTime>");

			result.append("<endTime>").append("_NA_").append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");
		}
		result.append("</result>");

		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

	private VResponse buildIchStatusXml() throws Exception {

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024 * 4);
		ChannelList chs = VBeanManager.getVServer().ichStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new ChannelList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" ichCnt=\"").append(chs.getCount()).append(
				              "\">");
		Channel data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.getCount(); i++) {
			data = chs.getChannel(i);
			j = data.inUse;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.channelNo).append("</ch>");

			//通道类型
			result.append("<type>").append(valueOrNa(VC.typeName(data.weight))).append("</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.inUseName(data.inUse))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.chStatusName(data.beginCount))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.stepName(data.busyState))).append("</step>");

			//对端通道
			if (data.callCase >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.callCase + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.chStatusName(data.durationCount))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.errorCode + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.agentStatusName(data.transferTarget))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.newNumber)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.code)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.charValue)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.callerId)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.number)).append("</msg>");

			result.append("<oper>").append("_NA_").append("</oper>");

			if(data.ivrCode == null){
				result.append("< file>_NA_< /file>");
			}else{
				result.append("< file>录音中< /file>");
			}
			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.ifMillis))).append("</startTime>");
			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.voidMillis))).append("</endTime>");

			result.append("<loginTime>").append("_NA_").append("</loginTime>");
			result.append("<idleTime>").append("_NA_").append("</idleTime>");
			result.append("<listen>").append("_NA_").append("</listen>");
			result.append("<setBusy>").append("_NA_").append("</setBusy>");

			result.append("</chStatus>");
		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());
		return response;
	}

	private VResponse buildAgentStatusXml() throws Exception {
		response.setRCode(0);
		StringBuffer result = new StringBuffer(1024 * 4);
		AgentStatusList chs = VBeanManager.getVServer().agentStatus();
		long generated = System.currentTimeMillis();
		if(VBeanManager.getVServer().getLastMontime() > 0){
			if(generated - VBeanManager.getVServer().getLastMontime() > 10*1000){
				VBeanManager.getVServer().setLastMontime(-1);
				VBeanManager.getVServer().resetStatus();
			}
		}
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new AgentStatusList();
		}
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(" agentchCnt=\"").append(chs.count()).append(
				              "\">");
		ChannelState data = null;
		int i, j;
		j = 0;
		for (i = 0; i < chs.count(); i++) {
			data = chs.get(i);
			j = data.useFlag;
			result.append("<chStatus>");

			//通道号
			result.append("<ch>").append(data.channelNo).append("</ch>");

			//通道类型
			result.append("<type>内线</type>");

			//是否占用
			result.append("<inUse>").append(valueOrNa(VC.inUseName(data.useFlag))).append("</inUse>");

			//通道状态
			result.append("<status>").append(valueOrNa(VC.agentStatusName(data.hookState))).append("</status>");

			//步骤
			result.append("<step>").append(valueOrNa(VC.stepName(data.step))).append("</step>");

			//对端通道
			if (data.agentCh >= 0) {
				result.append("<peerCh>").append(valueOrNa(data.agentCh + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.agentStatusName(data.operAlt))).append("</pstatus>");
			}
			else {
				result.append("<peerCh>").append(valueOrNa(data.outCh + "")).append("</peerCh>");
				result.append("<pstatus>").append(valueOrNa(VC.chStatusName(data.lineState))).append("</pstatus>");
			}
			result.append("<phone>").append(valueOrNa(data.destNum)).append("</phone>");

			//客户id
			result.append("<cust_id>").append(valueOrNa(data.custId)).append("</cust_id>");

			result.append("<contact>").append(valueOrNa(data.dialedNo)).append("</contact>");

			result.append("<dtmf>").append(valueOrNa(data.callId)).append("</dtmf>");

			result.append("<msg>").append(valueOrNa(data.callerNo)).append("</msg>");

			if(data.oper.equals("1000")){
				result.append("<oper>").append("_NA_").append("</oper>");
			}else{
				result.append("<oper>").append(valueOrNa(data.oper)).append("</oper>");
			}

			if(data.calleeNo == null){
				result.append("< file>_NA_< /file>");
			}else{
				result.append("< file>录音中< /file>");
			}
			result.append("<startTime>").append(valueOrNa(DateHelper.formatTime(data.endSec))).append("</startTime>");
			result.append("<endTime>").append(valueOrNa(DateHelper.formatTime(data.lastSec))).append("</endTime>");

			result.append("<loginTime>").append(valueOrNa(DateHelper.formatTime(data.startSec))).append("</loginTime>");
			result.append("<idleTime>").append(valueOrNa(DateHelper.formatTime(data.createTime))).append("</idleTime>");

			result.append("<listen>").append("_NA_").append("</listen>");

			result.append("<setBusy>").append(valueOrNa((data.setBusyFlag ? "示忙" : "_NA_"))).append("</setBusy>");

			result.append("</chStatus>");

		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

	String[] lookupPhoneAndTime(String oid) {
		String[] rs =
				{
				"_NA_", "_NA_"};
		if(VBeanManager.getVServer().status().equals("已停止")){
			return rs;
		}

		ChannelManager2 chs = VBeanManager.getVServer().chStatus();
		for (int i = 0; i < chs.channelCount(); i++) {
			CallSession data = chs.getChannel(i);
			if ( (data.loopCount == 1 || data.loopCount == 3 || data.loopCount == 7) &&
								  data.volume.equals(oid)) {
				rs[0] = valueOrNa(data.callerId);
				rs[1] = String.valueOf(data.createTime);
				break;
			}
		}

		return rs;
	}

	private VResponse buildOperStatusXml() throws Exception {

		if (LicenseInfo.hasBox()) {
			return operStatusXml();
		}

		String oid = request.getParameter("oper");
		if(oid == null || !(oid.equals("logon") || ComUtil.isNumberStrict(oid))){

			response.setRCode(0);
			response.setXMLerror("工号取值非法");

			return response;
		}

		response.setRCode(0);

		StringBuffer result = new StringBuffer(1024);
		AgentStatusList chs = VBeanManager.getVServer().agentStatus();
		if(VBeanManager.getVServer().status().equals("已停止")){
			chs = new AgentStatusList();
		}
		long generated = System.currentTimeMillis();
		result.append(
				              "<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").
		append(generated).append("\"").append(" vo_id=\"").append(voId).append("\"").append(">");
		ChannelState data = null;
		int i, j;
		j = 0;

		if(ComUtil.isNumberStrict(oid)){
			int chNo = PhoneManager.getChByOper(oid);
			if(chNo < 0){

				response.setRCode(0);
				response.setXMLerror("工号未配置有效通道");

				return response;
			}
			String pat = request.getParameter("pattern");
			if(pat != null && PhoneManager.getAreaByOper(oid).substring(0, pat.length()).compareTo(pat) != 0){

				response.setRCode(0);
				response.setXMLerror("无权查看");

				return response;
			}

			boolean found = false;
			for (i = 0; i < chs.count(); i++) {
				data = chs.get(i);
				if(data.channelNo != chNo)
					continue;
				found = true;
				result.append("<operStatus>");
				result.append("<ch>").append(data.channelNo).append("</ch>");
				result.append("<inUseC>").append(data.useFlag).append("</inUseC>");
				result.append("<statusC>").append(data.hookState).append("</statusC>");
				String ph = valueOrNa(data.destNum);
				String si = String.valueOf(data.endSec);
				if(ph.equals("_NA_") && (data.useFlag != 2 && data.useFlag != 4)){
					String[] resu = lookupPhoneAndTime(oid);
					ph = resu[0];
					si = resu[1];
				}
				result.append("<phone>").append(ph).append("</phone>");
				result.append("<stime>").append(si).append("</stime>");
				if(data.oper.equals("1000")){
					result.append("<ifLoginC>0</ifLoginC>");
				}else{
					result.append("<ifLoginC>1</ifLoginC>");
				}
				result.append("<oper>").append(oid).append("</oper>");
				result.append("<setBusyC>").append(data.setBusyFlag ? "true" : "false").append("</setBusyC>");
				result.append("</operStatus>");
				break;
			}
			if(!found){
				result.append("<operStatus>");
				result.append("<ch>").append(chNo).append("</ch>");
				result.append("<inUseC>").append("-1").append("</inUseC>");
				result.append("<statusC>").append("").append("</statusC>");
				result.append("<phone>").append("").append("</phone>");
				result.append("<ifLoginC>").append("").append("</ifLoginC>");
				result.append("<oper>").append(oid).append("</oper>");
				result.append("<setBusyC>").append("").append("</setBusyC>");
				result.append("</operStatus>");
			}
		}

		else if(oid.equals("logon")){
			for (i = 0; i < chs.count(); i++) {
				data = chs.get(i);
				if(data.oper.equals("1000")){
					continue;
				}
				result.append("<operStatus>");
				result.append("<ch>").append(data.channelNo).append("</ch>");
				result.append("<inUseC>").append(data.useFlag).append("</inUseC>");
				result.append("<statusC>").append(data.hookState).append("</statusC>");
				String ph = valueOrNa(data.destNum);
				String si = String.valueOf(data.endSec);
				if(ph.equals("_NA_") && (data.useFlag != 2 && data.useFlag != 4)){
					String[] resu = lookupPhoneAndTime(data.oper);
					ph = resu[0];
					si = resu[1];
				}
				result.append("<phone>").append(ph).append("</phone>");
				result.append("<stime>").append(si).append("</stime>");
				result.append("<ifLoginC>1</ifLoginC>");
				result.append("<oper>").append(data.oper).append("</oper>");
				result.append("<setBusyC>").append(data.setBusyFlag ? "true" : "false").append("</setBusyC>");
				result.append("</operStatus>");
			}
		}
		result.append("</result>");
		response.setRCode(0);
		response.setmsg(result.toString());

		return response;
	}

}
