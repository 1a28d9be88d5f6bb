/*
 * Holds the call-center component's runtime settings as public static fields that other code reads
 * directly. The constructor works out the web app's real paths and opens the sys parameter store
 * in qc. reload() then refreshes the config sources and runs initParams, which copies the settings
 * from qc into the fields, with many blank or zero values falling back to built-in defaults; after
 * that it resets the dependent managers in a fixed order. The shared common parameters are fetched
 * separately over HTTP from vurl into qc_ap, and qc_ap_err records how the last fetch went so that
 * reloadAP and retryApConfig can fetch again.
 */
package com.valbetro.v.web;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.ChPhoneManager;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.FlaggedValue;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LineFlowManager;
import com.valbetro.voice.common.LineOperRouter;
import com.valbetro.voice.common.LinegConfig;
import com.valbetro.voice.common.LinegConfigManager;
import com.valbetro.voice.common.MconfManager;
import com.valbetro.voice.common.PhoneActivityTracker;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.RuleAcdManager;
import com.valbetro.voice.common.SPhoneFlowManager;
import com.valbetro.voice.common.SerNoManager;
import com.valbetro.voice.common.ShortPhoneManager;
import com.valbetro.voice.common.TtsText;
import com.valbetro.voice.server.TrunkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * 电话呼叫中心参数。
 * 电话呼叫中心的参数主要包括2类：
 * 1)公共参数: 从服务端的app_config.xml取得，与其他系统共用
 * 2)专用参数: 与电话呼叫中心有关的专用参数，参数文件是sys_config.xml
 */
public class VP {
	/**
	 * Shared helper that initParams uses to test each existing recording drive's free space
	 * against voiceDriveThreshold.
	 */
	static DriveInfo driveInfo =  new DriveInfo();
	/**
	 * Comma-separated prefix string; applyApParams replaces it only when the common parameters
	 * carry a non-blank mobilePrefix, so "13,15,18" stays in effect otherwise.
	 */
	public static String mobilePrefix = "13,15,18";
	/**
	 * Rebuilt from mobilePrefix by rebuildMobilePrefixList after every fetch attempt, whether it
	 * succeeded or failed; the field is pointed at a new list rather than cleared, so code holding
	 * an older reference keeps the old entries.
	 */
	public static ArrayList mobilePrefixAl = null;//手机前缀列表

  //电话呼叫中心组件参数


  public static short integrateMode = 0; /*对接方式，0不对接，1稳定型对接，2弱稳定型对接*/
	public static short msgfileInterval = -1; /*写消息文件的间隔秒数*/
	public static boolean debug = false;/*是否调试模式*/
	public static long ser_no = 0;  /*流水号*/
	public static String areaCode = "025";  /*本机的区号*/
	/**
	 * Chooses the language of this class's log messages: 0 logs Chinese text and any other value
	 * logs English. It is set from the common parameters, so anything logged before the first
	 * successful fetch uses the initial 0.
	 */
	public static short lang = 0;/*语言0中文，1英文*/

  public static String winPath = "c:\\windows"; /*winPath和System32目录*/
  public static String winsystemPath = "c:\\windows\\system32";


  public static int ctype = 2; /*当前机器的卡系列*/



	public static String curDate=""; /*当前日期*/
	public static String curTime=""; /*当前时间*/
	/**
	 * Updated together with curDate and curTime by either refreshTime overload.
	 */
	public static long time=0; /*后台VP当前时间*/


	/**
	 * Every get*Config, getValue, setValue and saveToFile call reads through this store and throws
	 * while it is still null; the constructor and initParams each replace it with a freshly built
	 * instance.
	 */
	public static QueryConfig qc = null; /*组件运行参数文件*/
	static ServletContext servletContext =  null;
	/**
	 * Set only by the constructor, from the servlet context's real path of "/"; baseRealParentPath
	 * is derived from it there, and getJarInfo reads the parent path.
	 */
	public static String baseRealPath = null;
	public static String baseRealParentPath = null;
  static long startMillis = System.currentTimeMillis();

	public static String secs = "lcall"; /***随机串 ***/
	public static String vurl = ""; /*语音服务程序的接口url*/
	/**
	 * initParams overwrites v1IP and v1Port from vurl right after reading it; with the default
	 * vurl they come out as "localhost" and 7627.
	 */
	public static String v1IP = "localhost"; /*V的IP,由vurl分解出来*/
	public static int v1Port = 7627; /*V的端口,由vurl分解出来*/

	public static boolean isDebug=false;/*是否打印debug级日志*/
	public static boolean isInfo=false;/*是否打印info级日志*/

	public static String preShell=null; /*启动时执行的程序*/
	public static short preShellWaitSec = 20;/*preShell执行完后等待的秒数*/



	public static HashMap ignorePhoneHP = null; /*忽略的电话号码*/

	public static HashMap callinBlackPhoneHP = null; /*来电黑名单电话*/
	public static HashMap calloutBlackPhoneHP = null; /*去电黑名单电话*/

	public static ArrayList recordTimeAL = null;/*录音时间段，分号隔开，每段为开始时间,结束时间*/

	public static HashMap ignoreAgentHP = null;/*忽略的工号*/
	public static HashMap ignoreChHP = null;/*忽略的通道*/

	public static HashMap otherNotWorkdateHP = null;/*特殊非工作日*/
	public static ArrayList workTimeAL= null; /*工作时间段，分号隔开，每段为开始时间,结束时间*/
	public static byte workdateStart=1;/*每周第一个上班日，0-6，周日是0*/
	public static byte workdateEnd=5; /*每周最后一个上班日，0-6*/

	/**
	 * Set true only as the last step of initParams; if initParams throws first, for example on a
	 * blank callinFlow, the flag keeps its previous value.
	 */
	public static boolean isInitialized = false;//是否已初始化

	public static byte getPhoneLen=12; /*来电号码长度*/
	public static byte recMode=1;/* 录音方式，取值1~4*/

	public static int leastRecordTime= 20;//最短录音时间，单位秒
	public static double loopInterval=0.1;//后台线程监听的间隔
	public static long maxRecordTime = 10800000; //最大录音时间，单位毫秒

	public static double bargeInDelay= 0.2; //有声音抢占延迟

	public static short ringCntB4Popup = -1; //振铃次数达到该值后弹屏
	public static short phoneLenB4Popup = 6; //弹屏所需的电话号码长度

	public static String voiceDrive=null;/*录音盘,逗号相隔，如：c:,d:,e:*/
	public static ArrayList voiceDriveAL= null; /*录音盘列表，带剩余空间是否足够的标志*/
	public static String backupDrive=null;/*备份的驱动器*/
	public static String countryCode=null; /*国家代码*/

	public static String remotePrefix=null; /*远程前缀*/
	public static String outPrefix=null; /*去电前缀*/
	public static boolean allowInternationalCall=false; /*是否能打国际电话*/

	public static short talkVolume = 0; //坐席和外线通话音量
	public static short talkVolumeAgent = 0; //坐席之间通话音量
	public static short mixVolume = 0; //混音音量

	public static boolean findOfflineIfNoLogon=false;
        //坐席没有登录时，是否查找离线坐席

	public static short playWaitMusicCnt= 1;

    /*没有坐席在线时，放等待音乐的次数*/


	public static short waitAgentPickUpTimeout; /*转接到坐席后等待坐席应答最大时间，单位：秒*/
	public static short waitAgentInputTimeout; //等待输入超时时间，单位：秒
	public static short maxLeaveMsgTime; /*最大留言时间，单位：秒*/

