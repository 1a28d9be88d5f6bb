/*
 * Keeps process-wide settings in public static fields, fed from one shared QueryConfig `qc` that
 * holds the application parameter table. The constructors work out the web root path and its
 * parent, and some of them create `qc` if it does not exist yet. None of them fills the setting
 * fields; until `reload` or `reloadLocal` replaces `qc` and calls `loadConfig`, those fields keep
 * their declared initial values. All typed getters need `qc` to be set. The load helpers build
 * separate QueryConfig objects from URIs given by ConstantUtil and are never stored in `qc`.
 */
package com.valbetro.qo.util;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * system parameters which is very important!
 */
public class SysPara
{
	/**
	 * Created by a constructor only while still null, so a later constructor with another URI does
	 * not replace it; `reload` and `reloadLocal` replace it unconditionally.
	 */
	public static QueryConfig qc=null; //Only one instance for option table
	/**
	 * Set only by the two ServletContext constructors; `reload` throws while it is still null.
	 */
	static ServletContext servletContext=null;
	/**
	 * These four record the arguments of the last table-setting constructor and are overwritten
	 * even when `qc` already existed.
	 */
	static String configTable=null;
	static String configTag=null;
	static String configIdField=null;
	static String configUrl=null;
	
	/**
	 * The load helpers check this, so one of the path-setting constructors must run before them.
	 */
	public static String baseRealPath=null;
	public static String baseRealParentPath=null;

	/**
	 * Taken once when the class loads, so `getId` returns the same value for the life of the
	 * process.
	 */
	static long startTime=System.currentTimeMillis();
	
	/**
	 * Sets only the two base paths and does not create `qc`.
	 */
	public SysPara(ServletContext te,int ss) throws Exception
	{	
		servletContext=te;
		baseRealPath=te.getRealPath("/");
		log.debug("SP baseRealPath="+baseRealPath);
		
		// Expects a path that ends in a separator, e.g. "/app/web/" becomes
		// "/app/web" here and "/app/" on the next line, keeping the trailing separator.
		baseRealParentPath=baseRealPath.substring(0, baseRealPath.lastIndexOf(File.separator));
		baseRealParentPath=baseRealParentPath.substring(0, baseRealParentPath.lastIndexOf(File.separator)+1);
		
		log.debug("SP baseRealParentPath="+baseRealParentPath);
	}
	
	/**
	 * Creates `qc` from the system config URI only if it is absent; call `reload` afterwards to
	 * copy the values into the static fields.
	 */
	public SysPara(ServletContext te) throws Exception
	{
		servletContext=te;
		baseRealPath=te.getRealPath("/");
		log.debug("baseRealPath="+baseRealPath);
		
		baseRealParentPath=baseRealPath.substring(0, baseRealPath.lastIndexOf(File.separator));
		baseRealParentPath=baseRealParentPath.substring(0, baseRealParentPath.lastIndexOf(File.separator)+1);
		
		log.debug("baseRealParentPath="+baseRealParentPath);
		
		String uri=ConstantUtil.getSysConfigURL();
		log.debug("apppara uri="+uri);
		
		// If `qc` already exists, `uri` is not loaded, yet `configUrl` below still records it.
		if (qc==null)
			qc=new QueryConfig("v_apppara","app","app_id",uri);
		
		configTable="v_apppara";
		configTag="app";
		configIdField="app_id";
		configUrl=uri;
	}
	
	/**
	 * Creates `qc` from the given table settings but leaves the base paths untouched.
	 */
	public SysPara(String tableName,String tag,String idField,String uri) throws Exception
	{	
		if (qc==null)
			qc=new QueryConfig(tableName,tag,idField,uri);
		
		configTable=tableName;
		configTag=tag;
		configIdField=idField;
		configUrl=uri;
	}
	
