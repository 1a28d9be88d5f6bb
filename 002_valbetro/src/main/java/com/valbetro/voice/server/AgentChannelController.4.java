package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler {
	VRequest request;
	VResponse response = new VResponse(-1);
	static Logger logger;
	CUtil cUtil = null;

	private VResponse dialOut() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init() && !DefaultCallFlow.isRchEnabled()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		String sReqType = request.getParameter("reqType");
		if (sReqType == null || sReqType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("reqType无效(为空)!");
			return response;
		}
		if (sReqType != null && sReqType.equalsIgnoreCase("1") && phone.trim().length() != VP.extLen) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("内线电话号码无效(长度应该为").append(VP.extLen).append(")!").toString());
			return response;
		}
		if (sReqType != null && sReqType.equalsIgnoreCase("1") && PhoneManager.isRemoteOper(phone)) {
			response.setRCode(0);
			response.setXMLerror("远程坐席分机请直接通过话机呼出!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh != null && ComUtil.isNumber(sCh) && sCh.indexOf("-") == -1) {
			if (!PhoneManager.ifAllowCalloutByCh(sCh)) {
				response.setRCode(0);
				response.setXMLerror("禁止外呼");
				return response;
			}
		} else {
			String oper = request.getParameter("oper");
			if (!PhoneManager.ifAllowCallout(oper)) {
				response.setRCode(0);
				response.setXMLerror("禁止外呼");
				return response;
			}
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		if (DefaultCallFlow.isRchEnabled()) {
			int result = VBeanManager.getVServer().rchStatus().callout(Integer.valueOf(sCh).intValue(), phone);
			if (result == -1) {
				response.setRCode(0);
				response.setXMLerror("请先提起话机");
				return response;
			} else if (result == -2) {
				response.setRCode(0);
				response.setXMLerror("线路状态无效");
				return response;
			} else if (result == -3) {
				response.setRCode(0);
				response.setXMLerror("请挂机稍后操作");
				return response;
			}
		} else {
			VBeanManager.getVServer().allCalloutReq().add(new PendingItem(phone, Integer.valueOf(sCh).intValue(), Integer.valueOf(sReqType).intValue(), request.getParameter("rule")));
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse checkCallInStatus() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		if (VBeanManager.getVServer().chStatus().checkCallInStatus(Integer.valueOf(sCh), phone) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("分机不处于呼入通话状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

	private VResponse checkCallInWithOutCh() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("电话号码无效(为空)!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		try {
			PhoneManager.checkPhone(phone);
		} catch (Exception e) {
			logger.debug(e.toString());
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return response;
		}
		ChannelManager2 obj2=VBeanManager.getVServer().chStatus();
		String outch = request.getParameter("outch");
		int outCh=-1;
		if(ComUtil.isNumberStrict(outch))
			outCh=Integer.valueOf(outch);
		int result=obj2.checkCallInWithOutCh(Integer.valueOf(sCh).intValue(), phone ,outCh);
		if (result < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("分机不处于呼入通话状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse checkTransferStatus() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().checkTransferStatus(Integer.valueOf(sCh)) < 0) {
			response.setRCode(0);
			response.setXMLerror("转接方非有效状态!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse checkTransferTarget() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().checkTransferTarget(Integer.valueOf(sCh)) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("转接方非有效状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse checkTransferChannel() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") && !DefaultCallFlow.hasFeature("ai")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().checkTransferChannel(Integer.valueOf(sCh).intValue()) < 0) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("转接方非有效状态! ch=").append(sCh).toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse checkLocalBranchStatus() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		if (!LicenseInfo.init()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		String phone = request.getParameter("phone");
		if (phone == null || phone.trim().length() == 0 || PhoneManager.getChByOper(phone) < 0) {
			response.setRCode(0);
			response.setXMLerror("对方分机号码无效!");
			return response;
		}
		String sCh = request.getParameter("ch");
		if (sCh == null || !ComUtil.isNumber(sCh) || sCh.indexOf("-") != -1) {
			String oper = request.getParameter("oper");
			int ch = PhoneManager.getChByOper(oper);
			if (ch < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机(通道号)无效! ch=").append(ch).toString());
				return response;
			}
			sCh = String.valueOf(ch);
		}
		if (VBeanManager.getVServer().chStatus().checkLocalBranchStatus(Integer.valueOf(sCh), phone) < 0) {
			if (VBeanManager.getVServer().agentStatus().checkAgentStatus(Integer.valueOf(sCh), phone) < 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("本地分机状态无效! ch=").append(sCh).toString());
				return response;
			}
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse startListen() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		String sListenCh = request.getParameter("listen_ch1");
		if (sListenCh == null || !ComUtil.isNumber(sListenCh) || sListenCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
			return response;
		}
		String sHasBeenListenedCh = request.getParameter("listen_ch2");
		if (sHasBeenListenedCh == null || !ComUtil.isNumber(sHasBeenListenedCh) || sHasBeenListenedCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sHasBeenListenedCh).toString());
			return response;
		}
		if (LicenseInfo.hasAnyOtherType()) {
			ChannelManager3 cm = VBeanManager.getVServer().rchStatus();
			ChannelSession hasBeenListenedChannelSession = cm.getSessionByCh(Integer.valueOf(sListenCh));
			if (hasBeenListenedChannelSession == null) {// 被监听者
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
				return response;
			}
			if (hasBeenListenedChannelSession.transferred) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道已被监听! ch=").append(sListenCh).toString());
				return response;
			}
			
			// 如果监听方线路已经被监听过了就报错
			for(int i = 0; i < cm.getChannelCount(); i++) {
				ChannelSession headPhoneChannel = cm.getSessionAt(i);
				if (headPhoneChannel.transferred && headPhoneChannel.version == Integer.valueOf(sHasBeenListenedCh)) {
					response.setRCode(0);
					response.setXMLerror(new StringBuffer("通道").append(sHasBeenListenedCh).append("已在监听通道").append(headPhoneChannel.channelId).toString());
					return response;
				}
			}

			hasBeenListenedChannelSession.transferred = true;
			hasBeenListenedChannelSession.version = Integer.valueOf(sHasBeenListenedCh);
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse stopListen() throws Exception {
		if (LicenseManager.isv()) {
			return sendRequestV1();
		}
		response.setRCode(0);
		String sListenCh = request.getParameter("listen_ch1");
		if (sListenCh == null || !ComUtil.isNumber(sListenCh) || sListenCh.indexOf("-") != -1) {
			response.setRCode(0);
			response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
			return response;
		}
		if (LicenseInfo.hasAnyOtherType()) {
			ChannelSession cs = VBeanManager.getVServer().rchStatus().getSessionByCh(Integer.valueOf(sListenCh));
			if (cs == null) {// 被监听者
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道号无效! ch=").append(sListenCh).toString());
				return response;
			}
			if (cs.direction != 0) {
				response.setRCode(0);
				response.setXMLerror(new StringBuffer("通道正在使用中, ch=").append(sListenCh).append(" 请在空闲后执行该操作").toString());
				return response;
			}
			cs.transferred = false;
			cs.version = -1;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}

}
