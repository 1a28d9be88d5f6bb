/*
 * Saves telephony call records and keeps customer data in line with them. Each insert method first
 * resolves the customer from a phone number through getCustIdByPhone, which fills the custId and
 * contact fields. It then builds a do_5000 Insert request from a session, channel or channel-state
 * object and runs it through the DoService. Matched customers get their date_birth refreshed
 * through resetCustDate: in insertFaxout and insertCallplusinIP for every match, and elsewhere
 * only after calls longer than 40 seconds. insertCallin and insertCallrec also queue area messages
 * and SMS alerts after the insert, and the lookup results stay in instance fields from one call to
 * the next until clearState runs.
 */
package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.MobileLocator;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class CallRecordDao {

	/**
	 * Customer id from the last lookup. "1000" is stored when no customer matched the phone
	 * number, or when the number was missing or not numeric, and that value skips every date
	 * reset.
	 */
	String custId = null;
	/**
	 * Contact name from the last successful lookup. A miss leaves the previous value in place, and
	 * every insert writes this field as the record's contact.
	 */
	String contact = null;
	/**
	 * Primary phone (phone1) of the customer, set only by checkCustId.
	 */
	String phone = null;

	/**
	 * Serial number that the service returned after insertCallout or insertCalloutDetail.
	 */
	String serNo = null;
	/**
	 * Runs the write requests (do_* services); queryService below runs the numbered read queries.
	 */
	DoService service = new DoService();

	QueryService queryService = new QueryService();

	static Logger log = Logger.getLogger(CallRecordDao.class.getName());
	BeanManager beanManager = new BeanManager();
	
	/**
	 * Queue thread for area messages. The constructor's lookup can yield null, so insertCallin and
	 * insertCallrec look it up again before each enqueue while it is still null.
	 */
	VDBServerThread dbThread = null;
	
	public CallRecordDao() {
		dbThread = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
	}

	public String getPhone() {
		return phone;
	}

	public String getContact() {
		return contact;
	}

	public String getCustId() {
		return custId;
	}

	/**
	 * Without this call, a contact from an earlier match is written onto the next record whose
	 * number matches nobody.
	 */
	public void clearState() {
		custId = null;
		contact = null;
		phone = null;
		serNo = null;
	}

	/**
	 * Builds an Insert that carries only action and a ser_no placeholder. Before executing it
	 * copies custId into state.operAlt and contact into state.dialedNo, then keeps the returned
	 * ser_no in serNo. When destNum is null, custId keeps its earlier value. Returns 0 on success
	 * and -1 when any step throws.
	 */
	private int insertCallout(ChannelState state) {
		try {
			if (state.destNum != null) {
				custId = this.getCustIdByPhone(state.destNum);
			}
			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponseI resp = new DoResponse();
			req.setParameter("action", "Insert");
			req.setParameter("ser_no", "自动");
			state.operAlt = custId;
			log.debug("insert Callout cust_id [" + custId + "]");
			state.dialedNo = contact;
			service.execute(req, resp);
			serNo = resp.getParameter("ser_no");
			return 0;
		} catch (Exception e) {
			log.error("insert Callout to DB error: " + e);

		}
		return -1;
	}

	/**
	 * Tries query 5001 first and falls back to qo_cust_detl; both are keyed by the raw number
	 * (phone1) and by ComUtil.getPhone11 of the number with VP.areaCode (phone11). Returns "1000"
	 * when both queries miss or one throws; the exception is logged, not rethrown. Only a hit
	 * overwrites custId and contact.
	 */
	private String getCustIdByPhone(String phoneNum) throws Exception {
		MyHashMap oneRow = null;
		try {
			QueryRequestI req = new QueryRequestLocal("5001");
			req.setParameter("phone1", phoneNum);
			req.setParameter("phone11", ComUtil.getPhone11(phoneNum,
					VP.areaCode));
			oneRow = queryService.getOneRowValue(req);

			if (oneRow == null) {
				req = new QueryRequestLocal("qo_cust_detl");
				req.setParameter("phone11", ComUtil.getPhone11(phoneNum,
						VP.areaCode));
				req.setParameter("phone1", phoneNum);
				oneRow = queryService.getOneRowValue(req);
			}

			if (oneRow == null) {
				return "1000";
			}

		} catch (Exception e) {
			log.error("getCustIdByPhone error: " + e);
			return "1000";
		}

		if (oneRow == null) {
			return "1000";
		}

		custId = oneRow.get2("cust_id");
		contact = oneRow.get2("contact");

		log.debug("getCustIdByPhone : " + custId + " " + contact);
		return custId;
	}

	/**
	 * Looks up a customer id in query 5001. A hit fills phone and contact and returns true; a miss
	 * or a query error returns false. custId is left untouched either way.
	 */
	public boolean checkCustId(String custNo) throws Exception {
		MyHashMap oneRow = null;
		try {
			QueryRequestI req = new QueryRequestLocal("5001");
			req.setParameter("cust_id", custNo);

			oneRow = queryService.getOneRowValue(req);
			if (oneRow == null) {
				return false;
			}

		} catch (Exception e) {
			log.error("checkCustId error: " + e);
			return false;
		}

		phone = oneRow.get2("phone1");
		contact = oneRow.get2("contact");
		log.debug("checkCustId : " + custNo + " " + contact);

		return true;
	}

	/**
	 * Reads the call record whose s1_16 matches callId. The insert methods write s1_16 as start
	 * time followed by channel number, so createTime 1700000000000 on channel 7 is stored as
	 * "17000000000007". A query error is rethrown as an Exception that names the id.
	 */
	public MyHashMap getCustCallById(String callId) throws Exception {
		MyHashMap oneRow = null;
		try {
			QueryRequestI req = new QueryRequestLocal("5000");
			req.setParameter("s1_16", callId);

			oneRow = queryService.getOneRowValue(req);
			return oneRow;

		} catch (Exception e) {
			log.error("getCustCallById error: " + e);
			throw new Exception("呼叫流水id=" + callId + "读取错!");
		}

	}

	/**
	 * Sets the customer's date_birth column to the current date through do_5006, addressing the
	 * row by cust_id as its index field. A failure is rethrown with the customer id, and the
	 * calling method then returns -1.
	 */
	public MyHashMap resetCustDate(String custNo) throws Exception {
		MyHashMap custMap = null;
		try {
			DoRequestI req = new DoRequestLocal("do_5006");
			DoResponseI resp = new DoResponse();

			req = new DoRequestLocal("do_5006");
			req.setParameter("action", "updateByIndexField");
			req.setParameter("cust_id", custNo);
			req.setParameter("indexId", custNo);
			req.setParameter("date_birth", DateHelper.getCurDate());
			service.execute(req, resp);

			return custMap;

		} catch (Exception e) {
			log.error("resetCustDate error: " + e);
			throw new Exception("cust id=" + custNo + " " + e);
		}

	}

	/**
	 * Saves an incoming call from a CallSession and then raises alerts. The customer is looked up
	 * by callerId only when that value is numeric; otherwise "1000" is used. The insert runs
	 * before the date reset and the notifications. If either of those throws, the method returns
	 * -1 even though the record was already written. Returns 0 when every step succeeds.
	 */
	public int insertCallin(CallSession chSession) {
		try {
			// try get the cust id by phone number
			if (chSession.callerId != null
					&& ComUtil.isNumber(chSession.callerId)) {
				custId = this.getCustIdByPhone(chSession.callerId);
			} else {
				custId = "1000";
			}

			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponse resp = new DoResponse();
			req.setParameter("action", "Insert");
			String recNo = "";
			// A non-zero duration serves as ser_no. Otherwise createTime followed by type is used,
			// the same string that is later stored in s1_16. recNo is also reused as id_msg in the
			// area messages.
			if (chSession.duration != 0) {
				recNo = String.valueOf(chSession.duration);
				req.setParameter("ser_no", recNo);
			} else {
				recNo = String.valueOf(chSession.createTime)
						+ String.valueOf(chSession.type);
				req.setParameter("ser_no", recNo);
			}
			req.setParameter("cust_id", custId);
			req.setParameter("id_oper", chSession.volume);
			req.setParameter("id_area", chSession.flags);
			req.setParameter("ch", String.valueOf(chSession.type));
			req.setParameter("voice_type", String.valueOf(chSession.state));
			req.setParameter("id_result", String.valueOf(chSession.maxWait));

			// results 1144-1154 and 1174 are stored with direction 12
			boolean isIvr = false;
			// maxWait 1150 lies inside the range and 1174 matches exactly, so both set isIvr; 1155
			// does not. isIvr also suppresses both notification blocks further down.
			if ((chSession.maxWait >= 1144 && chSession.maxWait <= 1154)
					|| chSession.maxWait == 1174)
				isIvr = true;
			if (isIvr) {
				req.setParameter("direction", String.valueOf(12));
			} else {
				req.setParameter("direction",
						String.valueOf(chSession.loopCount));
			}

			req.setParameter("id_time",
					DateHelper.getIdTime(chSession.createTime));
			req.setParameter("wait_type",
					String.valueOf(VC.parseTargetType(chSession.waitType)));
			req.setParameter("wait_value", chSession.extra);
			req.setParameter("contact", contact);
			if (chSession.callerId != null
					&& chSession.callerId.trim().length() > 0) {
				req.setParameter("phone_cust", chSession.callerId);
			}

			//local phone number
			if (chSession.calledNumber == null
					|| chSession.calledNumber.trim().length() == 0) {
				// A blank called number is replaced only for loopCount 1 or 3, where the local
				// number comes from AP.mbean with "chphone" and the channel type. For any other
				// loop count the blank value is stored as is.
				if (chSession.loopCount == 1 || chSession.loopCount == 3) {
					// 从通道读取本地号码
					req.setParameter("phone_local", AP.mbean.n("chphone",
							String.valueOf(chSession.type)));
				} else {
					req.setParameter("phone_local", chSession.calledNumber);
				}

			} else {
				req.setParameter("phone_local", chSession.calledNumber);
			}

			req.setParameter("call_date",
					DateHelper.formatDate(chSession.createTime));

			req.setParameter("start_time",
					DateHelper.formatTime(chSession.createTime));

			req.setParameter("end_time",
					DateHelper.formatTime(chSession.expireTime));

			// Duration in whole seconds; any value over 80000 is stored as 0, so 90000000 ms gives
			// 90000 s, which becomes 0. This capped value also decides the date reset further
			// down.
			int sec = (int) ((chSession.expireTime - chSession.createTime) / 1000);
			if (sec > 80000) {
				sec = 0;
			}
			req.setParameter("total_time", String.valueOf(sec));
			// id_duration is formatted from the raw millisecond difference, so it is not capped
			// the way total_time is.
			req.setParameter(
					"id_duration",
					DateHelper.convertDuration(chSession.expireTime
							- chSession.createTime));

			req.setParameter("id_reason", "1");
			req.setParameter("id_rule", MobileLocator.getLocation(AP.areaCode,
					chSession.callerId));
			
	        // lastSend 15000 and lastActive 3000 give a wait of 12 seconds. A lastSend of 0 or
	        // less stores "0".
	        if (chSession.lastSend > 0) {
	        	req.setParameter("wait_time", String.valueOf(
						(chSession.lastSend - chSession.lastActive) / 1000));
	        } else {
	        	req.setParameter("wait_time", "0");
	        }
			req.setParameter("ring_time", String.valueOf(chSession.interval));
			req.setParameter("wait_result", String.valueOf(chSession.step));
			req.setParameter("id_satis", String.valueOf(chSession.unit));
			// dtmf keeps only the first 24 characters when the trimmed text is longer than 24; a
			// null text is passed through unchanged.
			if (chSession.ttsText != null && chSession.ttsText.trim().length() > 24) {
				req.setParameter("dtmf", chSession.ttsText.substring(0,24));
			} else {
				req.setParameter("dtmf", chSession.ttsText);
			}
			req.setParameter("busy_cnt", String.valueOf(chSession.dialState));
			req.setParameter("invalid_cnt", String.valueOf(chSession.newStatus));
			req.setParameter("unpick_cnt", String.valueOf(chSession.offset));
			req.setParameter("try_cnt", String.valueOf(chSession.retryTimes));
			req.setParameter("s1_16", String.valueOf(chSession.createTime)
					+ String.valueOf(chSession.type));

			req.setParameter("s2_16", chSession.tag);
			req.setParameter("filename", VoiceFileHelper
					.fileNameOf(chSession.uuid));
			
			// For loopCount 8, every parameter of the session's request is copied onto the insert
			// and replaces any field of the same name set above.
			if (chSession.loopCount == 8 && chSession.request!=null) {
	    		Set keys = chSession.request.keySet();
	    		Iterator it = keys.iterator();
	    		while (it.hasNext()) {
	    			String k = (String) it.next();
	    			req.setParameter(k, (String) chSession.request.getParameter(k));
	    		}
	    	}
			service.execute(req, resp);

			// Reset Customer Inactive Date by Phone nunber

			if (sec > 40) {
				if (!custId.equals("1000")) {
					this.resetCustDate(custId);
				}
			}

			// 按照区域发
			String dt = DateHelper.formatDate(chSession.createTime);
			String tm = DateHelper.formatTime(chSession.createTime);
			
			// Area messages go out only for non-IVR calls with a negative ivrStatus and a
			// loopCount other than 8 or 11, and only when state is 0 or 2 or when unit or step is
			// 3. One message is queued for each area that PhoneManager returns for AP.callInform.
			if (!isIvr && chSession.ivrStatus < 0
					&& chSession.loopCount != 8 && chSession.loopCount != 11
					&& (chSession.state == 0 || chSession.state == 2 
							|| chSession.unit == 3 || chSession.step == 3)) {

				ArrayList al = PhoneManager
						.getAreaByOpersStr(AP.callInform);

				for (int pp = 0; pp < al.size(); pp++) {

					CRequest vbean = new CRequest();
					vbean.setParameter("dt_create", dt);
					vbean.setParameter("tm_create", tm);
					vbean.setParameter("id_msg", recNo);
					vbean.setParameter("id_area", al.get(pp));
					vbean.setParameter("id_msg_type", "10");

					String msgTitle = "";
					String info = "";
					if (chSession.loopCount == 3)
						info = "[回呼]";
					
					// The title is chosen in this order: step 3 first, then unit 3, then state 0
					// or 2. loopCount 3 appends the callback tag, and every title ends with
					// callerId and ringback (blank when null).
					if (chSession.step == 3) {
						msgTitle =  "遇忙排队失败" + info;
					}
					else if (chSession.unit == 3) {
						msgTitle = "满意度评价:" + "不满意" + info;
					} else {
						
						if(chSession.state == 0 ) msgTitle = "未接来电"  + info;
						else if (chSession.state == 2 ) msgTitle = "留言" + info;
					}

					msgTitle += (" " + chSession.callerId + " " + (chSession.ringback==null ? "" : chSession.ringback) );
					
					String msgText = "呼叫流水，电话" + chSession.callerId + "姓名:" + (chSession.ringback==null ? "" : chSession.ringback)	+ " 客户号:" + custId + " 通道:" + chSession.type;
					vbean.setParameter("title", msgTitle);
					vbean.setParameter("memo", msgText);
					vbean.setParameter("id_area_creator", "10010101");
					// If the thread still cannot be found, the message is dropped without an
					// error.
					if(dbThread==null) {
						dbThread = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
					}
					if(dbThread!=null)
						dbThread.addMq(vbean);
				}
			}
			// SMS alerts use a narrower test than the area messages, so unit 3 or step 3 alone
			// does not trigger them. Each number in AP.uncallSMSInformAL that passes
			// ComUtil.isPhoneStrict gets one message. The ComMsgThread server is looked up for
			// each number, and the number is skipped when the server is absent.
			if (!isIvr && chSession.ivrStatus < 0
					&& chSession.loopCount != 8 && chSession.loopCount != 11
					&& (chSession.state == 0 || chSession.state == 2)) {

				for (int p = 0; p < AP.uncallSMSInformAL.size(); p++) {
					// This local phone shadows the field of the same name, which stays unchanged.
					String phone = (String) AP.uncallSMSInformAL.get(p);
					if (ComUtil.isPhoneStrict(phone)) {
						String info = "";
						if (chSession.loopCount == 3)
							info = "[回呼]";
						MsgServerThread msgServer = (MsgServerThread) VBeanManager.getServerByName("ComMsgThread");
						String content = "未接来电:" + info + chSession.callerId + " " + contact + " 客户号:" + custId + " " + dt + " " + tm + " 通道:" + chSession.type;
						if (msgServer != null) {
							msgServer.queueSms(phone, content);
						}
					}
				}
			}

		} catch (Exception e) {
			log.error("insert Callin to DB error: " + e);
			return -1;
		}

		return 0;
	}

	/**
	 * Unlike insertCallin, this runs the customer date reset before the insert, for any matched
	 * customer regardless of duration, so a failed reset prevents the insert and returns -1.
	 * total_time is not capped, phone_cust is written even when null, and dtmf is not truncated.
	 */
	public int insertFaxout(CallSession chSession) {
		try {
			// try get the cust id by phone number
			if (chSession.callerId != null
					&& ComUtil.isNumber(chSession.callerId)) {
				custId = this.getCustIdByPhone(chSession.callerId);
			} else {
				custId = "1000";
			}

			// Reset Customer Inactive Date by Phone nunber
			if (!custId.equals("1000")) {
				this.resetCustDate(custId);
			}

			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponse resp = new DoResponse();
			req.setParameter("action", "Insert");
			String recNo = "";
			if (chSession.duration != 0) {
				recNo = String.valueOf(chSession.duration);
				req.setParameter("ser_no", recNo);
			} else {
				recNo = String.valueOf(chSession.createTime)
						+ String.valueOf(chSession.type);
				req.setParameter("ser_no", recNo);
			}
			req.setParameter("cust_id", custId);
			req.setParameter("id_oper", chSession.volume);
			req.setParameter("id_area", chSession.flags);
			req.setParameter("ch", String.valueOf(chSession.type));
			req.setParameter("voice_type", String.valueOf(chSession.state));
			req.setParameter("id_result", String.valueOf(chSession.maxWait));
			req.setParameter("direction", String.valueOf(chSession.loopCount));
			req.setParameter("id_time",
					DateHelper.getIdTime(chSession.createTime));
			req.setParameter("contact", contact);

			req.setParameter("phone_cust", chSession.callerId);

			req.setParameter("call_date",
					DateHelper.formatDate(chSession.createTime));

			req.setParameter("start_time",
					DateHelper.formatTime(chSession.createTime));

			req.setParameter("end_time",
					DateHelper.formatTime(chSession.expireTime));

			req.setParameter("total_time", String.valueOf((chSession.expireTime - chSession.createTime) / 1000));
			
			req.setParameter(
					"id_duration",
					DateHelper.convertDuration(chSession.expireTime
							- chSession.createTime));

			req.setParameter("id_reason", "1");
			req.setParameter("id_rule", MobileLocator.getLocation(AP.areaCode,
					chSession.callerId));
			
	        if (chSession.lastSend > 0) {
	        	req.setParameter("wait_time", String.valueOf(
						(chSession.lastSend - chSession.lastActive) / 1000));
	        } else {
	        	req.setParameter("wait_time", "0");
	        }
	        
			req.setParameter("id_satis", String.valueOf(chSession.unit));
			req.setParameter("dtmf", chSession.ttsText);
			
			req.setParameter("s1_16", String.valueOf(chSession.createTime)
					+ String.valueOf(chSession.type));

			req.setParameter("filename", VoiceFileHelper
					.fileNameOf(chSession.uuid));
			req.setParameter("memo", chSession.params);

			service.execute(req, resp);

			return 0;

		} catch (Exception e) {
			log.error("insert faxout to DB error: " + e);
		}

		return -1;
	}

	/**
	 * Saves a call from a Channel and matches the customer by newNumber. ser_no is elseMillis when
	 * that is non-zero, otherwise ifMillis followed by channelNo. The local serNo shadows the
	 * field, so this method never changes the field serNo.
	 */
	public int insertCallplusinIP(Channel chan) {
		try {
			// try get the cust id by phone number
			if (chan.newNumber != null && ComUtil.isNumber(chan.newNumber)) {
				custId = this.getCustIdByPhone(chan.newNumber);
			} else {
				custId = "1000";
			}

			// Reset Customer Inactive Date by Phone nunber
			if (!custId.equals("1000")) {
				this.resetCustDate(custId);
			}

			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponseI resp = new DoResponse();
			req.setParameter("action", "Insert");
			String serNo = "";
			if (chan.elseMillis != 0) {
				serNo = String.valueOf(chan.elseMillis);
				req.setParameter("ser_no", serNo);
			} else {
				serNo = String.valueOf(chan.ifMillis)
						+ String.valueOf(chan.channelNo);
				req.setParameter("ser_no", serNo);
			}
			
			req.setParameter("cust_id", custId);
			req.setParameter("id_oper", chan.state);
			req.setParameter("id_area", chan.peerCode);

			// ch takes errorCode when it is zero or positive, and falls back to channelNo when it
			// is negative.
			if (chan.errorCode >= 0)
				req.setParameter("ch", String.valueOf(chan.errorCode));
			else
				req.setParameter("ch", String.valueOf(chan.channelNo));

			req.setParameter("voice_type", String.valueOf(chan.flags));
			req.setParameter("id_result", String.valueOf(chan.outcome));
			req.setParameter("direction", String.valueOf(chan.inUse));
			req.setParameter("id_time", DateHelper.getIdTime(chan.ifMillis));
			req.setParameter("wait_type", String.valueOf(VC
					.parseTargetType(chan.partyNumber)));
			req.setParameter("wait_value", chan.sideNumber);
			req.setParameter("contact", contact);
			req.setParameter("phone_cust", chan.newNumber);

			req.setParameter("call_date", DateHelper.formatDate(chan.ifMillis));

			req.setParameter("start_time", DateHelper.formatTime(chan.ifMillis));

			req.setParameter("end_time", DateHelper
					.formatTime(chan.voidMillis));

			// Seconds from ifMillis to voidMillis, with no upper cap.
			req.setParameter("total_time", String.valueOf((chan.voidMillis - chan.ifMillis) / 1000));
			req.setParameter("id_duration", DateHelper
					.convertDuration(chan.voidMillis - chan.ifMillis));

			req.setParameter("filename", VoiceFileHelper.fileNameOf(chan.ivrCode));
			req.setParameter("memo", chan.number);
			
			req.setParameter("s1_16", String.valueOf(chan.ifMillis)
					+ String.valueOf(chan.channelNo));

			req.setParameter("id_reason", "1");
			req.setParameter("id_rule", MobileLocator.getLocation(AP.areaCode,
					chan.newNumber));

			service.execute(req, resp);

			resp.getParameter("ser_no");
			return 0;

		} catch (Exception e) {
			log.error("insert CallplusinIP to DB error: " + e);
		}
		return -1;
	}

	/**
	 * Saves an outbound call from a ChannelState. Commas are stripped from destNum inside the
	 * caller's own object before the lookup ("12,34" becomes "1234"), so later readers of state
	 * see the cleaned number.
	 */
	public int insertCalloutDetail(ChannelState state) {
		try {
			if (state.destNum != null && state.destNum.indexOf(",") != -1) {
				state.destNum = state.destNum.replaceAll(",", "");
			}

			if (state.destNum != null && ComUtil.isNumber(state.destNum)) {
				custId = this.getCustIdByPhone(state.destNum);
			} else {
				custId = "1000";
			}

			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponseI resp = new DoResponse();
			req.setParameter("action", "Insert");
			// A non-zero seq is used as the serial. Otherwise endSec followed by channelNo is
			// used, the same string that is written to s1_16.
			if (state.seq != 0) {
				req.setParameter("ser_no", String.valueOf(state.seq));
			} else {
				req.setParameter("ser_no", String.valueOf(state.endSec)
						+ String.valueOf(state.channelNo));
			}
			req.setParameter("cust_id", custId);
			req.setParameter("id_oper", state.oper);
			req.setParameter("id_area", state.operMask);
			req.setParameter("ch", String.valueOf(state.channelNo));
			req.setParameter("voice_type", String.valueOf(state.flags));
			req.setParameter("id_result", String.valueOf(state.resultId));
			req.setParameter("direction", String.valueOf(state.useFlag));
			req.setParameter("id_time", DateHelper.getIdTime(state.endSec));
			req.setParameter("contact", contact);

			String pphone = state.destNum;
			// A number longer than 20 characters keeps its last 20, so a 23-character string loses
			// its first 3. A blank number leaves phone_cust unset.
			if (pphone != null && pphone.trim().length() > 20) {
				pphone = pphone.substring(pphone.trim().length()-20);
			}
			if (pphone!=null && pphone.trim().length() > 0) {
				req.setParameter("phone_cust", pphone);
			}
			
			req.setParameter("call_date", DateHelper.formatDate(state.endSec));
			req.setParameter("start_time", DateHelper.formatTime(state.endSec));
			req.setParameter("end_time", DateHelper.formatTime(state.lastSec));
			int sec = (int)((state.lastSec - state.endSec) / 1000);
			if ( sec > 80000) {
				sec = 0;	
			}
			req.setParameter("total_time", String.valueOf(sec));
			req.setParameter("id_duration", DateHelper
					.convertDuration(state.lastSec - state.endSec));
			req.setParameter("id_reason", "1");
			req.setParameter("id_rule", MobileLocator.getLocation(AP.areaCode,
					state.destNum));
			req.setParameter("filename", VoiceFileHelper
					.fileNameOf(state.calleeNo));
			req.setParameter("s1_16", String.valueOf(state.endSec)
					+ String.valueOf(state.channelNo));
			req.setParameter("id_satis", String.valueOf(state.stepCount));
			if (state.callId != null && state.callId.trim().length() > 24) {
				req.setParameter("dtmf", state.callId.substring(0,24));
			} else {
				req.setParameter("dtmf", state.callId);
			}

			service.execute(req, resp);
			// Reset Customer Inactive Date by Phone nunber
			if (sec > 40) {
				if (!custId.equals("1000")) {
					this.resetCustDate(custId);
				}
			}

			// The returned ser_no reaches the field only after the insert and any date reset have
			// succeeded.
			this.serNo = (String) resp.getParameter("ser_no");

			return 0;

		} catch (Exception e) {
			log.error("insert Callout to DB error: " + e);
		}
		return -1;
	}

	/**
	 * 批量修改客户来电记录
	 * 
	 * @param vbean
	 *            修改内容
	 * @return 更新的记录数, 出错时为 -1
	 */
	public int updatePopModifyCustCall(CRequest vbean) {

		// Holds the count from service.execute. An exception whose text contains "No rows are
		// updated!" counts as 0 updates, and any other failure gives -1. A count above 1 is logged
		// as an error but still returned.
		int code = 0;
		try {
			DoRequestI req = new DoRequestLocal("do_updatePopModifyCustCall");
			DoResponse resp = new DoResponse();
			req.setParameter("action", "batchUpdate");

			// This local custId shadows the field, which keeps its earlier value. A cust_id that
			// is null or "1000" is left out of the update and skips the date reset.
			String custId = (String) vbean.getParameter("cust_id");
			if (custId != null && !custId.equals("1000")) {
				req.setParameter("cust_id", custId);
			}
			
			if (custId != null && !custId.equals("1000")) {
				this.resetCustDate(custId);
			}

			String ccontact = (String) vbean.getParameter("contact");
			if (ccontact != null && ccontact.trim().length() > 0) {
				req.setParameter("contact", ccontact);
			}
			
			String pphone = (String) vbean.getParameter("phone_cust");
			if (pphone != null && pphone.trim().length() > 20) {
				pphone = pphone.substring(pphone.trim().length()-20);
			}
			// Unlike the other optional fields, phone_cust is set even when it is null.
			req.setParameter("phone_cust", pphone);
			
			String startTime = (String) vbean.getParameter("startTime");
			// A missing startTime throws here, and the catch then returns -1.
			startTime = startTime.trim();
			String dt = "";
			String tm = "";
			// A 12-digit value is read as yyMMddHHmmss. "20" is prefixed to the year, giving
			// call_date yyyy-MM-dd and the time HH:mm:ss, as the other paths store them.
			if (startTime.length() == 12) {
				// 12位 yyMMddHHmmss
				dt = "20" + startTime.substring(0, 2) + "-"
						+ startTime.substring(2, 4) + "-"
						+ startTime.substring(4, 6);
				tm = startTime.substring(6, 8) + ":"
						+ startTime.substring(8, 10) + ":"
						+ startTime.substring(10, 12);
				req.setParameter("call_date", dt);
				req.setParameter("startTime", tm);
			} else {
				// Any other length is parsed as a millisecond timestamp, like the session times. A
				// non-numeric value throws, and the method then returns -1.
				long sm = Long.valueOf(((String) vbean.getParameter("startTime"))
						.trim());
				req.setParameter("startTime", DateHelper.formatTime(sm));
				req.setParameter("call_date", DateHelper.formatDate(sm));
			}

			// 接触原因
			req.setParameter("code_reason", vbean
					.getParameter("code_reason"));
			// 接触详情
			req.setParameter("memo", vbean.getParameter("memo"));

			// Each custcall field is copied only when it is non-blank; blank ones are left out of
			// the request.
			String custcall3 = (String) vbean.getParameter("custcall_3_16");
			if (custcall3 != null && custcall3.trim().length() > 0) {
				req.setParameter("custcall_3_16", custcall3);
			}
			String custcall4 = (String) vbean.getParameter("custcall_4_16");
			if (custcall4 != null && custcall4.trim().length() > 0) {
				req.setParameter("custcall_4_16", custcall4);
			}

			String custcall5 = (String) vbean.getParameter("custcall_5_16");
			if(custcall5 != null && custcall5.trim().length() > 0){
				req.setParameter("custcall_5_16", custcall5);
			}
			String custcall6 = (String) vbean.getParameter("custcall_6_16");
			if (custcall6 != null && custcall6.trim().length() > 0) {
				req.setParameter("custcall_6_16", custcall6);
			}
			String custcall7 = (String) vbean.getParameter("custcall_7_8");
			if (custcall7 != null && custcall7.trim().length() > 0) {
				req.setParameter("custcall_7_8", custcall7);
			}
			String custcall8 = (String) vbean.getParameter("custcall_8_8");
			if (custcall8 != null && custcall8.trim().length() > 0) {
				req.setParameter("custcall_8_8", custcall8);
			}
			String custcall9 = (String) vbean.getParameter("custcall_9_8");
			if (custcall9 != null && custcall9.trim().length() > 0) {
				req.setParameter("custcall_9_8", custcall9);
			}
			String custcall10 = (String) vbean.getParameter("custcall_10_8");
			if (custcall10 != null && custcall10.trim().length() > 0) {
				req.setParameter("custcall_10_8", custcall10);
			}

			code = service.execute(req, resp);

		} catch (Exception e) {
			String err = e.toString();
			if (err != null && err.indexOf("No rows are updated!") != -1) {
				log.info("updatePopModifyCustCall " + e + " " + vbean.toString());
				return 0;
			} else {
				log.error("update pop cust call  to DB error: " + e);
				return -1;
			}
		}

		if (code > 1) {
			log.error("multiple pop cust call record updated," + vbean.toString());
		}
		return code;

	}
	
	// Save call record
	public int insertCallrec(ChannelSession chSession) {
		try {
			// Matches the customer by called. ser_no is begin when that is non-zero, otherwise
			// callBeginTick followed by channelNo. This serNo is a local that also becomes id_msg
			// in the area messages.
			if (chSession.called != null && ComUtil.isNumber(chSession.called)) {
				custId = this.getCustIdByPhone(chSession.called);
			} else {
				custId = "1000";
			}
			
			DoRequestI req = new DoRequestLocal("do_5000");
			DoResponse resp = new DoResponse();
			req.setParameter("action", "Insert");
			String serNo = "";
			if (chSession.begin != 0) {
				serNo = String.valueOf(chSession.begin);
				req.setParameter("ser_no", serNo);
			} else {
				serNo = String.valueOf(chSession.callBeginTick) + String.valueOf(chSession.channelNo);
				req.setParameter("ser_no", serNo);
			}
			
			req.setParameter("cust_id", custId);
			req.setParameter("id_oper", chSession.calledPrefix);
			req.setParameter("id_area", chSession.sampleRate);
			req.setParameter("ch", String.valueOf(chSession.channelNo));
			req.setParameter("voice_type", String.valueOf(chSession.status));
			req.setParameter("id_result", String.valueOf(chSession.forState));
			req.setParameter("direction", String.valueOf(chSession.state));
			req.setParameter("id_time", DateHelper.getIdTime(chSession.callBeginTick));
			req.setParameter("contact", contact);
			String pphone = chSession.called;
			// Numbers longer than 20 characters keep their last 20. phone_cust and id_rule are set
			// only when a non-blank number remains.
			if (pphone != null && pphone.trim().length() > 20) {
				pphone = pphone.substring(pphone.trim().length()-20);
			}
			if (pphone!=null && pphone.trim().length() > 0) {
				req.setParameter("phone_cust", pphone);
				req.setParameter("id_rule", MobileLocator.getLocation(AP.areaCode, pphone));
			}
			req.setParameter("call_date", DateHelper.formatDate(chSession.callBeginTick));
			req.setParameter("start_time", DateHelper.formatTime(chSession.callBeginTick));
			req.setParameter("end_time", DateHelper.formatTime(chSession.connectTick));
			int sec = (int)((chSession.connectTick - chSession.callBeginTick) / 1000);
			//计算通话费
			double d1 = 0;
			// A fee is computed only for calls of at least AP.billMinSec with a non-blank number.
			// Units are sec / AP.billRule + 1, so 125 s with billRule 60 gives 3 units. Units are
			// priced at billRuleDDD when the number starts with billDDDPrefix, and at billRuleLD
			// otherwise. The fee uses sec before the 80000 cap and is stored as d1 only when state
			// is 2.
			if (sec >= AP.billMinSec && chSession.called != null && chSession.called.trim().length() != 0) {
				int billUnit = (int)sec / AP.billRule + 1;
				if (chSession.called.startsWith(AP.billDDDPrefix)) {
					d1 = (double)(billUnit * AP.billRuleDDD);
				} else {
					d1 = (double)(billUnit * AP.billRuleLD);
				}
				log.debug("phone=" + chSession.called + " billUnit=" + billUnit + " time=" + sec + " bill=" + d1); 
			}
			if ( sec > 80000) {
				sec = 0;	
			}
			req.setParameter("total_time", String.valueOf(sec));
			if (chSession.state == 2) {
				req.setParameter("d1", String.valueOf(d1));
			}
			req.setParameter("id_duration", DateHelper
					.convertDuration(chSession.connectTick - chSession.callBeginTick));
			req.setParameter("filename", VoiceFileHelper.fileNameOf(chSession.playFile));
			req.setParameter("s1_16", String.valueOf(chSession.callBeginTick) + String.valueOf(chSession.channelNo));
			req.setParameter("memo", chSession.caller);
			req.setParameter("id_reason", "1");

			service.execute(req, resp);
			
			// Reset Customer Inactive Date by Phone nunber
			if (sec > 40) {
				if (custId != null && !custId.equals("1000")) {
					this.resetCustDate(custId);
				}
			}
			
			//记未接来电
			String dt = DateHelper.formatDate(chSession.callBeginTick);
			String tm = DateHelper.formatTime(chSession.callBeginTick);
			// status 0 alone triggers both the area messages and the SMS alerts; unlike
			// insertCallin, there is no IVR or loop-count filter.
			if (chSession.status == 0) {
				

				ArrayList al = PhoneManager
						.getAreaByOpersStr(AP.callInform);

				for (int pp = 0; pp < al.size(); pp++) {

					CRequest vbean = new CRequest();
					vbean.setParameter("dt_create", dt);
					vbean.setParameter("tm_create", tm);
					vbean.setParameter("id_msg", serNo);
					vbean.setParameter("id_area", al.get(pp));
					vbean.setParameter("id_msg_type", "10");

					String msgTitle;
					// clerk fills the name part of the title and text, and is blank when null.
					String name = (chSession.clerk==null?"":chSession.clerk);
					msgTitle =  "未接来电 " + chSession.called + " " + name;
					String msgText = "未接来电，电话" + chSession.called + "姓名:" + name + " 客户号:" + custId + " 通道:" + chSession.channelNo;

					vbean.setParameter("title", msgTitle);
					vbean.setParameter("memo", msgText);
					vbean.setParameter("id_area_creator", "10010101");
					if(dbThread==null) {
						dbThread = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
					}
					if(dbThread!=null)
						dbThread.addMq(vbean);
				}
			}
			if (chSession.status == 0) {
				for (int p = 0; p < AP.uncallSMSInformAL.size(); p++) {
					String phone = (String) AP.uncallSMSInformAL.get(p);
					if (ComUtil.isPhoneStrict(phone)) {
						MsgServerThread msgServer = (MsgServerThread) VBeanManager.getServerByName("ComMsgThread");
						String content = "未接来电:" + chSession.called + " " + contact + " 客户号:" + custId + " " + dt + " " + tm + " 通道:" + chSession.channelNo;
						if (msgServer != null) {
							msgServer.queueSms(phone, content);
						}
					}
				}
			}
			
		} catch (Exception e) {
			log.error("insert Callrec to DB error: " + e);
			return -1;
		}
		return 0;
	}
}
