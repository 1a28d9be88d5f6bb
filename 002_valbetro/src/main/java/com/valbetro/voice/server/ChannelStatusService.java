/*
 * Answers a channel-status request by building an XML document with one chStatus element per
 * channel and returning it in a VResponse. The constructor reads vo_id from the request. execute()
 * accepts only the value getChStatus and throws for anything else, including null. Each channel
 * entry carries fixed status, number and memo values plus the current time.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChannelStatusService implements ServiceHandler{

	VRequest request;
	VResponse response = new VResponse(-1);
	int index;
	String voId = null;
	
	static Logger logger= Logger.getLogger(ChannelStatusService.class.getName());

	public ChannelStatusService(VRequest request) 
	{
		this.request = request;
		voId=request.getParameter("vo_id");
		logger.debug("AgentService vo_id="+voId);
	}
	


	public VResponse executeRequest(VRequest request) throws Exception 
	{
		return response;
	}


	public VResponse execute() throws Exception 
	{
		if(voId != null && voId.equals("getChStatus"))
		{
			return buildChannelStatus();
		}
		else
		{
			throw new Exception("invalid vo_id="+voId);
		}
	}
	
	public VResponse buildChannelStatus() throws Exception
	{
		response.setRCode(0);
		ArrayList cachedAgent = new ArrayList();
		ArrayList temp =  new ArrayList();
		MyHashMap agentMap = new MyHashMap();

		StringBuffer buf = new StringBuffer();
		int maxChannel = 16;
		// The test i++<l increments before the body runs, so i takes the values 1 through 16
		// inside the loop, giving channel numbers 1..16 rather than 0..15.
		for(int i=0,l=maxChannel;i++<l;)
		{
			buf.append("<chStatus>");
            buf.append("<ch>");buf.append(String.valueOf(i));buf.append("</ch>");
            buf.append("<status>");buf.append("idle");buf.append("</status>");
            buf.append("<number>");buf.append("1223");buf.append("</number>");
            buf.append("<time>");buf.append(new Date().toString());buf.append("</time>");
            buf.append("<memo>");buf.append("memo1");buf.append("</memo>");
			buf.append("</chStatus>");
		}
		long tick = System.currentTimeMillis();
		String xml = "<?xml version=\"1.0\"?><result generated=\"" + tick + "\"" + " vo_id=\"" + voId + "\"" + ">" + buf.toString() + "</result>";
		logger.debug(xml);
		response.setRCode(0);
		response.setmsg(xml);
		return  response;
	}
	
	

}
