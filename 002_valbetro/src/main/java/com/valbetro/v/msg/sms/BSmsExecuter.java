/*
 * Runs one pass of batch SMS sending. Each call takes the first file from MsgFileManager (set up
 * for "sms" and "fo_bmsg") whose id, sequence and tag are present and whose qo_msg row is due,
 * then sends the row's memo to each receiver in the file's first row list. Per-receiver results go
 * to result files, and a follow-up file is queued for failed receivers while attempts remain. The
 * file is then finished and the do_msg row is updated. The sender is created on the first call and
 * reused across calls through init, reset, send and close.
 */
package com.valbetro.v.msg.sms;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.msg.common.MsgFileManager;
import com.valbetro.v.web.SmsSendRcvI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/*
 * 批量短信执行器：读取待发送文件，逐个接收人发送并更新数据库状态
 */
  
public class BSmsExecuter implements MsgExecuterI  {

	static Logger logger = Logger.getLogger( BSmsExecuter.class.getName());	
	/**
	 * Set by initSender from AP.smsSender; stays null when the named class cannot be loaded, which
	 * makes runSendOnce log and return.
	 */
	SmsSendRcvI sender = null;
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	MsgFileManager msgFiles = new MsgFileManager();
	boolean initialized =false;

	public BSmsExecuter() {
		super();		
	}
	
	/**
	 * An empty value or "SmsSend" gives SmsSender, and "null" in any letter case gives
	 * NullSmsSender. Any other value is loaded as a class name through the context class loader,
	 * so that class must implement SmsSendRcvI and have a public no-argument constructor.
	 */
	public void initSender(){
		if (AP.smsSender.trim().length()==0 || AP.smsSender.trim().equals("SmsSend")){
			sender = new SmsSender();
		}
		else if (AP.smsSender.trim().equalsIgnoreCase("null")){
			sender = new NullSmsSender();
		}
		else if (AP.smsSender.trim().length()>0){
			try {
				sender = (SmsSendRcvI) Thread.currentThread().getContextClassLoader().loadClass(AP.smsSender.trim()).newInstance();
			} catch (Exception e) {
				logger.error("SMSExecuter:sender 初始化失败"+e);
				// Returning here also skips msgFiles.init, not just the sender.
				return;
			}
		}
		msgFiles.init("sms","fo_bmsg");		
	}

	public String getBal() {
		return null;
	}
		
	public void addMsgDB(CRequest thisRequest) {
	}
	
	public void addRcvMsgDB(CRequest request) {		
	}
	
	public void runRcvOnce() {	
	}
	
