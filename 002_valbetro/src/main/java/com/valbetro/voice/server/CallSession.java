/*
 * Holds the mutable state of one call on a voice channel as public fields that other code reads
 * and writes directly. A session is built with only its channel type. reset() puts most fields
 * back to their starting values so the object can serve another call. copy() builds a new session
 * carrying a chosen subset of fields, plus a params string that records the user variables.
 * Neither method synchronizes, so callers that share a session across threads must coordinate
 * access themselves.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.RouteEntry;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CallSession
{
    static Logger logger = Logger.getLogger(CallSession.class.getName());
	public int type;						//通道类型
	public int channel;					//正在使用的通道号
	public long duration = 0L;							//通话时长
	/**
	 * copy() reads the keys as Strings and hands this same map object to the new session rather
	 * than duplicating it.
	 */
	public HashMap variables = null;					//用户自定义变量对象表
	public String volume = "1000";					//音量
	public String speed = "1000";					//语速
    public String flags = "10010101";                //VR系统所使用的通道标志位
	public int elseIndex = -1;				//如果选项跳转到某个指定的else节点的编号
	public String callerId;						//当前呼叫的主叫号码
	public String calledNumber;				//当前呼叫的被叫号码
	public int errorCode;					//错误码
	public int lineNo;
	public int state = 0;							//通道当前状态
	public int dialState = 0;
	public int faults = 0;
	
	public String dtmfMode = "1";
	public int retries = 0;						//重试次数
	
	
	public long lastActive = 0L;					//最后一次活跃计时器
	public long lastSend = 0L;						//最后一次发送时间
	public int mode;						//工作模式
	public int threadId = -1;					//使用的工作线程编号
	public int stage;						//阶段号
	public long createTime;						//创建时间
	public long expireTime;					//过期时间
	
	public int priority;					//优先级
	public String fileName = null;
	public String params;
	
    //通用码
	public int resultCode = -1;					
	public int endCode = -1;						
	public int ivrStatus = -1;						//IVR工作状态码
	public String ttsText = "";
	public String recordText = "";
	public String uuid = null;
	public int loops = -1;
	public int loopCount = 0;

	
	//flows related.
	public int hangupCause = 0;
	//fax related.
	public int repeat = 0;						    //传真重发次数
	public int dialCount;					//拨号次数
	public int pos = 0;
	public String recordPath = null;
	public String extra = null;
	public String waitType = null;				//排队目标类型(extra为目标值)
	public int outerTalkFlag = 0;				//外线已通话标志
	public int gateway = -1;					//网关索引
	public boolean hangedUp = false;
	public int maxWait = -1;
	public boolean silent = false;
	


	public RouteEntry dialer = null;
	public FlowConfig ttsEngine = null;
	

    public String caseName = null;
	
	public int retryTimes = 0;
	public int offset = 0;
	public int queue = -1;					//队列id
	public int zone = -1;					//区域id
	public int charset = -1;				//字符集
	public int newStatus = 0;					
	public int taskId = -1;					//关联的任务编号
	
	public String tag = null;
	public boolean answered = false;
	public long lastCallTime = 0L;
	public boolean redial = false;
	public int errorLevel = -1;
	public short interval = 0;
    public short step = 1;
    public short unit = 0;
	
	
	
    /**
     * Only type is set here; every other field starts from its initializer, so channel is 0 after
     * construction while reset() sets it to -1.
     */
    public CallSession(int type)
    {
    	this.type = type;
	}

    /**
     * Restores defaults for reuse. type, mode, params, createTime, expireTime, hangupCause and
     * silent are left untouched, so a caller reusing a session must set them itself if the old
     * values must not carry over.
     */
    public void reset()
    {
		duration = 0L;
		retries = 0;
		priority = 0;
		channel = -1;
		
		dialCount = 0;
		volume = "1000";
		flags = "10010101";
		state = 0;
		callerId = null;
		calledNumber = null;
		errorCode = 0;
		stage = 0;
		threadId = -1;
		resultCode = -1;
		endCode = -1;
		ivrStatus = -1;
		ttsText = "";
		recordText = "";
        repeat = 0;
		uuid = null;
		fileName = null;
		loopCount = 0;
		hangedUp = false;
		lastActive = 0L;
		lastSend = 0L;
		speed = "1000";
		ringback = null;
		recordPath = null;
		extra = null;
		waitType = null;
		outerTalkFlag = 0;
		dialer = null;
        ttsEngine = null;
		maxWait = -1;
		
	
		elseIndex = -1;
		dtmfMode = "1";
		
		dialState = 0;
		newStatus = 0;
		offset = 0;
		retryTimes = 0;
		
		interval = 0;
        step = 1;
        unit = 0;
		zone = -1;
		charset = -1;
		queue = -1;
		taskId = -1;
		//VR其他系统使用到的属性
        caseName = null;
		loops = -1;
		gateway = -1;
		
		request = null;
		variables = null;
		tag = null;
		answered = false;
		lastCallTime = 0L;
		errorLevel = -1;
		lineNo = 0;
		faults = 0;
        pos = 0;
		
		
	}

    public CRequest request = null;
	/**
	 * Builds a new session of the same type and copies selected fields one by one. Fields such as
	 * endCode, priority, speed, ringback, dialer, ttsEngine and answered are not copied and keep
	 * their initial values in the result.
	 */
	public CallSession copy()
    {
		CallSession pi = new CallSession(type);
		pi.duration = duration;
		pi.volume = volume;
		pi.flags = flags;
		pi.state = state;
		pi.retries = retries;
		pi.channel = channel;
		
		pi.dialCount = dialCount;
		pi.mode = mode;
  	
		//set params and variables
		pi.params = params;
		// String concatenation turns a null params into "null.". With params "p" and variables
		// {a=1} the result is "p.a=[1],", with entries in HashMap iteration order.
		pi.params+=".";
		if(variables!=null)
		{
			for(Iterator it=variables.keySet().iterator();it.hasNext();)
			{
				String key = (String)it.next();
				// Entries whose key ends in _PWD are left out of the params summary.
				if(key.endsWith("_PWD"))continue;
				pi.params+=key+"=["+variables.get(key)+"]"+",";
			}
		}
		
		pi.callerId = callerId;
		pi.calledNumber = calledNumber;
		pi.errorCode = errorCode;
		pi.stage = stage;
		pi.threadId = threadId;
		pi.fileName = fileName;
		pi.resultCode = resultCode;
		pi.ttsText = ttsText;
		pi.uuid = uuid;
		
		pi.createTime = createTime;
		pi.expireTime = expireTime;
		pi.loopCount = loopCount;
		pi.lastActive = lastActive;
		pi.lastSend = lastSend;
		pi.hangupCause = hangupCause;
		pi.maxWait = maxWait;
		pi.recordPath = recordPath;
		pi.extra = extra;
		pi.waitType = waitType;
		pi.dtmfMode = dtmfMode;	
		
		pi.dialState = dialState;
		pi.newStatus = newStatus;
		pi.offset = offset;
		pi.retryTimes = retryTimes;
	
		//VR其他系统使用到的属性
		pi.interval = interval;
        pi.step = step;
        pi.unit = unit;
		pi.taskId = taskId;
        pi.caseName = caseName;
		
		// Assigns the same map, so later changes made through either session are seen by both.
		pi.variables = variables;
		pi.tag = tag;
		pi.ivrStatus = ivrStatus;
		//copy crequest variables
		if(request!=null)
		{	Iterator it = request.keySet().iterator();
			
			// A fresh CRequest receives every parameter except the four listed keys; each value
			// must be a String, because it is cast before setParameter.
			pi.request = new CRequest();
			while(it.hasNext())
			{
				String key = (String)it.next();
				if(key.equals("ttsbuf")||key.equals("calloutbReq")||
				   key.equals("oneFCh")||key.equals("ttsSubStr"))
					   continue;
				String value = (String)request.getParameter(key);
				pi.request.setParameter(key,value);	
			}
		}
		return pi;
	}

	
	public String ringback;

}
