/*
 * Test service that, for vo_id broadCast, returns a VResponse with result code 0 and a fixed
 * success message; any other vo_id, including null, makes execute() throw.
 */
package com.valbetro.voice.server;

import com.valbetro.display.web.SimpleResponse;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

/**
 *测试服务Action
 */
public class TestService implements ServiceHandler
{
    VRequest request;

    VResponse response = new VResponse(-1);

    int count;

    String voId = null;

    static Logger logger = Logger.getLogger(TestService.class.getName()); 
    /**
     *测试服务器构造函数
     *@param request 请求包XML解析器
     */
    public TestService(VRequest request)
    {
    	this.request=request;
        voId=request.getParameter("vo_id");
        logger.debug("vo_id="+voId);
    }

    /**
     * Returns the shared response object as it is, without looking at the argument.
     */
    public VResponse execute(VRequest request) throws Exception
    {
    	return response;
    }

    /**
     *测试服务请求入口
     *如果vo_id = broadCast则运行broadCast()函数
     *@exception java.lang.Exception Action分发错误,vo_id未定义则抛出异常.
     */
    public VResponse execute() throws Exception 
    {
        //get vo_id and invoke corresponding appropriate method 
    	if(voId != null && voId.equals("broadCast"))
		{
            return broadCast(); 
		}
    	else
		{
    		throw new Exception("invalid vo_id="+voId);
		}
    }

    /**
     * broadCast
     * 未实现,直接返回成功响应
     *@return 返回VResponse包
     *@exception java.lang.Exception 
     */
    public  VResponse broadCast() throws Exception
    {
    	SimpleResponse sr=new SimpleResponse(0,"this is a push response!");
    	VBeanManager vbm=new VBeanManager();
    	// The response is the same instance created with the service, so repeated calls on one
    	// service modify and return one object.
    	response.setRCode(0);
    	response.setmsg("Done successfully!");
        return response;
    }
}
