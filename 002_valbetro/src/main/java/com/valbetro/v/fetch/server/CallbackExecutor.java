/*
 * Takes one fetched callback request, sends it to the configured vserver, and then records the
 * outcome as an uncall row. sendCallback first runs checkRequest. That step validates the phone
 * and area, builds phone_cust, rejects restricted numbers and asks the UncallManager to enforce
 * the hourly limits. Each rejection sets an if_callback code before it throws. After the post,
 * if_callback becomes 1 when rcode is 0 and 3 otherwise. Whatever the result, the request and its
 * memo go to insertUncall.
 */
package com.valbetro.v.fetch.server;

import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.VDBServerI;

import org.apache.log4j.Logger;

public class CallbackExecutor {

	static Logger log = Logger.getLogger(CallbackExecutor.class.getName());

	VDBServerI server = null;
	MyHttpPost httpPost = null;
	
	UncallManager uncallManager = null;
	
	public CallbackExecutor() throws Exception {

		httpPost = new MyHttpPost();
		
		uncallManager = new UncallManager();

	}

	/**
	 * The exceptions from checkRequest and from the post are caught here, so insertUncall runs for
	 * accepted and rejected requests alike. Only a failure inside insertUncall reaches the caller.
	 */
	public void sendCallback(CRequest pr) throws Exception {

		String detailMsg = "";

		try {

			checkRequest(pr);

			String vserver = FetchConfig.vserverAddress;
			log.debug("sendServerRequest " +FetchConfig.vserverAddress );

			// These fixed values are set on the caller's request object, so they are also copied
			// into the uncall row that insertUncall writes.
			pr.setParameter("vo_id", "callusByFetcher");
			pr.setParameter("vtype", "V");
			pr.setParameter("repType", "xml");
			
			pr.setParameter("_secs_", SysPara.secs);

			CResponse rep = httpPost.sendRequest_XML_V1(pr, vserver);
			log.debug("REP fetcher processor vserver="+vserver+" rcode=" + rep.getRCode() 
					+ " msg="+ rep.getmsg());

			if (rep.getRCode() == 0) {
				pr.setParameter("if_callback", "1");
			} else {
				pr.setParameter("if_callback", "3");
				detailMsg = rep.getmsg();
			}
		} catch (Exception e) {
			log.error("CBExecutor err:" + e.getMessage() );
			
			detailMsg = e.toString();
			if (detailMsg != null) {
				detailMsg = detailMsg.replaceAll("java.lang.Exception", "");
			}
			// A message containing "PostMethod failed:" overrides if_callback to 0. Any other
			// exception keeps the code that checkRequest or the limit checks set (2, 4, 5 or 6),
			// or leaves it unset.
			if (detailMsg.indexOf("PostMethod failed:") != -1) {
				pr.setParameter("if_callback", "0");
			}
		}
		pr.setParameter("memo", detailMsg);
		uncallManager.insertUncall(pr);
	}

	/**
	 * The phone must pass isNumber, and the area may be blank but otherwise must pass
	 * isNumberStrict. For example, area "010" with phone "12345678" gives phone_cust
	 * "01012345678". The restriction and limit checks run in that order, and id_timetype is set to
	 * 1 only when every check passes.
	 */
	public void checkRequest(CRequest pr) throws Exception {

		String name = "";
		String phone = (String) pr.getParameter("phone");
		if (!ComUtil.isNumber(phone)) {
			name = "无效号码:" + phone;
			pr.setParameter("if_callback", "2");
			throw new Exception(name);
		}

		String area = (String) pr.getParameter("phone_area");
		if (area == null || area.trim().length() == 0) {
			area = "";
		} else {
			if (!ComUtil.isNumberStrict(area)) {
				name = "区号:" + area;
				pr.setParameter("if_callback", "2");
				throw new Exception(name);
			}
		}

		String phone_cust = area + phone;
		log.debug("phone_cust=" + phone_cust);

		if (FetchConfig.isRestrictedPhone(phone_cust)) {
			name = "限制号码!" + phone_cust;
			pr.setParameter("if_callback", "4");
			log.error(name);
			throw new Exception(name);
		}

		pr.setParameter("phone_cust", phone_cust);

		uncallManager.checkCallbackLimits(pr) ;

		pr.setParameter("id_timetype", "1");
	}

}