	public SysPara(String bcp)
	{	
		baseRealPath=bcp;
		log.debug("baseRealPath="+baseRealPath);
		
		// Works like the other constructors, e.g. "/opt/app/web/" gives "/opt/app/web" and then
		// "/opt/app/". A path with no separator makes `lastIndexOf` return -1, and
		// `substring(0,-1)` throws StringIndexOutOfBoundsException.
		baseRealParentPath=baseRealPath.substring(0, baseRealPath.lastIndexOf(File.separator));
		
		String temp=baseRealParentPath;
		baseRealParentPath=baseRealParentPath.substring(0, baseRealParentPath.lastIndexOf(File.separator)+1);
		
		log.debug("baseRealParentPath="+baseRealParentPath+" temp="+temp);
	}
	
	public static long getId()
	{return startTime;}
	
	public static String getIPbyUrl(String http) throws Exception
	{
		if (http==null) return "";
		
		int idx1=http.indexOf(":");
		int idx2=http.lastIndexOf(":");
		
		if (idx1==-1 || idx2==-1 || idx1==idx2) return "";
		
		String ip=http.substring(idx1+3, idx2);
		return ip;
	}
	
	/**
	 * Returns 0 for null or for a URL with fewer than two colons, in the same way as `getIPbyUrl`.
	 */
	public static int getPortbyUrl(String http) throws Exception
	{
		if (http==null) return 0;
		
		int idx1=http.indexOf(":");
		int idx2=http.lastIndexOf(":");
		
		if (idx1==-1 || idx2==-1 || idx1==idx2) return 0;
		
		// Takes the text between the last colon and the next slash, e.g. "7625"; without a path
		// the rest of the text is used.
		String port=http.substring(idx2+1);
		if (port.indexOf("/")!=-1) port=port.substring(0, port.indexOf("/"));
		
		try
		{
			// A non-numeric port such as "76x" throws NumberFormatException to the caller.
			return Integer.valueOf(port);
		}
		catch(Exception e)
		{throw e;}
	}
	
	/**
	 * Accepts only tag1 "query", passing `qo_id` on to `loadQoConfig`; any other tag throws.
	 */
	public static QueryConfig loadQueryConfig(String qo_id,String tag1,String tag2,String fn) throws Exception
	{
		if (baseRealPath==null || tag1==null)
			throw new Exception("apppara: realpath/tag1 is null!");
		
		String filename=baseRealPath+fn;
		
		if (tag1.equals("query"))
			return loadQoConfig(qo_id);
		else
			throw new Exception("apppara: unspported tag="+tag1);
	}
	
	/**
	 * Builds a new QueryConfig on every call; repeated calls do not share one instance.
	 */
	public static QueryConfig loadCommonConfig(String tableName,String tag,String idField,String filename) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");

		String uri=ConstantUtil.getCommonConfigURL(filename);
		
