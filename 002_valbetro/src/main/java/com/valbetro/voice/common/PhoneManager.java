/*
 * Keeps a static in-memory cache of operator records and offers helpers that rewrite dialled
 * numbers using prefixes from VP. loadOpers fills six maps keyed by operator id, channel or phone.
 * It reads the rows either from a local query or over HTTP from VP.vurl, depending on LicenseInfo.
 * Nearly every lookup calls loadOpers first, which returns at once after a successful load.
 * needReload makes the next such call rebuild the cache, and Reload rebuilds it immediately. New
 * maps are built locally and only then assigned to the volatile fields, so readers see either the
 * old set or the new one, never a half-filled map.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.voice.server.AgentStatusList;
import com.valbetro.voice.server.ChannelState;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class PhoneManager {

    /**
     * Set to 0 by needReload, Reload, the initial value and any failed load, and to 1 only at the
     * end of a successful loadOpers; while it is 0 each lookup that calls loadOpers retries the
     * load.
     */
    static int loaded = 0;

    //key=oper value=MyHashMap
    static volatile HashMap agentsByOper = null;
    /**
     * Operator id to Integer channel number; a record whose ch is not numeric is stored as -1
     * rather than skipped.
     */
    static volatile HashMap chByOper = null;
    /**
     * Phone to Integer channel, taken from chByOper for the same operator; duplicate phones keep
     * the last row read.
     */
    static volatile HashMap remoteChByPhone = null;
    /**
     * Channel string (the raw ch value, not the parsed number) to the record's phone, which may be
     * null.
     */
    static volatile HashMap phoneByCh = null;
    /**
     * Channel string to Boolean; only a callout value of exactly 0 at load time stores false.
     */
    static volatile HashMap calloutAllowedByCh = null;
    /**
     * Keyed by each record's id_oper (not by skill), holding the list parsed from that record's
     * comma-separated opers field.
     */
    static volatile HashMap opersBySkill = null;
    static Logger log;
    static Class ownClass;
    static {
      
        // Resolves the class object once and caches it in ownClass, so the logger is created from
        // the class name; a ClassNotFoundException is rethrown as NoClassDefFoundError and class
        // initialisation fails.
        Class  c = ownClass;
        if (c == null) {
            try {
              
                c = Class.forName("com.valbetro.voice.common.PhoneManager");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
         
           ownClass = c;
          
        }
        log = Logger.getLogger(c.getName());

    }
    public PhoneManager() throws Exception {
    }

    /**
     * Only clears the flag; the actual rebuild happens lazily inside the next method that calls
     * loadOpers.
     */
    public static void needReload() throws Exception {
        loaded = 0;
    }

    /**
     * Clearing loaded first is what forces loadOpers past its early return, so the maps are
     * rebuilt now even if they were already loaded.
     */
    public static void Reload() throws Exception {
        loaded = 0;
        loadOpers();
    }

    /**
     * Loads only when nothing is cached; it never forces a refresh of an existing cache.
     */
    public static void init() throws Exception {
        if (loaded == 0) {
            loadOpers();
        }
    }

    /**
     * Returns the live operator map, keyed by id_oper with MyHashMap records; it is replaced, not
     * updated, on reload, so a caller keeps the old snapshot.
     */
    public static HashMap getDBOper() throws Exception {
        if (loaded == 0) {
            loadOpers();
        }
        return agentsByOper;
    }

    /**
     * Strips the local area code, marks remaining long-distance numbers with remotePrefix, then
     * may add dbRemovePrefix. With areaCode 021 and remotePrefix 9, input 02112345678 becomes
     * 12345678, while 075512345678 becomes 9075512345678. Numbers starting 00 are left without
     * remotePrefix.
     */
    public static String buildFullPhone(String phoneIn) throws Exception {

        String phone = phoneIn;
        log.debug("buildfullphone phoneIn="+phoneIn+" areaCode="+VP.areaCode+" remotePrefix="+VP.remotePrefix
       +" dbRemovePrefix="+VP.dbRemovePrefix+" dbRemovePhoneLen="+VP.dbRemovePhoneLen);
        if (phone.startsWith(VP.areaCode)) {
            phone = phone.substring(VP.areaCode.length());
        }
        if (phone.startsWith("0") && !phone.startsWith("00")) {
            phone = VP.remotePrefix + phone;
        }
        // The length test uses the original phoneIn, not the rewritten phone, so stripping the
        // area code cannot drop a number below dbRemovePhoneLen and lose the prefix.
        if (VP.dbRemovePrefix != null && VP.dbRemovePrefix.length() > 0 && phoneIn.length() > VP.dbRemovePhoneLen) {
            phone = VP.dbRemovePrefix + phone;
        }
log.debug("buildfullphone phone="+phone);
        return phone;
    }

    /**
     * Null returns null; a number that already starts with 0 or is shorter than four digits comes
     * back unchanged. Example with areaCode 021: 12345678 becomes 02112345678, while 13800000000
     * matches the 13 branch and becomes 013800000000.
     */
    public static String buildNetLinePhone(String phone) throws Exception {

        if (phone != null &&(phone.startsWith("13")||phone.startsWith("15")||phone.startsWith("18"))) {
            //手机号
            return "0" + phone;
        } else if (phone != null && !phone.startsWith("0")
                   && phone.length() >= 4) {
            //市话
            return VP.areaCode + phone;

        }
        return phone;

    }
    /**
     * Same steps as buildFullPhone, except the dbRemovePrefix length test uses the number after
     * area-code stripping and remotePrefix have been applied.
     */
    public static String buildFullPhoneOld(String phone) throws Exception {

        log.debug("buildfullphone phone=" + phone + " areaCode=" + VP.areaCode + " remotePrefix=" + VP.remotePrefix
                  + " dbRemovePrefix=" + VP.dbRemovePrefix
                  + " dbRemovePhoneLen=" + VP.dbRemovePhoneLen);
        if (phone.startsWith(VP.areaCode)) {
            phone = phone.substring(VP.areaCode.length());
        }
        if (phone.startsWith("0") && !phone.startsWith("00")) {
            phone = VP.remotePrefix + phone;
        }
        if (VP.dbRemovePrefix != null && VP.dbRemovePrefix.length() > 0 && phone.length() > VP.
            dbRemovePhoneLen) {
            phone = VP.dbRemovePrefix + phone;
        }
        log.debug("buildfullphone phone=" + phone);
        return phone;
    }

    /**
     * Only a 00 prefix is checked; the call is refused by throwing unless the
     * allowInternationalCall config is true, and any other number yields "ok".
     */
    public static String checkPhone(String phone) throws Exception {
        if (phone.startsWith("00") &&
            !VP.getBoolConfig("allowInternationalCall")) {
            throw new Exception("未开通国际长途" + phone);
        } else {
            return "ok";
        }

    }
 public static boolean isInnerPhone(String phone) throws Exception {

         // Order matters: a value that matches a remote operator id (id_type 1 or 4) is treated as
         // not inner before the prefix test. With an empty outPrefix every value counts as not
         // inner.
         if (phone == null) {
                 return false;

         } else {
                //是远程工位
                 if(isRemoteOper(phone)){
                    return false;
                }
                 if(VP.outPrefix.length()==0 ){
                     return false;
                 }
         if (phone.startsWith(VP.outPrefix) ) {
                 return false;
         } else {
                 return true;
         }
         }
 }
 /**
  * phone must be non-null because there is no null check. With an empty outPrefix every number
  * counts as outer. Otherwise the result is the plain startsWith test, the opposite of
  * isInnerPhone except for remote operator ids.
  */
 public static boolean isOuterPhone(String phone) throws Exception {


                 if(VP.outPrefix.length()==0 ){
                    return true;
                }
         if (phone.startsWith(VP.outPrefix) ) {
                 return true;
         } else {
                 return false;
         }
 }
 //去掉外线号码的前缀
 public static String getNetPhone(String phone) throws Exception {

         // Null becomes an empty string so callers can concatenate; only one leading outPrefix is
         // removed.
         if (phone == null) {
                 return "";

         } else {
                 if(VP.outPrefix.length()==0 ){
                     return phone;
                 }
         if (phone.startsWith(VP.outPrefix) ) {
                 return phone.substring(VP.outPrefix.length());
         } else {
                 return phone;
         }
         }
 }
  //去掉本地电话区号
        public static String removeLocalPrefixPhone(String phone) throws Exception {

                // Null yields an empty string; with an empty areaCode the number is returned as
                // is, because every string starts with the empty string.
                if (phone == null) {
                        return "";

                } else {
                        if(VP.areaCode.length()==0 ){
                            return phone;
                        }
                if (phone.startsWith(VP.areaCode) ) {
                        return phone.substring(VP.areaCode.length());
                } else {
                        return phone;
                }
                }
        }
     //是否带本地电话区号
    public static boolean isLocalPhone(String phone) throws Exception {

            // An empty areaCode is answered false explicitly, since startsWith("") would otherwise
            // make every number local.
            if (phone == null) {
                    return false;

            } else {
                    if(VP.areaCode.length()==0 ){
                        return false;
                    }
            if (phone.startsWith(VP.areaCode) ) {
                    return true;
            } else {
                    return false;
            }
            }
    }
        //去掉长途区号
        public static String removeRemotePrefixPhone(String phone) throws Exception {
                // Strips one leading remotePrefix; the empty-prefix guard keeps the number
                // untouched when none is configured.
                if (phone == null) {
                        return "";

                } else {
                        if(VP.remotePrefix.length()==0 ){
                            return phone;
                        }
                if (phone.startsWith(VP.remotePrefix) ) {
                        return phone.substring(VP.remotePrefix.length());
                } else {
                        return phone;
                }
                }
        }



        /**
         * The prefix is read from SysPara on each call, not from VP.outPrefix, which getNetPhone
         * and isOuterPhone use.
         */
        public static String addOutPrefix(String phone) throws Exception {
                if (phone == null) {
                        return "";

                } else {
                        String prefix=SysPara.getStringConfig("outPrefix");
                        return prefix+phone;
                }
        }
	/**check phone valid or not.
	*/
	public static boolean isValidPhone(String phone) {
		// Surrounding blanks are ignored by the check, but the caller still holds the untrimmed
		// value.
		if (phone == null)
			return false;
		return ComUtil.isNumber(phone.trim());
	}


	/**
	 * Blank input is never ignored; the lookup uses the untrimmed phone as an exact key, so a
	 * padded number will not match.
	 */
	public static boolean isIgnorePhone(String phone) throws  Exception {
		if (phone == null || phone.trim().length() == 0)
			return false;
	
		if (VP.ignorePhoneHP.containsKey(phone) )
			return true;
		return false;
	}

	//blackphone
	public static boolean isCalloutBlackPhone(String phone) throws  Exception {
		// Exact key lookup in VP.calloutBlackPhoneHP; unlike isIgnorePhone an empty string is
		// looked up rather than rejected.
		if (phone == null)
			return false;
	
		if (VP.calloutBlackPhoneHP.containsKey(phone) )
			return true;
		return false;
	}
	/**
	 * Same exact-key rule as the callout list, applied to VP.callinBlackPhoneHP.
	 */
	public static boolean isCallinBlackPhone(String phone) throws  Exception {
		if (phone == null)
			return false;
	
		if (VP.callinBlackPhoneHP.containsKey(phone) )
			return true;
		return false;
	}
	/**
	 * Synchronized with an early return, so concurrent callers wait and then reuse one load
	 * instead of querying twice. If neither LicenseInfo branch applies, nothing is loaded, and the
	 * fields stay null before the first load.
	 */
	private static synchronized void loadOpers() throws Exception {
		if (loaded!=0)
			return;
                // Local path: rows come from the dm_oper query filtered on id_valid 0, and only
                // the first result set (mainal.get(0)) is used. Exceptions here propagate, the old
                // maps stay in place and loaded stays 0.
                if(loaded==0 && LicenseInfo.isInitial() ){
                  
                    log.debug("Phonemanager b4 v inited="+loaded+" "+(LicenseInfo.isInitial() ));
                    QueryService  vservice = new QueryService();
		ArrayList al=null;
		ArrayList mainal=null;

                QueryRequestI qr= new QueryRequestLocal("dm_oper");
                qr.setParameter("id_valid","0");
              
               mainal=(ArrayList)vservice.getMultipleRows( qr);
		if (mainal==null)
			throw new Exception("getChByExt error: mainal==null");
		al=( ArrayList )mainal.get(0);
		if (al==null)
			throw new Exception("getChByExt error: al==null");
		
		MyHashMap dbh;
		ArrayList  allr=al;
		int size=allr.size();
		HashMap agentsByOper = new HashMap();
		HashMap chByOper= new HashMap();
		HashMap remoteChByPhone=new HashMap();
		HashMap phoneByCh = new HashMap();
		HashMap calloutAllowedByCh=new HashMap();
        HashMap opersBySkill=new HashMap(); 
		for (int i=0;i<size;i++){
			dbh=(MyHashMap)allr.get(i);
            String memo=(String)dbh.get2("memo");
            // memo holds semicolon-separated key=value pairs copied into the row itself. For
            // example, remote_login=true;callout=0 adds remote_login and callout entries that
            // ifAllowRemoteLogin and the callout checks later read. Parts without "=" or that do
            // not split into exactly two pieces are skipped.
            String[] memoar=MySplit.splitSColon(memo);
            for (int kk=0;kk<memoar.length;kk++){
                if (memoar[kk].indexOf("=")==-1) continue;
                String[] subar=MySplit.splitBasic(memoar[kk],"=");
                if (subar.length!=2) continue;
                dbh.put(subar[0],subar[1]);
                log.debug("put "+subar[0]+" "+subar[1]);
                
            }

			// A repeated id_oper overwrites the earlier row in agentsByOper, chByOper and
			// opersBySkill.
			String oper=(String)dbh.get2("id_oper");
                        agentsByOper.put(oper, dbh);
                        String ch=(String)dbh.get2("ch");
                      
                          // Non-numeric channels still get an entry, so getChByOper returns -1 for
                          // a known operator with a bad ch, while -3 means the operator is
                          // unknown.
                          if(!ComUtil.isNumber(ch)) {
                            chByOper.put(oper, Integer.valueOf("-1"));
                         
                        } else {
			chByOper.put(oper, Integer.valueOf((String)dbh.get2("ch")));
                        
                        }
			// In this branch only id_type 4 rows with a non-null phone enter remoteChByPhone.
			String phone=(String)dbh.get2("phone");
			if (phone!=null)
			if(((String)dbh.get2("id_type")).equals("4") ){//remote agents
				remoteChByPhone.put(phone, (Integer)chByOper.get(oper));
			}
			// Keyed by the channel string, so two operators on the same ch leave only the last
			// row's phone and callout flag.
			phoneByCh.put(ch,phone);
			 String callout=(String)dbh.get2("callout");
			// Only the exact value 0 disables callout here; null or any other text allows it.
			if (callout!=null&&callout.equals("0"))
				calloutAllowedByCh.put(ch,false);
			else
				calloutAllowedByCh.put(ch,true);
                        String opers=(String)dbh.get2("opers");
                        String[] sar= MySplit.splitComma(opers);
                        ArrayList mopers=new ArrayList();
                        for (int j=0;j<sar.length;j++)
                                mopers.add(sar[j]);
                        opersBySkill.put(oper, mopers);
		}
		// Each field is assigned only after the loop has finished, so a failure part-way leaves
		// the previous maps untouched.
		PhoneManager.agentsByOper = agentsByOper;
		PhoneManager.chByOper = chByOper;
		PhoneManager.remoteChByPhone = remoteChByPhone;
		PhoneManager.phoneByCh = phoneByCh;
		PhoneManager.calloutAllowedByCh = calloutAllowedByCh;
		PhoneManager.opersBySkill = opersBySkill;
		log.debug("operHP inited! " );
		// The flag is raised last, after all maps are published, so a caller that sees 1 finds
		// every map filled.
		loaded=1;
                return;
        }
        // Remote path: the operator rows are requested from VP.vurl with vo_id getDBOper, and the
        // same first result set is used.
        if(loaded==0  && LicenseInfo.isNotInitial() ){
        String vurl=VP.vurl;
       
		try {
 log.debug("Phonemanager b4 send "+vurl); 
		MyHttpPost http=new MyHttpPost();
		CRequest in=new CRequest();

		in.setParameter("vo_id","getDBOper");
		in.setParameter("_operlog_","0");
		in.setParameter("_secs_",VP.secs);
	
		CResponse out=http.sendRequest(in,vurl);
	
		ArrayList mainal=(ArrayList)out.getParameter("ArrayList");
		ArrayList al=( ArrayList )mainal.get(0);
		if (al==null)
			throw new Exception("getChByExt error: al==null");
		
		MyHashMap dbh;
		ArrayList  allr=al;
		int size=allr.size();
		HashMap agentsByOper = new HashMap();
		HashMap chByOper= new HashMap();
		HashMap remoteChByPhone=new HashMap();
		HashMap phoneByCh = new HashMap();
		HashMap calloutAllowedByCh=new HashMap();
                HashMap opersBySkill=new HashMap();
		for (int i=0;i<size;i++){
			dbh=(MyHashMap)allr.get(i);
            String memo=(String)dbh.get2("memo");
            String[] memoar=MySplit.splitSColon(memo);
            for (int kk=0;kk<memoar.length;kk++){
                if (memoar[kk].indexOf("=")==-1) continue;
                String[] subar=MySplit.splitBasic(memoar[kk],"=");
                if (subar.length!=2) continue;
                dbh.put(subar[0],subar[1]);
                
            }

			String oper=(String)dbh.get2("id_oper");
			agentsByOper.put(oper, dbh);
			String ch=(String)dbh.get2("ch");
                        
                        if(!ComUtil.isNumber(ch)) {
                            chByOper.put((String)dbh.get2("id_oper"), Integer.valueOf("-1"));
                         
                        } else {
			chByOper.put((String)dbh.get2("id_oper"), Integer.valueOf((String)dbh.get2("ch")));
                        
                        }
			// Unlike the local path, every operator with a non-empty phone enters remoteChByPhone,
			// whatever its id_type.
			String phone=(String)dbh.get2("phone");
			// get2 gives "" for an operator without a phone
			if (phone!=null && phone.length()>0)
				remoteChByPhone.put(phone, (Integer)chByOper.get(oper));
			phoneByCh.put(ch,phone);
			 String callout=(String)dbh.get2("callout");
			if (callout!=null&&callout.equals("0"))
				calloutAllowedByCh.put(ch,false);
			else
				calloutAllowedByCh.put(ch,true);
                        String opers=(String)dbh.get2("opers");
                        String[] sar= MySplit.splitComma(opers);
                        ArrayList mopers=new ArrayList();
                        for (int j=0;j<sar.length;j++)
                                mopers.add(sar[j]);
                        opersBySkill.put(oper, mopers);
		}
		PhoneManager.agentsByOper = agentsByOper;
		PhoneManager.chByOper = chByOper;
		PhoneManager.remoteChByPhone = remoteChByPhone;
		PhoneManager.phoneByCh = phoneByCh;
		PhoneManager.calloutAllowedByCh = calloutAllowedByCh;
		PhoneManager.opersBySkill = opersBySkill;
		log.debug("v2 Phonemanager getOper OK!" );
		loaded=1;
		} catch (Exception e) {
			// Failure here is only logged: the static fields are reset to empty maps and loaded
			// stays 0, so lookups find nothing until a later call loads successfully.
			log.debug("Phonemanager reload error!"+e );
	 
			agentsByOper = new HashMap();
			chByOper= new HashMap();
			remoteChByPhone=new HashMap();
			phoneByCh = new HashMap();
			calloutAllowedByCh=new HashMap();
			opersBySkill=new HashMap();
		}

	
        }
	}
       
/**
 * Returns null for an unknown operator; the record is the shared cached map, including any memo
 * keys merged into it.
 */
public static MyHashMap getAgentByOper(String oper) throws Exception {
	 loadOpers();
	MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
	return dbh;
}




        /**
         * -3 covers both a null argument and an operator not in the cache; -1 means the operator
         * exists but has a non-numeric ch.
         */
        public static int  getChByOper(String oper) throws Exception {
                if (oper==null)
                        return -3;
                loadOpers();
                Integer in= (Integer)chByOper.get(oper);
                if (in==null){
                        return -3;
                }
                return in.intValue();
                
        }
        /**
         * Returns the raw ch text, possibly non-numeric, or an empty string for an unknown
         * operator.
         */
        public static String getChsByOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null) {
			return "";	
		}
			
		return dbh.get2("ch");
		
                
        }
	/**
	 * Operators of id_type 4 or 1 count as remote; unknown operators are not remote.
	 */
	public static boolean isRemoteOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null) {
			return false;	
		}
		
		String type=dbh.get2("id_type");
		if (type.equals("4") || type.equals("1") )
			return true;
		return false;		
	}
	/**
	 * Only id_type 2 qualifies; an unknown operator yields false.
	 */
	public static boolean isExt(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null) {
			return false;	
		}
		
		String type=dbh.get2("id_type");
		if (type.equals("2") )
			return true;
		return false;		
	}
