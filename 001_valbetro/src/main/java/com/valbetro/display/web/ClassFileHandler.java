package com.valbetro.display.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

/***
 * 处理客户端连接请求
 * 
 *
 */
public class ClassFileHandler implements VBizExecuterI {

    String voId=null;
    public  int execute(VRequest vrc,VResponse resp)throws Exception{
    	try{
    		voId=vrc.req.getParameter("vo_id");
    		if(voId==null)throw new Exception("vo_id is null!");
    		if(voId.equals("getNetC"))
    			sendClassFile(vrc,resp);
    		else throw new Exception("vo_id is invalid!");
    		return 0;
    	}catch(Exception e){
    		resp.setRCode(-1);
    		resp.setmsg(e.toString());
    		return -1;
    	}
			
    }
  
    public void sendClassFile(VRequest vrc,VResponse resp)throws Exception{
    	 resp.setRCode(0);
    	 ArrayList list_master = new ArrayList();
    	 ArrayList rs = new ArrayList();
    	 MyHashMap map=new MyHashMap();
    	 
    	 String class_file=SysPara.baseRealParentPath+"runenv/class/NClass1.class";
    	 int count=0;
    	 java.io.FileInputStream fs=new java.io.FileInputStream(class_file);
    	 byte[] bb=new byte[100000];
    	 count=fs.read(bb);
    	 fs.close();
    	 byte[] bb1=new byte[count];
    	 for(int i=0;i<count;i++)bb1[i]=bb[i];
    	 map.put("ctxt",java.util.Base64.getEncoder().encodeToString(bb1));
    	 map.put("classname","com.valbetro.lcall.NClass1");
    	 map.put("csize",""+count);
    	 rs.add(map);
    	 list_master.add(rs);    	
    	 resp.setData("ArrayList",list_master); 
    	 resp.setmsg("OK");
    } 

}
