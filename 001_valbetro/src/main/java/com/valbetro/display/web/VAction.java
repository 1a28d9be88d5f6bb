package com.valbetro.display.web;

/**
*服务集
*/
public interface VAction {
	/**
	 * @return 0表示成功，其他表示失败
	 */
	public int execute(VRequestContext vrc,VResponse resp)throws Exception;
}
