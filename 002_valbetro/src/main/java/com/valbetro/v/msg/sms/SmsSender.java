/*
 * Sends and receives SMS through the CMsgUtil instance from CMsgUtilFactory on the port named by
 * AP.smsComPort. Call init first to open the port and get a token, then reset, setBody and setTo
 * before each sendSMS, and close at the end. rcvSMS also needs the open port. A message longer
 * than AP.smsMsgLen GBK bytes goes out in several chunks.
 */
package com.valbetro.v.msg.sms;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.util.RO;
import com.valbetro.v.msg.common.CMsgUtil;
import com.valbetro.v.msg.common.CMsgUtilFactory;
import com.valbetro.v.web.SmsSendRcvI;

import java.util.ArrayList;

import org.apache.log4j.Logger;

	public class SmsSender implements SmsSendRcvI {
	
	static Logger logger = Logger.getLogger( SmsSender.class.getName());
	private String body = "";
	private String to = "";	
	CMsgUtil sms=null;
	private int msgType=-1;
	String token ;
	/**
	 * This is the chunk size in GBK bytes, read from AP once per instance.
	 */
	int maxMsgLen = AP.smsMsgLen;
	
	public  SmsSender(){
		super();
		// msgType 1 is passed to every CMsgUtil call made by this sender.
		msgType = 1;
	}
	
	public String getBal() {
		return null;
	}
	public void setContext(Object o){
		
	}


	/**
	 * A negative result from openPort throws with the text left in ro. Otherwise ro holds the
	 * token that sendMsg needs, and sms is set for sendSMS, rcvSMS and close.
	 */
	public void init() throws Exception{
		//初始化com port
		sms = CMsgUtilFactory.getInstance();		
		RO ro = new RO();
		if (sms.openPort(msgType,AP.smsComPort,"dfyhJjDkF",ro)<0){
			throw new Exception(ro.getStr1());
		}
		token = ro.getStr1();		
	}
	
	public void reset() {
		body = "";
		to = "";
		
	}
	public void setBody(String body) {
		this.body = body;
	}
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Each non-blank receiver in to, split by MySplit.splitSColon, is sent the whole body. Any
	 * failure, or any exception, comes back as e.toString() text instead of being thrown. That
	 * text lists the failed numbers, then the successful ones. If to holds no receivers, the
	 * result is _OK_.
	 */
	public String sendSMS() throws Exception{
		logger.debug("SMSSender sendSMS 1");
		
		StringBuffer msg_ok = new StringBuffer("成功:");
		StringBuffer msg_bad = new StringBuffer("失败:");
		try{
			String[] ss_to = MySplit.splitSColon(to);
			int r;	
			boolean state = false;
			RO ro = new RO();
			for (int i =0;i<ss_to.length;i++){	
				logger.debug("SMSSender sendSMS get "+ss_to[i]);
				if (ss_to[i].trim().length()==0){
					continue;
				}
				// A nonzero code from sendChunked marks this receiver failed, but the remaining
				// receivers are still tried.
				if ((r=sendChunked(msgType,ss_to[i],body,token,0,ro))!=0){
					msg_bad.append(ss_to[i]);
					state=true;
					logger.error("SMS发送"+ss_to[i]+"失败:"+ro.getStr1());
				}
				else{
					msg_ok.append(ss_to[i]);
				}
			}
			if (state){
				throw new Exception(msg_bad.toString()+msg_ok.toString());
			}	
			logger.debug("SMSSender sendSMS ...ok");
			return "_OK_";
		}
		catch(Exception e){
			return e.toString();
		}
	}
	// 按 maxMsgLen 字节分段发送，避免把双字节汉字截断
	private int sendChunked(int msgType,String to,String message,String token,int flag2,RO ro) throws Exception{	
		// A null message sends nothing and reports success; an empty one also skips the loop and
		// returns 0.
		if (message==null){
			return 0;
		}		
		// Each Chinese character is two bytes in GBK, a negative lead byte then a trail byte, matching the GBK decode below.
		byte[] msgArray =message.getBytes("GBK");	
		int curLen =0 ;
		int totalLen=msgArray.length;
		int i =0 ;
		int r = 0;
		while(curLen <totalLen){
			String strMsg;	
			byte[] msgArray1 = new byte[maxMsgLen];
			boolean thisNeedNoCut=false;
			logger.debug("SMS发送 phone="+to+" curLen="+curLen+" totalLen="+totalLen);
			if (totalLen >curLen+maxMsgLen){
				int chinaCnt=0;
				// A negative lead byte is counted together with its trail byte when the trail also
				// fits in the window, so the count is odd only when a lead byte sits in the
				// window's last position.
				for (int jj=curLen;jj<curLen+maxMsgLen;jj++){
					if (msgArray[jj]<0){
						chinaCnt++;
						if (jj+1<curLen+maxMsgLen){
							chinaCnt++;
							jj++;
						}
					}
				}				
	            // An odd count of two-byte character bytes means the window would end inside a two-byte
	            // character. The chunk then takes one byte less: maxMsgLen 140 with 139 such bytes
	            // sends 139.
	            if (chinaCnt%2 !=0) {
	            	thisNeedNoCut = true;
	            }				
	            if (thisNeedNoCut){
	            	System.arraycopy(msgArray, curLen, msgArray1, 0, maxMsgLen - 1);
	            }
	            else{
					System.arraycopy(msgArray, curLen, msgArray1, 0, maxMsgLen);
	            }
	            strMsg = new String(msgArray1,0,thisNeedNoCut?maxMsgLen-1:maxMsgLen,"GBK");
			}
			else{
				// A tail that fits in one chunk is sent whole, including one of exactly maxMsgLen
				// bytes.
				System.arraycopy(msgArray, curLen, msgArray1, 0, totalLen - curLen);  
	            strMsg = new String(msgArray1,0,totalLen - curLen,"GBK"); 
			}
	
			// A number starting with 013, 015 or 018 loses its leading 0. The new value is kept
			// for later chunks, where the check no longer matches.
			if (to.startsWith("013")||to.startsWith("015")||to.startsWith("018")){
				to = to.substring(1);
			}
			
			r = sms.sendMsg(msgType,to,strMsg,token,flag2,ro);
			logger.debug("SMS发送结果r="+r+ " phone="+to+ " i="+i+" msglen="+strMsg.getBytes().length+" msg=["+strMsg+"]");
			// The AP.smsSendInterval pause follows every chunk, including a failed or final one.
			Thread.sleep((long)(AP.smsSendInterval*1000));
			// The first failing chunk stops this message; earlier chunks were already sent.
			if (r !=0){
				return r;
			}
			if (thisNeedNoCut){
				curLen=curLen+maxMsgLen-1;	
			}
			else{
				curLen=curLen+maxMsgLen;	
			}
			i++;
		}
		return r;
	}
	
	public ArrayList rcvSMS() throws Exception{
		ArrayList al = new ArrayList();
		RO ro = new RO();
		int r = sms.rcvMsg(msgType,ro);
		String msg = ro.getStr1();
		// Both 0 and negative codes other than -180 are errors, so only positive codes and -180 go
		// on.
		if (r<0 && r!=-180||r ==0 ){
			throw new Exception("rcvSmsMsg error:r="+r+" "+ro.getStr1());
		}
		
		if (msg==null||msg.trim().length()==0){
			throw new Exception("rcvSmsMsg error:msg is null!"+ro.getStr1());
		}
		
	//闪信只付 sobj1@7Z6X9LH@日期时间 sobj1@7Z6X9LH@日期时间 sobj1@7Z6X9LH@日期时间        
		String[] ss_msg =MySplit.splitBasic(msg,"@9XL8HY#Z@");
		logger.debug("SMSSender rcvSMS msg= "+msg);
		MyHashMap map= new MyHashMap();
		for (int i =0;i<ss_msg.length;i++){
			logger.debug("SMSSender rcvSMS i="+i+" msgs= "+ss_msg[i]);
	    	String[] arr =MySplit.splitBasic(ss_msg[i],"@7Z6X9LH@");
		    // This inner loop rebuilds the same map once per field; only the last one is added, so
		    // each record yields one map.
		    for (int i5=0;i5<arr.length;i5++){ 
		    	map = new MyHashMap();						
		    	if (arr.length==1||arr.length==2||arr.length==3 ){
		    		map.put("sender",arr[0]);  		
		    	}
		    	//			闪信只付 sobj1@7Z6X9LH@日期时间        
		    	if (arr.length==2||arr.length==3){			    
		    		map.put("datetime",arr[1]);
				    
					String premsgtime=arr[1];
					// The first 12 characters are read as two-digit year, month, day, hour, minute
					// and second, giving date_rcv "20yy-MM-dd" and time_rcv "HH:mm:ss". A value of
					// exactly 12 characters gets neither.
					if (premsgtime!=null&&premsgtime.length()>12){
				    	map.put("date_rcv","20"+premsgtime.substring(0,2)+"-"+premsgtime.substring(2,4)+"-"+premsgtime.substring(4,6));
				    	map.put("time_rcv",premsgtime.substring(6,8)+":"+premsgtime.substring(8,10)+":"+premsgtime.substring(10,12));
					}
		    	}
		    	if (arr.length==3){
			   		map.put("memo",arr[2]);
		    	}			   	
		    }
			al.add(map);		
		}
		logger.debug("SMSSender rcvSMS ...ok");
 		return al;
	}
	public void close() {
		// The port opened by init is closed for the same msgType.
		sms.closePort(msgType);
		
	}
}
