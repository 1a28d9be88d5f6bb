/*
 * Handles the database side of callbacks, writing through DoService and reading through
 * QueryService with named requests. insertUncall and insertUncallRecord write do_5003 rows, using
 * a customer id looked up by phone. The proxy methods insert, list and mark cust_uncall_proxy
 * rows, and they share the if_callback 0/1 state. The check methods validate app ids and enforce
 * per-hour callback counts by app_info and by phone, setting if_callback before they throw. The
 * custId, contact and phone fields hold the results of the latest lookup and are overwritten by
 * each insert or check, and clear resets them.
 */
package com.valbetro.v.fetch.server;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VDBServerI;
import com.valbetro.v.web.VRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class UncallManager {

	/**
	 * These hold the last lookup only: getCustIdByPhone and the insert methods set custId and
	 * contact, and checkCustId sets phone and contact.
	 */
	String custId = null;
	String contact = null;
	String phone = null;
	String extra = null;

	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	static Logger log = Logger.getLogger(UncallManager.class.getName());

	BeanManager beanManager = new BeanManager();

	VDBServerI vdbServer = null;

	public UncallManager() {

		vdbServer = (VDBServerI) VBeanManager.getServerByName("VDBServerThread");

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

	public void clear() {
		custId = null;
		contact = null;
		phone = null;
		extra = null;
	}

	/**
	 * custId falls back to "1000" when no customer matches phone_cust. The defaults are set first,
	 * and then every key of pr is copied over them, so a pr that carries cust_id, id_area or
	 * id_oper overrides them. The three time fields are set after the copy, so pr cannot override
	 * those. Each value is cast to String, so a non-String value throws ClassCastException. Errors
	 * are logged and rethrown.
	 */
	public int insertUncall(CRequest pr) throws Exception {

		try {
			long now = System.currentTimeMillis();
			String phone_cust = (String) pr.getParameter("phone_cust");

			custId = getCustIdByPhone(phone_cust);

			
			DoRequestI req = new DoRequestLocal("do_5003");
			DoResponse rsp = new DoResponse();

			req.setParameter("cust_uncall_id", "自动");
			req.setParameter("action", "Insert");
			req.setParameter("cust_id", custId);

			req.setParameter("id_area", "10010101");
			req.setParameter("id_oper", "1000");
			
			Set keys = pr.keySet();
			for (Iterator it = keys.iterator(); it.hasNext();) {
				String key = (String) it.next();
				req.setParameter(key, (String) pr.getParameter(key));
			}
			// The current time is taken once, at entry, so id_time, call_time and call_date all
			// describe the same instant.
			req.setParameter("id_time", DateHelper.getIdTime(now));
			req.setParameter("call_time", DateHelper.formatTime(now));
			req.setParameter("call_date", DateHelper.formatDate(now));

			doService.execute(req, rsp);

			return 0;
		} catch (Exception e) {
			log.error("insert uncall to DB error: " + e);

			throw e;
		}
	}

	/**
	 * 插入客户来电记录
	 */
	public int insertUncallRecord(VRequest pr) throws Exception {

		try {
			long now = System.currentTimeMillis();
			String phone_cust = pr.getParameter("phone_cust");

			custId = getCustIdByPhone(phone_cust);

			DoRequestI req = new DoRequestLocal("do_5003");
			DoResponse rsp = new DoResponse();

			req.setParameter("cust_uncall_id", "自动");
			req.setParameter("action", "Insert");
			req.setParameter("cust_id", custId);

			req.setParameter("id_area", "10010101");
			req.setParameter("id_oper", "1000");

			req.setParameter("if_callback", pr.getParameter("if_callback"));
			req.setParameter("phone", pr.getParameter("phone"));	
			req.setParameter("memo", pr.getParameter("memo"));
			req.setParameter("app_info", pr.getParameter("app_info"));

			req.setParameter("id_time", DateHelper.getIdTime(now));
			req.setParameter("call_time", DateHelper.formatTime(now));
			req.setParameter("call_date", DateHelper.formatDate(now));

			doService.execute(req, rsp);

			return 0;
		} catch (Exception e) {
			log.error("insert uncall to DB error: " + e);

			throw e;
		}
	}

	/**
	 * 用户委托回呼
	 */
	public int insertUncallProxy(VRequest pr) throws Exception {

		try {
			long now = System.currentTimeMillis();

			// app_id is the only required field here.
			if (pr.getParameter("app_id") == null)
				throw new Exception("app_id is null");

			DoRequestI req = new DoRequestLocal("do_cust_uncall_proxy");
			DoResponse rsp = new DoResponse();

			req.setParameter("cust_uncallproxy_id", "自动");
			req.setParameter("action", "Insert");

			// New proxy rows start at if_callback 0. queryUncallProxies lists only rows in that
			// state, and updateUncallProxy moves a row to 1.
			req.setParameter("if_callback", "0");

			req.setParameter("id_area", "10010101");

			req.setParameter("app_info", pr.getParameter("app_info"));
			req.setParameter("app_id", pr.getParameter("app_id"));
			req.setParameter("contact", pr.getParameter("contact"));
			req.setParameter("unit", pr.getParameter("unit"));

			req.setParameter("phone", pr.getParameter("phone"));
			req.setParameter("phone_area", pr.getParameter("phone_area"));
			req.setParameter("phone_country", pr.getParameter("phone_country"));
			req.setParameter("phone_ext", pr.getParameter("phone_ext"));

			// id_time is the insert time, but call_time and call_date come from the caller, and
			// time_type is stored as id_timetype.
			req.setParameter("id_time", DateHelper.getIdTime(now));
			req.setParameter("call_time", pr.getParameter("call_time"));
			req.setParameter("call_date", pr.getParameter("call_date"));

			req.setParameter("id_timetype", pr.getParameter("time_type"));
			req.setParameter("schedule_time", pr.getParameter("schedule_time"));
			req.setParameter("schedule_date", pr.getParameter("schedule_date"));

			req.setParameter("memo", pr.getParameter("memo"));

			doService.execute(req, rsp);

			return 0;
		} catch (Exception e) {
			log.error("insert uncall proxy to DB error: " + e);

			throw e;
		}
	}

	public int updateUncallProxy(VRequest pr) throws Exception {

		try {

			DoRequestI req = new DoRequestLocal("do_cust_uncall_proxy_update");
			DoResponse rsp = new DoResponse();
			// Sets if_callback to 1 on the row that matches indexId, through the
			// updateByIndexField action.
			req.setParameter("action", "updateByIndexField");
			req.setParameter("indexId", pr.getParameter("indexId"));
			req.setParameter("if_callback", "1");
			doService.execute(req, rsp);

			return 0;
		} catch (Exception e) {
			log.error("update UncallProxy error: " + e);
			throw e;
		}
	}

	public ArrayList queryUncallProxies(VRequest pr) throws Exception {
		// Returns the proxy rows for this app_id that are still at if_callback 0.
		QueryRequestLocal querys = new QueryRequestLocal("cust_uncall_proxy");

		querys.setParameter("app_id", pr.getParameter("app_id"));
		querys.setParameter("if_callback", "0");
		querys.setParameter("_log_", pr.getParameter("_log_"));

		return queryService.getMultipleRows(querys);

	}

	public int checkAppId(VRequest pr) throws Exception {

		MyHashMap ares = null;

		QueryRequestI querys = null;

		querys = new QueryRequestLocal("s_app");
		querys.setParameter("app_id", pr.getParameter("app_id"));
		querys.setParameter("_log_", pr.getParameter("_log_"));
		querys.setParameter("is_valid", "1");

		ares = queryService.getOneRowValue(querys);

		String aCnt = (ares == null) ? null : ares.get2("cnt");
		// Accepts only when cnt parses to exactly 1. A missing row, a non-numeric cnt, or counts
		// such as 0 or 2 all throw.
		if (!ComUtil.isNumber(aCnt) || Integer.valueOf(aCnt).intValue() != 1) {
			throw new Exception("无效应用号" + pr.getParameter("app_id"));
		}
		return 0;
	}

	public int checkAppIdPwd(VRequest pr) throws Exception {

		MyHashMap ares = null;

		QueryRequestI querys = null;

		querys = new QueryRequestLocal("s_app");
		querys.setParameter("app_id", pr.getParameter("app_id"));
		querys.setParameter("app_pwd", pr.getParameter("app_pwd"));
		querys.setParameter("_log_", pr.getParameter("_log_"));
		querys.setParameter("is_valid", "1");

		ares = queryService.getOneRowValue(querys);

		String aCnt = (ares == null) ? null : ares.get2("cnt");
		// The same rule as checkAppId, except that the match also includes app_pwd, so a wrong
		// password and an unknown app give the same error.
		if (!ComUtil.isNumber(aCnt) || Integer.valueOf(aCnt).intValue() != 1) {
			throw new Exception("无效应用号或口令" + pr.getParameter("app_id"));
		}
		return 0;
	}

	/**
	 * A configured maximum of 0 or less turns that check off. Each count covers the current clock
	 * hour. For example, a formatTime of "14:25:07" gives substring(0,2) = "14", so the window
	 * runs from 14:00:00 to 14:59:59. This relies on formatTime starting with a two-digit hour.
	 */
	public int checkCallbackLimits(CRequest pr) throws Exception {
		MyHashMap dbres = null;
		QueryRequestI querys = null;

		// IP限制
		int MaxCBT_IP = FetchConfig.maxCallbackTimesIp;
		if (MaxCBT_IP > 0) {

			querys = new QueryRequestLocal("MaxCallbackTimesIP");
			querys.setParameter("app_info", pr.getParameter("app_info"));
			
			// This throws without setting if_callback, unlike checkCallbackLimitsLogged, which
			// sets 8 for the same case.
			if( pr.getParameter("app_info") == null )
				throw new Exception("app_info is null");

			querys.setParameter("call_date", DateHelper.formatDate(System.currentTimeMillis()));
			querys.setParameter("call_time_start", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":00:00");
			querys.setParameter("call_time_end", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":59:59");

			dbres = queryService.getOneRowValue(querys);

			if (dbres != null) {
				String aCnt = dbres.get2("cnt");
				// Rejection happens once the existing count reaches the maximum. With a max of 3,
				// a cnt of 3 sets code 5 and throws. A missing row or a non-numeric cnt lets the
				// request through.
				if (ComUtil.isNumber(aCnt) && Integer.valueOf(aCnt).intValue() >= MaxCBT_IP) {
					log.info("MaxCallbackTimesIP exceeded."+pr.getParameter("app_info")+" cnt="+aCnt+" max="+MaxCBT_IP);
					pr.setParameter("if_callback", "5"); 
					throw new Exception("IP回呼次数超限." + pr.getParameter("app_info"));
				}
			}
		}

		// 号码限制
		int MaxCBT_PHONE = FetchConfig.maxCallbackTimesPhone;
		if (MaxCBT_PHONE > 0) {

			querys = new QueryRequestLocal("MaxCallbackTimesPhone");
			// The phone limit counts on the bare phone parameter, not on phone_cust with its area
			// prefix.
			querys.setParameter("phone", pr.getParameter("phone"));

			querys.setParameter("call_date", DateHelper.formatDate(System.currentTimeMillis()));
			querys.setParameter("call_time_start", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":00:00");
			querys.setParameter("call_time_end", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":59:59");

			dbres = queryService.getOneRowValue(querys);

			if (dbres != null) {
				String aCnt = dbres.get2("cnt");
				// With a max of 2, a cnt of 2 sets code 6 and throws.
				if (ComUtil.isNumber(aCnt) && Integer.valueOf(aCnt).intValue() >= MaxCBT_PHONE) {
					log.info("MaxCallbackTimesPhone exceeded." + pr.getParameter("phone"));
					pr.setParameter("if_callback", "6");
					throw new Exception("指定电话回呼次数超限." + pr.getParameter("phone"));
				}
			}
		}
		return 0;
	}

	/**
	 * This is the VRequest counterpart of checkCallbackLimits. It logs every count it reads and
	 * uses code 8 when app_info is missing. The rejection codes 5 and 6 and the hourly window are
	 * the same.
	 */
	public int checkCallbackLimitsLogged(VRequest pr) throws Exception {
		MyHashMap dbres = null;
		QueryRequestI querys = null;

		// IP限制
		int MaxCBT_IP = FetchConfig.maxCallbackTimesIp;
		if (MaxCBT_IP > 0) {

			querys = new QueryRequestLocal("MaxCallbackTimesIP");
			querys.setParameter("app_info", pr.getParameter("app_info"));
			
			if( pr.getParameter("app_info") == null ){
				pr.setParameter("if_callback", "8");
				throw new Exception("app_info[ip地址] is null");
			}

			querys.setParameter("call_date", DateHelper.formatDate(System.currentTimeMillis()));
			querys.setParameter("call_time_start", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":00:00");
			querys.setParameter("call_time_end", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":59:59");

			dbres = queryService.getOneRowValue(querys);

			if (dbres != null) {
				String aCnt = dbres.get2("cnt");
				log.info("MaxCallbackTimesIP . cnt=" + aCnt+" max="+MaxCBT_IP);
				if (ComUtil.isNumber(aCnt) && Integer.valueOf(aCnt).intValue() >= MaxCBT_IP) {
					log.info("MaxCallbackTimesIP exceeded. cnt=" + aCnt+" max="+MaxCBT_IP);
					pr.setParameter("if_callback", "5");
					throw new Exception("IP回呼次数超限." + pr.getParameter("app_info"));
				}
			}
		}

		// 号码限制
		int MaxCBT_PHONE = FetchConfig.maxCallbackTimesPhone;
		if (MaxCBT_PHONE > 0) {

			querys = new QueryRequestLocal("MaxCallbackTimesPhone");
			querys.setParameter("phone", pr.getParameter("phone"));

			querys.setParameter("call_date", DateHelper.formatDate(System.currentTimeMillis()));
			querys.setParameter("call_time_start", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":00:00");
			querys.setParameter("call_time_end", DateHelper.formatTime(System.currentTimeMillis()).substring(0, 2)
					+ ":59:59");

			dbres = queryService.getOneRowValue(querys);

			if (dbres != null) {
				String aCnt = dbres.get2("cnt");
				log.info("MaxCallbackTimesPhone . cnt=" + aCnt+" max="+MaxCBT_PHONE);
				if (ComUtil.isNumber(aCnt) && Integer.valueOf(aCnt).intValue() >= MaxCBT_PHONE) {
					log.info("MaxCallbackTimesPhone exceeded." + pr.getParameter("phone"));
					pr.setParameter("if_callback", "6");
					throw new Exception("指定电话回呼次数超限." + pr.getParameter("phone"));
				}
			}
		}
		return 0;
	}

	/**
	 * Tries phone1 first and, only when no row comes back, tries phone2. A query error or no match
	 * returns "1000" and leaves the fields as they were. A match also stores custId and contact on
	 * the instance.
	 */
	private String getCustIdByPhone(String phone) throws Exception {

		MyHashMap dbres = null;
		QueryRequestI querys = null;

		try {

			querys = new QueryRequestLocal("5001");
			querys.setParameter("phone1", phone);

			dbres = queryService.getOneRowValue(querys);

			if (dbres == null) {
				// phone1 is removed so that the second query matches on phone2 alone rather than
				// on both numbers.
				querys.removeParameter("phone1");
				querys.setParameter("phone2", phone);

				dbres = queryService.getOneRowValue(querys);
			}

		} catch (Exception e) {
			log.error("getCustIdByPhone error: " + e);
			return "1000";
		}

		if (dbres == null)
			return "1000";
		else {
			custId = dbres.get2("cust_id");
			contact = dbres.get2("contact");
			log.debug("getCustIdByPhone : " + custId + " " + contact);

			return custId;
		}
	}

	/**
	 * Returns false on a query error or when no row matches. On a match, phone1 and contact are
	 * stored on the instance, and the custId argument shadows the field, so the field is left
	 * unchanged.
	 */
	public boolean checkCustId(String custId) throws Exception {

		MyHashMap dbres = null;
		QueryRequestI querys = null;

		try {
			querys = new QueryRequestLocal("5001");
			querys.setParameter("cust_id", custId);

			dbres = queryService.getOneRowValue(querys);

		} catch (Exception e) {
			log.error("checkCustId error: " + e);
			return false;
		}

		if (dbres == null) {

			return false;
		} else {
			phone = dbres.get2("phone1");
			contact = dbres.get2("contact");
			log.debug("checkCustId : " + custId + " " + contact);

			return true;
		}
	}

}
