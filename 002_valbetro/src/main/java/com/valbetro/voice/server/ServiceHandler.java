package com.valbetro.voice.server;

import com.valbetro.v.web.VResponse;

/**
 *服务分发接口
 */
public interface ServiceHandler
{
	/**
	 *服务请求入口
	 *@return 返回VResponse包
	 *@exception java.lang.Exception Action分发错误,vo_id未定义则抛出异常.
	 */
    public VResponse execute() throws Exception;
}
