/*
 * Runs the pre, main and post executors named in the request's qc configuration in that order,
 * stopping at the first that returns nonzero. A DCW connection is set up with mct before any
 * executor runs. It is finished with ct and remct when every step returns 0. A nonzero result, an
 * exception or an error ends it with rt and relct instead, and exceptions and errors are then
 * rethrown.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.DCW;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;

import org.apache.log4j.Logger;

/**
*runs the configured pre, main and post executors on one database connection
*/
public class TransactionHandler implements ServiceHandler{
	VRequest request ; 
	String voId=null;
	static Logger log = Logger.getLogger(TransactionHandler.class.getName());
	VServerI server = VBeanManager.getVServer();
	String executorClass = null;
	String preExecutorClass = null;
	String postExecutorClass = null;
	BeanManager beanManager = new BeanManager();
	static ClassLoader loader = Thread.currentThread().getContextClassLoader();

	public TransactionHandler(VRequest _request) { 
		request = _request;
		voId = request.getParameter("vo_id");
	}

	public VResponse execute() throws Exception{
		int ret = 0;
		VResponse response = new VResponse(-1);
		response.setRCode(0);				

		if (request.qc == null)
			throw new Exception("req.qc is null! vo_id=" + voId);
		executorClass = request.qc.getValue("executor");
		preExecutorClass = request.qc.getValue("preExecutor");
		postExecutorClass = request.qc.getValue("postExecutor");
				
		// Transactions stay on unless the disableTransaction setting is true, and this flag is
		// passed to mct.
		boolean needTransaction = true;			
		if(SysPara.getBoolConfig("disableTransaction")){
			needTransaction = false;		
		}		
		//allocate a connection:			
		DCW connection = beanManager.getDCW();
		connection.mct(request.getDbId(), needTransaction);
		try {
		// Executors reach the connection through the _connection_ data entry.
		request.setData("_connection_", connection.gc());
				
		// A blank or missing class name skips the step and leaves ret unchanged. Each step creates
		// a new instance through the loader captured when this class was loaded.
		if(preExecutorClass!=null&&preExecutorClass.trim().length()>0){
			VBizExecuterI executor = (VBizExecuterI)(loader.loadClass(preExecutorClass)).newInstance();
			ret = executor.execute(request, response);
		}
		// Example: pre returns 0 and main returns 3, so post is skipped, rt and relct run, and the
		// response is returned as the executors left it.
		if(ret!=0){
			connection.rt();
			connection.relct();
			return response;
		}
				
		if(executorClass!=null&&executorClass.trim().length()>0){
			VBizExecuterI executor = (VBizExecuterI)(loader.loadClass(executorClass)).newInstance();
			ret = executor.execute(request, response);
		}
		if(ret!=0){
			connection.rt();
			connection.relct();
			return response;
		}

		if(postExecutorClass!=null&&postExecutorClass.trim().length()>0){
			VBizExecuterI executor = (VBizExecuterI)(loader.loadClass(postExecutorClass)).newInstance();
			ret = executor.execute(request, response);
		}
		if(ret!=0){
			connection.rt();	
			connection.relct();
		}else{
			connection.ct();
			connection.remct();
		}	
		return response;
		} catch (Exception | Error e) {
			connection.rt();
			connection.relct();
			throw e;
		}
	}
}
