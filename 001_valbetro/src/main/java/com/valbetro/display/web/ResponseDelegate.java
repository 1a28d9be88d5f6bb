package com.valbetro.display.web;

/**
 * Passes every request unchanged to the one NetmapHandler each instance holds.
 */
public class ResponseDelegate implements VAction{
	NetmapHandler processor = new NetmapHandler();
	
	public ResponseDelegate(){
		
	}

	public int execute(VRequestContext context, VResponse response)
			throws Exception {
	return processor.execute(context,response);	
	}

}
