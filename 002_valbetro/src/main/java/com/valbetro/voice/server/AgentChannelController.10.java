package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.MySplit;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;
import java.util.Enumeration;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler {
	VRequest request;
	VResponse response = new VResponse(-1);
    static Logger logger;
    VDBServerThread dbServer = null;
    
    
    private VResponse sendRequestV1() throws Exception{
    	MyHttpPost httpPost = new MyHttpPost();
    	CRequest crequest = new CRequest();
    	CResponse cresponse = new CResponse(0);
    	VResponse vresponse = new VResponse(0);
        response.setRCode(0);
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	crequest.setParameter("_secs_", AP.secs);
    	
    	logger.debug("send sendRequest_XML_V1 .........");
    	cresponse = httpPost.sendRequest_XML_V1(crequest, AP.v2url);
    	
    	if (cresponse.getRCode() <0){
    		vresponse.setXMLerror(cresponse.getmsg());
    	}
    	else{
    		vresponse.setXMLmsg(cresponse.getmsg());
    	}
    	
    	return vresponse;
    }
    
    private VResponse playSelected() throws Exception{
    	MyHttpPost httpPost = new MyHttpPost();
    	CRequest crequest = new CRequest();
    	CResponse cresponse = new CResponse(0);
    	
    	String charset = request.getParameter("charset");
    	if (charset==null) charset="gb2312";
        response.setRCode(0);
        response.setCharset(charset);
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	crequest.setParameter("_secs_", AP.secs);
    	cresponse = httpPost.sendRequest_XML_V2(crequest, AP.v2url);
    	if (cresponse.getRCode() <0){
    		response.setXMLerror(cresponse.getmsg());
    	}
    	else{
    		String m = (String)cresponse.getParameter("asxfile");
    		m=m.replaceAll("7625", "7627");
    		StringBuffer sb = new StringBuffer();
    		sb.append(new StringBuffer("<playSelected><asxfile>").append(m).append("</asxfile></playSelected>").toString());
    		long timestamp = System.currentTimeMillis();
    		String xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(charset)
    					.append("\"?><result generated=\"").append(timestamp).append("\"")
    					.append(" vo_id=\"").append(escapeXmlAttribute(request.getParameter("vo_id"))).append("\"")
    					.append(" rcode=\"").append(0).append("\"").append(">")
    					.append(sb.toString())
    					.append("</result>").toString();
    		response.setRCode(0);
    		response.setmsg(xml);
    	}
    	return response;    	
    }
    
    private static String escapeXmlAttribute(String s) {
    	if (s == null) return s;
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
            
    private VResponse ivrCallback() throws Exception{
    	IvrSenderServerThread ivrSender = (IvrSenderServerThread)VBeanManager.getServerByName("IVRSenderServerThread");    	
    	CRequest crequest = new CRequest();
    	
    	Enumeration am = request.req.getParameterNames();
    	while(am.hasMoreElements()){
    		String param = (String)am.nextElement();
    		crequest.setParameter(param,request.req.getParameter(param)); 
    	}
    	logger.debug(new StringBuffer().append("sendIVRback updateCR ivrserver ").append(ivrSender).toString());
    	ivrSender.updateRequest(crequest);    	
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse addCallIn() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length !=27 && info.length!=35){
    			logger.error(new StringBuffer("db数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);
    		CallSession cs = new CallSession(chid);
    		cs.reset();
    		int n = 0;
    		cs.state = Integer.valueOf(info[++n]);
    		cs.volume = info[++n];
    		cs.flags = info[++n];
    		cs.callerId = info[++n];
    		cs.maxWait = Integer.valueOf(info[++n]);
    		cs.loopCount = Integer.valueOf(info[++n]);
    		cs.dtmfMode = info[++n];
    		cs.remark = info[++n];
    		cs.extra = info[++n];
    		cs.createTime = Long.valueOf(info[++n]);
    		cs.expireTime = Long.valueOf(info[++n]);
    		cs.lastActive = Long.valueOf(info[++n]);
    		cs.lastSend = Long.valueOf(info[++n]);
    		cs.interval = Short.valueOf(info[++n]);
    		cs.step = Short.valueOf(info[++n]);
    		cs.unit = Short.valueOf(info[++n]);
    		cs.ttsText = info[++n];
    		cs.dialState = Integer.valueOf(info[++n]);
    		cs.newStatus = Integer.valueOf(info[++n]);
    		cs.offset = Integer.valueOf(info[++n]);
    		cs.retryTimes = Integer.valueOf(info[++n]);
    		cs.uuid = info[++n];
    		cs.params = info[++n];
    		cs.tag = info[++n];
    		cs.calledNumber = info[++n];
    		cs.duration = Long.valueOf(info[++n]);
    		
    		// the 35-field form carries eight extra customer call parameters
    		if (cs.loopCount == 8 && info.length == 35){            		
        		CRequest pch_request = new CRequest();
        		pch_request.setParameter("custcall_3_16", info[++n]);
        		pch_request.setParameter("custcall_4_16", info[++n]);
        		pch_request.setParameter("custcall_5_16", info[++n]);
        		pch_request.setParameter("custcall_6_16", info[++n]);
        		pch_request.setParameter("custcall_7_8", info[++n]);
        		pch_request.setParameter("custcall_8_8", info[++n]);
        		pch_request.setParameter("custcall_9_8", info[++n]);
        		pch_request.setParameter("custcall_10_8", info[++n]);
        		cs.request = pch_request;
            }    		
    		dbServer.addCallin(cs);
    		logger.debug(new StringBuffer("Vservice,add callin sn=").append(cs.duration).append(" phone=")
					.append(cs.callerId).append(" startTime=").append(cs.createTime).toString());

    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse addMonitorData() throws Exception{
       	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length != 24){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);
    		CallSession cs = new CallSession(chid);
    		cs.reset();
    		int n = 0;
    		cs.state = Integer.valueOf(info[++n]);
    		cs.volume = info[++n];
    		cs.flags = info[++n];
    		cs.callerId = info[++n];
    		cs.maxWait = Integer.valueOf(info[++n]);
    		cs.loopCount = Integer.valueOf(info[++n]);
    		cs.dtmfMode = info[++n];
    		cs.remark = info[++n];
    		cs.extra = info[++n];
    		cs.createTime = Long.valueOf(info[++n]);
    		cs.expireTime = Long.valueOf(info[++n]);
    		cs.lastActive = Long.valueOf(info[++n]);
    		cs.lastSend = Long.valueOf(info[++n]);
    		cs.interval = Short.valueOf(info[++n]);
    		cs.step = Short.valueOf(info[++n]);
    		cs.unit = Short.valueOf(info[++n]);
    		cs.ttsText = info[++n];
    		cs.dialState = Integer.valueOf(info[++n]);
    		cs.newStatus = Integer.valueOf(info[++n]);
    		cs.offset = Integer.valueOf(info[++n]);
    		cs.retryTimes = Integer.valueOf(info[++n]);
    		cs.uuid = info[++n];
    		cs.params = info[++n];
    		
    		dbServer.addCallEnd(cs);
    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse addStatisData() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length != 25){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);    		
    		ChannelState cs = new ChannelState(chid);
    		cs.reset();
    		int n = 0;
    		cs.flags = Integer.valueOf(info[++n]);
    		cs.oper = info[++n];
    		cs.operMask = info[++n];
    		cs.destNum = info[++n];
    		cs.resultId = Integer.valueOf(info[++n]);
    		cs.useFlag = Integer.valueOf(info[++n]);
    		cs.busyMode = info[++n];
    		n++;
    		n++;
    		cs.endSec = Long.valueOf(info[++n]);
    		cs.lastSec = Long.valueOf(info[++n]);
    		n++;    		
    		n++;    		
    		n++; 
    		n++;
    		cs.stepCount = Short.valueOf(info[++n]);
    		logger.debug(new StringBuffer("vservice id_statis=").append(cs.stepCount).toString());
    		cs.callId = info[++n];
    		n++;
    		n++;    		
    		n++;
    		n++;
    		cs.calleeNo = info[++n];
    		cs.callerNo = info[++n];
    		cs.seq = Long.valueOf(info[++n]);
    		
    		dbServer.addReleaseEvent(cs);
    	}
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse addChannelData() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length !=24){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);

		    Channel channel = new Channel(chid);
		    channel.clear();
        	int n = 0;
        	channel.flags = Integer.valueOf(info[++n]);
		    channel.state = info[++n];
		    channel.peerCode = info[++n];
		    channel.newNumber = info[++n];
		    channel.lineState = Integer.valueOf(info[++n]);
		    channel.inUse = Integer.valueOf(info[++n]);
		    channel.outcome = info[++n];
		    channel.partyNumber = info[++n];
		    channel.sideNumber = info[++n];
		    channel.startMillis = Long.valueOf(info[++n]);
		    channel.lastMillis = Long.valueOf(info[++n]);
		    n++;
		    n++;
		    n++;
		    n++;
		    n++;
		    channel.callerId = info[++n];
		    n++;
		    n++;
		    n++;
		    n++;
		    channel.ivrCode = info[++n];
		    channel.number = info[++n];
		    dbServer.addChannelEvent(channel);
    	}

        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse addMonitorInfo() throws Exception{
    	if (dbServer == null) dbServer = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	String[] rows = data.split("XITLC900Y");
    	
    	for(int i=0;i<rows.length;i++){
    		String[] info = MySplit.splitBasicNull(rows[i], '|');
    		if (info.length !=25){
    			logger.error(new StringBuffer("监控数据非法!").append(rows[i]).append(" len=").append(info.length).toString());
    			continue;
    		}
    		int chid = Integer.valueOf(info[0]);    		
    		ChannelSession cs = new ChannelSession(chid);
    		cs.reset();
    		int n = 0;
    		cs.status = Integer.valueOf(info[++n]);
    		cs.calledPrefix = info[++n];
    		cs.capability = info[++n];
    		cs.calledNumber = info[++n];
    		cs.errorCode = Integer.valueOf(info[++n]);
    		cs.direction = Integer.valueOf(info[++n]);
    		n=n+3;
    		cs.startMillis = Long.valueOf(info[++n]);
    		cs.answerMillis = Long.valueOf(info[++n]);
    		n=n+5;
    		cs.transferNumber = info[++n];
    		n=n+4;
    		cs.recordFile = info[++n];
    		cs.callerNumber = info[++n];
    		cs.beginTime = Long.valueOf(info[++n]);    		

    		dbServer.addStateEvent(cs);
    	}

        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }
    
    private VResponse updateStatus() throws Exception{
    	if (VersionManager.iscs()) return updateStatus2();
    	
    	String data = request.getParameter("data");
    	if (data==null){
    		response.setRCode(0);
    		response.setXMLerror("无数据!");
    		return response;
    	}
    	// segments: status, calls, agents, lines and an optional fifth one
    	String[] allStatus = data.split("XZYE");
    	if (allStatus.length<4){
    		response.setRCode(0);
    		response.setXMLerror("监控数据非法!");
    		return response;
    	}
    	
    	String status = allStatus[0];
    	String CALLS = allStatus[1];
    	String AGENTS = allStatus[2];
    	String LINES = allStatus[3];
    	
         // 传真
    	String LCSS = "";
    	boolean zeagntCard = false;
    	if(DefaultCallFlow.isEnabled("ar")&&allStatus.length==5) {
    	    LCSS = allStatus[4];
    	    if(null!=allStatus[4]&&allStatus[4].trim().length()>0){
    	    zeagntCard = true;
    	    }
    	}
    	
    	
    	
    	String[] callsInfo = MySplit.splitBasicNull(CALLS, '+');
    	String[] agentsInfo = MySplit.splitBasicNull(AGENTS, '+');
    	String[] linesInfo = MySplit.splitBasicNull(LINES, '+');
    	String[] linesInfo1 = MySplit.splitBasicNull(LCSS, '+');
    	
    	String[] statusInfo = MySplit.splitBasicNull(status, ';');
    	VBeanManager.getVServer().statusSet(statusInfo[0]);
    	VBeanManager.getVServer().startTimeSet(statusInfo[1]);
    	VBeanManager.getVServer().endTimeSet(statusInfo[2]);
    	int ch_cnt = Integer.valueOf(statusInfo[3]);
    	int agentch_cnt = Integer.valueOf(statusInfo[4]);
    	int ichcnt = Integer.valueOf(statusInfo[5]);
    	int allchcnt = ichcnt + ch_cnt +agentch_cnt;
    	int calloutcnt = Integer.valueOf(statusInfo[6]);
    	int calloutbcnt = Integer.valueOf(statusInfo[7]);
    	int callbackcnt = Integer.valueOf(statusInfo[8]);
    	VBeanManager.getVServer().chCntSet(ch_cnt);
    	VBeanManager.getVServer().agentchCntSet(agentch_cnt);
    	VBeanManager.getVServer().allchCntSet(allchcnt);
    	VBeanManager.getVServer().ichCntSet(ichcnt);
    	VBeanManager.getVServer().allCallbackReqCntSet(callbackcnt);
    	VBeanManager.getVServer().allCalloutReqCntSet(calloutcnt);
    	VBeanManager.getVServer().allCalloutbReqCntSet(calloutbcnt);
    	
    	AgentStatusList AGENTSEns = VBeanManager.getVServer().agentStatus();
    	ChannelManager2 cm  = VBeanManager.getVServer().chStatus();
    	ChannelList cl = VBeanManager.getVServer().ichStatus();
    	
    	FaxChannelList fcl = VBeanManager.getVServer().fchStatus();
    	
    	for(int i=0;i<callsInfo.length;i++){
    		String[] info = MySplit.splitBasicNull(callsInfo[i], ';');
    		if (info.length >=15){
    			int chid = Integer.valueOf(info[0]);
    			CallSession cs = cm.findChannel(chid);
    			if (cs == null) {
    				cs = new CallSession(chid);
    				cm.addChannel(cs);
    			}
		    	cs.reset();

    			int n = 0;
    			cs.mode = Integer.valueOf(info[++n]);
    			cs.loopCount = Integer.valueOf(info[++n]);
    			cs.retries = Integer.valueOf(info[++n]);
    			cs.dialCount = Integer.valueOf(info[++n]);
    			cs.callerId = info[++n];
    			cs.resultCode = Integer.valueOf(info[++n]);
    			cs.threadId = Integer.valueOf(info[++n]);
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.volume = info[n];
    			}
    			else{
    				cs.volume = "1000"; 
    			}
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.uuid = info[n];
    			}
    			else{
    				cs.uuid = null;
    			}
    			cs.createTime = Long.valueOf(info[++n]);
    			cs.expireTime = Long.valueOf(info[++n]);
    			cs.lastActive = Long.valueOf(info[++n]);
    			cs.remark = info[++n];
    			cs.extra = info[++n];
    		}
    	}
    	
        	for(int i=0;i<agentsInfo.length;i++){
        		String[] info = MySplit.splitBasicNull(agentsInfo[i], ';');
        		if (info.length >=18){
        			int chid = Integer.valueOf(info[0]);
        			ChannelState cs = AGENTSEns.findAgent(chid);
        			if (cs == null) {
        				cs = new ChannelState(chid);
        				AGENTSEns.addAgent(cs);
        			}

    		    	cs.reset();
    		    	int n=0;
			    	cs.resultCode = Integer.valueOf(info[++n]);
			    	cs.useFlag = Integer.valueOf(info[++n]);
			    	cs.hookState = Integer.valueOf(info[++n]);
			    	cs.step = Integer.valueOf(info[++n]);
			    	cs.destNum = info[++n];
			    	cs.agentCh = Integer.valueOf(info[++n]);
			    	cs.outCh = Integer.valueOf(info[++n]);
			    	if (info[++n] != null && info[n].trim().length() !=0 ) {
			    		cs.oper = info[n];
	    			}
	    			else{
	    				cs.oper = "1000"; 
			    	}
			    	if (info[++n] != null && info[n].trim().length() !=0 ) {
			    		cs.calleeNo = info[n];
	    			}
	    			else{
	    				cs.calleeNo = null;
			    	}
			    	cs.endSec  = Long.valueOf(info[++n]);
			    	cs.lastSec = Long.valueOf(info[++n]);
			    	n++;
			    	n++;
			    	n++;
			    	cs.startSec  = Long.valueOf(info[++n]);
			    	cs.createTime = Long.valueOf(info[++n]);
			    	n++;
			    	cs.setBusyFlag = info[++n].equals("1");
        		}
        	}
        
    	for(int i=0;i<linesInfo.length;i++){
    		String[] info = MySplit.splitBasicNull(linesInfo[i], ';');
    		if (info.length >= 15){
    			int chid = Integer.valueOf(info[0]);
    			Channel cs = cl.findChannel(chid);
    			if (cs == null) {
    				cs = new Channel(chid);
    				cl.putChannel(cs);
    			}		    	
    			cs.clear();
    			int n = 0;
    			cs.weight = Integer.valueOf(info[++n]);			
    			cs.inUse = Integer.valueOf(info[++n]);
    			cs.beginCount = Integer.valueOf(info[++n]);
    			cs.busyState = Integer.valueOf(info[++n]);
    			cs.newNumber = info[++n];
    			cs.errorCode = Integer.valueOf(info[++n]);
    			cs.callCase = Integer.valueOf(info[++n]);
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.state = info[n];
    			}
    			else{
    				cs.state = "1000"; 
    			}
    			if (info[++n] != null && info[n].trim().length() !=0 ) {
    				cs.ivrCode = info[n];
    			}
    			else{
    				cs.ivrCode = null;
    			}
    			cs.startMillis = Long.valueOf(info[++n]);
    			cs.lastMillis = Long.valueOf(info[++n]);
    			cs.releaseMillis= Long.valueOf(info[++n]);
    			cs.partyNumber = info[++n];
    			cs.sideNumber = info[++n];
    		} 
    	}
    	
    	for(int i=0;i<linesInfo1.length&&zeagntCard;i++){
    		String[] info = MySplit.splitBasicNull(linesInfo1[i], ';');
    		int channel = Integer.valueOf(info[0]);
    		ChannelStatus cs = fcl.findByChannel(channel);
    		if (cs == null) {
    			cs = new ChannelStatus(channel);
    			fcl.addOrReplace(cs);
    		}
    		cs.reset();
    		
    		int n = 0;				
    		cs.state = Integer.valueOf(info[++n]);
    		cs.kind = Integer.valueOf(info[++n]);
    		cs.group = Integer.valueOf(info[++n]);
    		cs.level = Integer.valueOf(info[++n]);
    		cs.text = info[++n];
    	}

    	long now = System.currentTimeMillis();
    	VBeanManager.getVServer().setLastMontime(now);
        response.setRCode(0);
        response.setXMLmsg("执行成功");
    	return response;
    }


}