	public static String dbRemovePrefix = null; //查询时去掉的电话号码前缀
	public static short dbRemovePhoneLen= 4;//去掉前缀时要求的最小号码长度
	public static boolean needPopOrder = false;
	public static boolean needPopCust = true;
	public static boolean needPopTask = false;
	public static boolean getAreaIfNoLogon=false; /*分配坐席时没有登录，是否根据电话取地区*/

	public static boolean norecIfNoInput=false;/*客户没有输入时是否不录音*/

	public static byte extLen = 4; //内部工号长度

	public static boolean RecForDebugAgent=false;//坐席通话是否录音
	public static boolean RecForDebugOuter=false;//来去电是否录音
	public static boolean RecForDebugLine=false;//非中继通话是否录音

	/**
	 * initParams reads this before it builds voiceDriveAL, because every existing drive is checked
	 * against it; an unset value gives 100.
	 */
	public static long voiceDriveThreshold; //录音磁盘空间阀值
	public static boolean hasFetcher=false;//是否需要接收广播 fetcher
	public static double fetcherLoopInterval=0.5;//fetcher间隔

	public static String vserverURL=null;//VSERVER的URL

	public static String vproxyURL=null;//VPROXY的URL

	public static String appId=null;//应用身份
	public static String appPwd=null;//应用密码

	public static int MaxCallbackTimesIP=10;/*ip关联回拨次数*/
	public static int MaxCallbackTimesPhone=10;/*电话回拨次数*/

	public static boolean hasCard=false;//是否有采集卡

	public static int popPort=7628;//弹屏广播端口

	public static FlowConfig flowConfigGlobal=null; /*总体流程, 当工作时间的时候用这个流程*/
	/**
	 * When no separate non-working-time flow is configured, initParams points this at the same
	 * FlowConfig object as flowConfigGlobal.
	 */
	public static FlowConfig flowConfigGlobalNotWorktime=null;/*总体流程, 不是工作时间的时候用这个流程*/

	public static byte recCtrlMode = 1; /*录音控制方式*/
	public static boolean playOper = false;/*是否播放工号*/
	public static boolean transferOuterLine = false;//直接向外线转接
	public static boolean smsPhoneRemoteCall = false;//是否允许短信手机远程呼叫
	public static short smsPhoneCallin= 0; /*短信手机触发被叫方式，0不允许，1或2允许*/
	public static String smsPhoneCallinTxt="";	/*触发被叫的短信内容*/
	public static HashMap ignoreSmsPhoneCallinHP = null; /*忽略的短信来电号码*/

	public static int maxCalloutb = 20000; /*最大批量外呼数*/
	public static short calloutbInterval = 30; /*批量外呼最小间隔时间秒*/
	public static double calloutbDelay=5; /*批量外呼延迟秒数*/
	public static boolean calloutbCheckPhone=false;/*智能检测是否空号*/
	public static short calloutbCheckPhoneTime=10;/*智能检测空号检测时间*/

	public static boolean calloutbHanghupTalk=false;
    /*批量呼时对方接通后是否挂机*/

	public static boolean useLineFlow=false; 	/*是否使用转接规则*/
	public static boolean useLineOper=false; 	/*是否使用外呼路由规则*/
	public static boolean useSPhoneFlow=false;/*是否使用按被叫号码转接规则*/

	public static short agentAcdRule=1; /*坐席分配规则*/
	public static short calloutChRule=1; /*外呼的通道分配规则*/
	public static int maxPhoneMemory = 2000; /*最多电话记忆数量*/
	public static boolean blockUnknowCaller = false; /*拒接不明来电*/
	public static boolean needSatis = false; /*弹屏是否需要评分参数*/
	public static HashMap satisMappingHP = null; /*客户评价等级和上传的评价等级对应关系*/

	public static String defaultArea = "10010101";/*缺省职员*/
	public static String defaultOper = "1000";/*缺省工号*/

	public static String popVer = ""; /*弹屏版本*/
	public static int faxVoiceCnt = 3;/*传真检测声音次数*/
	public static int faxSendWaitStart = 35; /*传真开始发送前的等待时间*/
	public static int faxMaxTotalTime = 600;/*传真最大发送时间*/
	public static int faxSpeed = 9600;/*发送速度9600或14400*/

	public static boolean checkCRing = false;/*外线通话中检测C:ring作为外线挂机的依据*/
	public static boolean setCalloutSPhone = false; /*是否设置去电的被叫号码*/
	public static boolean calloutPopup = true; /*去电是否弹屏*/
	public static boolean callinPopup = true; /*来电是否弹屏*/
	public static boolean recPlayTTS = true;/*录音时是否放TTS*/
	public static boolean useMemTTS = false;/*是否使用内存合成TTS*/
	public static boolean splitTTS = true;
	public static short ttsDelay = 1; //播放TTS前的延迟秒数

	public static String recDiskFullInform="1000"; //通知磁盘录音故障电话
	public static short recDiskFullCleanDays=0;/*录音盘满时清理的天数*/

	public static double socketCheckInterval = 24; /*socket中断检测的时间间隔*/
	public static boolean socketCheckDebug = false; /*调试信息，正常模式要设置为false*/
	public static boolean socketCheckBlockPop = true; /*检测到服务器断开时是否阻止弹屏*/
	public static boolean pickupAlwaysBlackPhone = true;
    /*黑名单来电是否接听*/

	public static short blockTimeBlackPhone = 70;
		/*当黑名单处理为挂机时，过这个秒数再给对方发忙*/
	public static boolean hasVoipLine = false; //是否启用呼叫宝
	public static String voipLineCh = ""; //呼叫宝的内线通道
	public static HashMap voipLineHashMap = null; //对应的内线通道
	public static boolean hasNetPhoneLine = false; //是否启用网络电话
	public static String netPhoneLineCh = ""; //网络电话的内线通道，可以有多个
	public static HashMap netPhoneLineHashMap = null; //对应的内线通道

	public static boolean noSoundCheckDebug = false; // 调试信息，正常模式要设置为false
	public static boolean noSoundCheck = false; // 是否开启无声静音挂机
	public static int noSoundCnt = 180; // 计数判断这次后面都是静音
	public static long noSoundThr = 5000000; // 静音门限值
	public static int maxTranoutTime = 1800; //最大转出时间，单位秒
	public static int maxCalloutTime = -1; //最大去电时间，单位秒，-1表示不限
	public static int maxCallinTime = -1; //最大来电时间，单位秒，-1表示不限
	public static int trunkCh=-1;/*中继通道*/
	public static int trunkWaitTime=3;/*中继等待时间*/
	public static String transferCode = "*57*";
	public static String transferCancelCode = "#57#";
	public static boolean allowTrunkChWork=true;/*是否允许trunk通道做其他事情*/
	public static String trunkedCh=""; /*分号隔开的通道号*/
	public static ArrayList trunkedChAL = null;
	public static int ringCntB4Caller=3;/*取主叫号码前的振铃次数*/
	public static int flashTime=400;
	public static boolean allowAGC = false;/*是否允许音量自动调整*/
	public static boolean removePhoneChar=false;/*是否去掉电话号码中的字母*/
	public static boolean checkCalloutFinish=false;

    /*检测去电是否结束*/

	public static int dialToneTime=100;
	public static int dialSilenceTime=80;
	public static int dialScale=180;
	public static int dialOvertime=30000;
	public static boolean allowVol=false;

    /*服务端公共参数*/
	public static QueryConfig qc_ap = null;
	/**
	 * retryApConfig compares the stored failure time with the clock, so that it waits a minute
	 * between failed fetches.
	 */
	public static long qc_ap_err=-1;			//-1尚未取过，0取成功，其他为上次出错的时间

