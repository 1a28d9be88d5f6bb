/*
 * Implements VBizExecuterI by passing every request and response to one NetmapHandler and
 * returning its int result unchanged.
 */
package com.valbetro.display.web;

import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class ResponseDelegate implements VBizExecuterI{
	NetmapHandler processor = new NetmapHandler();
	
	public ResponseDelegate(){
		
	}

	public int execute(VRequest context, VResponse response)
			throws Exception {
	return processor.execute(context,response);	
	}

}