/** add local remote agents to the agent status list.
*/
	public static int addRemoteAgent( AgentStatusList a, CUtil cc) throws Exception {
		// Registers every id_type 1 operator as an agent channel, with resultCode 50 and the mixer
		// set through cc, and returns how many were added.
		loadOpers();
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		int tot=0;
		while (it.hasNext()){
			String oper=(String)it.next();
			MyHashMap  dbh= (MyHashMap)agentsByOper.get(oper);
			String type=dbh.get2("id_type");
			if (ComUtil.isNumber(type) && type.equals("1") ){//remote local agent.
				String sch=dbh.get2("ch");
				if (ComUtil.isNumber(sch) ){ 
					// Only numeric channels of 500 or above are accepted. Any other id_type 1 row
					// throws and stops the scan, but agents already updated stay registered.
					if (Integer.valueOf(sch).intValue()>=500) {					
						ChannelState cst=new ChannelState(Integer.valueOf(sch));
						cst.resultCode=50;
						cst.reset();
						cc.LcSetRecMixer(cst.channelNo, 1,6 );
						a.updateAgent(cst);
						tot++;
						continue;
						
					}		
				}				
				throw new Exception("invalid remote oper configured! oper="+dbh.get("id_oper"));	
			}//if
		}//while	
return tot;
	}

	/**
	 * Same scan as addRemoteAgent for id_type 4 rows, using resultCode 52 and without the
	 * LcSetRecMixer call; an invalid channel throws the same way.
	 */
	public static int addVoipRemoteAgent( AgentStatusList a, CUtil cc) throws Exception {
		loadOpers();
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		int tot=0;
		while (it.hasNext()){
			String oper=(String)it.next();
			MyHashMap  dbh= (MyHashMap)agentsByOper.get(oper);
			String type=dbh.get2("id_type");
			if (ComUtil.isNumber(type) && type.equals("4") ){//voip remote agent.
				String sch=dbh.get2("ch");
				if (ComUtil.isNumber(sch) ){ 
					if (Integer.valueOf(sch).intValue()>=500) {					
						ChannelState cst=new ChannelState(Integer.valueOf(sch));
						cst.resultCode=52;
						cst.reset();
						a.updateAgent(cst);
						tot++;
						continue;
						
					}		
				}				
				throw new Exception("invalid remote oper configured! oper="+dbh.get("id_oper"));	
			}//if
		}//while	
return tot;
	} 

		/**
		 * Ignores ch and always returns the same fixed area string; getAreaByCh2 does the real
		 * channel scan.
		 */
		public static String getAreaByCh(int ch) throws Exception {

return "10010101";
	}
		/**
		 * Unknown operators get the same fixed default area that getAreaByCh returns.
		 */
		public static String getAreaByOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);

		if (dbh==null) {
                        return "10010101";
                }
		return dbh.get2("id_area");		
				
		
	}
		/**
		 * Empty string for an unknown operator; otherwise the name_area column as stored.
		 */
		public static String getNameAreaByOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);

		if (dbh==null) {
                        return "";
                }
		return dbh.get2("name_area");		
					
	}
	public static String getNameArea2ByOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null) {
                        return "";
                }
		return dbh.get2("name_area2");		
				
	}
	public static String getNameArea3ByOper(String oper) throws Exception {
                loadOpers();
                MyHashMap dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null) {
                        return "";
                }
		return dbh.get2("name_area3");		
				
	}
	/**
	 * Skill match ignores case. Because HashMap iteration order is unspecified, which operator
	 * comes first among several with the same skill is not fixed, and a non-numeric ch on that
	 * operator gives -3 without trying the others.
	 */
	public static int getChBySkill(String skill) throws Exception {
		loadOpers();
		MyHashMap dbh;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);	