	static{
		// The field declared below has no initializer of its own, so the value assigned in this
		// static block is the one that stays.
		log =  Logger.getLogger(VP.class.getName());
	}
	static Logger log;

	/**
	 * This is the only place that sets baseRealPath and baseRealParentPath. It builds qc but fills
	 * no other setting; that is left to reload(), which runs initParams.
	 */
	public VP(ServletContext servletContext) throws Exception {
		VP.servletContext = servletContext;
		baseRealPath = servletContext.getRealPath("/");
		// Expects a path ending in a separator. For "/srv/webapps/v/", tmp
		// becomes "/srv/webapps/v" and baseRealParentPath becomes "/srv/webapps/". A path
		// without separators makes substring throw.
		String tmp = baseRealPath.substring(0, baseRealPath.lastIndexOf(File.separator));
		baseRealParentPath = tmp.substring(0, tmp.lastIndexOf(File.separator) + 1);

		String configUrl = ConstantUtil.getSysConfigURLV2();
		// QueryConfig.reload() runs before qc is constructed, so the new store is created after
		// that reload.
		QueryConfig.reload();
		qc = new QueryConfig("v_syspara", "sys","sys_id", configUrl);
	}

  /**
   * Stamps curDate, curTime and time from the system clock; the overload below formats one
   * supplied epoch-millisecond value, so all three fields describe that single instant.
   */
  public static void refreshTime(){
    curDate = DateHelper.getCurDate();
    curTime = DateHelper.getCurTime();
    time = System.currentTimeMillis();
  }
  public static void refreshTime(long newTime){
    curDate = DateHelper.formatDate(newTime);
    curTime = DateHelper.formatTime(newTime);
    time = newTime;
  }



	public static String getIPbyUrl(String url) throws Exception {
		if(url==null)
			return "";
		int first = url.indexOf(":");
		int last = url.lastIndexOf(":");
		if(first==-1 ||last==-1 || first==last)
			return "";
		// The offset of 3 skips the colon and the two slashes of "://".
		return url.substring(first+3,last);
	}
	public static int getPortbyUrl(String url)throws Exception{
		if(url==null)
			return 0;
		int first = url.indexOf(":");
		int last = url.lastIndexOf(":");
		if(first==-1 ||last==-1 || first==last)
			return 0;
		String portStr = url.substring(last+1);
		int first3 = portStr.indexOf("/");
		if (first3 != -1) portStr = portStr.substring(0,first3);
		// Non-numeric text in the port position makes Integer.valueOf throw NumberFormatException,
		// which propagates to the caller.
		return Integer.valueOf(portStr).intValue();
	}

