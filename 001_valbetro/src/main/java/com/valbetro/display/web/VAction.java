package com.valbetro.display.web;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

/**
*服务集
*/
public interface VAction {
	/**
	 * @return 0表示成功，其他表示失败
	 */
	public int execute(VRequest vrc,VResponse resp)throws Exception;
}