		QueryConfig qco=new QueryConfig(tableName,tag,idField,uri);
		return qco;
	}
	
	/**
	 * Unlike the other helpers, this one does not check `baseRealPath`, so it can run before any
	 * path-setting constructor.
	 */
	public static QueryConfig loadCommonConfig(String filename) throws Exception
	{
		String uri=ConstantUtil.getCommonConfigURL(filename);
		
		QueryConfig qco=new QueryConfig(uri);
		return qco;
	}
	
	/**
	 * The do, fo, vo, meta and db helpers below follow the same steps: check the path, check the
	 * id, get a URI, then build with a tag and an id field name. Only this helper and
	 * `loadDoConfig` derive the URI from the id.
	 */
	public static QueryConfig loadQoConfig(String qo_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (qo_id==null)
			throw new Exception("apppara: qo_id is null!");

		String uri=ConstantUtil.getQueryConfigURLByID(qo_id);
		
		QueryConfig qco=new QueryConfig(qo_id,"query","query_id",uri);
		return qco;
	}
	
	//special load do map from file
	public static QueryConfig loadDoConfig(String do_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (do_id==null)
			throw new Exception("apppara: do_id is null!");
		String uri=ConstantUtil.getDoConfigURLByID(do_id);
		
		QueryConfig qco=new QueryConfig(do_id,"do","do_id",uri);
		return qco;
	}
	
	//special load fo map from file
	public static QueryConfig loadFoConfig(String fo_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (fo_id==null)
			throw new Exception("apppara: fo_id is null!");
		// The URI here is fixed and does not depend on `fo_id`, which is passed only as the first
		// constructor argument; the vo, meta and db helpers work the same way.
		String uri=ConstantUtil.getFoConfigURL();
		
		QueryConfig qco=new QueryConfig(fo_id,"fo","fo_id",uri);
		return qco;
	}
	
	//special load vo map from file
	public static QueryConfig loadVoConfig(String vo_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (vo_id==null)
			throw new Exception("apppara: vo_id is null!");
		String uri=ConstantUtil.getVoConfigURL();
		
		QueryConfig qco=new QueryConfig(vo_id,"vo","vo_id",uri);
		return qco;
	}

	//special load meta map from file
	public static QueryConfig loadMetaConfig(String meta_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (meta_id==null)
			throw new Exception("apppara: meta_id is null!");
		String uri=ConstantUtil.getMetaConfigURL();
		
		QueryConfig qco=new QueryConfig(meta_id,"meta","meta_id",uri);
		return qco;
	}

	public static QueryConfig loadDbConfig(String db_id) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");
		if (db_id==null)
			throw new Exception("apppara: db_id is null!");
		String uri=ConstantUtil.getDBConfigURL();
		
		QueryConfig qco=new QueryConfig(db_id,"db","db_id",uri);
		return qco;
	}

	/**
	 * Accepts only the exact name "v_flow.xml"; any other name, or null, throws.
	 */
	public static QueryConfig loadQueryConfig(String filepath) throws Exception
	{
		if (baseRealPath==null)
			throw new Exception("apppara: realpath is null!");

		if (filepath!=null && filepath.equals("v_flow.xml"))
			return loadCommonConfig(filepath);
		else
			throw new Exception("apppara: unspported filename="+filepath);
	}
	
	/**
	 * `qc` must be replaced before `loadConfig` runs, because every getter reads the current `qc`.
	 */
	public static void reload() throws Exception
	{
		if (servletContext==null)
			throw new Exception("reload shoudnt invoked here!");
		
		String uri=ConstantUtil.getSysConfigURL();
		
		//replace the old queryconfig with a newly loaded one
		log.debug("SP reload "+uri);
		qc=new QueryConfig("v_apppara","app","app_id",uri,true);
		log.debug("SP reload "+uri+" qc="+qc);
		
		loadConfig();
		
		log.debug("SP reloaded!");
	}
	
	/**
	 * Same as `reload`, but it does not need a ServletContext, so it also works after the
	 * String-path or table constructors.
	 */
	public static void reloadLocal() throws Exception
	{
		String uri=ConstantUtil.getSysConfigURL();
		
		//replace the old queryconfig with a newly loaded one
		
		log.debug("apppara reloadLocal "+uri);
		qc=new QueryConfig("v_apppara","app","app_id",uri,true);
		loadConfig();
	}
	
	/**
	 * Each setting falls back to its default when it is missing or blank. Some defaults here
	 * differ from the field initializers: a missing `disableTransaction` becomes false although it
	 * starts as true, and `dbBackupInterval` defaults to 0 although it starts as 1.
	 */
	private static void loadConfig() throws Exception
	{
		log.debug("SP init ...");
		
		pageRows=getShortConfig("pageRows",20);
		maxRows=getShortConfig("maxRows",500);
		dbType=getStringConfig("dbType","access");
		maxDBConnection=getShortConfig("maxDBConnection",1);
		disableTransaction=getBoolConfig("disableTransaction");
		dbpath=getStringConfig("dbpath");
		dbuser=getStringConfig("dbuser","sa");
		dbpwd=getStringConfig("dbpwd","");
		
		log.debug("syspara url="+dbpath+"["+dbuser+"][***]");
		
		dbBackupTime=getStringConfig("dbBackupTime","12:30:00");
		dbBackupPath=getStringConfig("dbBackupPath","c:\\");
		dbBackupInterval=getShortConfig("dbBackupInterval",0);
		
		// Any other level, e.g. "warn", leaves both `isInfo` and `isDebug` false.
		String logLevel=getStringConfig("logLevel","info");
		// These flags are set from the current level on every load.
		isInfo=logLevel.equalsIgnoreCase("info");
		isDebug=logLevel.equalsIgnoreCase("debug");
		
		queryConfigCache=getBoolConfig("queryConfigCache");
		preShell=getStringConfig("preShell");
		preShellWaitSec=getShortConfig("preShellWaitSec",20);
		
		attachPath=getStringConfig("attachPath","c:\\");
		
		operLog=getShortConfig("operLog",0);
		portPort=getIntConfig("portPort",7628);
		v1Port=getIntConfig("v1Port",7627);
		
		secs=getStringConfig("secs","lcall");
		v2url=getStringConfig("v2url","http://localhost:7625/v/vack");
		
		// Must run after `v2url` is read; the default URL gives "localhost" and 7625.
		v2IP=getIPbyUrl(v2url);
		v2Port=getPortbyUrl(v2url);
		
		log.debug("SP init ...ok "+v2IP+" "+v2Port);
	}
	
	/**
	 * Adds a "/" only when missing. Any exception is logged and counted as "not found".
	 */
	private static boolean checkFileExisted(String path,String fn)
	{
		try
		{
			if (!path.endsWith("/")) path+="/";
			
			String fp=path+fn;
			File f=new File(fp);
			
			if (f.exists())
				return true;
		}
		catch(Exception e)
		{log.error("checkFileExisted error "+e);}
		
		return false;
	}

	public static String getAttachFileURL(String fn,String key,String inurl)
	{
		String ap=attachPath;
		if (ap==null || ap.length()==0) return null;
		
		int idx1=ap.indexOf(":");
		if (idx1==-1) return null;
		
		if (!ap.endsWith("/")) ap+="/";
		if (!checkFileExisted(ap+key+"/",fn)) return null;
		
		// In the regex, "\\\\" matches one backslash, so Windows separators become "/".
		ap=ap.replaceAll("\\\\", "/").trim();

		String disk=ap.substring(0,ap.indexOf(":"));
  	// Only a one-character prefix before the colon passes, so "d:/files" passes and a prefix such
  	// as "http" returns null.
  	if (disk==null || disk.length()!=1) return null;
  	
  	ap=ap.substring(ap.indexOf(":"));
  	if (!ap.endsWith("/")) ap+="/";
  	
  	ap=ap.replaceAll(":","");
  	
  	int idx3=inurl.indexOf('/',8); //http://
  	
  	String home=inurl.substring(0,idx3);
  	
  	String attachPath=home+"/"+disk.toLowerCase()+"vdau"+ap+key+"/"+fn.trim();
  	
  	return attachPath;
	}
	
	/**
	 * Changes only the in-memory `qc`; the static fields stay the same until `loadConfig` runs
	 * again, and the file stays the same until `saveToFile` is called.
	 */
	public static void setValue(String name,String value) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		if (value==null) throw new Exception("apppara set value is null,name="+name);
		qc.setValue(name,value);
	}

	public static void saveToFile() throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String fn=ConstantUtil.getSysConfigURL();
		
		qc.saveToFile(fn);
	}

	/**
	 * A missing value gives "", and a present one is trimmed; `getStringConfig(name)` behaves the
	 * same way.
	 */
	public static String getValue(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) return "";
		
		return value.trim();
	}
	
	public static String getStringConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) return "";
		
		return value.trim();
	}
	
	/**
	 * The default is used for a missing or blank value. A value that is present is returned
	 * without trimming.
	 */
	public static String getStringConfig(String name,String dflt) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value=String.valueOf(dflt);

		if (value.trim().length()==0) value=String.valueOf(dflt);
		
		return value;
	}

	/**
	 * A missing or blank value gives 0. The text is not trimmed before parsing, so " 5" throws
	 * NumberFormatException.
	 */
	public static int getIntConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value="0";
		
		if (value.trim().length()==0) value="0";
		return Integer.valueOf(value).intValue();
	}
	
	public static int getIntConfig(String name,int dflt) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value=String.valueOf(dflt);
		
		if (value.trim().length()==0) value=String.valueOf(dflt);
		return Integer.valueOf(value).intValue();
	}

	/**
	 * Returns 0 when missing or blank. Values outside -128..127 throw NumberFormatException.
	 */
	public static byte getByteConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) return (byte)0x00;
		
		if (value.trim().length()==0) return (byte)0x00;
		return Byte.valueOf(value).byteValue();
	}
	
	/**
	 * Parses as an int and then truncates to short, e.g. "70000" gives 4464. The overload with a
	 * default uses `Short.valueOf` instead, which throws for the same text.
	 */
	public static short getShortConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value="0";
		
		if (value.trim().length()==0) value="0";
		return Integer.valueOf(value).shortValue();
	}
	
	public static short getShortConfig(String name,int dflt) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value=String.valueOf(dflt);
		
		if (value.trim().length()==0) value=String.valueOf(dflt);
		return Short.valueOf(value).shortValue();
	}
	
	public static double getDoubleConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value="0";
		
		if (value.trim().length()==0) value="0";
		return Double.valueOf(value).doubleValue();
	}
	
	public static double getDoubleConfig(String name,double dflt) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value=String.valueOf(dflt);
		
		if (value.trim().length()==0) value=String.valueOf(dflt);
		return Double.valueOf(value).doubleValue();
	}
	
	public static long getLongConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value="0";
		
		if (value.trim().length()==0) value="0";
		return Long.valueOf(value).longValue();
	}
	
	public static long getLongConfig(String name,long dflt) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		String value=qc.getValue(name);
		if (value==null) value=String.valueOf(dflt);
		
		if (value.trim().length()==0) value=String.valueOf(dflt);
		return Long.valueOf(value).longValue();
	}

	/**
	 * Only "true", "yes" or "1", in any case, count as true. The value is not trimmed, so "true "
	 * reads as false.
	 */
	public static boolean getBoolConfig(String name) throws Exception
	{
		if (qc==null)
			throw new Exception("apppara not initialized!");
		
		if (qc.getValue(name)==null) return false;
		
		if (qc.getValue(name).equalsIgnoreCase("true")
		|| qc.getValue(name).equalsIgnoreCase("yes")
		|| qc.getValue(name).equalsIgnoreCase("1"))
			return true;
		else
			return false;
	}
	
	//system
	public static String secs="lcall";
	/**
	 * Starts equal to the `loadConfig` default, so `v2IP` and `v2Port` below match what
	 * `getIPbyUrl` and `getPortbyUrl` derive from it.
	 */
	public static String v2url="http://localhost:7625/v/vack";
	public static String v2IP="localhost";
	public static int v2Port=7625;
	public static int portPort=7628;
	public static int v1Port=7627;

	//default
	public static short pageRows=20;
	public static short maxRows=500;
	public static String dbType=null;
	public static short maxDBConnection=1;
	/**
	 * Starts as true, but after a load it is false unless the table says true, yes or 1.
	 */
	public static boolean disableTransaction=true;
	public static String dbpath=null;
	public static String dbuser="sa";
	public static String dbpwd="";
	
	//backup
	public static short dbBackupInterval=1;
	/**
	 * Stays null until a load sets it to "12:30:00" or the configured value; `dbBackupPath` does
	 * the same.
	 */
	public static String dbBackupTime=null;
	public static String dbBackupPath=null;
	
	//log
	public static boolean isDebug=false;
	/**
	 * `loadConfig` recomputes this flag and `isDebug` from `logLevel`, so at most one of them is
	 * true after a load.
	 */
	public static boolean isInfo=false;
	
	//cache
	public static boolean queryConfigCache=true;
	
	//import & export
	public static String preShell=null;
	/**
	 * Read through the short getter, so values outside the short range throw on load.
	 */
	public static short preShellWaitSec=20;
	
	//attach
	public static String attachPath=null;

	/**
	 * Defaults to 0 both here and in `loadConfig`.
	 */
	public static short operLog=0;
	
	/**
	 * Declared last, but it is used only inside constructors and methods, which run after static
	 * initialization has finished.
	 */
	static Logger log=Logger.getLogger("com.valbetro.qo.util.SysPara");
}
