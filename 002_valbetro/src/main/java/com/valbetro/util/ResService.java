/*
 * Answers resource queries chosen by the request_type value read from the request at construction:
 * JVM heap figures, memory and CPU figures from a CWinUtil, or a list of drive information.
 * execute matches the type case-insensitively and calls one probe. The probe sets rcode 0 on the
 * single response held by the instance and adds its results as parameters. Repeated probe calls
 * return that same object, so parameters from earlier calls remain.
 */
package com.valbetro.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ResService {
	CRequest request;
	CResponse response = new CResponse(-1);
	int count;
	String requestType=null;
	static Logger logger =Logger.getLogger(ResService.class.getName());
	public ResService(CRequest request){
		this.request=request;
		requestType = (String)request.getParameter("request_type");
		logger.debug("ResService:request_type="+requestType);
	}
	public void setRequestType(String requestType){
		this.requestType=requestType;
	}
	/**
	 * A null or unknown type throws; setRequestType can replace the type read from the request
	 * before this is called.
	 */
	public CResponse execute()throws Exception{
		if(requestType!=null&&requestType.equalsIgnoreCase("getJVM")){
			return getJVM();
		}else if(requestType!=null&&requestType.equalsIgnoreCase("getMemCPU")){
				return getMemCPU();
		}else if(requestType!=null&&requestType.equalsIgnoreCase("getAllDriveInfo")){
			return getAllDriveInfo();
	     }else{
			throw new Exception("invalid resource request_type="+requestType);
		  }
	}
	/**
	 * 当前可调用的JVM最大内存（M）：
		当前已调用的JVM内存（M）：
     	当前可调用的剩余JVM内存（M）：	
	 */
	public CResponse getJVM()throws Exception{
	
		response.setRCode(0);
	
		Runtime runtime = Runtime.getRuntime();
		long totalMem = runtime.totalMemory();
		long maxMem = runtime.maxMemory();//Maximum amount of memory the JVM will attempt to use
		
		long freeMem = runtime.freeMemory();
		// Each figure is truncated to whole megabytes before usedMem is derived, so a total of
		// 10.9 MB and free memory of 3.2 MB give 10, 3 and a used value of 7.
		totalMem=totalMem/(1024*1024);
		maxMem=maxMem/(1024*1024);
		freeMem=freeMem/(1024*1024);
		long usedMem = totalMem-freeMem;
		response.setParameter("totalJMemory", String.valueOf(totalMem));
		response.setParameter("maxJMemory", String.valueOf(maxMem));
		response.setParameter("freeJMemory", String.valueOf(freeMem));
		response.setParameter("usedJMemory", String.valueOf(usedMem));
		return response;
	}
	
	/**
	 * windows only
	 */
	public CResponse getMemCPU()throws Exception{
		response.setRCode(0);
		
		CWinUtil sys =f.a();
		RO ro = new RO();
		sys.getMemCPU(ro);
		
		response.setParameter("cpUsage",String.valueOf(ro.i1));
		response.setParameter("totalMemory",String.valueOf(ro.l1));
		response.setParameter("freeMemory",String.valueOf(ro.l2));
		// usedMemory is computed here as the reported total minus the reported free value, not
		// read from sys.
		response.setParameter("usedMemory",String.valueOf(ro.l1-ro.l2));
		return response;
	}
	
	public CResponse getAllDriveInfo()throws Exception{
		response.setRCode(0);
		DriveInfo driveInfo=new DriveInfo();
		ArrayList allInfo= driveInfo.getDriveInfo();
		response.setParameter("allDriveInfo", allInfo);
		return response;
	}

}
