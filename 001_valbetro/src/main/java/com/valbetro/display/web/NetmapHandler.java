package com.valbetro.display.web;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.SimpleNodeIterator;

public class NetmapHandler implements VBizExecuterI {

    String voId=null;
    static Logger log=Logger.getLogger((NetmapHandler.class).getName());
    public  int execute(VRequest vrc,VResponse resp)throws Exception{
    	try{
    		Object ret=null;
    		String sLog=vrc.getParameter("_log_");
			if(sLog!=null && sLog.equals("0"))
				log.setLevel(Level.INFO);
			else
				log.setLevel(Level.DEBUG);	
    	
    		voId=vrc.req.getParameter("vo_id");
    		if(voId==null)throw new Exception("vo_id is null!");
    		if(voId.equals("buildNetmap"))
    			buildNetmap(vrc,resp);
    		else if(voId.equals("fetchNCR"))
    			fetchNcr(vrc,resp);
    		else if(voId.equals("updateNCR"))
    			updateNcr(vrc,resp);
    		else throw new Exception("vo_id is invalid!");
    		return 0;
    	}catch(Exception e){
    		resp.setRCode(-1);
    		resp.setmsg(e.toString());
    		return -1;
    	}
			
    }
   
    public void buildNetmap(VRequest vrc,VResponse resp)throws Exception{
    	 log.debug("here buildNetmap");
    	 resp.setRCode(0);
    	 ArrayList list_master = new ArrayList();
    	 ArrayList rs = new ArrayList();
    	 MyHashMap map=new MyHashMap();    
    	 
    	 String charset=vrc.getParameter("charset");
    	 if(charset==null)charset="utf-8";
    	 
    	 String url=vrc.getParameter("domain");
    	 if(url!=null && url.indexOf("http://")==-1 && url.indexOf("https://")==-1){      
    		  
    		 String ss="http://"+url;
    		 String domain=UrlSuffixes.extractDomain(url);
    		 
    		NetmapServerThread ct = (NetmapServerThread)VBeanManager.getServerByName("NetmapServerThread");
    		NetmapRequest cr;   
    		cr=new NetmapRequest();       	
    		cr.charset=charset;
    		cr.domain=domain;
    		cr.dt_submit=DateHelper.getCurDate();
    		cr.tm_submit=DateHelper.getCurTime();
    		cr.ltm_submit=System.currentTimeMillis();
    		cr.id_nm=DateHelper.getCurDateLongestString()+"_"+IdSequence.nextId(); 
    		cr.url=ss;
    		String ip=vrc.req.getRemoteAddr();
    		String url2=vrc.req.getHeader("referer");
    		log.debug("ip="+ip+" refer="+url2); 
    		cr.ip=ip;
    		try{
    		ct.addCR(cr);    		
    		}catch(Exception e){
    			resp.setData("id_nm",cr.id_nm);
    			throw e;
    		}
    		resp.setData("id_nm",cr.id_nm);
    		resp.setData("CR",cr);
    		resp.setmsg("OK");  
    	 }else
    		 throw new Exception("Invalid http  url:"+url);
    	      	 
    } 
    public void fetchNcr(VRequest vrc,VResponse resp)throws Exception{
    	 log.debug("here fetchNCR");
    	 resp.setRCode(0);
    	 ArrayList list_master = new ArrayList();
    	 ArrayList rs = new ArrayList();
    	 MyHashMap map=new MyHashMap();    	   	
    	 
    	 String pid=vrc.getParameter("pid");
    	 if(pid==null)throw new Exception("pid is null");    	   
    	 
    	NetmapServerThread ct = (NetmapServerThread)VBeanManager.getServerByName("NetmapServerThread");
    	NetmapRequest cr=ct.fetchRequest(pid);
    	if(cr==null)
    		map.put("r", "-1");
    	else{
    		map.put("r", "0");
    		map.put("url",cr.url);
    		map.put("charset",cr.charset);
    		map.put("domain",cr.domain);
    		map.put("id_nm",cr.id_nm);
    		map.put("dt_submit",cr.dt_submit);
    		map.put("tm_submit",cr.tm_submit);
    		map.put("ltm_submit",""+cr.ltm_submit);    		
    	}
    	rs.add(map);
    	list_master.add(rs);    	
		resp.setData("ArrayList",list_master); 
		resp.setmsg("OK");
    }
    public void updateNcr(VRequest vrc,VResponse resp)throws Exception{
    	
    	int count = 0;
    	
        //生成一个SmartUpload对象
        SmartUpload mySmartUpload = new SmartUpload();

        //通过SmartUpload对象下的initialize（）方法，执行文件上载初始化的工作
        mySmartUpload.initialize(vrc.servletConfig,vrc.req, vrc.res);

        //通过SmartUpload对象的setMaxFileSize（）方法，设置单个上载文件的最大尺寸
        mySmartUpload.setMaxFileSize(40000000);

        //通过SmartUpload对象下的upload()方法，执行文件上载操作
        mySmartUpload.upload();


        //得到用户上载的文件，并实施保存操作
        String sFileName="";
        File myFile = mySmartUpload.getFiles().getFile(0);
        sFileName=myFile.getFileName();
        log.debug("file name="+sFileName+"  "+myFile.getSize()); 

        //判断用户是否选择了文件
        if (myFile.getSize() == 0) {
         throw new Exception("file "+sFileName+" size=0");
        }
        String path=SysPara.baseRealParentPath + "WebRoot/download/";
        String tmpfile=path+sFileName;
        java.io.File baseDir=new java.io.File(path).getCanonicalFile();
        java.io.File target=new java.io.File(baseDir,sFileName).getCanonicalFile();
        if(!baseDir.equals(target.getParentFile())){
         throw new Exception("file "+sFileName+" invalid name");
        }
        if((new java.io.File(tmpfile)).exists())
        	ComUtil.delFile(tmpfile);
        //将文件保存到指定目录
        count = mySmartUpload.save(path);
        if (count != 1) {
         throw new Exception(" save file error count="+count);
        }
        log.debug("save path="+path+" tmpfile="+tmpfile);     
    	
    	
    	 String id_nm=vrc.getParameter("id_nm");
    	 String status=vrc.getParameter("status");
    	 String msg=vrc.getParameter("msg");
    	 String title=vrc.getParameter("seedtitle");  
    	 
    	 log.debug("here updateNCR");
    	 resp.setRCode(0);
    	 ArrayList list_master = new ArrayList();
    	 ArrayList rs = new ArrayList();
    	 MyHashMap map=new MyHashMap();    	   	
    	    	
    	NetmapServerThread ct = (NetmapServerThread)VBeanManager.getServerByName("NetmapServerThread");
    	ct.updateRequest(id_nm, new Integer(status),msg);
    	
    	rs.add(map);
    	list_master.add(rs);    	
		resp.setData("ArrayList",list_master); 
		resp.setmsg("OK");
    }    
    
