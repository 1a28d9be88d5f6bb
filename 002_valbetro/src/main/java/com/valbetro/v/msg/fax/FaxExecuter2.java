/*
 * Moves faxes between the message table and pluggable provider objects. addMsgDB and
 * insertOutgoing queue outgoing rows, and runSendOnce later selects the rows that are due, sends
 * each one, records the account balance and writes the new state through updateSendResult.
 * runRcvOnce pulls received faxes from the receiver provider and stores each as an incoming row,
 * unless isDuplicateRcv finds a matching row. The send, receive and balance providers are created
 * lazily from class names in AP settings, with NullFaxSendRcv used when a setting is blank, a
 * default placeholder or "null".
 */
package com.valbetro.v.msg.fax;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.voice.server.VDBServerThread;
import com.valbetro.v.web.NFaxSendRcvI;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FaxExecuter2 implements  MsgExecuterI
{
	static Logger log = Logger.getLogger(FaxExecuter2.class.getName());
	/**
	 * Each provider field stays null until its init method runs: initSender from runSendOnce,
	 * initReceiver from runRcvOnce and initBalance from getBal. A failed class load leaves the
	 * field unchanged, which is why callers test it again after init.
	 */
	NFaxSendRcvI sender = null;
	NFaxSendRcvI fallbackSender = null ;
	NFaxSendRcvI receiver = null;
	NFaxSendRcvI balance = null;
	VDBServerThread server = null;
	/**
	 * doService is shared by every insert and update in this class; queryService serves
	 * isDuplicateRcv and findCustomerByPhone, while runSendOnce builds its own local QueryService.
	 */
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	public FaxExecuter2()
	{
	}

	/**
	 * The trimmed setting is tested in order: empty or the placeholder name, then "null" in any
	 * case, and otherwise it is loaded as a class name through the context class loader and built
	 * with its no-arg constructor. The loaded class must implement NFaxSendRcvI or the cast
	 * throws.
	 */
	public void initSender()
	{
		if (AP.nfaxSender.trim().length() == 0 || AP.nfaxSender.trim().equals( "NFaxSend") )
		{
			sender = new NullFaxSendRcv();
		}else if (AP.nfaxSender.trim().equalsIgnoreCase("null") )
		{
			sender = new NullFaxSendRcv();
		}else if (AP.nfaxSender.trim().length() > 0 )
		{
			try
			{
				sender = (NFaxSendRcvI)Thread.currentThread().getContextClassLoader().loadClass(AP.nfaxSender.trim()).newInstance();
			}
			catch( Exception e)
			{
				// Any load, instantiation or cast failure is only logged here, so the caller sees
				// a still-null sender on first use and stops.
				log.error("NFaxExecuter:sender 初始化失败"+e);
				return;
			}
		}
	}
	/**
	 * Uses the same selection rules as initSender, keyed on AP.nfaxReceiver.
	 */
	public void initReceiver()
	{
		if (AP.nfaxReceiver.trim().length() == 0 || AP.nfaxReceiver.trim().equals( "NFaxRecv") )
		{
			receiver = new NullFaxSendRcv();
		}else if (AP.nfaxReceiver.trim().equalsIgnoreCase("null") )
		{
			receiver = new NullFaxSendRcv();
		}else if (AP.nfaxReceiver.trim().length() > 0 )
		{
			try
			{
				receiver = (NFaxSendRcvI)Thread.currentThread().getContextClassLoader().loadClass(AP.nfaxReceiver.trim()).newInstance();
			}
			catch( Exception e)
			{
				log.error("NFaxExecuter:receiver 初始化失败"+e);
				return;
			}
		}else
		{
			receiver = new NullFaxSendRcv();
		}
	}
	/**
	 * Uses the same selection rules, keyed on AP.nfaxBal.
	 */
	public void initBalance()
	{
		if (AP.nfaxBal.trim().length() == 0 || AP.nfaxBal.trim().equals( "nfaxBal") )
		{
			balance = new NullFaxSendRcv();
		}else if (AP.nfaxBal.trim().equalsIgnoreCase("null") )
		{
			balance = new NullFaxSendRcv();
		}else if (AP.nfaxBal.trim().length() > 0 )
		{
			try
			{
				balance = (NFaxSendRcvI)Thread.currentThread().getContextClassLoader().loadClass(AP.nfaxBal.trim()).newInstance();
			}
			catch( Exception e)
			{
				log.error("NFaxExecuter:bal 初始化失败"+e);
				return;
			}
		}
	}
	/**
	 * The provider's init runs on every call. Any exception yields null, which runSendOnce treats
	 * like any non-numeric balance.
	 */
	public String getBal(  )
	{
		try
		{
			if (balance == null)
			{
				initBalance();
			}
			balance.init();
			if ( this.balance== null)
			{
				log.error("NfaxExecuter:nfaxBal 没有初始化");
				return null;
			}
			String  bal = balance.getBal();
			return  bal;
		}	catch (Exception e)
		{
			return null;
		}
	}



	/**
	 * Runs one polling pass over outgoing fax rows (inout 0, type 2). Provider init and close wrap
	 * the whole batch, and each fax is sent, given a balance snapshot and updated in turn.
	 */
	public void runSendOnce(  )
	{
		try
		{
			if (sender == null){
				initSender();
			}
			if (sender == null){
				log.error("NFaxExecuter:sender 没有初始化");
				return;
			}
			QueryService queryService = new QueryService();
			QueryRequestI qreq = new QueryRequestLocal("qo_msg");
			qreq.setParameter("id_msg_inout", "0");
			qreq.setParameter("id_msg_type", "2");
			qreq.setParameter("_log_", "0");
			qreq.setParameter("id_msg_state_submit", "0");
			qreq.setParameter("id_msg_state_waitresend", "2");
			// The two filters differ only in the null test for msg. SQL AND binds tighter than OR,
			// so state-2 rows qualify whatever their msg, and state-0 rows only while msg is
			// empty. A row is due when its date is before today, or it is today and its time is
			// strictly earlier. With the clock at 10:00, a row scheduled for 09:59 today is taken
			// but one for 10:00 is not.
			if (AP.dbType.equals("mssql"))
			{
				qreq.setParameter("_additional_con_", "(id_msg_state=2 or id_msg_state=0 and (len(msg)=0 or msg is null ) ) and if_bcc <> 1 and (date_schedule= '" +
									DateHelper.getCurDate() +
									"' and time_schedule <  '" + DateHelper.getCurTime() +
									"' or date_schedule < '" +DateHelper.getCurDate() +"')"
									);
			}
			else
			{
				qreq.setParameter("_additional_con_", "(id_msg_state=2 or  id_msg_state=0 and (len(msg)=0 or isnull( msg)  ) ) and if_bcc <> 1 and (date_schedule= '" +
									DateHelper.getCurDate() +
									"' and time_schedule <  '" + DateHelper.getCurTime() +
									"' or date_schedule < '" +DateHelper.getCurDate() +"')"
									);
			}
			// The first element of the query result holds the row list, and each row is a
			// MyHashMap.
			ArrayList result = ((ArrayList)queryService.getMultipleRows(qreq).get(0));
			if (result.size() == 0)  return;

			int curBatch = result.size();

			if (curBatch > 0)
			{
				sender.init();
			}

			for(int i=0;i<result.size();i++)
			{
				MyHashMap msgMap = (MyHashMap)result.get(i);
				String msg;
				try
				{
					// A thrown send becomes the result text, so the row is still recorded as a
					// failure, because that text does not start with "_OK_".
					msg=sendFax(msgMap);
				}
				catch (Exception e)
				{
					msg = e.toString();
				}

				log.debug("sendOneNfax id_msg=" + msgMap.get2("id_msg")+ " msg=" +  msg);
				// The balance is fetched after every fax and stored in d1. A null or non-numeric
				// value is stored as "0".
				String bal = getBal();
				if (ComUtil.isNumber(bal))
				{
					log.debug("取Fax余额  bal="+bal);
					msgMap.put("d1", bal );
				}
				else
				{
					msgMap.put("d1", "0");
				}
				updateSendResult(msg, msgMap);
			}
			if (curBatch >0 )
			{
				sender.close();
			}
			return;
		}
		catch( Exception e)
		{
			log.error(" sendOneNfax:runSendOnce:"+e);
			sender.close();
		}
	}
	/**
	 * Reset clears the previous fax on the shared sender. The destination is receiver followed by
	 * memo2 through memo5 joined with no separator, and the provider's reply string is returned
	 * unchanged.
	 */
	private String sendFax(MyHashMap msgMap)throws Exception
	{
		String ss =null  ;

		sender.reset();
		sender.setBody(msgMap.get2("file0" ) );
		sender.setTo( msgMap.get2("receiver") + msgMap.get2("memo2") + msgMap.get2("memo3")
						+ msgMap.get2("memo4") + msgMap.get2("memo5") );
		ss=sender.sendFax();

		return ss ;
	}
	/**
	 * A reply starting with "_OK_" marks the row sent (state 1) with the sent date and time.
	 * Anything else, including null, is a failure.
	 */
	private void updateSendResult(String msg,MyHashMap msgMap)
	{
		try
		{
			DoRequestI doRequest = new DoRequestLocal("do_msg");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "updateByIndexField");
			doRequest.setParameter("indexId", msgMap.get2("id_msg"));
			doRequest.setParameter("id_msg", msgMap.get2("id_msg"));
			doRequest.setParameter("d1", msgMap.get2("d1"));
			if ( msg != null && msg.startsWith("_OK_") )
					{
						doRequest.setParameter("id_msg_state", "1");
						doRequest.setParameter("date_sent", DateHelper.getCurDate());
						doRequest.setParameter("time_sent", DateHelper.getCurTime());
					}
			else
			{
				// Blank counters count as 0, and a non-numeric counter throws to the outer catch,
				// so the row is left untouched. With retry_cnt 3 and fail_cnt 1, the row goes back
				// to state 2 with fail_cnt 2. Once fail_cnt reaches 3 it gets state 3, which the
				// send query never selects again.
				int retry_cnt = (msgMap.get2("retry_cnt").trim().length() == 0 ? 0 : Integer.valueOf( msgMap.get2("retry_cnt").trim()).intValue() );
				int fail_cnt = (msgMap.get2("fail_cnt").trim().length() == 0 ? 0 : Integer.valueOf(msgMap.get2("fail_cnt").trim()).intValue() );

				if (fail_cnt >= retry_cnt){
					doRequest.setParameter("id_msg_state", "3");
				}
				else{
					doRequest.setParameter("id_msg_state", "2");
					doRequest.setParameter("fail_cnt", String.valueOf(fail_cnt + 1));
				}
				doRequest.setParameter("date_fail", DateHelper.getCurDate());
				doRequest.setParameter("time_fail", DateHelper.getCurTime() );
			}
			if (msg != null)
			{
				// Strips the exception prefix, every "java" substring and all single quotes, then
				// keeps at most 120 characters. A 121-character message is stored whole, but a
				// 130-character one is cut to its first 120.
				msg = msg.replaceAll("java.lang.Exception", "");
				msg = msg.replaceAll("java", "");
				msg = msg.replaceAll("\\'", "");
				msg = msg.replaceAll("'", "");
				if (msg.length() > 121) msg =msg.substring(0,120);
			}
			doRequest.setParameter("msg", msg );
			doService.execute(doRequest,doResponse);
		}
		catch (Exception e)
		{
			log.error("update Nfax MsgDB to DB error: " +e);
		}
	}

	/**
	 * Inserts one outgoing row in state 0 for the receiver group that addMsgDB placed in
	 * receiverOne. Fixed defaults fill in a missing area, operator or customer.
	 */
	private void insertOutgoing(CRequest request)
	{
		try
		{
			DoRequestI doRequest = new DoRequestLocal("do_msg");
			DoResponse doResponse = new DoResponse();

			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_msg", "自动");
			doRequest.setParameter("id_msg_type", "2");
			doRequest.setParameter("id_msg_inout", "0");
			doRequest.setParameter("id_msg_state","0");
			doRequest.setParameter("if_bcc","0");
			if (request.getParameter("id_area") == null)
			{
				doRequest.setParameter("id_area", "10010101");
			}
			else
			{
				doRequest.setParameter("id_area", request.getParameter("id_area"));
			}
			if (request.getParameter("id_oper") == null)
			{
				doRequest.setParameter("id_oper", "1000");
			}
			else
			{
				doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			}

			// a single receiver is looked up as a customer by phone number
			boolean hasFindCust = false;
			String receiverOne = (String)request.getParameter("receiverOne");
			if (receiverOne != null)
			{
				// A customer is looked up only when the group holds exactly one number.
				// findCustomerByPhone always returns a map, with fixed defaults when nothing
				// matches.
				String[] receiverOnes =MySplit.splitSColon(receiverOne);
				if (receiverOnes.length == 1 )
				{
					MyHashMap custMap = findCustomerByPhone(receiverOnes[0] );
					doRequest.setParameter("cust_id", ( custMap.get2("cust_id")));
					doRequest.setParameter("contact", ( custMap.get2("contact")));
					hasFindCust = true;
				}
			}

			if (!hasFindCust) {
				if (request.getParameter("cust_id") == null)
				{
					doRequest.setParameter("cust_id", "1000");
				}
				else
				{
					doRequest.setParameter("cust_id", request.getParameter("cust_id"));
				}
				doRequest.setParameter("contact", request.getParameter("contact"));
			}

			doRequest.getParameter("cust_id");
			doRequest.setParameter("date_submit", DateHelper.getCurDate());
			doRequest.setParameter("time_submit", DateHelper.getCurTime());
			doRequest.setParameter("date_schedule", request.getParameter("date_schedule") );
			doRequest.setParameter("time_schedule", request.getParameter("time_schedule") );
			// When the request gives no retry_cnt, the limit comes from AP.mailRetry.
			doRequest.setParameter("retry_cnt", (request.getParameter("retry_cnt") == null ? String.valueOf(AP.mailRetry) : request.getParameter("retry_cnt") ));
			doRequest.setParameter("fail_cnt", "0");
			// Only this group's numbers are stored as the receiver, not the full list from the
			// request.
			doRequest.setParameter("receiver", request.getParameter("receiverOne"));
			doRequest.setParameter("other", request.getParameter("other"));
			doRequest.setParameter("title", request.getParameter("title"));
			doRequest.setParameter("file0", request.getParameter("file0"));
			doRequest.setParameter("memo", request.getParameter("memo"));
			doRequest.setParameter("memo2", request.getParameter("memo2"));
			doRequest.setParameter("memo3", request.getParameter("memo3"));
			doRequest.setParameter("memo4", request.getParameter("memo4"));
			doRequest.setParameter("memo5", request.getParameter("memo5"));
			doService.execute(doRequest,doResponse);
			return;
		}
		catch (Exception e)
		{
			log.error("add fax MsgDB One to DB error: " +e);
		}
	}
	/**
	 * Splits the receiver list and inserts one row per group of up to ten numbers. The same
	 * request object is reused, with receiverOne overwritten before each insert. For example, 23
	 * numbers flush at j=9, j=19 and j=22, giving three rows of 10, 10 and 3. A null receiver
	 * inserts nothing.
	 */
	public void addMsgDB(CRequest request )
	{
		try
		{
			String receiver = (String)request.getParameter("receiver");
			String receiverBCC = "";
			if (receiver != null)
			{
				String[] receivers =MySplit.splitSColon(receiver);
				int trunk = 0;
				String receiverOne = "";
				// one record per group of up to 10 receivers
				for ( int j = 0; j < receivers.length; j++)
				{
					trunk = j % 10;
					receiverOne+=receivers[j]+";";
					if ((trunk == 9) || j == receivers.length - 1)
					{
						request.setParameter("receiverOne", receiverOne);
						log.debug("receiverOne=" + receiverOne);
						insertOutgoing(request);
						receiverOne = "";
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("add fax MsgDB to DB error: " +e);
		}
	}

	/**
	 * Each received fax map is copied into a fresh CRequest and passed to addRcvMsgDB. The
	 * provider is closed after the loop or after any exception.
	 */
	public void runRcvOnce( )
	{
		try
		{
			if (receiver == null){
				initReceiver();
			}
			if (receiver == null){
				log.error("nfaxReceiver 没有初始化");
				return;
			}
			receiver.init();
			ArrayList result = receiver.rcvFax();
			for (int i = 0; i < result.size(); i++)
			{
				MyHashMap rmap = (MyHashMap)result.get(i);
				CRequest request = new CRequest();
				log.debug("收到fax sender:" + rmap.get2("sender") + "|datetime:" + rmap.get2("date_rcv") + rmap.get2("time_rcv")
					+ "|memo=" + rmap.get2("memo"));
				request.setParameter("sender",rmap.get2("sender") );
				request.setParameter("date_rcv",rmap.get2("date_rcv") );
				request.setParameter("time_rcv",rmap.get2("time_rcv") );
				request.setParameter("memo",rmap.get2("memo") );
				request.setParameter("title",rmap.get2("title") );
				request.setParameter("file0",rmap.get2("file0") );

				// addRcvMsgDB stores oldmemo in the row's msg column.
				request.setParameter("oldmemo",rmap.get2("oldmemo") );

				addRcvMsgDB( request );
			}
			receiver.close();
			return;
		} catch (Exception e)
		{
			String estr = e.toString();
			// An exception whose text contains "fax rcv no msg" means nothing was waiting and is
			// skipped silently; every other exception is logged.
			if (estr != null && estr.indexOf("fax rcv no msg") != -1 )
			{
				// no fax waiting is not logged as an error
			}
			else
			{
				log.error(" nfaxReceiver:runRcvOnce:"+estr);
			}
			receiver.close();

		}
	}
	/**
	 * Counts incoming fax rows with the same sender and the same submit date and time. addRcvMsgDB
	 * stores the receive time as the submit time, so a fax fetched twice matches its first row.
	 * Any count other than "0", or any query error, counts as a duplicate.
	 */
	private boolean isDuplicateRcv(CRequest request)
	{
		try
		{
			QueryRequestI qreq = new QueryRequestLocal("query_msg_cnt");
			qreq.setParameter("id_msg_inout", "1");
			qreq.setParameter("id_msg_type", "2");
			qreq.setParameter("_log_", "0");
			qreq.setParameter("sender", request.getParameter("sender"));
			qreq.setParameter("date_submit", request.getParameter("date_rcv"));
			qreq.setParameter("time_submit", request.getParameter("time_rcv"));

			String cnt = queryService.getOneFieldValue(qreq, "cnt");
			if (!cnt.trim().equals(String.valueOf(0) ) )
			{
				return true;
			}
		}
		catch (Exception e)
		{
			// on a query error the fax is treated as already stored
			return true;
		}
		return false;
	}
	/**
	 * Inserts one incoming row (inout 1, state 0). Area, operator and customer defaults follow the
	 * same rules as insertOutgoing.
	 */
	public void addRcvMsgDB(CRequest request )
	{
		try
		{
			if (isDuplicateRcv(request)) return;

			DoRequestI doRequest = new DoRequestLocal("do_msg");
			DoResponseI doResponse = new DoResponse();

			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_msg", "自动");
			doRequest.setParameter("id_msg_type", "2");
			doRequest.setParameter("id_msg_state", "0");
			doRequest.setParameter("id_msg_inout", "1");
			doRequest.setParameter("sender",request.getParameter("sender"));
			if (request.getParameter("id_area") == null)
			{
				doRequest.setParameter("id_area", "10010101");
			}
			else
			{
				doRequest.setParameter("id_area", request.getParameter("id_area"));
			}
			if (request.getParameter("id_oper") == null)
			{
				doRequest.setParameter("id_oper", "1000");
			}
			else
			{
				doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			}

			// a single sender is looked up as a customer by phone number
			boolean hasFindCust = false;
			String sender = (String)request.getParameter("sender");
			if (sender != null)
			{
				// Only a single sender number is looked up as a customer; otherwise the request's
				// cust_id or the fixed default is used.
				String[] senders =MySplit.splitSColon(sender);
				if (senders.length == 1 )
				{
					MyHashMap custMap = findCustomerByPhone(senders[0] );
					doRequest.setParameter("cust_id", ( custMap.get2("cust_id")));
					doRequest.setParameter("contact", ( custMap.get2("contact")));
					hasFindCust = true;
				}
			}

			if (!hasFindCust) {
				if (request.getParameter("cust_id") == null)
				{
					doRequest.setParameter("cust_id", "1000");
				}
				else
				{
					doRequest.setParameter("cust_id", request.getParameter("cust_id"));
				}
				doRequest.setParameter("contact", request.getParameter("contact"));
			}

			doRequest.setParameter("date_submit", request.getParameter("date_rcv"));
			doRequest.setParameter("time_submit", request.getParameter("time_rcv"));
			doRequest.setParameter("title", request.getParameter("title"));
			doRequest.setParameter("file0", request.getParameter("file0"));
			doRequest.setParameter("memo",  request.getParameter("memo"));
			doRequest.setParameter("msg",  request.getParameter("oldmemo"));

			doService.execute(doRequest, doResponse);
			doResponse.getParameter("id_msg_generated");
			return;
		}
		catch (Exception e)
		{
			log.error("add Rcv fax MsgDB to DB error: " +e);
		}
	}

	public void cleanup()
	{
	}

	private String nullToEmpty(String s) {
		return (s == null ? "" : s);
	}

	/**
	 * Tries query "5001" first and then "qo_cust_detl", each with the raw number and its
	 * ComUtil.getPhone11 form built from VP.areaCode. The first row found is returned whole, extra
	 * columns included. If neither query matches, or a query throws, the result is cust_id "1000"
	 * with an empty contact, so the method never returns null.
	 */
	private MyHashMap findCustomerByPhone(String phone) throws Exception
	{
		MyHashMap findResult = new MyHashMap();
		try
		{
			QueryService query = queryService;
			MyHashMap findMap = null;
			QueryRequestI qreq = new QueryRequestLocal("5001");
			qreq.setParameter("phone1", phone);
			qreq.setParameter("phone11", ComUtil.getPhone11(phone, VP.areaCode));
			findMap = query.getOneRowValue(qreq);
			if (findMap == null)
			{
				qreq = new QueryRequestLocal("qo_cust_detl");
				qreq.setParameter("phone1", phone);
				qreq.setParameter("phone11", ComUtil.getPhone11(phone, VP.areaCode));
				findMap = query.getOneRowValue(qreq);

			}
			if (findMap == null)
			{
				findResult.put("cust_id", "1000");
				findResult.put("contact", "");

			}
			else
			{
				findResult = findMap;
			}
		}
		catch (Exception e)
		{
			log.error("getCustIdByPhone error:phone= " + phone + e);
			findResult = new MyHashMap();
			findResult.put("cust_id", "1000");
			findResult.put("contact", "");
		}
		return findResult;
	}

	public void runSendOnce(Object h1, Object h2)
	{
	}
}