	public void runSendOnce(Object co,Object po) {
	}
	/*
	 * 处理第一个到期的批量文件，处理后即返回
	 */	
	public void runSendOnce(){
		try{
			if (!initialized){
				initSender();
				// This is set even when initSender failed, so setup is tried once per executer and
				// later calls stop at the null check below.
				initialized = true;
			}
			if (sender==null){
				logger.error("BSMSExecuter:sender 没有初始化");
				return;
			}	
			String ss_name[] = msgFiles.listFiles();
			// A null listing sends nothing; a file failing any check below is skipped and the next
			// one is tried.
			for (int i = 0;ss_name!=null&&(i<ss_name.length);i++){
				String filename = ss_name[i];
				String id =msgFiles.getBid(filename);
				if (id==null){
					logger.error("BSMS get id=null invalid filename无效文件名="+filename);
					continue;
				}
				String retry_can =msgFiles.getSeq(filename);
				String ss_unfinish_can =msgFiles.getFileTag(filename);
				if (retry_can==null||ss_unfinish_can==null){
					logger.error("BSMS invalid filename无效文件名="+filename);
					continue;
				}
	
				QueryService queryService1 = new QueryService();
	    		QueryRequestI queryRequest1 = new QueryRequestLocal("qo_msg");
	    		queryRequest1.setParameter("id_msg_inout","0");//内部
	    		queryRequest1.setParameter("id_msg_type",String.valueOf(4));//短信	 
	    		queryRequest1.setParameter("id_msg_state_submit","0");
	    		queryRequest1.setParameter("id_msg_state_waitresend","2");
	    		// Keeps rows scheduled before now: an earlier date, or today with an earlier time.
	    		queryRequest1.setParameter("_additional_con_","(date_schedule= '"+DateHelper.getCurDate()+"' and time_schedule <  '"+DateHelper.getCurTime()+"' or date_schedule < '"+DateHelper.getCurDate()+"')");
	    		queryRequest1.setParameter("id_msg",id);
	    		// Only the first result list is read, and only its first row is used below.
	    		ArrayList dboList = (ArrayList)queryService1.getMultipleRows(queryRequest1).get(0);
	    		if (dboList.size()==0){
	    			logger.debug("bsms 无对应批量命令或状态无效或未到时间 id_msg="+id+" filename="+filename+" rowcnt="+dboList.size());
	    			continue;
	    		}
	    		
	    		
	    		// This row map is shared by all receivers: receiver is overwritten each turn, so
	    		// sendOneSms reads the row's memo with the current receiver.
	    		MyHashMap map=(MyHashMap)dboList.get(0);
				ArrayList ss_receivers = msgFiles.readRows(filename);
				if (ss_receivers.size()==0){
					continue;
				}
						
				ArrayList ssOk,ssNotOk,ssNotUnfinished;
		        ArrayList c_receiver = (ArrayList)ss_receivers.get(0);
				ssOk = new ArrayList();
				ssNotOk = new ArrayList();
				ssNotUnfinished = new ArrayList();
				sender.init();
				for (int j=0;j<c_receiver.size();j++){
					MyHashMap cc = (MyHashMap)c_receiver.get(j); 
					map.put("receiver",cc.get2("receiver"));
					String msg;
					try {
						// A thrown error becomes the msg text, so one bad receiver counts as a
						// failure without stopping the batch.
						msg = sendOneSms(map);
					} catch (Exception e) {
						logger.error("BSMS sendOneSms error receiver="+cc.get2("receiver")+" "+e);
						msg = e.toString();
					}
					logger.debug("sendOneSMS id_msg="+map.get2("id_msg")+" id="+cc.get2("id")+" receiver="+cc.get2("receiver")+" msg="+msg);
					// Only the exact text _OK_ counts as success; null or any other text is a
					// failure.
					if (msg!=null&&msg.equals("_OK_")){
						ssOk.add(cc);
					}
					else{
						ssNotOk.add(cc);
						
					}
					// Every receiver row gets its result text and goes into ssNotUnfinished, which
					// is written to the .log file; the ok and failed lists hold the same row
					// objects.
					cc.put("msg",msg);
					ssNotUnfinished.add(cc);
				}			
				logger.info("文件:"+filename+" "+c_receiver.size()+"条已经处理,成功:"+ssOk.size()+" 失败:"+ssNotOk.size());
				sender.close();
				
				//保存记录
				msgFiles.writeRows(id+"_"+retry_can+".log",ssNotUnfinished);		
				// Outputs are named by id and attempt: _1.txt holds successes and _3.txt holds
				// failures.
				msgFiles.writeRows(id+"_"+retry_can+"_"+"1"+".txt",ssOk);
				msgFiles.writeRows(id+"_"+retry_can+"_"+"3"+".txt",ssNotOk);
				// An empty retry_cnt means no retries; a non-numeric value throws and ends this
				// call in the outer catch.
				int retry_cnt = (map.get2("retry_cnt").trim().length()==0) ? 0 :Integer.valueOf(map.get2("retry_cnt")).intValue();
				
	    		// With retry_cnt 2, failures on attempt 1 queue id_2_0.txt and on attempt 2 queue
	    		// id_3_0.txt; failures on attempt 3 queue nothing.
	    		if (ssNotOk.size()>0 && Integer.valueOf(retry_can).intValue() <=retry_cnt){
					msgFiles.writeRows(
					id+"_"+(String.valueOf(Integer.valueOf(retry_can).intValue()+1))+"_"+"0"+".txt",
				    ssNotOk);
	    		}
				msgFiles.finishFile(filename);
				// updateMsgState applies the same attempt-against-retry_cnt test, so state 2 is
				// written exactly when a follow-up file was queued above.
				updateMsgState(Integer.valueOf(retry_can).intValue(),ssOk.size(),ssNotOk.size(),map);
				return;
			}
					
		}
		catch(Exception e2){
			logger.error(" BSMSExecuter:runSendOnce:"+e2);
        	sender.close();
		}
	}
	/**
	 * reset clears the previous receiver and body, then memo plus AP.smsSignor goes to the current
	 * receiver; the sender's result text is returned unchanged.
	 */
	private String sendOneSms(MyHashMap map) throws Exception{
		//真正发送
		sender.reset();
		sender.setBody(map.get2("memo")+AP.smsSignor);
		sender.setTo(map.get2("receiver"));
		String msg = sender.sendSMS();				
		return msg;
	}

	/**
	 * All sent gives state 1. Any failure gives 2 while attempts remain, otherwise 3.
	 */
	private void updateMsgState(int attempt,int msgokcnt,int msgfailcnt,MyHashMap map) {
		try{
			// This is the row's stored msg column, not a receiver result, so the new attempt
			// summary is appended to the text already there.
			String msg= (String)map.get2("msg");
			String msg1 = msg+"第"+attempt+"次"+"成功:"+msgokcnt+"个,失败:"+msgfailcnt+"个"+";";
			DoRequestI doRequest = new DoRequestLocal("do_msg");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action","updateByIndexField");
			// The row is found by its id_msg through updateByIndexField.
			doRequest.setParameter("indexId",(String)map.get2("id_msg"));
			doRequest.setParameter("id_msg",(String)map.get2("id_msg"));

			if (msgfailcnt==0){
				doRequest.setParameter("id_msg_state","1");
				doRequest.setParameter("date_sent",DateHelper.getCurDate());
				doRequest.setParameter("time_sent",DateHelper.getCurTime());
			}
			else{				
				int retry_cnt = (map.get2("retry_cnt").trim().length()==0) ? 0 :Integer.valueOf(map.get2("retry_cnt")).intValue();
				if (attempt<=retry_cnt){
					doRequest.setParameter("id_msg_state","2");
				}else{
					doRequest.setParameter("id_msg_state","3");
				}
				doRequest.setParameter("date_fail",DateHelper.getCurDate());
				doRequest.setParameter("time_fail",DateHelper.getCurTime());
			}					
			doRequest.setParameter("msg",msg1);
			doService.execute(doRequest,doResponse);			
		}
		catch(Exception e){
			// A failed update is only logged; the result files were already written and the source
			// file finished.
			logger.error("udpate BSMS MsgDB to DB error: "+e);
		}
	}
}
