package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.LinegConfig;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

// Sends pop-up and CR data to agent sockets, and routes incoming call messages to the SMS, file and
// remote-call handlers.
public class CallinStateMachine2 implements EventListener {
	/**
	 * Scratch date shared by the pop-up formats. Each one calls setTime before formatting.
	 */
	Date now = new Date();
	static Logger log;
	SenderServerThread senderServer = (SenderServerThread) VBeanManager.getServerByName("SenderServerThread");

	AgentStatusList agentPool = null;
	CallSession currentCall = null;

	//发送弹屏信息
	private void sendPopInfo(final CallSession p, final int popAgentNo, final AgentStatusList vu, final String p5,
			final String p8) throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro() && !LicenseInfo.hasStandard()) {
			return;
		}
		if (!VP.callinPopup) {
			return;
		}
		int a = 1;
		final boolean b = ComUtil.isNumber(p.callerId);
		if (!b && a == 0) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" send PopInfo ch=[").append(p.type).append("] oper=").append(p.volume).append(" failed due to invalid phone [").append(p.callerId)
					.append("]").toString());
			return;
		}

		// The agent is looked up by popAgentNo, while the log and logout paths use p.resultCode.
		ChannelState vuState = vu.getByCh(popAgentNo);

		if (vuState == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" getByCh null agentCh=").append(p.resultCode).toString());
			return;
		}

		// Operator "1000" means no agent is logged in on this channel, so no pop-up is sent.
		if (vuState.oper.equals("1000")) {
			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(" 来电号码=").append(p.callerId).append(" 发送弹屏信息失败,坐席未登录! 内线通道=").append(p.resultCode).toString());
			}
			return;
		}

		if (PhoneManager.isExt(vuState.oper)) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to oper is ext").append(vuState.oper).toString());
			return;
		}

		if (vuState.socket == null) {
			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(",来电号码=").append(p.callerId).append(" 发送弹屏信息失败,连接信息丢失,内线通道=").append(p.resultCode).toString());
			} else {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to socket is null agentCh=").append(p.resultCode).toString());
			}
			return;
		}

		try {
			if (vuState.socket.isClosed() || !vuState.socket.isConnected()) {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" invalid socket ").append(vuState.socket.isClosed()).append(" ").append(vuState.socket.isConnected()).append(" agentCh=").append(p.resultCode).toString());
				return;
			}

			if (VP.lang == 0) {
				log.info(new StringBuffer("呼入,外线通道=").append(p.type).append(",工号=").append(vuState.oper).append(",内线通道=").append(p.resultCode).append(",来电号码=").append(p.callerId).append(" 发送弹屏信息开始...")
						.toString());
			} else {
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" oper=").append(vuState.oper).append(" phone=").append(p.callerId).append(" write for business data ,agent ch=").append(vuState
						.channelNo).append(" oper=").append(vuState.oper).toString());
			}
			String terminalTxt = p.ttsText;
			// A blank text is sent as "NA" so the last field of the frame is never empty.
			if (terminalTxt == null || terminalTxt.trim().length() == 0) {
				terminalTxt = "NA";
			}

			String p1 = null;
			String p2 = p.callerId;

			// At level 7 and above the caller number is masked: the last two chars become "**", so
			// "13812345678" becomes "138123456**". The length test trims, but the substring does
			// not.
			if (DefaultCallFlow.getPhoneMaskLevel() >= 7) {
				if (p2 != null && p2.trim().length() >= 3) {
					p2 = new StringBuffer(String.valueOf(p2.substring(0, p2.length() - 2))).append("**").toString();
				} else {
					p2 = "***";
				}
			}

			// The version tags are matched by substring in the order t1v4, t1v3, t1v2, so a popVer
			// containing several tags uses the first one found here. Anything else falls through
			// to the untagged legacy format.
			if (VP.popVer.indexOf("t1v4") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				// Drops the first two digits of the year, so the 14-char yyyyMMddHHmmss stamp
				// becomes the 12-char yyMMddHHmmss.
				createTimeS = createTimeS.substring(2);
				p1 = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v4,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("ty=").append(p5).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("op=").append(vuState.oper).append(",");
				tmpSB.append("sn=").append(p.duration).append(",");
				// t1v4 adds ty (p5), op, sn and so (p8) ahead of the dm field, which always comes
				// last.
				tmpSB.append(new StringBuffer("so=").append(p8).append(",").append("dm=").toString()).append(terminalTxt);
				p1 = tmpSB.toString();
			} else if (VP.popVer.indexOf("t1v3") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				createTimeS = createTimeS.substring(2);
				// The call id is createTime in millis followed by the channel type, e.g. 123456789
				// and 5 give "1234567895".
				String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v3,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("id=").append(id).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("op=").append(vuState.oper).append(",");
				tmpSB.append("sn=").append(p.duration).append(",");
				tmpSB.append("dm=").append(terminalTxt);
				p1 = tmpSB.toString();
			} else if (VP.popVer.indexOf("t1v2") != -1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTime(p.createTime);
				String createTimeS = sdf.format(now);
				createTimeS = createTimeS.substring(2);
				String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
				if (!b) {
					p2 = "9";
				}
				StringBuffer tmpSB = new StringBuffer(128);
				tmpSB.append("H=t1v2,");
				tmpSB.append("ch=").append(String.valueOf(p.type)).append(",");
				tmpSB.append("ph=").append(p2).append(",");
				String sp = "9";
				if (p.calledNumber != null) {
					sp = p.calledNumber;
				}
				tmpSB.append("sp=").append(sp).append(",");
				tmpSB.append("id=").append(id).append(",");
				tmpSB.append("tm=").append(createTimeS).append(",");
				tmpSB.append("dm=").append(terminalTxt);
				p1 = tmpSB.toString();
			} else {
				// Legacy frame is "type,phone,1000,createTime,text", and a non-numeric caller is
				// sent as "0". The t1v* formats send "9" instead.
				if (!b) p2 = "0";
				p1 = new StringBuffer(String.valueOf(p.type)).append(",").append(p2).append(",")
						.append("1000").append(",").append(p.createTime).append(",").append(terminalTxt)
						.toString();
			}

			// While blocking is enabled and the agent's step state is non-zero, the frame is only
			// parked in extraData and nothing is written to the socket here.
			if (VP.socketCheckBlockPop && vuState.getStepState() != 0x0) {
				vuState.extraData = p1;
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" block for business data len=").append(p1.length()).append(" data=").append(p1).toString());
				return;
			}

			Socket sc = vuState.socket;

			DataOutputStream outToClient = new DataOutputStream(sc.getOutputStream());
			// The length prefix is one byte: writeByte keeps only the low 8 bits of the length,
			// and writeBytes sends only the low byte of each char.
			outToClient.writeByte(p1.length());
			outToClient.writeBytes(p1);

			if (VP.lang == 0) {
				log.debug(new StringBuffer("呼入,外线通道=").append(p.type).append(",来电号码=").append(p.callerId).append(",发送弹屏信息结束,长度=").append(p1.length()).append(",数据=").append(p1).toString());
			} else {
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data len=").append(p1.length()).append(" data=").append(p1).toString());
			}
			outToClient.flush();
		} catch (Exception ex) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" sendPopInfo err!").append(ex).append("  agentCh=").append(p.resultCode).append(" and will logout it automatically").toString());
			vu.logout(p.resultCode);
		}
	}

	/**
	 * Every exception is dropped, including the one thrown when agentPool is still null.
	 */
	public void pollWorker() {
		try {
			this.agentPool.poll();
		} catch (Exception e) {
		}
	}

	private void sendCRPopInfo(final CallSession p, final AgentStatusList vu) throws Exception {
		if (!LicenseInfo.hasEnterprise() && !LicenseInfo.hasPro() && !LicenseInfo.hasStandard()) {
			return;
		}
		log.debug(new StringBuffer("callin ch=").append(p.type).append(" send CR PopInfo ...").toString());
		final boolean b = ComUtil.isNumber(p.callerId);
		ChannelState vuState = vu.getByCh(p.resultCode);
		if (p.request == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" cmdcr=null").toString());
			return;
		}
		if (vuState == null) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" getByCh null agentCh=").append(p.resultCode).toString());
			return;
		}

		if (vuState.oper.equals("1000")) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to VU.OPER").toString());
			return;
		}

		if (PhoneManager.isExt(vuState.oper)) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to oper is ext").append(vuState.oper).toString());
			return;
		}

		if (vuState.socket == null) {
			log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" send PopInfo failed due to socket is null agentCh=").append(p.resultCode).toString());
			return;
		}

		try {
			if (vuState.socket.isClosed() || !vuState.socket.isConnected()) {
				log.info(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" invalid socket ").append(vuState.socket.isClosed()).append(" ").append(vuState.socket
						.isConnected()).append(" agentCh=").append(p.resultCode).toString());
				return;
			}

			Socket sc = vuState.socket;

			DataOutputStream outToClient = new DataOutputStream(sc.getOutputStream());
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data").toString());
			String terminalTxt = p.ttsText;
			if (terminalTxt == null || terminalTxt.trim().length() == 0) {
				terminalTxt = "NA";
			}
			String p1 = "";
			// CR frame fields are H=t2v1, v, r, ph, pa and da, each ending with a comma. A missing
			// parameter is sent as "X" and a non-numeric caller as "0".
			p1 = new StringBuffer(String.valueOf(p1)).append("H=t2v1,").toString();
			String vo_id = (String) p.request.getParameter("vo_id");
			if (vo_id == null) {
				vo_id = "X";
			}
			p1 = new StringBuffer(String.valueOf(p1)).append("v=").append(vo_id).append(",").toString();
			p1 = new StringBuffer(String.valueOf(p1)).append("r=").append(String.valueOf(p.request.rcode)).append(",").toString();
			if (b) {
				p1 = new StringBuffer(String.valueOf(p1)).append("ph=").append(p.callerId).append(",").toString();
			} else {
				p1 = new StringBuffer(String.valueOf(p1)).append("ph=0,").toString();
			}

			String pa = (String) p.request.getParameter("_para_");
			if (pa == null) {
				pa = "X";
			}
			// URL-encoding with gb2312 turns commas into %2C, so a comma inside the parameter
			// cannot split the comma-separated fields. It also leaves only ASCII for writeBytes.
			pa = URLEncoder.encode(pa, "gb2312");
			p1 = new StringBuffer(String.valueOf(p1)).append("pa=").append(pa).append(",").toString();

			String da = (String) p.request.getParameter("_data_");
			if (da == null) {
				da = "X";
			}
			da = URLEncoder.encode(da, "gb2312");
			p1 = new StringBuffer(String.valueOf(p1)).append("da=").append(da).append(",").toString();
			// Only used to log the frame bytes reread as ISO-8859-1.
			String p2 = new String(p1.getBytes("ISO8859_1"));

			// Same one-byte length prefix as the pop-up frame. The URL-encoded fields keep this
			// payload within single-byte chars.
			outToClient.writeByte(p1.length());
			outToClient.writeBytes(p1);
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" write for business data len=").append(p1.length()).append(" data=").append(p1).append(" [")
					.append(p2).append("]").toString());
			outToClient.flush();
		} catch (Exception ex) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" phone=").append(p.callerId).append(" sendCRPopInfo err!").append(ex).append("  agentCh=").append(p.resultCode).append(" and will logout it automatically").toString());
			vu.logout(p.resultCode);
		}
	}

	//按消息类型分发
	private int dispatchMessage(String ttsType, CallSession p) throws Exception {
		if (ttsType != null && ttsType.equals("filemsg")) {
			return handleFileMsg(p);
		} else if (ttsType != null && ttsType.equals("smsmsg")) {
			return handleSmsMsg(p);
		} else if (ttsType != null && ttsType.equals("mailmsg")) {
			return handleMailMsg(p);
		} else if (ttsType != null && ttsType.equals("smsRemoteCall")) {
			return sendSmsRemoteCall(p);
		}
		return 1;
	}

	//短信远程呼叫
	private int sendSmsRemoteCall(CallSession p) throws Exception {
		try {
			if (!VP.smsPhoneRemoteCall) {
				return 1;
			}
			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" SMSServer is null,fatal error!").toString());
				return 1;
			}
			if (!ComUtil.isPhoneStrict(p.callerId)) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:非法来电号码：").append(p.callerId).toString());
				return 1;
			}
			if (!ComUtil.isSMSs(p.fileName)) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:非法接收者手机号码").append(p.fileName).toString());
				return 1;
			}
			String p0 = p.callerId;
			if (p0 == null) {
				p0 = "9";
			}
			// Drops the leading zero of these prefixes, so "013912345678" becomes "13912345678".
			if (p0.startsWith("013") || p0.startsWith("018") || p0.startsWith("015")) {
				p0 = p0.substring(1);
			}
			String p1 = new StringBuffer("PH=").append(p0).append(",").append("TM=").append(DateHelper
					.formatDateLongestString(p.createTime)).append(",").append(p.ttsText).toString();
			String filename = p.fileName;

			senderServer.submitSms(filename, p1, "tranout");
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit smsRemoteCall [").append(p1).append("]").toString());
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" smsRemoteCall:").append(e.toString()).toString());
			return 1;
		}
	}

	//短信号码呼入
	private int sendSmsPhoneCallin(CallSession p) throws Exception {
		try {
			log.debug(new StringBuffer("callin smsPhoneCallin=").append(VP.smsPhoneCallin).toString());
			if (VP.smsPhoneCallin == 0) {
				return 1;
			}
			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" SMSServer is null,fatal error!").toString());
				return 1;
			}
			if (!ComUtil.isMobile(p.callerId)) {
				return 1;
			}
			if (VP.ignoreSmsPhoneCallinHP.get(p.callerId) != null) {
				return 1;
			}
			String p1 = VP.smsPhoneCallinTxt;
			if (VP.smsPhoneCallin == 2) {
				p1 = LinegConfig.getSmsCallinText(p.type);
			}
			// A null text sends nothing, but the method still returns 0.
			if (p1 != null) {
				senderServer.submitSms(p.callerId, p1, "callin");
				log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit smsPhoneCallin [").append(p1).append("]").toString());
			}
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" smsPhoneCallin:").append(e.toString()).toString());
			return 1;
		}
	}

	//短信消息
	private int handleSmsMsg(CallSession p) throws Exception {
		return 0;
	}

	//邮件消息
	private int handleMailMsg(CallSession p) throws Exception {
		return 0;
	}

	//写文件
	private int handleFileMsg(CallSession p) throws Exception {
		if (VP.msgfileInterval <= 0) {
			return -1;//无此功能
		}
		log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit filemsg ...").toString());
		try {

			if (senderServer == null) {
				log.error(new StringBuffer("callin ch=").append(p.type).append(" fileServer is null,fatal error!").toString());
				return 1;
			}

			String p0 = "9";
			if (ComUtil.isPhoneStrict(p.callerId)) {
				p0 = p.callerId;
			}
			String id = new StringBuffer(String.valueOf(String.valueOf(p.createTime))).append(String.valueOf(p.type)).toString();
			String p1 = p.dialer.toString();
			// Record fields in order: id, time, channel type, caller (or "9" if not a strict
			// phone), volume, dialCount, dialer summary, text. A null dialer throws here and
			// returns 1.
			String p2 = new StringBuffer(String.valueOf(id)).append(",").append(DateHelper.formatDateLongestString(p.createTime)).append(",")
					.append(p.type).append(",").append(p0).append(",")
					.append(p.volume).append(",").append(p.dialCount).append(",")
					.append(p1).append(",").append(p.ttsText).toString();
			senderServer.submitFile(id, p2);
			log.debug(new StringBuffer("callin ch=").append(p.type).append(" submit filemsg [").append(p2).append("]").toString());
			return 0;
		} catch (Exception e) {
			log.error(new StringBuffer("callin ch=").append(p.type).append(" filemsg:").append(e.toString()).toString());
			return 1;
		}
	}

	//满意度调查输入值转换
	private short toSatisfactionCode(String XS) {
		try {
			String tmpX1 = (String) VP.satisMappingHP.get(XS);
			if (tmpX1 == null || !ComUtil.isNumberStrict(tmpX1)) {
				log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=").append(currentCall.callerId).append(" 错误的调查输入值[").append(XS).append("]").toString());
				String tmpX2 = (String) VP.satisMappingHP.get("-1");
				if (tmpX2 == null || !ComUtil.isNumberStrict(tmpX2)) {
					return 0;
				} else {
					// The cast keeps the low 16 bits, so 70000 becomes 4464.
					return (short) Integer.valueOf(tmpX2).intValue();
				}
			} else {
				return (short) Integer.valueOf(tmpX1).intValue();
			}
		} catch (Exception ex) {
			log.debug(new StringBuffer("callin ch=").append(currentCall.type).append(" phone=").append(currentCall.callerId).append(" 错误的调查输入值转换[").append(XS).append("]").toString());
			return 0;
		}
	}

}