String skl=dbh.get2("id_skill");
			if ( skl.equalsIgnoreCase(skill) ){
				//first matching oper decides
				String sch=dbh.get2("ch");
				if (ComUtil.isNumber(sch) )
					return Integer.valueOf(sch).intValue();
				return -3;
			}//if
		}//while
		
		return -3;
	}
	/**
	 * Collects every matching channel as a string, in iteration order; it uses isNumberStrict,
	 * unlike the single-result methods that use isNumber.
	 */
	public static ArrayList getChsBySkill(String skill) throws Exception {
		loadOpers();
		ArrayList chs=new ArrayList();
		MyHashMap dbh;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);	
String skl=dbh.get2("id_skill");
			if ( skl.equalsIgnoreCase(skill) ){
				String sch=dbh.get2("ch");
				if (ComUtil.isNumberStrict(sch) )
					chs.add(sch);									
			}//if
		}//while
		
		return chs;
	}
	/**
	 * hp is used as a set of operator ids, such as the map getOpersBySPhone returns; the first
	 * cached operator found in it decides, in unspecified order.
	 */
	public static int getChByOpers( HashMap hp) throws Exception {
		loadOpers();
		MyHashMap dbh2;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh2= (MyHashMap)agentsByOper.get(oper);
			if (hp.containsKey(dbh2.get2("id_oper") ) ){
				//first matching oper decides
				String sch=dbh2.get2("ch");
				if (ComUtil.isNumber(sch) )
					return Integer.valueOf(sch).intValue();
				return -3;
			}							
		}//while
		
		return -3;
	}
        /**
         * Any exception is swallowed and the areas gathered so far are returned; several operators
         * with the same role give repeated area entries.
         */
        public static ArrayList getAreaByRoleName(String rolename) {
                ArrayList al=new ArrayList();
                try {
                loadOpers();
                MyHashMap dbh;
                Set ks=agentsByOper.keySet();
                Iterator it= ks.iterator();

                while (it.hasNext()){
                        String oper=(String)it.next();
                        dbh= (MyHashMap)agentsByOper.get(oper);
                        if (dbh.get2("name_role").equals(rolename) )
                                al.add(dbh.get2("id_area"));
                } 

                return al;
                } catch (Exception e) {
                        return al;
                }

        }

        /**
         * Each comma-separated operator id adds one entry, and unknown ids contribute the fixed
         * default area, so the list length equals the number of ids unless an exception cuts it
         * short.
         */
        public static ArrayList getAreaByOpersStr(String str) {
                
                ArrayList al=new ArrayList();
                try {
                       String[] tar=MySplit.splitComma(str);
                       for (int i=0;i<tar.length;i++)
                       al.add(getAreaByOper(tar[i]));
                return al;
                } catch (Exception e) {
                        return al;
                }

        }
        
      
       /**
        * Compares the channel's decimal text with each record's ch; no match or any exception
        * yields the fixed default area.
        */
       public static String getAreaByCh2(int ch) {

                try {
                loadOpers();
                MyHashMap dbh;
                Set ks=agentsByOper.keySet();
                Iterator it= ks.iterator();

                while (it.hasNext()){
                        String oper=(String)it.next();
                        dbh= (MyHashMap)agentsByOper.get(oper);

			String sch=dbh.get2("ch");
			if (sch.equalsIgnoreCase(String.valueOf(ch)) )
				return dbh.get2("id_area");		
		}//while

return "10010101";
               } catch (Exception e) {
                return "10010101";
                }

        }
        /**
         * Returns the first operator whose ch equals the channel's decimal text, else the fixed
         * default 1000, also on any exception.
         */
        public static String getOperByCh2(int ch) {

                try {
                loadOpers();
                MyHashMap dbh;
                Set ks=agentsByOper.keySet();
                Iterator it= ks.iterator();

                while (it.hasNext()){
                        String oper=(String)it.next();
                        dbh= (MyHashMap)agentsByOper.get(oper);

			String sch=dbh.get2("ch");
			if (sch.equalsIgnoreCase(String.valueOf(ch)) )
				return dbh.get2("id_oper");		
		}//while

return "1000";
               } catch (Exception e) {
                return "1000";
                }

        }
        /**
         * Builds text for speech output: channel, operator id, role name and skill name. Input
         * that is not strictly numeric is rejected with "输入无效" before the cache is touched, and a
         * failure returns "系统故障".
         */
        public static String getOperByCh4TTS(String strch) {

                try {
                    if(!ComUtil.isNumberStrict(strch)) return "输入无效";
                loadOpers();
                MyHashMap dbh;
                Set ks=agentsByOper.keySet();
                Iterator it= ks.iterator();

                while (it.hasNext()){
                        String oper=(String)it.next();
                        dbh= (MyHashMap)agentsByOper.get(oper);

			String sch=dbh.get2("ch");
			if (sch.equalsIgnoreCase(strch) ){
                            String operstr=dbh.get2("id_oper");
                        
                           return "通道"+strch+",工号"+operstr+",角色"+dbh.get2("name_role")+",技能组"+dbh.get2("name_skill");  

                        }
		}//while

 return "通道"+strch+",未配置工号";
               } catch (Exception e) {
                return "系统故障";
                }

        }
          /**
           * Finds the operator by scanning and comparing id_oper without regard to case, rather
           * than by direct key lookup, so a differently cased id still matches.
           */
          public static String getChsByOper4TTS(String oper) {

                try {

                loadOpers();
                MyHashMap dbh;
                Set ks=agentsByOper.keySet();
                Iterator it= ks.iterator();

                while (it.hasNext()){
                        String oper2=(String)it.next();
                        dbh= (MyHashMap)agentsByOper.get(oper2);
			if (dbh.get2("id_oper").equalsIgnoreCase(oper) ) {
                         return "通道"+dbh.get2("ch")+",工号"+oper+",角色"+dbh.get2("name_role")+",技能组"+dbh.get2("name_skill");
                        }

		}//while

  return "未配置工号";
               } catch (Exception e) {
                return "系统故障";
                }

        }
        
        
	/**
	 * The first operator in the given area decides, in unspecified order. Blank areas return an
	 * empty string, though the cache is still loaded before the check.
	 */
	public static String getEmailByArea(String area) throws Exception {
		loadOpers();
		if (area==null ||area.trim().length()==0  )
			return "";
		MyHashMap dbh;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);	
