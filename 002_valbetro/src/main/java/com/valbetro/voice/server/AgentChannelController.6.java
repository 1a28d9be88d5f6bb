package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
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
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.vm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler
{
	VRequest request;
	static Logger logger;
	VResponse response = new VResponse(-1);
	CUtil cUtil = null;
	private void checkPhoneExists(String phone) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "已经存在!");
			}

			qi = new QueryRequestLocal("qo_cust_detl");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			o = qs.getMultipleRows(qi);
			vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "在联系人中已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	private void checkUnitExists(String unit) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("unit",unit);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("单位名称：" + unit + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}    
	private void checkPhoneExistsExcept(String phone,String custId) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("phone1",phone);
			qi.setParameter("phone11",ComUtil.getPhone11(phone,VP.areaCode));
			qi.setParameter("cust_id_not",custId);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("电话号码" + phone + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	private void checkUnitExistsExcept(String unit,String custId) throws Exception{
		try{
			QueryService qs = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("5001");
			qi.setParameter("unit",unit);
			qi.setParameter("cust_id_not",custId);
			Object o = qs.getMultipleRows(qi);
			ArrayList vArr = (ArrayList)((ArrayList) o).get(0);
			if (vArr.size() > 0){
				throw new Exception("单位名称：" + unit + "已经存在!");
			}
		}catch(Exception e){
			throw e;
		}
	}
	private VResponse addCustomer() throws Exception{

		String execS = " ";
		int execN = 0;
		try{
			String ifNoDup = request.req.getParameter("ifNoDup");
			if (ifNoDup != null && ifNoDup.equals("true")){
				String s = request.req.getParameter("phone1_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone2_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone3_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("phone4_0");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExists(s);
				s = request.req.getParameter("unit_0");
				if (s != null && s.trim().length() > 0)
					this.checkUnitExists(s);
			}
			DoRequestI dr = new DoRequestHttp(request.req,request.res);
			DoResponseI dpr = new DoResponse();
			DoService ds = new DoService();
			execN = ds.execute(dr,dpr);
			execS = execN + "条记录被增加";
			this.response.setData("cust_id_0_generated", dpr.getParameter("cust_id_0_generated"));
			execS += this.associateCustCalls(dr,dpr,ds);
			execS += this.unassociateCustCalls(dr,dpr,ds);
			String sReqCnt = this.request.getParameter("custdetl_reqcnt");
			if (sReqCnt != null && !sReqCnt.equals("0")){
				int reqCnt = Integer.valueOf(sReqCnt).intValue();
				String custid = dpr.getParameter("cust_id_0_generated");
				// every contact row belongs to the customer that was just inserted
				for(int x=0;x<reqCnt;x++){
					this.request.setParameter("cust_id_" + x, custid);
				}
				this.request.setParameter("reqcnt",sReqCnt);
				this.request.setParameter("do_id","do_cust_detl");
				this.request.setParameter("cust_id",dpr.getParameter("cust_id_0_generated"));
				dr = new DoRequestHttp(this.request.getReq(),this.request.getRes());
				dr.setParameter("action","batchInsert");
				execN = ds.execute(dr,dpr);
				execS += execN + "条联系人被增加";
				execS += this.associateCustCalls(dr,dpr,ds);
				for(int x=0;x<reqCnt;x++){
					String cust_id = dr.getParameter("cust_id_" + x);
					String cust_detl_contact = dr.getParameter("cust_detl_contact_" + x);
					String cust_detl_phone1 = dr.getParameter("cust_detl_phone1_" + x);
					String cust_detl_phone2 = dr.getParameter("cust_detl_phone2_" + x);
					execS += this.associateCustCallsByPhone(cust_id, cust_detl_contact, cust_detl_phone1, cust_detl_phone2, dr, ds);
				}
			}
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg(execS);
		return response;
	}
	private VResponse updateCustomer() throws Exception{

		String execS = " ";
		int execN = 0;
		try{
			String ifNoDup = request.req.getParameter("ifNoDup");
			String custId = request.req.getParameter("cust_id");
			if (ifNoDup != null && ifNoDup.equals("true")){
				String s = request.req.getParameter("phone1");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone2");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone3");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("phone4");
				if (ComUtil.isPhoneStrict(s))
					this.checkPhoneExistsExcept(s, custId);
				s = request.req.getParameter("unit");
				if (s != null && s.trim().length() > 0)
					this.checkUnitExistsExcept(s, custId);
			}
			DoRequestI dr = new DoRequestHttp(request.req,request.res);
			DoResponse dpr = new DoResponse();
			DoService ds = new DoService();
			execN = ds.execute(dr,dpr);
			execS = execN + "条记录被修改";
			execS += this.associateCustCalls(dr,dpr,ds);
			execS += this.unassociateCustCalls(dr,dpr,ds);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg(execS);
		return response;
	}
	private VResponse changePassword() throws Exception{
		response.setRCode(0);
		String codeOper,oldPassword,newPassword;
		codeOper = this.request.getParameter("code_oper");
		if (codeOper == null || codeOper.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("工号为空!");
			return response;
		}
		oldPassword = this.request.getParameter("old_password");
		if (oldPassword == null || oldPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("旧密码为空!");
			return response;
		}
		newPassword = this.request.getParameter("new_password");
		if (newPassword == null || newPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("新密码为空!");
			return response;
		}
		try{
			BeanManager factory = null;
			factory = new BeanManager();
			factory.getSignOnController().modifyPWD(codeOper, oldPassword, newPassword);
		}catch(Exception e1){
			response.setRCode(0);
			response.setXMLerror(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse resetPassword() throws Exception{
		response.setRCode(0);
		String codeOper,newPassword;
		codeOper = this.request.getParameter("code_oper");
		if (codeOper == null || codeOper.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("工号为空!");
			return response;
		}
		newPassword = this.request.getParameter("new_password");
		if (newPassword == null || newPassword.trim().length() == 0){
			response.setRCode(0);
			response.setXMLerror("新密码为空!");
			return response;
		}
		try{
			BeanManager factory = null;
			factory = new BeanManager();
			factory.getSignOnController().resetPWD(codeOper, newPassword);
		}catch(Exception e1){
			response.setRCode(0);
			response.setXMLerror(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return response;
	}
	private VResponse queryLineVoltages() throws Exception{
		if (cUtil == null)
			cUtil = CUtilFactory.getInstance();
		if (LicenseInfo.hasBox())
			return queryRchLineVoltages();
		response.setRCode(0);

		ChannelManager2 cm = VBeanManager.getVServer().chStatus();
		VBeanManager.getVServer().agentStatus();

		// a stopped server reports empty channel data
		if (VBeanManager.getVServer().status().equals("已停止")){
			cm = new ChannelManager2();
			new AgentStatusList();
		}

		ArrayList rDD = new ArrayList();	
		MyHashMap hmm = new MyHashMap();
		CallSession csj;
		for(int i=0;i<cm.channelCount();i++){
			csj = cm.getChannel(i);
			int iVoltage = cUtil.LcGetLineVoltage(csj.type);
			hmm.put("c" + csj.type,String.valueOf(iVoltage));
		}
		rDD.add(hmm);
		ArrayList l = new ArrayList();
		l.add(rDD);
		response.setData("ArrayList",l);
		response.setmsg("OK");
		return response;
	}
	private VResponse queryRchLineVoltages() throws Exception{
		response.setRCode(0);
		ChannelManager3 cm = VBeanManager.getVServer().rchStatus();

		if (VBeanManager.getVServer().status().equals("已停止")){
			cm = new ChannelManager3();
		}

		ArrayList rDD = new ArrayList();	
		MyHashMap hmm = new MyHashMap();
		ChannelSession csj;
		for(int i=0;i<cm.channelCount();i++){
			csj = cm.getChannel(i);
			int iVoltage = cUtil.LcGetLineVoltage(csj.channelId);
			hmm.put("c" + csj.channelId,String.valueOf(iVoltage));
		}
		
		Set ks = hmm.keySet();
		Iterator it = ks.iterator();
		String k;
		while(it.hasNext()){
			k = (String) it.next();
			hmm.get2(k);
		}
		
		rDD.add(hmm);
		ArrayList l = new ArrayList();
		l.add(rDD);
		response.setData("ArrayList",l);
		response.setmsg("OK");
		return response;
	}
	private VResponse submitPopModifyCustCall() throws Exception{
		String execS = " ";
		try{
			VDBServerThread vt = (VDBServerThread)VBeanManager.getServerByName("VDBServerThread");
			if (vt == null){
				response.setmsg("vdbServer is null,fatal error!");
				return response;
			}
			CRequest cr = new CRequest();
			cr.setParameter("phone_cust",this.request.getParameter("phone_cust"));
			cr.setParameter("startTime",this.request.getParameter("startTime"));
			cr.setParameter("submitTime",String.valueOf(System.currentTimeMillis()));
			cr.setParameter("memo",this.request.getParameter("memo"));
			cr.setParameter("code_reason",this.request.getParameter("code_reason"));
			String t = this.request.getParameter("custcall_3_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_3_16",t);
			t = this.request.getParameter("custcall_4_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_4_16",t);
			t = this.request.getParameter("custcall_5_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_5_16",t);
			t = this.request.getParameter("custcall_6_16");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_6_16",t);
			t = this.request.getParameter("custcall_7_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_7_8",t);
			t = this.request.getParameter("custcall_8_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_8_8",t);
			t = this.request.getParameter("custcall_9_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_9_8",t);
			t = this.request.getParameter("custcall_10_8");
			if (t != null && t.trim().length() > 0)
				cr.setParameter("custcall_10_8",t);
			logger.debug("crequest = " + cr);
			vt.addPopModifyCustCall(cr);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg("执行成功");
		return response;
	}
	private VResponse setBusyByParam() throws Exception{
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			response.setRCode(0);
			response.setmsg("通道号无效");
			return response;
		}
		// forward the busy flag to the remote server first
		if (vm.isv()){
			MyHttpPost ht = new MyHttpPost();
			CRequest     cr1 = new CRequest();
			CResponse    cr2 = new CResponse(0);
			cr1.setParameter("vo_id","setBusyAj");
			cr1.setParameter("setBusyCh", s);
			cr1.setParameter("_secs_",AP.secs);
			cr1.setParameter("setBusy", this.request.getParameter("setBusy"));
			cr2 = ht.sendRequest_XML_V1(cr1,AP.v2url);
			if (cr2.getRCode() < 0)
				throw new Exception(cr2.getmsg());
		}
		int iRet = -1;
		AgentStatusList ag = VBeanManager.getVServer().agentStatus();
		String sIfBusy = this.request.getParameter("setBusy");
		if (sIfBusy != null && sIfBusy.equalsIgnoreCase("true"))
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),true);
		else
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),false);
		if (iRet == 0){
			response.setRCode(0);
			response.setmsg("执行成功");
		}
		else{
			response.setRCode(0);
			response.setmsg("执行失败");
		}
		return response;
	}
	private VResponse setBusyByOper() throws Exception{
		if (vm.isv()){
			return sendRequestV1();
		}
		response.setRCode(0);
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		// without a valid channel number, use the operator's own channel
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			ch = PhoneManager.getChByOper(this.request.getParameter("oper"));
			if (ch < 0){
				response.setRCode(0);
				response.setXMLerror("本地分机(通道号)无效! ch=" + ch);
				return response;
			}
			s = String.valueOf(ch);
		}
		int iRet = -1;
		AgentStatusList ag = VBeanManager.getVServer().agentStatus();
		String sIfBusy = this.request.getParameter("setBusy");
		if (sIfBusy != null && sIfBusy.equalsIgnoreCase("true"))
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),true);
		else
			iRet = ag.setBusy(Integer.valueOf(s).intValue(),false);
		if (iRet == 0){
			response.setXMLmsg("执行成功");
		}
		else{
			response.setXMLmsg("执行失败");
		}
		return response;
	}
	private VResponse queryBusyStatus() throws Exception{
		int ch = 0;
		String s = this.request.getParameter("setBusyCh");
		if (s == null || !ComUtil.isNumber(s) || s.indexOf("-") != -1){
			response.setRCode(0);
			response.setmsg("通道号无效");
			return response;
		}
		boolean ifBusy = VBeanManager.getVServer().agentStatus().isBusy(Integer.valueOf(s));
		if (ifBusy){
			response.setRCode(0);
			response.setmsg("已示忙");
		}
		else{
			response.setRCode(0);
			response.setmsg("已示闲");
		}
		return response;
	}
	private VResponse sendScheduledMail() throws Exception{
		String execS = " ";
		try{
			MsgServerThread vt = (MsgServerThread)VBeanManager.getServerByName("ComMsgThread");
			if (vt == null){
				response.setmsg("mailServer is null,fatal error!");
				return response;
			}
			if (!vt.isMailReady()){
				throw new Exception("邮件服务未启动");
			}
			CRequest cr = new CRequest();
			String time_type = this.request.getParameter("time_type");
			// time_type 1 means send now
			if (time_type != null && time_type.equals("1")){
				cr.setParameter("date_schedule",DateHelper.getCurDate());
				cr.setParameter("time_schedule",DateHelper.getCurTime());
			}
			else{
				cr.setParameter("date_schedule",this.request.getParameter("date_schedule"));
				cr.setParameter("time_schedule",this.request.getParameter("time_schedule"));
			}
			String t = this.request.getParameter("receiver");
			if (!ComUtil.isEmails(t))
				throw new Exception("非法接收者邮件地址" + t);
			String if_bcc = this.request.getParameter("if_bcc");
			if (if_bcc != null && if_bcc.equalsIgnoreCase("true"))
				cr.setParameter("if_bcc","1");
			else
				cr.setParameter("if_bcc","0");
			cr.setParameter("receiver",t);
			cr.setParameter("title",this.request.getParameter("title"));
			cr.setParameter("memo",this.request.getParameter("memo"));
			cr.setParameter("retry_cnt",this.request.getParameter("retry_cnt"));
			cr.setParameter("id_area",this.request.getParameter("id_area"));
			cr.setParameter("id_oper",this.request.getParameter("id_oper"));
			vt.queueMailRequest(cr);
		}catch(Exception e1){
			response.setRCode(-1);
			response.setmsg(e1.toString());
			return response;
		}
		response.setRCode(0);
		response.setmsg("信息已被提交");
		return response;
	}
}
