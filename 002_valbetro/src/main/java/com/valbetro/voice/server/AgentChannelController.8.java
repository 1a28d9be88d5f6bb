package com.valbetro.voice.server;

import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.VC;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

/**
 * <p>Title: 坐席通道控制(ChannelController)</p>
 * <p>Description: 坐席通道控制</p>
 */
public class AgentChannelController implements ServiceHandler {
	/**
	 * Every parameter is read from this field, so it must be set before any of the handler methods
	 * runs.
	 */
	VRequest request;
	/**
	 * Starts at -1, but every exit of the methods below sets the code to 0, whether the call
	 * succeeded or not. Callers tell failure from success only by whether the text came through
	 * setXMLerror or setXMLmsg.
	 */
	VResponse response = new VResponse(-1);

	int channelIndex=0;

	/**
	 * 按类型对目标分机执行通话操作(需本地分机)
	 * @return VResponse
	 * @throws Exception
	 */
	private VResponse processCallOperation() throws Exception {
		// When isv() is true, the request goes to sendRequestV1 before any license or parameter
		// check in this method runs.
		if(LicenseManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		// Passes with auth level "E" or "P" in any letter case, or with the "ap" feature. If none
		// of the three is present, the operation is rejected.
		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType =
				request.getParameter("type");
		// Trimming is used only for this emptiness test. The comparisons below use the raw value,
		// so a padded value such as " 1" passes here but ends in the final "类型非法!" branch.
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			// Whitespace-only counts as empty, but a non-empty value is passed on untrimmed.
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			// Rejecting '-' keeps negative channel numbers out. The int parse below relies on
			// isNumber for every other format rule.
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}

			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask1Checked(Integer.valueOf(ip), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.queueTask1Checked(Integer.valueOf(ip), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {
			// 本地分机
			String operLocal = request.getParameter("operLocal");
			if(operLocal == null || operLocal.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			String oper = request.getParameter("oper");
			if(oper == null || oper.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}

			int flag=0;
			String type="";

			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				if (virChannel.volume.equals(oper) &&
					VC.getStateName(virChannel.dialCount).equals("通话中")) {
					// The channel's type field, not the loop index i, is the number passed to
					// queueTask1Checked below.
					chno = chs.type;
					type="1";
					break;
				}
			}
			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.dialState;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(oper) &&
					VC.getStateName(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type="0";
					break;
				}
			}
			// Neither list holds the target extension in a call, so nothing is queued.
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask1Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.
					   queueTask1Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}
		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}

	/**
     * 按类型对目标分机执行通话操作(需本地分机, ctype为3时不支持)
     * @return VResponse
     * @throws Exception
     */
	private VResponse processCallOperationRestricted() throws Exception {

		// Same flow as processCallOperation, except that queueTask8Checked replaces
		// queueTask1Checked and ctype 3 is refused.
		if(LicenseManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

		// This check comes after the call-type check and before the auth-level check. So when no
		// call type is licensed, the reply is "本版本不支持该操作" even if ctype is 3.
		if (VP.ctype == 3) {
			response.setRCode(0);
			response.setXMLmsg("系统不支持该操作");
			return response;
		}

		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType = request.getParameter("type");
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask8Checked(Integer.valueOf(ip).intValue(), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 本地分机
			String oper_local = request.getParameter("operLocal");
			if(oper_local == null || oper_local.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.queueTask8Checked(Integer.valueOf(ip).intValue(), oper_local, voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {
			// 本地分机
			String operLocal = request.getParameter("operLocal");
			if(operLocal == null || operLocal.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("本地分机无效(为空)!");
				return response;
			}
			// 目标分机
			String oper = request.getParameter("oper");
			if(oper == null || oper.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			int flag=0;
			String type="";

			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				if (virChannel.volume.equals(oper) &&
					VC.getStateName(virChannel.dialCount).equals("通话中")) {
					chno = chs.type;
					type="1";
					break;
				}
			}

			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.dialState;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(oper) &&
					VC.getStateName(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type="0";
					break;
				}
			}
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}

			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask8Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.queueTask8Checked(chno, operLocal, oper);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}
		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}

	/**
	 * 按类型对目标分机执行通话操作(无需本地分机, ctype为3时不支持)
	 * @return VResponse
	 * @throws Exception
	 */
	private VResponse processCallOperationSimple() throws Exception {

		// Like processCallOperationRestricted, but no branch reads operLocal. Channels go through
		// queueTask9Checked and agents through getDataLength, each given only the number and the
		// target extension.
		if(LicenseManager.isv()) {
			return this.sendRequestV1();
		}

		response.setRCode(0);
		if (!LicenseInfo.hasAnyCallType()) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}
		if(VP.ctype == 3) {
			response.setRCode(0);
			response.setXMLmsg("系统不支持该操作");
			return response;
		}

		if (!LicenseInfo.getAuthLevel().equalsIgnoreCase("E") && !LicenseInfo.getAuthLevel().equalsIgnoreCase("P") &&
			!DefaultCallFlow.hasFeature("ap")) {
			response.setRCode(0);
			response.setXMLmsg("本版本不支持该操作");
			return response;
		}

        AgentStatusList as = VBeanManager.getVServer().agentStatus();
        ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		int chno = -1;
		String ip = null;
		String voice = null;
		// 类型: 1通道/0坐席/2按目标分机查找
		String taskType = request.getParameter("type");
		if (taskType == null || taskType.trim().length() == 0) {
			response.setRCode(0);
			response.setXMLerror("类型为空!");
			return response;
		}
		// 通道
		if (taskType.equals("1")) {
			// 该类发送请求不需要本地分机号
			// 目标分机
			ip = request.getParameter("ch"); //通道号
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查通道是否处于呼入通话状态
			int flag = cm.queueTask9Checked(Integer.valueOf(ip).intValue(), voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼入通话状态! ch=" + ip);
				return response;
			}
		}
		// 坐席
		else if (taskType.equals("0")) {
			// 目标分机(通道号)
			ip = request.getParameter("ch");
			if(ip == null || !ComUtil.isNumber(ip) || ip.indexOf("-")!=-1) {
				response.setRCode(0);
				response.setXMLerror("目标分机(通道号)无效! ch=" + ip);
				return response;
			}
			// 目标分机
			voice = request.getParameter("oper");
			if(voice == null || voice.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 检查坐席是否处于呼出通话状态
			int flag = as.getDataLength(Integer.valueOf(ip).intValue(), voice);
			if(flag < 0) {
				response.setRCode(0);
				response.setXMLerror("分机不处于呼出通话状态! ch=" + ip);
				return response;
			}
		}
		// 按目标分机查找通话中的通道或坐席
		else if (taskType.equals("2")) {

			int flag=0;
			String type="";
			// Only oper is required in this branch. The search below is the same
			// channel-then-agent search as in the other two methods.
			String voice_o = request.getParameter("oper");
			if(voice_o == null || voice_o.trim().length() == 0) {
				response.setRCode(0);
				response.setXMLerror("目标分机无效(为空)!");
				return response;
			}
			// 1.查找通话中的通道(1/3/8)
			for (int i = 0; i < cm.channelCount(); i++) {
				CallSession chs = cm.getChannel(i);
				int loopCount = chs.loopCount;
				if(loopCount != 1 && loopCount != 3 && loopCount != 8)
					continue;

				CallSession virChannel = cm.getChannel(i);
				if (virChannel.volume.equals(voice_o) &&
					VC.getStateName(virChannel.dialCount).equals("通话中")) {
					chno = chs.type;
					type = "1";
					break;
				}
			}
			// 2.查找坐席任务类型为通话中(0/2/4)的任务
			for (int k = 0; chno == -1 && k < as.agentCount(); k++) {
				ChannelState chs = as.getAgent(k);

				int dialState = chs.dialState;
				if(dialState != 0 && dialState != 2 && dialState != 4) {
					continue;
				}
				// 目标分机
				if (chs.oper.equals(voice_o) &&
					VC.getStateName(chs.step).equals("通话中")) {
					chno = chs.channelNo;
					type = "0";
					break;
				}
			}
			if (chno == -1) {
				response.setRCode(0);
				response.setXMLerror("目的分机通话状态无效");
				return response;
			}
			// 判断类型
			if (type.equals("1")) { //来自通道
				flag = cm.queueTask9Checked(chno, voice_o);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼入通话状态! ch=" + chno);
					return response;
				}
			} else if (type.equals("0")) { //来自坐席
				flag = as.getDataLength(chno, voice_o);
				if(flag < 0) {
					response.setRCode(0);
					response.setXMLerror("分机不处于呼出通话状态! ch=" + chno);
					return response;
				}
			} else {
				response.setRCode(0);
				response.setXMLerror("不支持的类型type!");
				return response;
			}

		}
		else {
			response.setRCode(0);
			response.setXMLerror("类型非法!");
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
        return response;
	}
}
