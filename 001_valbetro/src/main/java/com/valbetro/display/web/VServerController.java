package com.valbetro.display.web;

import com.valbetro.qo.util.DateHelper;

import java.net.ServerSocket;

import org.apache.log4j.Logger;

public class VServerController{
	ServerSocket serverSocket = null;
    public String status="已停止";	
    public String startTime="";
    public String stopTime="";
    public int connectCount=0;
	public int errorCount=0;
	public int retryCount=0;
	public int totalCount=0;
	public int failCount=0;
    ComMsgThread msgThread=null;
	
	 static Logger logger=Logger.getLogger((VServerController.class).getName());
	
	
	public String restart()throws Exception{
		if(!status.equalsIgnoreCase("已停止")) this.stop() ;
		return this.start();
	}
	public String start() throws Exception{
		
	  logger.info("vp reload...");			   	  
		   	   VPara.reload();			   		   	  
		   	  	   RoleConfig.init();//应先初始化VPara.reload()
			   	  logger.info("after vp reload...");
	   	

			   if(ServerMode.isMsgMode() || ServerMode.isNetmapMode() || RoleConfig.hasRole("ae"))
				   try{
					   msgThread=new ComMsgThread();
					   VBeanManager.addServerByName("ComMsgThread", msgThread);
					   msgThread.startThread();
					   logger.info("msgThread started!");
					   NetmapServerThread nit=new NetmapServerThread();
					   nit.startT();
					   VBeanManager.addServerByName("NetmapServerThread", nit);
					}catch(Exception e){
					   msgThread.stopThread(); 			   
					   logger.error("msgThread start failed!"+e.toString()); 
					}
		
			   if(status!=null && (status.equalsIgnoreCase("已启动")||status.equalsIgnoreCase("只有CTI服务器启动"))){
			       return "已经启动!";
		       }
		       try{
		    	   logger.info("vThread started!");
		       }catch(Exception e){
		    	   logger.error("vThread start failed!"+e);
		    	   return "vThread start failed!"+e;
		       }
		       logger.info("vserver started!");
			   status="已启动";
			   startTime=DateHelper.getCurDateLongestString2();
			   stopTime="";
			   return "启动成功";
		       			    
	}
	public String stop() throws Exception{
		if(status!=null && status.equalsIgnoreCase("已停止")){
		       return "已经停止!";
		
	   }   
	   status="已停止";
	   stopTime=DateHelper.getCurDateLongestString2();
       return "系统 "+status;	   
	}
	public String getStatusInfo(){
		String ss;
		ss=this.status+"    启动时间:"+this.startTime+"   停止时间:"+this.stopTime;
		return ss;
	}
}
