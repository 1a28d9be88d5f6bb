/*
 * Holds the details of one outgoing fax and submits it as an HTTP file request to AP.v2url. The
 * caller calls init once to create the poster and FileBean, then calls reset, the setters and send
 * for each fax. send reports success as _OK_ and returns anything else as the text to store.
 */
package com.valbetro.v.msg.mq;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.FileBean;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

import org.apache.log4j.Logger;

public class FaxSender {
	static Logger logger = Logger.getLogger(FaxSender.class.getName());
	private String fileName = "";
	private String phone = "";
	private String msgId = "";
	String speed = null;
	String startPage = null;
	String endPage = null;
	MyHttpPost httpPost=null;
	FileBean fileBean = null;

	public FaxSender() {
	}

	/**
	 * Must run before send, which uses both objects.
	 */
	public void init() throws Exception{
		httpPost = new MyHttpPost();

		fileBean = new FileBean();
	}
	public void reset(){
		this.fileName = "";
		this.phone = "";
		this.msgId = "";
	}

	public void setFileName(String fileName){
		this.fileName=fileName;
	}
	public void setPhone(String phone){
		this.phone = phone;
	}
	public void setSendOptions(String speed, String startPage,String endPage){
		this.speed =speed;
		this.startPage =startPage;
		this.endPage =endPage;
	}
	public void setMsgId(String msgId){
		this.msgId = msgId;
	}

	/**
	 * 发送上传的文件，成功返回_OK_，否则返回错误信息.
	 * @return String
	 */
	public String send() throws Exception {

		logger.debug("FaxSender sendFax 1");
		try{
			CRequest httpRequest = new CRequest();
			httpRequest.setParameter("vo_id", "sendFax");
			httpRequest.setParameter("_secs_",AP.secs );
			httpRequest.setParameter("vtype","V");
			httpRequest.setParameter("repType","xml");

			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
			// The path is attachPath, then a slash if it lacks one, then the file's module folder,
			// then the name with .tif appended. For example, attachPath /data/att, module m1 and
			// name a.pdf give /data/att/m1/a.pdf.tif.
			String filePath = SysPara.attachPath;
							  if (!filePath.endsWith("/")) {
								filePath = filePath + "/";
							  }
			filePath = filePath + fileBean.getFilemodule(fileName) + "/";

			httpRequest.setParameter("suffix", "tif");
			httpRequest.setParameter("_filename_", filePath + fileName + ".tif");

			httpRequest.setParameter("phone",phone);
			httpRequest.setParameter("id_msg",msgId);
			httpRequest.setParameter("speed",speed);
			httpRequest.setParameter("startPage",startPage);
			httpRequest.setParameter("endPage",endPage);

			CRequest res = new CRequest();
			CResponse httpResponse = httpPost.sendFileRequest_XML_V1(
				httpRequest, res, AP.v2url);

			int successed = httpResponse.getRCode();

			logger.debug("after send REquest rcode="+successed+" msg="+httpResponse.getmsg());

			// A return code of 0 is the only success. Otherwise the server's message is returned,
			// and exceptions come back as their string form rather than being thrown.
			if (successed == 0) {
				logger.debug("FaxSender sendFax ...ok");

				return "_OK_";
			}

			return   httpResponse.getmsg();

		}catch(Exception e){
			return e.toString();
		}

	}
	public void finish(){
	}
}
