/*
 * Fetches a serial number from the remote service at VP.vurl and stores it in VP.ser_no. init
 * fetches only while the loaded flag is 0, reload clears the flag and fetches again, and reset
 * only clears it so the next init refetches. loadSerNo is synchronized and rechecks the flag, so
 * concurrent first calls send one request. It runs only when LicenseInfo.isNotInitial() holds, and
 * any failure is logged and leaves loaded at 0 so a later call retries.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SerNoManager {
	static int loaded=0;
	static String serNo="0";
 	static Logger log;


	static {
		log = Logger.getLogger ( SerNoManager.class.getName() ) ;
	}

	public SerNoManager() throws Exception {
	}
	public static void reset() throws Exception {
		loaded = 0 ;
	}

	public static void reload() throws Exception {
		loaded = 0 ;
		loadSerNo();
	}
	public static void init() throws Exception {
		if ( loaded == 0 ){
		loadSerNo();
		}
	}
	synchronized private static void loadSerNo() throws Exception{
		if ( loaded != 0 ){
			return ;
		}

		if ( loaded == 0 && LicenseInfo.isNotInitial() ){
			try{
			  if ( VP.lang == 0){
    				log.debug ( "流水号管理，开始获取.." );
    			}
    			else{
    			log.debug("SerNoManager b4 send " + VP.vurl );
  			 }

			 CRequest vr = new CRequest () ;
			 ArrayList al = null ;
			 vr.setParameter ( "vo_id", "getSerNo" ) ;
			 vr.setParameter ( "_log_", "0" ) ;
			 vr.setParameter ( "_operlog_", "0" ) ;
			 vr.setParameter ( "_secs_", VP.secs ) ;
			 vr.setParameter ( "vtype", "BPara" ) ;
			 vr.setParameter ( "repType", "ackjsp" ) ;
			 vr.setParameter ( "ackjsp", "/jsp/WriteXMLVResponse.jsp" ) ;
			 MyHttpPost myhttp = new MyHttpPost () ;
			 CResponse vres = myhttp.sendRequest ( vr, VP.vurl ) ;
			 al = (ArrayList)((ArrayList)vres.getParameter ( "ArrayList" )).get(0);

			 if ( al == null )
			 {
				throw new Exception ( "getSerNo error: al==null" );
			 }
			 MyHashMap out = null ;
			 for ( int i = 0; i < al.size(); i++ )
			 {
				out = (MyHashMap)al.get(i);
				String sno=out.get2("ser_no");
				// An empty or "0" ser_no in any row aborts the load; otherwise the last row's
				// value wins.
				if(sno.trim().length()==0||sno.equals("0")){
					throw new Exception ( "getSerNo error: ser_no==null" );
				}
			  	serNo=sno;
			  }
			 if ( VP.lang == 0){
				 log.debug ( "流水号管理，获取到流水号 "+serNo );
			 }
 			 else{
			 log.debug("v2 " + "SerNoManager get ser_no=" + serNo +" OK!");
			}
			 // Long.valueOf throws on a non-numeric value, which lands in the catch with loaded
			 // still 0.
			 VP.ser_no = Long.valueOf(serNo).longValue() ;
			 loaded=1;
		  }
		  catch ( Exception e )
		  {
			  if ( VP.lang == 0){
				  log.debug ( "流水号管理，获取失败 "+e );
   			  }
      			else{
			  log.debug("SerNoManager reload error!" + e );
      			}
		  }
		}
	}
}
