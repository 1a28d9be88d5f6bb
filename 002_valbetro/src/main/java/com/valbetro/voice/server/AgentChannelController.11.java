package com.valbetro.voice.server;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler {
	VRequest request;
	VResponse response = new VResponse(-1);
	String voId = null;
	static Logger logger;
	CUtil cUtil = null;

	private VResponse updateStatus2() throws Exception {
		String data = request.getParameter("data");
		if (data == null) {
			response.setRCode(0);
			response.setXMLerror("无数据!");
			return response;
		}
		logger.debug(new StringBuffer().append("data=").append(data).toString());
		String[] dataArr = data.split("XZYE");
		logger.debug(new StringBuffer().append("datalen=").append(dataArr.length).toString());
		if (dataArr.length != 2) {
			response.setRCode(0);
			response.setXMLerror("监控数据非法!");
			return response;
		}
		String head = dataArr[0];
		String chstatusS = dataArr[1];
		logger.debug(new StringBuffer().append("head=").append(head).toString());
		logger.debug(new StringBuffer().append("chstatusS=").append(chstatusS).toString());
		String[] chstatusArr = MySplit.splitBasicNull(chstatusS, '+');
		logger.debug(new StringBuffer().append("chstatusArr len=").append(chstatusArr.length).toString());
		String[] headArr = MySplit.splitBasicNull(head, ';');
		logger.debug(new StringBuffer().append("head len=").append(headArr.length).toString());
		VBeanManager.getVServer().statusSet(headArr[0]);

		logger.debug(new StringBuffer().append("[").append(headArr[0]).
				append("][").append(headArr[1]).append("][").append(headArr[2]).append("]").toString());
		VBeanManager.getVServer().startTimeSet(headArr[1]);
		VBeanManager.getVServer().endTimeSet(headArr[2]);
		logger.debug(new StringBuffer().append("[").append(headArr[3]).toString());
		int rchCnt = Integer.valueOf(headArr[3]).intValue();
		VBeanManager.getVServer().rchCntSet(rchCnt);
		RemoteChannelStatusList rchstatusL = VBeanManager.getVServer().rchStatus();
		for (int i = 0; i < chstatusArr.length; i++) {
			String arr[] = MySplit.splitBasicNull(chstatusArr[i], ';');
			if (arr.length < 15) {
				continue;
			}
			int ch = Integer.valueOf(arr[0]).intValue();
			RemoteChannelStatus rchstatus = rchstatusL.byChannel(ch);
			if (rchstatus == null) {
				rchstatus = new RemoteChannelStatus(ch);
				rchstatusL.add(rchstatus);
			}
			rchstatus.reset();
			rchstatus.lineState = Integer.valueOf(arr[1]);
			rchstatus.direction = Integer.valueOf(arr[2]).intValue();
			rchstatus.callState = Integer.valueOf(arr[3]).intValue();
			rchstatus.peerState = Integer.valueOf(arr[4]).intValue();
			rchstatus.calledNumber = arr[5];
			if (arr[8] != null && arr[8].trim().length() != 0) {
				rchstatus.calledPrefix = arr[8];
			}else{
				rchstatus.calledPrefix = "1000";
			}
			if (arr[9] != null && arr[9].trim().length() != 0) {
				rchstatus.recordFile = arr[9];
			} else {
				rchstatus.recordFile = null;
			}
			logger.debug(new StringBuffer().append("filename=").append(rchstatus.recordFile).toString());
			rchstatus.startMillis = Long.valueOf(arr[10]).longValue();
			logger.debug(new StringBuffer().append("startTime=").append(arr[10]).toString());
			rchstatus.answerMillis = Long.valueOf(arr[11]).longValue();
			logger.debug(new StringBuffer().append("endTime=").append(arr[11]).toString());
			rchstatus.releaseMillis = Long.valueOf(arr[15]).longValue();
			rchstatus.hangupMillis = Long.valueOf(arr[16]).longValue();
			rchstatus.transferred = arr[17].equals("1");
		}
		long curmills = System.currentTimeMillis();
		VBeanManager.getVServer().setLastMontime(curmills);
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	public VResponse sendFax() throws Exception {
		response.setRCode(-1);
		try {
			// upload file
			SmartUpload su = new SmartUpload();
			su.initialize(request.servletConfig, request.req, request.res);
			/** 设置文件、表单的最大容许值 */
			long maxSize = 40000000l;
			su.setMaxFileSize(maxSize);
			su.upload();
			File file = su.getFiles().getFile(0);
			String nameString = file.getFileName();
			logger.debug(new StringBuffer().append("file name=").append(nameString).append("  ").append(file.getSize()).toString());
			if (file.getSize() == 0) {
				throw new Exception(new StringBuffer().append("file ").append(nameString).append(" size=0").toString());
			}
			if (nameString == null || nameString.length() == 0 || nameString.indexOf('/') != -1
					|| nameString.indexOf('\\') != -1 || nameString.equals(".") || nameString.equals("..")) {
				throw new Exception(new StringBuffer().append("file ").append(nameString).append(" invalid name").toString());
			}
			voId = request.getParameter("vo_id");
			String oldSuffix = request.getParameter("suffix");
			logger.debug("file vo_id=" + voId + " suffix=" + oldSuffix);
			// temp save file
			String tempPath = new StringBuffer().append(SysPara.baseRealParentPath).append("tmp\\").toString();
			String fileTmpname = new StringBuffer().append(tempPath).append(nameString).toString();
			java.io.File fileIn = new java.io.File(fileTmpname);
			if (fileIn.exists()) {
				// back up the existing file
				ComUtil.copyFile(fileTmpname, new StringBuffer().append(fileTmpname).append(".bak").toString());
			}
			int iSize = su.save(tempPath);
			if (iSize != 1) {
				throw new Exception(" save file error count=" + iSize);
			}
			logger.debug(new StringBuffer().append("save path=").append(tempPath).append(" tmpfile=").append(fileTmpname).toString());
			String phoneno = request.getParameter("phone");
			String id_msg = request.getParameter("id_msg");
			int recepages = 0;
			int sendpages = 0;
			int resolution = 0;
			int baudrate = 9600;
			String request_recepages = request.getParameter("startPage");

			if (request_recepages != null) {
				recepages = Integer.valueOf(request_recepages);
			}
			String request_sendpages = request.getParameter("endPage");
			if (request_sendpages != null) {
				sendpages = Integer.valueOf(request_sendpages);
			}
			if (VBeanManager.getVServer().fchStatus().count() == 0) {
				throw new Exception("无有效传真资源");
			}
			/** add faxout to request list */
			FaxoutRequestList request_faxoutL = VBeanManager.getVServer().allFaxoutReq();
			FaxoutRequest faxoutReq = new FaxoutRequest(phoneno, id_msg, fileTmpname, baudrate, recepages, sendpages);
			request_faxoutL.add(faxoutReq);
			logger.debug(new StringBuffer().append("add allfaxoutReq=").append(faxoutReq.toString()).toString());
		} catch (Exception ex) {
			logger.error(new StringBuffer().append("sendfax:").append(ex).toString());
			response.setXMLerror(ex.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse dialChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isDialDisabled()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("分机(通道号)无效! ch=" + ch);
			return response;
		}
		String calledphone = request.getParameter("phone");
		if (calledphone == null) {
			response.setRCode(0);
			response.setXMLerror("电话号码为空");
			return response;
		}
		if(DefaultCallFlow.isBoardMode()){
			int r = VBeanManager.getVServer().agentStatus().dial(Integer.valueOf(ch), calledphone);
			if (r == -1) {
				response.setRCode(0);
				response.setXMLerror("内线坐席通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
			if (r == -2) {
				response.setRCode(0);
				response.setXMLerror("内线坐席通道必须有对应工号登录!" + "ch=" + ch);
				return response;
			}
			if ( r == -9) {
				response.setRCode(0);
				response.setXMLerror("内线通道不存在!" + "ch=" + ch);
				return response;
			}
			
			if (r != 0) {
				response.setRCode(0);
				response.setXMLerror("状态错误!" + "ch=" + ch);
				return response;
			}
		}
		
		else if(DefaultCallFlow.isRemoteMode()){
			int r = VBeanManager.getVServer().rchStatus().dial(Integer.valueOf(ch), calledphone);
			if (r == -1) {
				response.setRCode(0);
				response.setXMLerror("通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
			if (r == -2) {
				response.setRCode(0);
				response.setXMLerror("席通道必须有对应工号登录!" + "ch=" + ch);
				return response;
			}
			if ( r == -9) {
				response.setRCode(0);
				response.setXMLerror("通道不存在!" + "ch=" + ch);
				return response;
			}
			
			if (r != 0) {
				response.setRCode(0);
				response.setXMLerror("状态错误!" + "ch=" + ch);
				return response;
			}
		}
		
		
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse checkChannelIdle2() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		DefaultCallFlow.isLimitedMode();
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("分机(通道号)无效! ch=" + ch);
			return response;
		}
		if(DefaultCallFlow.isBoardMode()){
			int r = VBeanManager.getVServer().chStatus().checkIdleOutside(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为外线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
			
		}else if(DefaultCallFlow.isRemoteMode()){
			int r = VBeanManager.getVServer().rchStatus().checkIdle(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse dialExternal() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isLimitedMode() || DefaultCallFlow.isRemoteMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null || ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + ch);
			return response;
		}
		String calledphone = request.getParameter("phone");
		if (calledphone == null) {
			response.setRCode(0);
			response.setXMLerror("外呼号码为空! ch=" + ch);
			return response;
		}
		if(DefaultCallFlow.isBoardMode()){
			int r = VBeanManager.getVServer().chStatus().dialOutside(Integer.valueOf(ch), calledphone);
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为外线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse checkInternalChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(DefaultCallFlow.isLimitedMode() || DefaultCallFlow.isRemoteMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String ch = request.getParameter("ch");
		if (ch == null ||  ( !ComUtil.isNumber(ch)) ||ch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + ch);
			return response;
		}
		if(DefaultCallFlow.isBoardMode()){
			int r = VBeanManager.getVServer().agentStatus().checkIdle(Integer.valueOf(ch));
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("通道必须为内线通道且处于空闲状态!" + "ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse checkOutsideChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!DefaultCallFlow.isBoardMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		int ch = -1;
		String strch = request.getParameter("ch");
		if (strch == null || ( !ComUtil.isNumber(strch)) ||strch.indexOf("-")!=-1) {
			response.setRCode(0);
			response.setXMLerror("通道号无效! ch=" + strch);
			return response;
		}
		ch = Integer.valueOf(strch);
		int r = VBeanManager.getVServer().chStatus().operateLine(ch);
		if(r==-100){
			response.setRCode(0);
			response.setXMLerror("非外线通道或状态错误!ch=" + strch );
			return response;
		}
		if (r < 0) {
			response.setRCode(0);
			response.setXMLerror("失败r=" + r +",ch=" + strch);
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse operateChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!DefaultCallFlow.isBoardMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String oper;
		String type;
		oper = request.getParameter("oper");
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("分机无效(为空)!");
			return response;
		}

		type = request.getParameter("type");
		if (type == null ||type.trim().length()==0 ) {
			type = "3";
		}
		ChannelStatusList chstatusL = VBeanManager.getVServer().chStatus();
		if (type.equals("3")) {
			int ch = -1;
			ChannelStatus ptc1 = null;
			for (int i = 0; i < chstatusL.size(); i++) {
				ptc1 = chstatusL.get(i);
				// only channel types 1, 3 and 8 are considered
				if (!(ptc1.chType == 1 || ptc1.chType == 3 || ptc1.chType == 8)) {
					continue;
				}
				ChannelStatus ptc2 = chstatusL.get(i);
				if (ptc2.extension.equals(oper) && ptc2.callStatus == 113) {
					ch = ptc1.channelNo;
					break;
				}
			}
			if (ch == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			int r = chstatusL.operateLine(ch);
			if(r==-100){
				response.setRCode(0);
				response.setXMLerror("非外线通道或状态错误!ch=" + ch );
				return response;
			}
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("失败r=" + r +",ch=" + ch);
				return response;
			}
		} else if (type.equals("1") || type.equals("2")) {
			int ch = -1;
			ChannelStatus ptc1 = null;
			for (int i = 0; i < chstatusL.size(); i++) {
				ptc1 = chstatusL.get(i);
				if (!(ptc1.chType == 1 || ptc1.chType == 3 || ptc1.chType == 8)) {
					continue;
				}
				ChannelStatus ptc2 = chstatusL.get(i);
				if (ptc2.extension.equals(oper) && ptc2.callStatus == 113) {
					ch = ptc1.channelNo;
					break;
				}
			}
			if (ch == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			int r = chstatusL.operateLine(ch, type);
			if(r==-100){
				response.setRCode(0);
				response.setXMLerror("非外线通道或状态错误!ch=" + ch );
				return response;
			}
			if (r < 0) {
				response.setRCode(0);
				response.setXMLerror("失败r=" + r +",ch=" + ch);
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse operateTalkingChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if(!DefaultCallFlow.isBoardMode()){
			response.setRCode(0);
			response.setXMLerror("不支持此功能");
			return response;
		}
		String oper = request.getParameter("oper");
		if (oper == null || oper.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("分机无效(为空)!");
			return response;
		}

		int ch = -1;
		ChannelStatusList chstatusL = VBeanManager.getVServer().chStatus();
		AgentStatusList agentstatusL = VBeanManager.getVServer().agentStatus();
		ChannelStatus ptc1 = null;
		for (int i = 0; i < chstatusL.size(); i++) {
			ptc1 = chstatusL.get(i);
			if (!(ptc1.chType == 1 || ptc1.chType == 3 || ptc1.chType == 8)) {
				continue;
			}
			ChannelStatus ptc2 = chstatusL.get(i);
			if (ptc2.extension.equals(oper) && VC.statusName(ptc2.callStatus).equals("通话中")) {
				ch = ptc1.channelNo;
				break;
			}
		}

		// fall back to the agent channels when no line channel matched
		for(int i=0;ch==-1&&i<agentstatusL.size();i++){
			AgentStatus astatus = agentstatusL.get(i);
			if(!(astatus.agentType == 0||astatus.agentType==2||astatus.agentType==4)){
				continue;
			}
			if(astatus.extension.equals(oper)&&VC.statusName(astatus.callStatus).equals("通话中")){
				ch = astatus.channelNo;
				break;
			}
		}
		if (ch == -1) {
			response.setRCode(0);
			response.setXMLerror("目的分机通话状态无效");
			return response;
		}
		int r = chstatusL.operateLine(ch);
		if(r==-100){
			response.setRCode(0);
			response.setXMLerror("非外线通道或状态错误!ch=" + ch );
			return response;
		}
		if (r < 0) {
			response.setRCode(0);
			response.setXMLerror("失败r=" + r +",ch=" + ch);
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
}