  /**
   * 初始化组件运行的参数
   */
	private static void initParams() throws Exception {
		if (VP.lang==0) log.debug("VP参数初始化 ....");
		else log.debug("VP init ....");
		refreshTime();

		winPath = ComUtil.getWinPath();
		winsystemPath = ComUtil.getWinSystemPath();
		if (VP.lang==0) log.debug("本机Windows目录=[" +winPath+ "] System32目录=[" +winsystemPath+ "]");
		else log.debug("winpath="+winPath+" winsystemPath="+winsystemPath);

		String configUrl = ConstantUtil.getSysConfigURLV2();
		// A new store is built here, so the settings below come from the sys config URL as
		// ConstantUtil reports it now, not from the instance the constructor made.
		qc = new QueryConfig("v_syspara", "sys","sys_id", configUrl);


		secs = getStringConfig("secs","lcall");
		vurl = getStringConfig("vurl","http://localhost:7627/v/vack");
		v1IP =  getIPbyUrl(vurl);
		v1Port = getPortbyUrl(vurl);


		String cfg_ctype = getStringConfig("ctype");
		String reg_ctype = VersionManager.getCtype();

		// A blank ctype setting falls back to the value VersionManager reports. Either string goes
		// through Integer.valueOf, so non-numeric text throws and stops initialisation here.
		if (cfg_ctype.trim().length()==0) ctype=Integer.valueOf(reg_ctype);
		else ctype = Integer.valueOf(cfg_ctype);

		if (VP.lang==0) log.debug("VP参数初始化,卡系列="+ VP.ctype + " 版本控制之卡系列=" + reg_ctype + " 是否为中性版本=" + VersionManager.isO());
		else log.debug("VP init ...." + "ctype=" + VP.ctype + " vmCtype=" + reg_ctype + " isO=" + VersionManager.isO());

		preShell = VP.getStringConfig("preShell","");
		preShellWaitSec = VP.getShortConfig("preShellWaitSec", 20);

		// The one-argument byte getter returns 0 for a missing or blank entry, and 0 is then
		// turned into 12.
		VP.getPhoneLen = VP.getByteConfig("getPhoneLen");
		if(VP.getPhoneLen==0)
			VP.getPhoneLen=12;


		if (VP.lang==0) log.debug("VP参数初始化,步骤1");
		else log.debug("VP init ...1");
		loopInterval=VP.getDoubleConfig("loopInterval");
		// 0, including a missing entry, becomes 0.1. Anything below 0.02 is raised to 0.02, so a
		// configured 0.01 or a negative value ends up as 0.02.
		if(VP.loopInterval==0){
		  VP.loopInterval=0.1;
		}
		if(loopInterval < 0.02){
			loopInterval = 0.02;
		}

		if (VP.lang==0) log.debug("VP参数初始化,步骤2");
		else log.debug("VP init ...2");
		// A missing entry or 0 gives 1, and any other value outside 1..4, such as 7, is forced to
		// 2. Values above 127 make getByteConfig throw before these checks run.
		recMode=VP.getByteConfig("recMode");
		if(recMode==0)
			recMode = 1;
		if(recMode!=2 && recMode!=1 && recMode!=3 && recMode!=4)
			recMode = 2;
		// 0 or missing becomes 3*3600*1000 = 10,800,000 ms, three hours, the same as the field's
		// starting value.
		maxRecordTime = VP.getLongConfig("maxRecordTime");
		if(VP.maxRecordTime==0)
		  VP.maxRecordTime=3*3600*1000;

		// A missing entry or 0 falls back to 20 seconds.
		leastRecordTime= VP.getIntConfig("leastRecordTime"); // 单位秒
		if(leastRecordTime==0)
			leastRecordTime = 20;
		bargeInDelay=VP.getDoubleConfig("bargeInDelay",0.2);
		// These use the defaulting getters, so a missing entry gives -1 and 6; an explicit 0 is
		// kept as 0.
		ringCntB4Popup= VP.getShortConfig("ringCntB4Popup",-1);
		phoneLenB4Popup= VP.getShortConfig("phoneLenB4Popup",6);

		//呼叫转接规则 ****
		if (VP.lang==0) log.debug("VP参数初始化,步骤[呼叫流程]");
		else log.debug("VP init ...call flow para");
		String callinFlow= VP.getStringConfig("callinFlow");
		// A null or blank main flow aborts initialisation with an exception. Every remaining
		// setting is read inside the else branch, so none of them change in that case.
		if (callinFlow==null || callinFlow.trim().length()==0){
			//没有主流程
			String errmsg = "";
			if (VP.lang==0) errmsg = "VP参数初始化,未配置呼叫主流程";
			else errmsg = "no main vFlow configured!";
			log.error(errmsg);
			throw new Exception(errmsg);
		}
		else {
		  // Flow configs are loaded only when LicenseInfo.isValid(). Otherwise both
		  // global flow fields keep what they held before, which is null on first start.
		  if(LicenseInfo.isValid()){
		  	if (VP.lang==0) log.debug("VP参数初始化,步骤[装载呼叫流程]");
		    else log.debug("begin load flowconfig..");
		    flowConfigGlobal = new FlowConfig(callinFlow);
				String callinFlowNotWorktime= VP.getStringConfig("callinFlowNotWorktime");
				if (callinFlowNotWorktime==null || callinFlowNotWorktime.trim().length()==0){
					String errmsg = "";
					if (VP.lang==0){
						errmsg="VP参数初始化,未配置非工作时间主流程，使用缺省主流程";
						log.warn(errmsg);
					}else log.warn("no notworktime vFlow configured!use default.");
					// This shares the working-time FlowConfig object rather than building a second
					// one.
					flowConfigGlobalNotWorktime = VP.flowConfigGlobal;
				}
				else
					flowConfigGlobalNotWorktime = new FlowConfig(callinFlowNotWorktime);


			}
		  // Each listed phone becomes a map key with a null value, and duplicates collapse into
		  // one key. Membership is what matters; isIgnoreAgent and isIgnoreCh show the same
		  // pattern being tested with containsKey.
		  String[] ignorePhones = MySplit.splitComma(getStringConfig("ignorePhone"));
		  ignorePhoneHP = new HashMap();
			for(int i=0;i<ignorePhones.length;i++)
				ignorePhoneHP.put(ignorePhones[i],null);


		  String[] callinBlackPhones = MySplit.splitComma(getStringConfig("callinBlackPhone"));
		  callinBlackPhoneHP = new HashMap();
			for(int i=0;i<callinBlackPhones.length;i++)
				callinBlackPhoneHP.put(callinBlackPhones[i],null);
		  String[] calloutBlackPhones = MySplit.splitComma(getStringConfig("calloutBlackPhone"));
		  calloutBlackPhoneHP = new HashMap();
			for(int i=0;i<calloutBlackPhones.length;i++)
				calloutBlackPhoneHP.put(calloutBlackPhones[i],null);

		  // Listed dates are stored as keys, the same way as the phone lists above.
		  otherNotWorkdateHP = new HashMap();
		  String[] otherNotWorkdates = MySplit.splitComma(getStringConfig("otherNotWorkdate"));
			for(int i=0;i<otherNotWorkdates.length;i++)
				otherNotWorkdateHP.put(otherNotWorkdates[i],null);

			workdateStart = VP.getByteConfig("workdateStart");
			workdateEnd = VP.getByteConfig("workdateEnd");
			workTimeAL =  new ArrayList();
			// A value such as "08:00,12:00;13:00,17:30" yields two CodeName pairs, each holding a
			// start and an end. A segment that does not split into exactly two comma parts is
			// dropped without any message.
			String[] workTimeAL_tmp = MySplit.splitSColon(getStringConfig("workTime"));
			CodeName cn=null;
			for(int i=0;i<workTimeAL_tmp.length;i++){
				String[] oneTime = MySplit.splitComma(workTimeAL_tmp[i]);
				if(oneTime.length==2){
				  cn = new CodeName(oneTime[0],oneTime[1]);
				  workTimeAL.add(cn);
				}
			}

			recordTimeAL =  new ArrayList();
			// Same format and filtering as workTime: semicolon-separated segments, each holding a
			// start and an end separated by a comma.
			String[] recordTimeAL_tmp = MySplit.splitSColon(getStringConfig("recordTime"));
			CodeName recordTimeCodeName=null;
			for(int i=0;i<recordTimeAL_tmp.length;i++){
				String[] oneTime = MySplit.splitComma(recordTimeAL_tmp[i]);
				if(oneTime.length==2){
				  recordTimeCodeName = new CodeName(oneTime[0],oneTime[1]);
				  recordTimeAL.add(recordTimeCodeName);
				}
			}

	  	voiceDriveThreshold = VP.getLongConfig("voiceDriveThreshold",100);

			voiceDrive = VP.getStringConfig("voiceDrive","");
			voiceDriveAL = new ArrayList();
			if (voiceDrive.trim().length()>0){//处理录音盘
				// "c:,d:" splits into "c:" and "d:"; each entry is trimmed before the checks
				// below.
				String[] oneDrive = voiceDrive.trim().split(",");
				for(int i=0;i<oneDrive.length;i++){
					// Each entry must contain a colon with exactly one character before it, as in
					// "c:", or, off Windows, start from the root (as DriveInfo reads it); other
					// entries are skipped. Drives that don't exist or lack free space are still
					// listed, flagged false.
					if(oneDrive[i]==null || oneDrive[i].length()==0 || oneDrive[i].indexOf(":")==-1 && !oneDrive[i].trim().startsWith(File.separator))
						continue;
					String driverValue=oneDrive[i].trim();
					// For a colon entry the driver is the text before the first colon, so "d:\rec"
					// gives "d", while "dd:" gives "dd" and is skipped by the length check. A root
					// path without a colon uses File.separator.
					String driver=driverValue.indexOf(":")==-1 ? File.separator : driverValue.substring(0,driverValue.indexOf(":"));
					if(driver==null || driver.length()!=1)
						continue;

					boolean driverExisted = ComUtil.checkFileExisted(driverValue,"");
					if(!driverExisted)
						voiceDriveAL.add(new FlaggedValue(driverValue,false));
					else{
						// Runs only for drives that exist; the result sets the FlaggedValue flag,
						// so later code can pick only drives marked true.
						boolean isFreeEnough = driveInfo.checkFreeSpace(driverValue,voiceDriveThreshold);
						if(!isFreeEnough)
							voiceDriveAL.add(new FlaggedValue(driverValue,false));
						else
							voiceDriveAL.add(new FlaggedValue(driverValue,true));
					}
					if (VP.lang==0) log.debug("VP参数初始化,步骤 录音盘"+driverValue);
					else log.debug("add voice recording Drive  "+driverValue+" ");
				}
			}
			backupDrive = VP.getStringConfig("backupDrive");
			countryCode= VP.getStringConfig("countryCode","86");
			remotePrefix= VP.getStringConfig("remotePrefix");
			allowInternationalCall= VP.getBoolConfig("allowInternationalCall");
			outPrefix= VP.getStringConfig("outPrefix");
			findOfflineIfNoLogon= VP.getBoolConfig("findOfflineIfNoLogon");

			// Each of these four one-argument reads returns 0 when missing, and 0 is replaced: 1
			// play of wait music, 30 s for pickup, 16 s for input and 60 s for a message.
			playWaitMusicCnt = VP.getShortConfig("playWaitMusicCnt");
		 	if(playWaitMusicCnt==0) playWaitMusicCnt=1;
			waitAgentPickUpTimeout = VP.getShortConfig("waitAgentPickUpTimeout");
		 	if(waitAgentPickUpTimeout==0) waitAgentPickUpTimeout=30;
			waitAgentInputTimeout = VP.getShortConfig("waitAgentInputTimeout");
		 	if(waitAgentInputTimeout==0) waitAgentInputTimeout=16;
			maxLeaveMsgTime = VP.getShortConfig("maxLeaveMsgTime");
		 	if(maxLeaveMsgTime==0) maxLeaveMsgTime=60;
			talkVolume = VP.getShortConfig("talkVolume",0);
			talkVolumeAgent = VP.getShortConfig("talkVolumeAgent",0);
			mixVolume = VP.getShortConfig("mixVolume",0);
			needPopOrder= VP.getBoolConfig("needPopOrder");
			needPopCust= VP.getBoolConfig("needPopCust");
			needPopTask= VP.getBoolConfig("needPopTask");
			dbRemovePrefix= VP.getStringConfig("dbRemovePrefix");
			dbRemovePhoneLen= VP.getShortConfig("dbRemovePhoneLen",4);
			getAreaIfNoLogon= VP.getBoolConfig("getAreaIfNoLogon");

			// A missing entry or 0 gives an internal number length of 4.
			extLen=VP.getByteConfig("extLen");
			if(extLen==0)
				extLen=4;
		  String[] ignoreAgents = MySplit.splitComma(getStringConfig("ignoreAgent"));
		  ignoreAgentHP = new HashMap();
			for(int i=0;i<ignoreAgents.length;i++)
				ignoreAgentHP.put(ignoreAgents[i],null);
		  String[] ignoreChs = MySplit.splitComma(getStringConfig("ignoreCh"));
		  ignoreChHP = new HashMap();
			for(int i=0;i<ignoreChs.length;i++)
				ignoreChHP.put(ignoreChs[i],null);
			hasFetcher= VP.getBoolConfig("hasFetcher");
			// The default is 5, and anything below 2 is raised to 2, so a configured 0.5 becomes
			// 2.
			fetcherLoopInterval=VP.getDoubleConfig("fetcherLoopInterval",5);
			if(fetcherLoopInterval<2) fetcherLoopInterval=2;

			vserverURL = VP.getStringConfig("vserverURL");
			vproxyURL = VP.getStringConfig("vproxyURL");
			appId= VP.getStringConfig("appId");
			appPwd= VP.getStringConfig("appPwd");
			MaxCallbackTimesIP=VP.getIntConfig("MaxCallbackTimesIP",10);
			MaxCallbackTimesPhone=VP.getIntConfig("MaxCallbackTimesPhone",10);

			hasCard= VP.getBoolConfig("hasCard");
			popPort= VP.getIntConfig("popPort");
    	RecForDebugAgent=VP.getBoolConfig("RecForDebugAgent");
    	RecForDebugOuter=VP.getBoolConfig("RecForDebugOuter");
    	RecForDebugLine=VP.getBoolConfig("RecForDebugLine");

			//其他参数 ****
			if (VP.lang==0) log.debug("VP参数初始化,步骤 综合参数");
			else log.debug("VP init .... misc");
			playOper= VP.getBoolConfig("playOper");
			transferOuterLine= VP.getBoolConfig("transferOuterLine");
			smsPhoneRemoteCall= VP.getBoolConfig("smsPhoneRemoteCall");
			String smsPhoneCallinStr= VP.getStringConfig("smsPhoneCallin");
			// "1" or "true" in any letter case gives 1, "2" gives 2, and any other text, including
			// a missing entry, gives 0.
			if(smsPhoneCallinStr!=null && (smsPhoneCallinStr.equals("1") || smsPhoneCallinStr.equalsIgnoreCase("true")))
				smsPhoneCallin = 1;
			else if(smsPhoneCallinStr!=null && smsPhoneCallinStr.equals("2"))
				smsPhoneCallin = 2;
			else
				smsPhoneCallin = 0;
			smsPhoneCallinTxt= VP.getStringConfig("smsPhoneCallinTxt","");
		  // Unlike the other lists, these keys map to "y", but membership is still what marks a
		  // phone as ignored.
		  String[] ignoreSmsPhones = MySplit.splitComma(getStringConfig("ignoreSmsPhoneCallin",""));
		  ignoreSmsPhoneCallinHP = new HashMap();
			for(int i=0;i<ignoreSmsPhones.length;i++)
				ignoreSmsPhoneCallinHP.put(ignoreSmsPhones[i],"y");

			//批量外呼参数
			if (VP.lang==0) log.debug("VP参数初始化,步骤 批量外呼参数");
			else log.debug("VP init .... calloutb");
			VP.calloutbInterval= VP.getShortConfig("calloutbInterval",30);
			VP.maxCalloutb= VP.getIntConfig("maxCalloutb",20000);
			VP.calloutbDelay= VP.getDoubleConfig("calloutbDelay",5);
			VP.calloutbCheckPhone= VP.getBoolConfig("calloutbCheckPhone",false);
			VP.calloutbCheckPhoneTime= VP.getShortConfig("calloutbCheckPhoneTime",10);
			VP.calloutbHanghupTalk= VP.getBoolConfig("calloutbHanghupTalk",false);

			useLineFlow= VP.getBoolConfig("useLineFlow");
			useLineOper= VP.getBoolConfig("useLineOper");
			useSPhoneFlow= VP.getBoolConfig("useSPhoneFlow");
			agentAcdRule = VP.getShortConfig("agentAcdRule",1);
			maxPhoneMemory= VP.getIntConfig("maxPhoneMemory",2000);
			calloutChRule = VP.getShortConfig("calloutChRule",1);
			blockUnknowCaller= VP.getBoolConfig("blockUnknowCaller");
			needSatis= VP.getBoolConfig("needSatis");
			// The default "1,1;2,2;3,3;-1,0" maps customer ratings 1→1, 2→2, 3→3 and -1→0. Pairs
			// without exactly two parts are skipped, and a repeated rating keeps the last pair.
			String[] satisMappingArr = MySplit.splitSColon(VP.getStringConfig("satisMapping","1,1;2,2;3,3;-1,0"));
			satisMappingHP = new HashMap();
			for(int i=0;i<satisMappingArr.length;i++){
				String[] oneSatisMappingArr = MySplit.splitComma(satisMappingArr[i]);
				if(oneSatisMappingArr.length==2){
					satisMappingHP.put(oneSatisMappingArr[0],oneSatisMappingArr[1]);
				}
			}

			defaultArea = VP.getStringConfig("defaultArea","10010101");
			defaultOper = VP.getStringConfig("defaultOper","1000");
			if (VP.lang==0) log.debug("VP参数初始化,步骤  缺省工号:"+defaultOper+" 缺省职员:"+defaultArea);
			else log.debug("VP init,default oper:" + defaultOper + " defualt area:" + defaultArea);


    	VP.popVer=VP.getStringConfig("popVer","");
    	VP.faxVoiceCnt=VP.getIntConfig("faxVoiceCnt",3);
    	VP.faxSendWaitStart =VP.getIntConfig("faxSendWaitStart",35);
    	VP.faxMaxTotalTime =VP.getIntConfig("faxMaxTotalTime",600);
    	VP.faxSpeed =VP.getIntConfig("faxSpeed",9600);
    	VP.checkCRing=VP.getBoolConfig("checkCRing");
    	VP.setCalloutSPhone=VP.getBoolConfig("setCalloutSPhone");

			VP.calloutPopup= VP.getBoolConfig("calloutPopup",true);
			VP.callinPopup= VP.getBoolConfig("callinPopup",true);
			VP.recPlayTTS= VP.getBoolConfig("recPlayTTS",true);
			VP.useMemTTS= VP.getBoolConfig("useMemTTS",false);
			VP.ttsDelay =  VP.getShortConfig("ttsDelay",1);
		  VP.norecIfNoInput= VP.getBoolConfig("norecIfNoInput",false);
			VP.norecIfNoInput= VP.getBoolConfig("norecIfNoInput",false);

			VP.recDiskFullInform= VP.getStringConfig("recDiskFullInform","1000");
			VP.recDiskFullCleanDays =  VP.getShortConfig("recDiskFullCleanDays",0);

      VP.socketCheckInterval= VP.getDoubleConfig("socketCheckInterval",24);
      VP.socketCheckDebug = VP.getBoolConfig("socketCheckDebug",false);
      VP.socketCheckBlockPop = VP.getBoolConfig("socketCheckBlockPop",true);

      VP.pickupAlwaysBlackPhone= VP.getBoolConfig("pickupAlwaysBlackPhone",true);
      VP.blockTimeBlackPhone =  VP.getShortConfig("blockTimeBlackPhone",70);

			VP.hasVoipLine =  VP.getBoolConfig("hasVoipLine",false);
	    VP.voipLineCh=VP.getStringConfig("voipLineCh","");
	    //先按;分解，没有取,分解
	    String[] voipLineChArr = null;
    	// The presence of a semicolon decides the separator: "8;9" is split on semicolons and
    	// "8,9" on commas. A value containing both is split only on semicolons.
    	if(VP.voipLineCh.indexOf(";")!=-1){
    		voipLineChArr = MySplit.splitSColon(VP.voipLineCh);
    	}else{
    		voipLineChArr = MySplit.splitComma(VP.voipLineCh);
    	}
      VP.voipLineHashMap = new HashMap();
  		for(int i=0;i<voipLineChArr.length;i++)
  			VP.voipLineHashMap.put(voipLineChArr[i],"");

			VP.hasNetPhoneLine =  VP.getBoolConfig("hasNetPhoneLine",false);
	    VP.netPhoneLineCh=VP.getStringConfig("netPhoneLineCh","");
	    // Unlike voipLineCh, this value is split only on semicolons.
	    String[] netPhoneLineChChArr = MySplit.splitSColon(VP.netPhoneLineCh);
      VP.netPhoneLineHashMap = new HashMap();
 			for(int i=0;i<netPhoneLineChChArr.length;i++)
 				VP.netPhoneLineHashMap.put(netPhoneLineChChArr[i],"");

      VP.noSoundCheckDebug= VP.getBoolConfig("noSoundCheckDebug",false);
      VP.noSoundCheck= VP.getBoolConfig("noSoundCheck",false);
		  VP.noSoundCnt= VP.getIntConfig("noSoundCnt",60);
		  VP.noSoundThr= VP.getLongConfig("noSoundThr",5000000);
		  VP.maxTranoutTime= VP.getIntConfig("maxTranoutTime",1800);

		  VP.maxCalloutTime= VP.getIntConfig("maxCalloutTime",-1);
		  VP.maxCallinTime= VP.getIntConfig("maxCallinTime",-1);
		  VP.trunkCh= VP.getIntConfig("trunkCh",-1);
		  VP.trunkWaitTime= VP.getIntConfig("trunkWaitTime",3);
			VP.allowTrunkChWork= VP.getBoolConfig("allowTrunkChWork",true);
		  VP.transferCode= VP.getStringConfig("transferCode","*57*");
		  VP.transferCancelCode= VP.getStringConfig("transferCancelCode","#57#");
		  VP.trunkedCh= VP.getStringConfig("trunkedCh","");
      // "3;5" gives the integers 3 and 5. A non-numeric entry makes Integer.valueOf throw, which
      // ends initParams before the common parameters are fetched and before isInitialized is set.
      String[] trunkedChArr = MySplit.splitSColon(VP.trunkedCh);
      VP.trunkedChAL = new ArrayList();
  		for(int i=0;i<trunkedChArr.length;i++)
  			VP.trunkedChAL.add(Integer.valueOf(trunkedChArr[i]));
      VP.ringCntB4Caller= VP.getIntConfig("ringCntB4Caller",3);
      VP.flashTime= VP.getIntConfig("flashTime",400);
			VP.allowAGC=VP.getBoolConfig("allowAGC",false);
			VP.removePhoneChar=VP.getBoolConfig("removePhoneChar",false);
			VP.checkCalloutFinish=VP.getBoolConfig("checkCalloutFinish",false);
			VP.dialToneTime=VP.getIntConfig("dialToneTime",100);
			VP.dialSilenceTime=VP.getIntConfig("dialSilenceTime",80);
			VP.dialScale=VP.getIntConfig("dialScale",180);
			VP.dialOvertime=VP.getIntConfig("dialOvertime",30000);
			VP.allowVol=VP.getBoolConfig("allowVol",false);


			// qc_ap is cleared first, so a failed fetch leaves it null and a later reloadAP call
			// tries again.
			VP.qc_ap  = null;
			fetchApConfig();

			if (VP.lang==0) log.debug("VP参数初始化结束");
			else log.debug("VP init completed");
			VP.isInitialized = true;
		}
	}