String ar=dbh.get2("id_area");
			if ( ar.equalsIgnoreCase(area) ){
				return dbh.get2("email");									
			}//if
		}//while
		
		return "";
	}
	/**
	 * Same first-match area scan as getEmailByArea, returning the raw ch text.
	 */
	public static String getChByArea(String area) throws Exception {
		loadOpers();
		if (area==null ||area.trim().length()==0  )
			return "";
		MyHashMap dbh;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);	
String ar=dbh.get2("id_area");
			if ( ar.equalsIgnoreCase(area) ){
				return dbh.get2("ch");									
			}//if
		}//while
		
		return "";
	}
	/**
	 * Same first-match area scan, returning that operator's phone.
	 */
	public static String getPhoneByArea(String area) throws Exception {
		loadOpers();
		if (area==null ||area.trim().length()==0  )
			return "";
		MyHashMap dbh;
		Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();
		
		while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);	
String ar=dbh.get2("id_area");
			if ( ar.equalsIgnoreCase(area) ){
				return dbh.get2("phone");									
			}//if
		}//while
		
		return "";
	}
	/**
	 * Direct key lookup; a blank or unknown operator yields an empty string rather than null.
	 */
	public static String getEmailByoper(String oper) throws Exception {
		loadOpers();
		if (oper==null ||oper.trim().length()==0  )
			return "";
		MyHashMap	dbh= (MyHashMap)agentsByOper.get(oper);
		if (dbh==null)
			return "";		
			return dbh.get2("email");									
		
	}
	public static String getPhoneByoper(String oper) throws Exception {
		loadOpers();
		if (oper==null ||oper.trim().length()==0  )
			return "";
		MyHashMap dbh;
		
		dbh= (MyHashMap)agentsByOper.get(oper);	
		if (dbh==null)
			return "";
			return dbh.get2("phone");								

	}
	/**
	 * Returns null when the channel is unknown, and also for a channel whose operator had no phone
	 * at load time.
	 */
	public static String getPhoneByCh(String ch) throws Exception {
		loadOpers();
		return (String)phoneByCh.get(ch);		
	}
		/**
		 * Direct key lookup of the sphone field, with the same empty-string results for blank or
		 * unknown operators.
		 */
		public static String getSeatPhoneByoper(String oper) throws Exception {
		loadOpers();
		if (oper==null ||oper.trim().length()==0  )
			return "";
		MyHashMap dbh;
		
		dbh= (MyHashMap)agentsByOper.get(oper);	
		if (dbh==null)
			return "";
			return dbh.get2("sphone");								

	}
               public static String getSeatPhone2Byoper(String oper) throws Exception {
		loadOpers();
		if (oper==null ||oper.trim().length()==0  )
			return "";
		MyHashMap dbh;
		
		dbh= (MyHashMap)agentsByOper.get(oper);	
		if (dbh==null)
			return "";
			return dbh.get2("sphone2");								

	}
         /**
          * Each operator whose sphone or sphone2 equals the given value is added with its id as
          * both key and value. The result can be passed straight to getChByOpers.
          */
         public static HashMap getOpersBySPhone(String sphone) throws Exception {
            loadOpers();
            HashMap hp=new HashMap();
            MyHashMap dbh;
        Set ks=agentsByOper.keySet();
		Iterator it= ks.iterator();

            while (it.hasNext()){
			String oper=(String)it.next();
			dbh= (MyHashMap)agentsByOper.get(oper);
                        if(!dbh.get2("sphone").equals(sphone) && !dbh.get2("sphone2").equals(sphone)) continue;
                         hp.put(dbh.get2("id_oper"),dbh.get2("id_oper"));
            }
                         return hp;
        } 
	/** remote oper: phone configured. 
	@return -1 for no remote ch configured.
	*/
	public static int getRemoteChByPhone(String phone) throws Exception {
		// -1 for null or unknown phones; a known phone whose operator had a non-numeric ch also
		// maps to -1.
		loadOpers();
		if (phone==null) 
                {
                        return -1;
                }
		Integer in= (Integer)remoteChByPhone.get(phone);
		if (in==null) {

		
			return -1;
		}
			
		return in.intValue();

	}
	/**
	 * Any exception, including a failed load, returns the default skill 1, while blank or unknown
	 * operators get an empty string.
	 */
	public static String getSkillByoper(String oper) {
	
            try {
            loadOpers();
            if (oper==null ||oper.trim().length()==0  )
			return "";
		MyHashMap dbh;

            dbh= (MyHashMap)agentsByOper.get(oper);	
		if (dbh==null)
			return "";
			return dbh.get2("id_skill");


             } catch (Exception ee) {
                 return "1";//default
            }
        }