    public String fetchUrlContent(String ssurl)throws Exception {
    	String resp="";
    	HttpClient client = new HttpClient(); 
        client.getHttpConnectionManager().getParams().setConnectionTimeout(15000);
        
        GetMethod getMethod = new GetMethod(ssurl);
        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
        new DefaultHttpMethodRetryHandler());

        try {
        int statusCode = client.executeMethod(getMethod);
        if (statusCode != HttpStatus.SC_OK) {
        	getMethod.releaseConnection() ;
        	log.error("GetMethod failed: " + getMethod.getStatusLine()); 
        	throw new Exception("GetMethod failed:"+getMethod.getStatusLine());
        }

        // 响应内容。
        resp = getMethod.getResponseBodyAsString();
        log.debug("GetMethod: resp="+resp);
        // 释放连接。
        getMethod.releaseConnection();

        } catch (Exception e) {
        	log.error("GetMethod failed: " + e);
        	getMethod.releaseConnection();
        	throw e;
        }

    	return resp;
    }
    private void searchNodes(NodeList nodeList,String key) {
      //得到节点列表：使用NodeList类,Returns an enumeration over all non-null nodes in this node list.elements是个枚举类型
      SimpleNodeIterator it = nodeList.elements();
      Node node;
      while (it.hasMoreNodes()) {
        node = it.nextNode();
        //得到儿节点：NodeList类，返回的是NodeList对象 
        NodeList nl = node.getChildren();
        String ss;
        if (nl==null) {
        	ss=node.getText();
        	log.debug("result="+ss);
        	if(ss.indexOf(key)!=-1){
        	}
        } else {
          searchNodes(nl,key);
        }
      }
    }

}