	//重新加载组件参数
	public static void reload() throws Exception
	{
		// QueryConfig and ConstantUtil are reloaded before initParams, so the store initParams
		// builds from the sys config URL is created after them. The serial numbers, managers and
		// rule sets are reset only after initParams returns, in the order below; if initParams
		// throws, none of those resets run.
		String infomsg = "";
		if (VP.lang==0) infomsg = "VP参数sys_config.xml开始重载..";
		else infomsg = "VP begin reload...";
		log.debug(infomsg);

		QueryConfig.reload();
		if (VP.lang==0){ infomsg = "VP参数重载,步骤2"; log.debug(infomsg);}
		else{ infomsg = "VP reload 2"; log.debug(infomsg);}
		ConstantUtil.reload();
		if (VP.lang==0){ infomsg = "VP参数重载,步骤3"; log.debug(infomsg);}
		else{ infomsg = "VP reload 3"; log.debug(infomsg);}

		initParams();

		if (VP.lang==0){ infomsg = "VP参数重载,获取流水号"; log.debug(infomsg);}
		else{ infomsg = "VP ser_no reload..."; log.debug(infomsg);}
		SerNoManager.reload();

		if (VP.lang==0){ infomsg = "VP参数重载,获取工号信息"; log.debug(infomsg);}
		else{ infomsg = "VP reload phonemanager"; log.debug(infomsg);}
		PhoneManager.Reload();

		if (VP.lang==0){ infomsg = "VP参数重载,获取按电话号码分配工号规则"; log.debug(infomsg);}
		else{ infomsg = "VP reload ruleAcd manager"; log.debug(infomsg);}
		RuleAcdManager.reset();

		if (VP.lang==0){ infomsg = "VP参数重载,获取按外线转接规则"; log.debug(infomsg);}
		else{ infomsg = "VP reload LineFlowConfig"; log.debug(infomsg);}
		LineFlowManager.loadLineFlows();

		if (VP.lang==0){ infomsg = "VP参数重载,获取外呼路由规则"; log.debug(infomsg);}
		else{ infomsg = "VP reload LineOperConfig"; log.debug(infomsg);}
		LineOperRouter.load();

		if (VP.lang==0){ infomsg = "VP参数重载,获取外线组定义"; log.debug(infomsg);}
		else{ infomsg = "VP reload LinegConfig"; log.debug(infomsg);}
		LinegConfigManager.loadLineg();

		if (VP.lang==0){ infomsg = "VP参数重载,获取外线组参数配置"; log.debug(infomsg);}
		else{ infomsg = "VP reload LineConfig"; log.debug(infomsg);}
		LinegConfig.loadConfigs();

      if (VP.lang==0){ infomsg = "VP参数重载,电话转接内存信息"; log.debug(infomsg);}
      else{ infomsg = "VP reload PhoneMemory"; log.debug(infomsg);}
      PhoneActivityTracker.initRecords();
    if (VP.lang==0){ infomsg = "VP参数重载,获取短号信息"; log.debug(infomsg);}
    else{ infomsg = "VP reload ShortPhoneManager"; log.debug(infomsg);}
		ShortPhoneManager.Reload();

    if (VP.lang==0){ infomsg = "VP参数重载,获取TTS配置信息"; log.debug(infomsg);}
    else{ infomsg = "VP reload VTTsConfig"; log.debug(infomsg);}
		TtsText.loadTts();
    if (VP.lang==0){ infomsg = "VP参数重载,获取按被叫号码转接规则信息"; log.debug(infomsg);}
    else{ infomsg = "VP reload SPhoneFlowConfig"; log.debug(infomsg);}
		SPhoneFlowManager.reload();
    if (VP.lang==0){ infomsg = "VP参数重载,获取外线通道和被叫号码对照表"; log.debug(infomsg);}
    else{ infomsg = "VP reload chphonemanager"; log.debug(infomsg);}
		ChPhoneManager.reset();
    if (VP.lang==0){ infomsg = "VP参数重载,获取不占线配置信息"; log.debug(infomsg);}
    else{ infomsg = "VP reload TrunkManager"; log.debug(infomsg);}
		TrunkManager.reset();
		// Conference settings are loaded only under a valid license that also has the "as" feature
		// or the enterprise or pro edition; otherwise MconfManager keeps whatever it held.
		if(LicenseInfo.isValid() && (DefaultCallFlow.hasFeature("as") || LicenseInfo.hasEnterprise() || LicenseInfo.hasPro())){
      if (VP.lang==0){ infomsg = "VP参数重载,获取电话会议配置信息"; log.debug(infomsg);}
      else{ infomsg = "VP reload telephone conference "; log.debug(infomsg);}
			MconfManager.load();
		}

	}


