/*
 * Polls the configured URL once per run, sending the app id and password, and hands each returned
 * row to a CallbackExecutor as its own request. start only logs, and stop does nothing.
 */
package com.valbetro.v.fetch.server;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.fetch.web.FetchConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class FetchProcessor {

	static Logger log = Logger.getLogger(FetchProcessor.class.getName());

	int fetchCount = 0;
	MyHttpPost httpPost = null;
	CallbackExecutor callbackExecutor = null;

	public FetchProcessor() throws Exception {
		httpPost = new MyHttpPost();
		callbackExecutor = new CallbackExecutor();
	}

	public void run() throws Exception {
		fetchData();
	}

	private void fetchData() throws Exception {
		CRequest request = new CRequest();
        request.setParameter("vo_id","fetchDataFromP");
        request.setParameter("_log_","0");
        request.setParameter("app_id",FetchConfig.appId);
        request.setParameter("app_pwd",FetchConfig.appPwd);
        
        String url = FetchConfig.url;

		// A non-zero rcode is logged, and the run ends without processing anything.
		CResponse response = httpPost.sendRequest(request, url);
			
		int rcode = response.getRCode();
		if( rcode != 0 ){
			log.error("fetchDataFromP error="+rcode+response.getmsg() );
			return ;
		}
		
		// The response is expected to be a list whose first element is the list of rows, each row
		// a MyHashMap. A null at either level ends the run quietly.
		ArrayList rows = (ArrayList)response.getParameter("ArrayList");
	
		if( rows==null ){
			return;
		}
		
		ArrayList fres = (ArrayList)rows.get(0);
		if( fres==null ){
			return;
		}
		
		// Every key of the row is copied into a fresh CRequest, and sendCallback then adds its own
		// parameters to it. An exception from sendCallback stops this loop and leaves the later
		// rows of this fetch unprocessed.
		for( int i=0;i<fres.size();i++){
			MyHashMap fields = (MyHashMap)fres.get(i);
            CRequest rcq = new CRequest();
            Set keys = fields.keySet();
    		for (Iterator it = keys.iterator(); it.hasNext();) {
    			String key = (String) it.next();
    			rcq.setParameter(key, fields.get2(key));
    		}
			callbackExecutor.sendCallback(rcq);
		}		
		
	}

	public void start() throws Exception {
		log.debug("start fetcher processor");
	}

	public void stop() throws Exception {
	}

}
