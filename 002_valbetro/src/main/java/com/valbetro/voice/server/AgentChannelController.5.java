package com.valbetro.voice.server;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.voice.common.VC;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 管理控制器。
 * <p>生成通道状态 XML、队列状态 XML，
 * 以及把通话流水记录关联到客户。
 */
public class AgentChannelController implements ServiceHandler {
	/**
	 * This one instance is shared by both status builders. Each call sets rCode to 0, overwrites
	 * msg, and returns the same object. The -1 stays only until the first build.
	 */
	VResponse response = new VResponse(-1);
	String voId = null;

	/** 构建通道状态 XML（含 callbackSize、callautoSize 等统计信息） */
	private VResponse buildChannelStatus() throws Exception {
		response.setRCode(0);
		StringBuffer buf = new StringBuffer(512);
		StringBuffer bigbuf = new StringBuffer(512);

		int callbackSize = VBeanManager.getVServer().allCallbackReqCnt();
		int callautoSize = VBeanManager.getVServer().allCalloutReqCnt();
		int calloutbSize = VBeanManager.getVServer().allCalloutbReqCnt();
		ChannelManager2 channels = VBeanManager.getVServer().chStatus(); //当前所有通道
		long nowmsec = System.currentTimeMillis();

		int chWaitSize = 0; //等待中的通道数
		CallSession s;
		for (int i = 0; i < channels.channelCount(); i++) {
			//遍历所有通道
			s = channels.getChannel(i);
			// Only channels whose dialCount is exactly 119 or 120 are listed, and only they are
			// counted into chWaitSize. Every other channel is left out of the output.
			if ((s.dialCount == 120) || (s.dialCount == 119)) {
				buf.append("<queueStatus>");
				buf.append("<inUseC>").append(s.loopCount).append("</inUseC>");
				buf.append("<type>").append(formatField(VC.callTypeName(s.loopCount)))
						.append("</type>");
				buf.append("<phone>").append(formatField(s.callerId))
						.append("</phone>");
				buf.append("<ch>").append(s.type).append("</ch>");
				buf.append("<wt>").append(formatField(s.waitType)).append("</wt>");
				buf.append("<wv>").append(formatField(s.extra)).append("</wv>");

				buf.append("<startTime>")
						.append(formatField(DateHelper
								.formatTime(s.lastActive))).append(
								"</startTime>");
				buf.append("<totalTime>").append(
						((nowmsec - s.lastActive) / 1000)).append(
						"</totalTime>");
				buf.append("</queueStatus>");
				chWaitSize++;
			}
		}
		// The header is built after the loop because the chWaitSize attribute is only known once
		// every channel has been checked. The rows collected in buf are appended after the opening
		// tag.
		bigbuf.append(
				"<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(nowmsec);
		bigbuf.append("\"").append(" vo_id=\"").append(voId).append("\"");
		bigbuf.append(new StringBuffer(" callbackSize=\"").append(callbackSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" callautoSize=\"").append(callautoSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" chWaitSize=\"").append(chWaitSize)
				.append("\"").toString());
		bigbuf.append(new StringBuffer(" calloutbSize=\"").append(calloutbSize)
				.append("\"").toString());

		bigbuf.append(">");
		bigbuf.append(buf);
		bigbuf.append("</result>");
		response.setRCode(0);
		response.setmsg(bigbuf.toString());
		return response;
	}

	/** 构建完整队列状态 XML（callback 队列 + callout 队列 + 通道队列） */
	private VResponse buildFullStatus() throws Exception {
		response.setRCode(0);

		StringBuffer bigbuf = new StringBuffer(512);
		TimestampedName callbackItem;
		PendingItem calloutItem;
		String key;
		CallSession s;
		int i;

		TaskQueue callbackReq = VBeanManager.getVServer().allCallbackReq();
		PendingQueue autodialReq = VBeanManager.getVServer().allCalloutReq();
		ArrayList<CallSession> chWaitChannels = VBeanManager.getVServer()
				.chStatus().getIncomingChannels();

		long nowmsec = System.currentTimeMillis();

		//网站回呼、自动呼出和通道等待队列
		int callbackSize = 0;
		int calloutSize = 0;
		int chWaitSize = 0;

		// Each key is looked up again in the map. Every callback entry becomes one row with an
		// empty <ch> and no <wt> or <wv>.
		Iterator<String> iter = callbackReq.entries.keySet().iterator();
		while (iter.hasNext()) {
			key = (String) iter.next();
			callbackItem = (TimestampedName) callbackReq.entries.get(key);

			bigbuf.append("<queueStatus>");

			bigbuf.append("<type>").append("网站回呼").append("</type>");
			bigbuf.append("<phone>").append(formatField(callbackItem.name))
					.append("</phone>");
			bigbuf.append("<ch>").append(formatField(null)).append("</ch>");

			bigbuf.append("<startTime>").append(
					formatField(DateHelper.formatTime(callbackItem.timestamp)))
					.append("</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - callbackItem.timestamp) / 1000)).append(
					"</totalTime>");

			bigbuf.append("</queueStatus>");

			callbackSize++;
		}

		iter = autodialReq.items.keySet().iterator();
		while (iter.hasNext()) {
			key = (String) iter.next();
			calloutItem = (PendingItem) autodialReq.items.get(key);
			bigbuf.append("<queueStatus>");

			bigbuf.append("<type>").append("自动呼出").append("</type>");
			bigbuf.append("<phone>").append(formatField(calloutItem.id))
					.append("</phone>");
			bigbuf.append("<ch>").append(calloutItem.type).append("</ch>");

			bigbuf.append("<startTime>").append(
					formatField(DateHelper.formatTime(calloutItem.timestamp)))
					.append("</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - calloutItem.timestamp) / 1000)).append(
					"</totalTime>");

			bigbuf.append("</queueStatus>");

			calloutSize++;
		}

		for (i = 0; i < chWaitChannels.size(); i++) {
			s = (CallSession) chWaitChannels.get(i);

			bigbuf.append("<queueStatus>");
			bigbuf.append("<type>").append("通道等待").append("</type>");
			bigbuf.append("<phone>").append(formatField(s.callerId)).append(
					"</phone>");
			bigbuf.append("<ch>").append(s.type).append("</ch>");

			bigbuf.append("<startTime>").append(
					formatField(DateHelper.formatTime(s.lastActive))).append(
					"</startTime>");
			bigbuf.append("<totalTime>").append(
					((nowmsec - s.lastActive) / 1000)).append("</totalTime>");

			bigbuf.append("</queueStatus>");

			chWaitSize++;
		}

		// As in buildChannelStatus, the header comes last because the three counts are only final
		// after all three queues are walked. This header has no calloutbSize attribute.
		StringBuffer buf = new StringBuffer(512);
		buf
				.append(
						"<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"")
				.append(nowmsec);

		buf.append("\"").append(" vo_id=\"").append(voId).append("\"");
		buf.append(new StringBuffer(" callbackSize=\"").append(callbackSize)
				.append("\"").toString());
		// Here callautoSize counts the entries actually iterated, not the value of
		// allCalloutReqCnt.
		buf.append(new StringBuffer(" callautoSize=\"").append(calloutSize)
				.append("\"").toString());
		buf.append(new StringBuffer(" chWaitSize=\"").append(chWaitSize)
				.append("\"").toString());

		buf.append(">");
		buf.append(bigbuf);
		buf.append("</result>");
		response.setRCode(0);
		response.setmsg(buf.toString());
		return response;
	}

	/**
	 * 把客户资料关联到其电话号码（phone1~phone5）对应的通话流水记录
	 */
	private String doAssociateCustCallsX(DoRequestI doReq,
			DoResponseI doResp, DoService service) throws Exception {
		//获取客户号码
		String cust_id = doResp
				.getParameter("cust_id_0_generated");
		// The id generated in the response takes precedence over the one in the request. If both
		// are null, every phone is skipped and the result is "".
		if (cust_id == null || cust_id.trim().length() == 0) { //未生成客户号时取请求中的客户号
			cust_id = doReq.getParameter("cust_id");
		}
		String phone1 = doReq.getParameter("phone1");
		String phone2 = doReq.getParameter("phone2");
		String phone3 = doReq.getParameter("phone3");
		String phone4 = doReq.getParameter("phone4");
		String phone5 = doReq.getParameter("phone5");

		DoRequestI newDoReq;
		DoResponse newDoResp;

		int cnt = 0;
		String backMsg = "";
		//关联本客户的通话记录
		String assCust_call = doReq
				.getParameter("ifAssociateCustCall");
		// Only a value equal to "true", ignoring case, enables the updates. A null or any other
		// value returns "" without calling the service.
		if (assCust_call != null
				&& assCust_call.equalsIgnoreCase("true")) {
			// A phone that is blank after trimming is skipped. A non-blank phone is sent untrimmed
			// as phone_cust.
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone1);
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					//如果没有记录，那么返回的是Exception，说明本客户没有通话记录
					//处理这种异常，在此，如果此异常不是本客户没有通话记录，那么将此异常继续抛出，否则不报异常
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				//只有当更新的记录数大于0以后，才返回，否则无意义返回，以下相同
				if (cnt > 0) {
					// Each successful phone appends one entry that starts with a comma. For
					// example, 3 rows for phone1 and 1 row for phone2 give ",3条…,1条…", so callers
					// see a leading comma whenever the result is non-empty.
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone1 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone2);
				// cnt must be reset before each execute. Otherwise a swallowed "No rows" exception
				// would leave the previous phone's count in cnt, and that count would be reported
				// again for this phone.
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone2 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone3 != null && phone3.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone3);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone3 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone4 != null && phone4.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone4);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone4 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}

			}
			if (phone5 != null && phone5.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone5);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone5 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
		}
		// Returns "" when the flag is off or no phone matched any rows.
		return backMsg;

	}

	/** 按给定的两个电话号码把通话流水记录关联到客户联系人 */
	private String doAssociateCustCallsByPhone(String cust_id, String contact,
			String phone1, String phone2, DoRequestI doReq, DoService service)
			throws Exception {

		DoRequestI newDoReq;
		DoResponse newDoResp;
		int cnt = 0;
		String backMsg = "";

		// The same ifAssociateCustCall flag controls this method. Only the two given phones are
		// processed.
		String assCust_call = doReq
				.getParameter("ifAssociateCustCall");
		if (assCust_call != null && assCust_call.equalsIgnoreCase("true")) {
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				// The request's contact parameter is sent here, and so is used in the message
				// below, rather than the contact argument.
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone1);
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone1 + ")被关联到客户联系人信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustCall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone_cust", phone2);
				cnt = 0;
				try {
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条呼叫流水记录(电话="
							+ phone2 + ")被关联到客户联系人信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			return backMsg;
		} else {
			return "";
		}
	}

	/** 把客户电话号码（phone1~phone5）对应的待呼叫流水记录关联到客户 */
	private String unassociateCustCalls(DoRequestI doReq, DoResponseI doResp,
			DoService service) throws Exception {
		String cust_id = doResp
				.getParameter("cust_id_0_generated");
		if (cust_id == null || cust_id.trim().length() == 0) { //未生成客户号时取请求中的客户号
			cust_id = doReq.getParameter("cust_id");
		}
		String phone1 = doReq.getParameter("phone1");
		String phone2 = doReq.getParameter("phone2");
		String phone3 = doReq.getParameter("phone3");
		String phone4 = doReq.getParameter("phone4");
		String phone5 = doReq.getParameter("phone5");

		DoRequestI newDoReq;
		DoResponse newDoResp;

		int cnt = 0;
		String backMsg = "";

		// A separate flag, ifAssociateCustUncall, controls this method. It is independent of
		// ifAssociateCustCall.
		String assCust_unCall = doReq.getParameter("ifAssociateCustUncall");
		if (assCust_unCall != null
				&& assCust_unCall.equalsIgnoreCase("true")) {
			if (phone1 != null && phone1.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				// The associateCustUncall request takes the number under "phone", not the
				// "phone_cust" key used for call records.
				newDoReq.setParameter("phone", phone1);
				try {
					// cnt is reset inside the try. A swallowed "No rows" exception then always
					// leaves 0, not the previous phone's count.
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone1 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone2);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone2 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone3 != null && phone3.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone3);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone3 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone4 != null && phone4.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone4);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone4 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
			if (phone5 != null && phone5.trim().length() > 0
					&& cust_id != null) {
				newDoReq = new DoRequestLocal("associateCustUncall");
				newDoResp = new DoResponse();
				newDoReq.setParameter("action", "batchUpdate");
				newDoReq.setParameter("cust_id", cust_id);
				newDoReq.setParameter("contact", doReq.getParameter("contact"));
				newDoReq.setParameter("phone", phone5);
				try {
					cnt = 0;
					cnt = service.execute(newDoReq, newDoResp);
				} catch (Exception ex) {
					if (ex.toString().indexOf("No rows are updated!") == -1) {
						throw ex;
					}
				}
				if (cnt > 0) {
					backMsg = backMsg + "," + cnt + "条待呼叫流水记录(电话="
							+ phone5 + ")被关联到客户信息表(联系人="
							+ doReq.getParameter("contact") + ")(客户号=" + cust_id
							+ ")";
				}
			}
		}
		// Returns "" when the flag is off, no usable cust_id exists, or no phone matched any rows.
		return backMsg;
	}
}