/**
 * Returns the current map reference without calling loadOpers, so it is null before the first load
 * and becomes a stale snapshot after a reload.
 */
public static HashMap getOperChs () {
	return chByOper;
	}

        /**
         * Does not call loadOpers, so the cache must already be loaded. Only the exact text true,
         * typically from a memo entry remote_login=true, allows remote login.
         */
        public static boolean ifAllowRemoteLogin(String oper) {

                MyHashMap dbh;

                dbh= (MyHashMap)agentsByOper.get(oper);
                if (dbh==null)
                        return false;
                        String login=dbh.get2("remote_login");

                        if (login.equals("true"))
                                return true;
                        else return false;

        }
/**
 * Reads the operator record without loading. Both 0 and false deny callout, and any other value
 * allows it.
 */
public static boolean ifAllowCallout(String oper) {
	
	MyHashMap dbh;
       
	dbh= (MyHashMap)agentsByOper.get(oper);	
	if (dbh==null)
		return false;
		String callout=dbh.get2("callout");
		if (callout.equals("0") || callout.equals("false"))
			return false;
		else return true;
		
}
/**
 * Uses the per-channel flag built at load time, where only 0 denies. Unknown channels and any
 * exception default to allowed.
 */
public static boolean ifAllowCalloutByCh(String ch) {
	try {
            loadOpers();
            Boolean bol=(Boolean)calloutAllowedByCh.get(ch);
            if (bol==null)
                return true;
            return bol.booleanValue();
    } catch (Exception ee) {
               return true;
            }
}

/**
 * Looks up the opers list stored under the given key, which loadOpers fills by id_oper. It does
 * not load first, so it returns null for unknown keys and throws if called before any load.
 */
public static ArrayList getMopers(String id_skill) {
return (ArrayList)opersBySkill.get(id_skill);
}

}
