/*
 * Keeps two static lookup tables for short dial numbers and resolves a short number to a full
 * phone for an operator. loadPhones fills them from the local shortphone table when
 * LicenseInfo.isInitial() holds, or from the remote service at VP.vurl when isNotInitial() holds.
 * Rows whose id_oper is 1000 go to defaultPhones, and the others go to a per-operator map inside
 * operatorPhones. Each load builds fresh maps and then swaps them into the volatile fields, and
 * the loaded flag makes later loadPhones calls return at once. The lookup methods call loadPhones
 * first, so the first lookup triggers loading.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ShortPhoneManager  {
	
	/**
	 * Operator id to a map of short number to phone; replaced as a whole on each load, and null
	 * until one runs.
	 */
	static volatile HashMap operatorPhones=null ;
	static volatile HashMap defaultPhones=null ;
	/**
	 * 0 until a load succeeds; a failed remote load leaves it 0 so the next call retries.
	 */
	static int loaded=0;
	static Logger log;
	private static Class loggerClass;


    static {
    	if ( loggerClass == null) {
	      try {
	        loggerClass = Class.forName ( "com.valbetro.voice.common.ShortPhoneManager" ) ;
	      } catch ( ClassNotFoundException e ) {
	        throw new NoClassDefFoundError ( e.getMessage() ) ;
	      }
    	}

    	log = Logger.getLogger ( loggerClass.getName() ) ;
    }

	public ShortPhoneManager() throws Exception {
	}
	
	/**
	 * Unlike init and getDBOper, errors from the reload are logged here and not thrown.
	 */
	public static void Reload() throws Exception {
		try
		{
			loaded = 0;
			loadPhones();
		}
		catch ( Exception e )
		{
			log.error("shortPhone reload error " + e );

		}
	}
	
	public static void init() throws Exception {
		if ( loaded == 0 ){
			loadPhones();
		}
	}
	/**
	 * Returns the shared map itself, which is null if no load has yet assigned it.
	 */
	public static HashMap getDBOper() throws Exception {
		if ( loaded == 0 ){
			loadPhones();
		}
		return operatorPhones;
	}
	
	/**
	 * Synchronized with a recheck of loaded, so concurrent first callers run the load once.
	 */
	synchronized private static void loadPhones() throws Exception {
		if ( loaded != 0 ){
			return ;
		}
		if ( loaded == 0 && LicenseInfo.isInitial() ){
			log.debug("ShortPhonemanager b4 v inited=" + loaded + " " + LicenseInfo.isInitial());
		  QueryService queryService = new QueryService ();
		  HashMap params = null ;
		  QueryRequestI queryRequest = new QueryRequestLocal ( "qo_fastsql" ) ;
		  queryRequest.setParameter ( "_statement_", "select * from shortphone  where id_type=0") ;
	      ArrayList mainal = null ;
	      mainal = queryService.getMultipleRows ( queryRequest ) ;
		  if ( mainal == null )
		  {
			throw new Exception ( "getshortPhone error: mainal==null" );
		  }
		  ArrayList al = (ArrayList)mainal.get ( 0 ) ;
	
		  if ( al == null )
		  {
				throw new Exception ( "getshortPhone error: al==null" );
			}
	
		  MyHashMap mixrow = null ;
  		  ArrayList out = al ;
		  // Locals shadow the static fields, so the new maps stay private until they are fully
		  // built.
		  HashMap operatorPhones=new HashMap();
		  HashMap defaultPhones=new HashMap();
		  HashMap phones=new HashMap();
		  for ( int i = 0; i < out.size() ; i++ )
		  {
				mixrow = (MyHashMap) out.get(i) ;
		  		String operator=mixrow.get2("id_oper");
		  		// operator 1000 holds the numbers shared by all operators
		  		if(operator.equals("1000")){
		  			defaultPhones.put(mixrow.get2("shortnum"), mixrow.get2("phone"));
		  		}
		  		else{
		  			// Rows (5,"8",p1) and (5,"9",p2) give operatorPhones {"5":{"8":p1,"9":p2}}; a
		  			// repeated short number for one operator keeps the later row.
		  			phones=(HashMap)operatorPhones.get(operator);
		  			if(phones==null){
		  				phones=new HashMap();
		  				operatorPhones.put(operator, phones);
		  			}
		  			phones.put(mixrow.get2("shortnum"), mixrow.get2("phone"));
		  		}
			}
		  // Assigning the finished maps to the volatile fields means each map a reader sees is
		  // complete.
		  ShortPhoneManager.operatorPhones=operatorPhones;
		  ShortPhoneManager.defaultPhones=defaultPhones;
		  log.debug ( "shortphoneHP inited! " );
		  loaded = 1 ;
		}
		
		else if ( loaded == 0 && LicenseInfo.isNotInitial() ){
			
			try
			{
				
				log.debug("ShortPhonemanager b4 send " + VP.vurl );
				CRequest vr = new CRequest () ;
				ArrayList al = null ;
				vr.setParameter ( "vo_id", "getShortPhone" ) ;
				vr.setParameter ( "_operlog_", "0" ) ;
				vr.setParameter ( "vtype", "BPara" ) ;
				vr.setParameter ( "repType", "ackjsp" ) ;
				vr.setParameter ( "ackjsp", "/jsp/WriteXMLVResponse.jsp" ) ;
				vr.setParameter ( "_secs_", VP.secs ) ;
				MyHttpPost myhttp = new MyHttpPost () ;
				CResponse vres = myhttp.sendRequest ( vr, VP.vurl ) ;
				al = (ArrayList)((ArrayList)vres.getParameter ( "ArrayList" )).get(0);

				if ( al == null )
				{
					throw new Exception ( "getShortPhone error: al==null" );
				}
				MyHashMap mixrow = null ;
		  		  ArrayList out = al ;
				  HashMap operatorPhones=new HashMap();
				  HashMap defaultPhones=new HashMap();
				  HashMap phones=new HashMap();
				  for ( int i = 0; i < out.size() ; i++ )
				  {
						mixrow = (MyHashMap) out.get(i) ;
				  		String operator=mixrow.get2("id_oper");
				  		if(operator.equals("1000")){
				  			defaultPhones.put(mixrow.get2("shortnum"), mixrow.get2("phone"));
				  		}
				  		else{
				  			phones=(HashMap)operatorPhones.get(operator);
				  			if(phones==null){
				  				phones=new HashMap();
				  				operatorPhones.put(operator, phones);
				  			}
				  			phones.put(mixrow.get2("shortnum"), mixrow.get2("phone"));
				  		}
					}
				  ShortPhoneManager.operatorPhones=operatorPhones;
				  ShortPhoneManager.defaultPhones=defaultPhones;
				  log.debug ( "v2 shortphoneHP inited! " );
				  loaded = 1 ;
				
			}
			  catch ( Exception e )
			  {
				//取不到，由系统自己配置一个
					log.debug ( "ShortPhonemanager reload error!" + e );
					// Readers then get empty tables and null results until a later call reloads
					// successfully.
					operatorPhones=new HashMap();
					defaultPhones=new HashMap();
			  }
		}
	}
	
	public static String getPhoneByOperOld(String operatorid, String shortNum){
		try{
			loadPhones();
			// A one-character short number is always read from the default table, whatever the
			// operator.
			if(shortNum.trim().length()==1){
				return  (String)defaultPhones.get(shortNum);
			}
			if(operatorid.equals("1000")){
				return  (String)defaultPhones.get(shortNum);
			}
			else{
				HashMap phones=(HashMap)operatorPhones.get(operatorid);
				if(phones==null)
					return null;
				else
					return (String)phones.get(shortNum);
			}
		}catch(Exception e){
			log.debug ( e );
			return null;
		}	
	}
	public static String getPhoneByOper(String operatorid, String shortNum){
	try{
		loadPhones();
		if(operatorid.equals("1000")){
			return  (String)defaultPhones.get(shortNum);
		}
		else{
			// Example: operator "5" maps {"8":p1} and the default table is {"8":d,"0":z};
			// ("5","8") gives p1, ("5","0") gives z, and ("7","8") gives d.
			HashMap phones=(HashMap)operatorPhones.get(operatorid);
			if(phones==null){
				return (String)defaultPhones.get(shortNum);
			}
			else{
				String phone=(String)phones.get(shortNum);
				if(phone!=null){
					return phone;
				}
				else{
					// when the operator has no entry for this number, return the default phone.
					return (String)defaultPhones.get(shortNum);
				}
			}
		}
	}catch(Exception e){
		// Any exception, such as a null argument or tables that are still null, yields null.
		log.debug ( e );
		return null;
	}	
}


}