  public static boolean isIgnoreAgent(String ignoreAgent) throws Exception
  {
    // A null id counts as ignored. The map only exists after initParams has built it; before that,
    // containsKey is called on null and throws NullPointerException.
    if(ignoreAgent==null) return true;
    if(ignoreAgentHP.containsKey(ignoreAgent)) return true;
    else return false;
  }
  public static boolean isIgnoreCh(String ignoreCh) throws Exception
  {
    // Same rules as isIgnoreAgent: null counts as ignored, and ignoreChHP must already have been
    // built by initParams.
    if(ignoreCh==null) return true;
    if(ignoreChHP.containsKey(ignoreCh)) return true;
    else return false;
  }

	/**
	 * The static fields do not change here. They are copied from qc only in initParams, and
	 * initParams first replaces qc with a new store built from the config URL.
	 */
	public static void setValue(String name,String value) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		if(value==null) throw new Exception("VP set value is null,name="+name);
		qc.setValue(name,value);
	}
	public static void saveToFile() throws Exception{
		if(qc==null) throw new Exception("VP not initialized!");
		String configUrl = ConstantUtil.getSysConfigURLV2();
		// Writes qc to the sys config URL as ConstantUtil reports it at the time of this call.
		qc.saveToFile(configUrl);

	}


	public static String getValue(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		// A missing entry gives "", and any other value comes back trimmed; getStringConfig(name)
		// below behaves the same way.
		if(value==null) return "";
		else return value.trim();
	}
  public static String getStringConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) return "";
		else return value.trim();
	}
	/**
	 * Falls back to defaultValue when the entry is null or blank. A non-blank value is returned
	 * untrimmed, unlike the one-argument form.
	 */
	public static String getStringConfig(String name,String defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value=String.valueOf(defaultValue);
		if(value.trim().length()==0)
			value=String.valueOf(defaultValue);
		return value;
	}
	/**
	 * A missing or blank entry gives 0. Non-blank text is not trimmed, so " 5" makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public static int getIntConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value="0";
		if(value.trim().length()==0)
			value="0";
		return Integer.valueOf(value).intValue();
	}
	/**
	 * The default is used only for null or blank text; any other text is parsed as-is and throws
	 * if it is not an int.
	 */
	public static int getIntConfig(String name,int defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value=String.valueOf(defaultValue);
		if(value.trim().length()==0)
			value=String.valueOf(defaultValue);
		return Integer.valueOf(value).intValue();
	}
  /**
   * Byte.valueOf accepts only -128..127, so a setting such as 200 throws instead of wrapping
   * around.
   */
  public static byte getByteConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value="0";
		if(value.trim().length()==0)
			value="0";
		return Byte.valueOf(value).byteValue();
	}
   /**
    * The value is parsed as an int and then narrowed, so 40000 wraps to 40000 - 65536 = -25536
    * instead of throwing.
    */
   public static short getShortConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value="0";
		if(value.trim().length()==0)
			value="0";
		return Integer.valueOf(value).shortValue();
	}
  /**
   * Unlike the one-argument form, Short.valueOf throws NumberFormatException for values outside
   * -32768..32767, such as 40000.
   */
  public static short getShortConfig(String name,int defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value=String.valueOf(defaultValue);
		if(value.trim().length()==0)
			value=String.valueOf(defaultValue);
		return Short.valueOf(value).shortValue();
	}
	/**
	 * Missing or blank text gives 0.0; other text is parsed by Double.valueOf and throws if it is
	 * not a number.
	 */
	public static double getDoubleConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value="0";
		if(value.trim().length()==0)
			value="0";
		return Double.valueOf(value).doubleValue();
	}
	public static double getDoubleConfig(String name,double defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value=String.valueOf(defaultValue);
		if(value.trim().length()==0)
			value=String.valueOf(defaultValue);
		return Double.valueOf(value).doubleValue();
	}
	/**
	 * Missing or blank text gives 0; other text is parsed by Long.valueOf as-is.
	 */
	public static long getLongConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value="0";
		if(value.trim().length()==0)
			value="0";
		return Long.valueOf(value).longValue();
	}
	public static long getLongConfig(String name,long defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		String value = qc.getValue(name);
		if(value==null) value=String.valueOf(defaultValue);
		if(value.trim().length()==0)
			value=String.valueOf(defaultValue);
		return Long.valueOf(value).longValue();
	}
	/**
	 * Only "true", "yes" or "1" in any letter case give true. Everything else, including "0",
	 * "no", a missing entry or " true" with a space, gives false.
	 */
	public static boolean getBoolConfig(String name) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		if(qc.getValue(name)==null) return false;
		if(qc.getValue(name).equalsIgnoreCase("true") ||qc.getValue(name).equalsIgnoreCase("yes")||qc.getValue(name).equalsIgnoreCase("1"))
			return true;
		else
			return false;
	}
	/**
	 * defaultValue is returned only when the entry is missing. A present but blank or unrecognised
	 * value gives false even if the default is true.
	 */
	public static boolean getBoolConfig(String name,boolean defaultValue) throws Exception
	{
		if(qc==null) throw new Exception("VP not initialized!");
		if(qc.getValue(name)==null) return defaultValue;
		if(qc.getValue(name).equalsIgnoreCase("true") ||qc.getValue(name).equalsIgnoreCase("yes")||qc.getValue(name).equalsIgnoreCase("1"))
			return true;
		else
			return false;
	}
  //*********针对公共参数的操作



  /**
   * 公共参数尚未取到时，重新从服务端取配置信息回来.
   *
   * @return int 返回0表示已取到或重取成功
   */
  public static int reloadAP() {
    // A non-null qc_ap returns 0 without contacting the server, so this never refreshes common
    // parameters that were fetched earlier; retryApConfig instead decides from qc_ap_err.
    if(qc_ap ==null){
      return fetchApConfig();
    }
    else return 0;
  }
  //从vurl取公共参数app_config.xml
  private static int fetchApConfig(){

    // Posts a getCommonXML request for app_config.xml to vurl and wraps the returned document as
    // the v_apppara store in qc_ap. It returns 0 on success and -1 when the send fails, the
    // response code is negative, or building or applying the store fails. Each return path
    // rebuilds mobilePrefixAl from the current mobilePrefix.
    QueryConfig qcLocal = null;
    CRequest request = null;
    CResponse response = null;

    try{
      request = new CRequest();
      request.setParameter("vo_id", "getCommonXML");
      request.setParameter("_operlog_", "0");
      request.setParameter("_secs_", AP.secs);
      request.setParameter("vtype", "");
      request.setParameter("repType", "");
      request.setParameter("xmlfile", "app_config.xml");

      MyHttpPost ctrlrp = new MyHttpPost();
      if (VP.lang==0) log.debug("取公共参数 从url="+VP.vurl);
      else log.debug("vp:reload ap send url=" + VP.vurl);
      response = ctrlrp.sendRequest_XML_V3( request, VP.vurl);
    }catch(Exception ex){
      // Recording the failure time lets retryApConfig wait 60 seconds before trying again.
      qc_ap_err = System.currentTimeMillis();
      log.error("reload_ap e="+ex);
      rebuildMobilePrefixList();
      return -1;
    }
    if(response.getRCode() <0 ){
      qc_ap_err = System.currentTimeMillis();
      log.error("reload_ap getRCode=" + response.getRCode());
      rebuildMobilePrefixList();
      return -1;
    }

    try{
      qcLocal = (QueryConfig) response.getParameter("QueryConfig");
      // qc_ap must be assigned before applyApParams runs, because applyApParams reads every value
      // from it.
      qc_ap = new QueryConfig("v_apppara", "app","app_id",qcLocal.getDoc());
      qc_ap_err = 0;
      applyApParams();
      rebuildMobilePrefixList();
      return 0;

    }catch(Exception ex){
      // If applyApParams throws partway, the fields it already set keep their new values, but
      // qc_ap returns to null so that reloadAP will fetch again.
      qc_ap = null;
      qc_ap_err = System.currentTimeMillis();
      log.error("reload_ap e="+ex);
      rebuildMobilePrefixList();
      return -1;
    }
  }

  //由mobilePrefix重新生成手机前缀列表
  static void rebuildMobilePrefixList(){
    // "13,15,18" becomes the list ["13", "15", "18"]. If splitting fails, the error is only
    // logged, and mobilePrefixAl may still hold the previous list.
    try{
      String[] recordMobilePrefixArr = MySplit.splitComma(mobilePrefix);//这里的格式应该是"13,15,18"
      mobilePrefixAl = new ArrayList();
      for(int i=0;i<recordMobilePrefixArr.length;i++){
        mobilePrefixAl.add(recordMobilePrefixArr[i]);
      }
    }catch(Exception ex){
      log.error("reGenCommData e="+ex);
    }
  }

  //从公共参数中取出本组件用到的参数
  static void applyApParams() throws Exception{
    // Each key overrides its field only when present and non-blank; otherwise the field keeps its
    // current value. integrateMode, msgfileInterval and lang go through Short.valueOf, so
    // non-numeric text throws and the keys after it are not applied.
    String value = qc_ap.getValue("mobilePrefix");
    if (lang==0) log.debug("VP公共参数,手机前缀 "+ mobilePrefix);
    else log.debug("resetComm mobilePrefix=" + value);
    if(value!=null && value.trim().length()>0)
      mobilePrefix = value.trim();

    value = qc_ap.getValue("integrateMode");
    if (lang==0) log.debug("VP公共参数,对接模式 "+ integrateMode);
    else log.debug("resetComm integrateMode=" + value);
    if(value!=null && value.trim().length()>0)
      integrateMode = Short.valueOf(value.trim()).shortValue();
    String desc = "";
    // The description is used only for the log line below; values other than 0, 1 and 2 leave it
    // empty.
    if(integrateMode==0)
      desc ="不对接";
    else if(integrateMode==1)
      desc ="稳定型对接";
    else if(integrateMode==2)
      desc ="弱稳定型对接对接";
    if (lang==0) log.debug("VP公共参数,对接模式  "+ desc);

    value = qc_ap.getValue("msgfileInterval");
    if(value!=null && value.trim().length()>0)
      msgfileInterval = Short.valueOf(value.trim()).shortValue();

    value = qc_ap.getValue("debug");
    // Only "1", or exactly lowercase "true", turns debug on. "TRUE", "yes" or a missing key turn
    // it off, unlike the word list in getBoolConfig.
    if(value!=null && value.equalsIgnoreCase("1") ||value!=null && value.equals("true"))
      debug = true;
    else
      debug = false;


    value = qc_ap.getValue("areaCode");
    if (lang==0) log.debug("VP公共参数,本地电话区号  "+ VP.integrateMode);
    else log.debug("resetComm areaCode=" + value);
    if(value!=null && value.trim().length()>0)
      areaCode = value.trim();

    value = qc_ap.getValue("lang");
    if (lang==0) log.debug("VP公共参数,语言  "+ VP.integrateMode);
    else log.debug("resetComm lang=" + value);
    // lang is applied last, so only the messages logged after this point switch language.
    if(value!=null && value.trim().length()>0)
      lang = Short.valueOf(value.trim()).shortValue();
  }
  /**
   * A value of -1 means no fetch has been made yet, so one runs at once. After a failure at time
   * t, a call at t+30 s does nothing and a call at t+61 s fetches again. A value of 0 means the
   * last fetch succeeded, so nothing happens.
   */
  static void retryApConfig(){
    if(qc_ap_err == -1)      //尚未取过公共参数
      fetchApConfig();
    else if(qc_ap_err!=0 && System.currentTimeMillis() - qc_ap_err > 60000)  //出错后间隔1分钟再取
      fetchApConfig();
  }

  /**
   * Logs the name, modification date, time and size of selected jars in the common/lib folder next
   * to the container's webapps directory. It needs baseRealParentPath, which only the constructor
   * sets.
   */
  public static void getJarInfo(){

    try{
      String parentPath = baseRealParentPath;
      int i = parentPath.indexOf("cont2/webapps");
      // For a parent path of "/opt/cont2/webapps/", "cont2/webapps" is found at index 5,
      // substring(0,10) is "/opt/cont2", and the folder scanned is "/opt/cont2/common/lib".
      parentPath = parentPath.substring(0, i+5) + "/common/lib";
      log.debug( "运行库信息,路径="+parentPath);
      File f= new File(parentPath);
      File[] files = f.listFiles();
      for(i=0;i<files.length;i++){
        if(files[i].getName().endsWith(".jar")){
          // Only .jar files whose names begin with one of these prefixes are logged; all other
          // files are skipped.
          if(files[i].getName().startsWith("vrg-") || files[i].getName().startsWith("qorg-") || files[i].getName().startsWith("myUtil") || files[i].getName().startsWith("sarg-") ||
             files[i].getName().startsWith("rmdrg-") || files[i].getName().startsWith("brg-") || files[i].getName().startsWith("lcallrg-")){
            log.debug("运行库:" + files[i].getName() + " " + DateHelper.formatDate(files[i].lastModified()) + " " + DateHelper.formatTime(files[i].lastModified()) + " " + files[i].length() + "字节");
          }
        }
      }
    }catch(Exception ex){
      // Failures such as a missing folder, for which listFiles returns null, end up here and are
      // only logged; the method always returns normally.
      log.error( "getJarinfo err "+ex);
    }
    return;
  }


}
