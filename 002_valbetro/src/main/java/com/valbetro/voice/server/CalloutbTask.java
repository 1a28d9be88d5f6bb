/*
 * Runs outbound calls from a queue on the voice channels. onEvent stores the channel list, the
 * agent list and the playback objects, and onEvents stores the call queue; both must run before
 * onTick, which reads all of them. Each onTick reads the line and hook state of every channel and
 * moves that channel one step through the switch. Calls of type "2" or "3" report their outcome to
 * the batch call thread as a CRequest carrying "result" and "msg"; agent-bound calls that find no
 * agent go back to the queue. One CUtil, DTMF buffer, current request and play result are shared
 * by every channel.
 */
package com.valbetro.voice.server;

import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.MemTts;
import com.valbetro.v.cutil.PlayText;
import com.valbetro.util.RO;
import com.valbetro.v.cutil.TtsBuffer;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Drives queued outbound calls one channel at a time as a state machine. The state lives in
 * CallSession.dialCount and advances once per tick. The usual order is 406 delay, 407 record and
 * pick up, 401 dial, 402 dial result, 403 prompt, 404 keys or end of play, 405 TTS. Flows "_F_CA_"
 * take 410 then 409 instead. Several session fields carry other meanings here: retries holds the
 * line state, errorCode counts ticks, maxWait holds the exit code, uuid holds the record file,
 * ttsEngine holds the flow config and dialer holds the chosen flow action.
 */
public class CalloutbTask implements EventListener{
    
    /**
     * One logger for the whole class; most steps log the phone and the step text kept in
     * si.params.
     */
    static Logger log=Logger.getLogger(CalloutbTask.class.getName());
    
    /**
     * Looked up by name when the object is built. Every reported outcome goes through its
     * addRequest.
     */
    BatchCallThread bCallThread=(BatchCallThread)VBeanManager.getServerByName("BCallThread");
    /**
     * Set in onEvent. onTick walks it by index, so it must be set before the first tick.
     */
    ChannelManager2 channels=null;                      //每个通道的呼叫信息
    /**
     * Set in onEvent. It counts working agents in case 0, and it picks and marks the agent that
     * gets rung in 409.
     */
    AgentStatusList agents=null;
    
    /**
     * The single telephony interface used for every channel: states, dialing, play, record, DTMF
     * and hang-up.
     */
    CUtil cutil = CUtilFactory.getCUtil();
    /**
     * Stays null unless VP.useMemTTS was true in onEvent. The TTS step checks the same flag before
     * choosing memTts or playText.
     */
    MemTts memTts = null;
    /**
     * One buffer is reused for every channel's key read in 404 and is refilled by LcGetDtmfStr
     * before each read.
     */
    RO dtmfBuffer = new RO();
    /**
     * Holds the request taken from the queue in case 0, or the one pulled back from the session in
     * 409. Its value carries nothing between channels.
     */
    CallRecord calloutbRequest=null;   //外呼请求
    
    /**
     * Set by onEvents. Case 0 takes due calls from it, and the agent cases put calls back into it.
     */
    CalloutBQueue requestQueue=null;//外呼请求队列
    static long lastSerial=0;
    PlayText playText=null;       //播放对象
    /**
     * Shared across channels. It holds the last return code from play, record or agent ring, and
     * each use reads it right after setting it.
     */
    int playResult=0;             //播放结果
    /**
     * 初始化通道清单、坐席状态清单及播放对象
     * 
     * @param pluginId Object 本插件ID
     * @param chlist Object  通道清单
     * @param aslist Object  坐席状态清单
     * @param sysId Object    系统ID(本节点ID)
     * @param nodeList Object 本系统中节点清单列表
     */
    public void onEvent(Object pluginId,Object chlist,Object aslist,Object sysId,Object nodeList){
        // The casts fail with ClassCastException if the plugin host passes other types. Nothing is
        // checked beyond the cast.
        this.channels = (ChannelManager2)chlist;
        this.agents = (AgentStatusList)aslist;
        // playText is always fetched. memTts is fetched only when memory TTS is on, which matches
        // the branch in 404 that picks between them.
        playText = CUtilFactory.getPlayText();
        if (VP.useMemTTS)
            memTts = CUtilFactory.getMemTts();
    }
   /**
    * 设置外呼请求队列
    * @param queue Object[] 消息队列数组
    */
   public void onEvents(Object queue[]) {
       // Only the first element is used, and it must be a CalloutBQueue.
       this.requestQueue=(CalloutBQueue)queue[0];
   }
   
   /**
    * 此方法在每个循环调用
    * @throws Exception 捕捉异常
    */
   public void onTick()throws Exception {
       // Nothing runs unless one of the three license or feature checks passes, so no channel is
       // touched on an unlicensed node.
       if(!(LicenseInfo.hasEnterprise() || LicenseInfo.hasPro() || DefaultCallFlow.hasFeature("al")))
           return; 
       int i=0;                           //通道循环下标
       int len=0;                          //dtmfBuffer数据长度
       int len2=0;                         //取dtmf后缓冲区数据长度
       int r=0;  
       String dtmf=null;                  //dtmf字符串
       String ttsText=null;               //tts合成参数
       CallSession si=null;          //通道呼叫信息
       // Holds a dial return code in 401 and the mapped dial-result code in 402.
       int tUsed;
       // Each tick gives every channel at most one state step, so a session moves forward by one
       // case per tick.
       for(i= 0; i < this.channels.channelCount() ; i++) {
           si = this.channels.getChannel(i);
           // Only channels whose loopCount is 0 or 8 are handled. Case 0 sets 8 when it claims a
           // channel, so the session stays with this task.
           if(si.loopCount == 0 || si.loopCount == 8) { 
               // The line state is read fresh every tick into retries. Later cases branch on it: 7
               // is handled as a remote hang-up, 3 is needed before play, and 0 also ends TTS.
               si.retries = cutil.LcGetChState(si.type);
               // resultCode is the agent channel set in 409. When it is not set (negative), the
               // hook state is recorded as -1.
               if (si.resultCode>=0)
                   si.channel=cutil.LcGetHookState(si.resultCode);
               else
                   si.channel=-1;
               switch (si.dialCount){
               case 0:
                   // A channel takes new work only when its type is allowed to call out and the
                   // interval setting is positive. Otherwise the channel stays idle at 0.
                   if (this.channels.isCalloutBAllowed(si.type)&&VP.calloutbInterval>0){ //当前可外呼并且外呼间隔>0
                       // takeDue returns a request whose time has come, or null. A request with a
                       // null sessionId is skipped, and the channel stays at 0.
                       this.calloutbRequest=this.requestQueue.takeDue();
                       if (this.calloutbRequest!=null&&this.calloutbRequest.sessionId!=null){ //外呼时间到，取出号码
                           // Flows that end at an agent need a free agent slot first. For example,
                           // with 3 working agents and 3 channels already counted as special, the
                           // request is re-enqueued and this channel stays at 0.
                           if (this.calloutbRequest.caller!=null&&(this.calloutbRequest.caller.equals("_F_AGENT_")||this.calloutbRequest.caller.equals("_F_CA_"))){ //呼给坐席
                               if (agents.countWorking()==0){ //没有坐席,回队列
                                   this.requestQueue.enqueue(this.calloutbRequest);
                                   // This break leaves the switch with dialCount still 0. The
                                   // channel is left unclaimed, and the request waits in the queue
                                   // for a later tick.
                                   break;
                               }else if (this.channels.countSpecial()>=this.agents.countWorking()){ //坐席排队的呼叫个数已满,回队列
                                   this.requestQueue.enqueue(this.calloutbRequest);
                                   break;
                               }
                           }
                           // errorCode is reset because both 406 and 410 count ticks in it from
                           // zero.
                           si.errorCode = 0; 
                           // The default area is stored in flags. Case 409 later replaces it with
                           // the resolved agent area.
                           si.flags = VP.defaultArea;
                           // callerId holds the number to dial. Cases 401 and 402 and the agent
                           // ring read it from here, not from the request.
                           si.callerId = this.calloutbRequest.sessionId; //呼叫号码
                           si.loopCount = 8;
                           // The request stored on the session carries the queue data under fixed
                           // keys. Later steps read "type", "phone", "TTS", "ttsbuf" and
                           // "calloutbReq" and write "result" and "msg".
                           CRequest request=new CRequest();
                           request.setParameter("id",this.calloutbRequest.calleeExt);
                           request.setParameter("phone",this.calloutbRequest.sessionId);
                           request.setParameter("bid",this.calloutbRequest.callerExt);          //bid
                           request.setParameter("flow",this.calloutbRequest.caller);            //流程
                           request.setParameter("type",this.calloutbRequest.callType);          //外呼类型
                           request.setParameter("TTS",this.calloutbRequest.callee);           //tts合成的字
                           request.setParameter("custcall_3_16",this.calloutbRequest.info);
                           request.setParameter("custcall_4_16",this.calloutbRequest.extInfo);
                           request.setParameter("custcall_5_16",this.calloutbRequest.remark);
                           request.setParameter("custcall_6_16",this.calloutbRequest.code);          //外呼扩展字段
                           request.setParameter("custcall_7_8",this.calloutbRequest.voiceFile);
                           request.setParameter("custcall_8_8",this.calloutbRequest.tag);         //外呼扩展字段
                           request.setParameter("custcall_9_8",this.calloutbRequest.detail);         //外呼扩展字段
                           request.setParameter("custcall_10_8",this.calloutbRequest.endInfo);         //外呼扩展字段
                           
                           
                           request.setParameter("ttsbuf",this.calloutbRequest.billing);
                           // The original CallRecord is stored so that 409 can put the same object
                           // back on the queue when no agent is free.
                           request.setParameter("calloutbReq",this.calloutbRequest);
                           si.request=request;
                           si.tag = this.calloutbRequest.calleeExt; //设定批命令ID
                           try{
                               
                               // "_F_CA_" sessions get no FlowConfig because their path, 410 then
                               // 409, never reads ttsEngine.
                               if ((this.calloutbRequest.caller.equals("_F_CA_"))){
                                   ;
                               }else
                                 si.ttsEngine=new FlowConfig(this.calloutbRequest.caller,1);
                           }catch(Exception e){
                               // If the flow cannot be loaded, the call is never dialed. Types "2"
                               // and "3" get result "2", and the session is reset to 0.
                               log.error("Calloutb flow init error!phone"+this.calloutbRequest.sessionId+" flow="+this.calloutbRequest.caller+" "+e.toString());
                               // The "type" parameter must be non-null here, or equals throws.
                               String type=(String)si.request.getParameter("type");
                               if (type.equals("2")||type.equals("3")){
                                   si.request.setParameter("result","2");
                                   si.request.setParameter("msg","流程无效");
                                   bCallThread.addRequest(si.request);
                               }
                               // After reset, dialCount is set to 0 again so the channel can take
                               // new work on the next tick.
                               si.reset();
                               si.dialCount=0;
                               break;
                           }
                           // This is the last step of a successful claim. Agent-queue flows wait
                           // in 410, and all others wait out the pre-dial delay in 406.
                           if (this.calloutbRequest.caller.equals("_F_CA_"))
                               si.dialCount=410;
                           else  
                              si.dialCount=406;
                       }
                   }
                       break;
                   
               case 401:  //拨号
                   // The stored number is expanded into the full dial string before it is passed
                   // to the dialer.
                   String phone=PhoneManager.buildFullPhone(si.callerId);
                   si.params="calloutb dial phone..."+phone;
                   log.debug("ch="+si.type+" "+si.params);
                   // A return of 0 means the dial started, and the next ticks poll it in 402. Any
                   // other value ends the call with exit code 2402.
                   tUsed = cutil.LcAutoDial(si.type,phone); 
                   if (tUsed==0){
                       si.dialCount=402;              
                       break; 
                   } 
                   si.params="step:"+VC.describeState(si.dialCount)+" "+phone+cutil.LcGetLastErr();
                   cutil.LcHangup(si.type);
                   si.hangedUp = true;
                   // The switch has no case for 104 or 121, so once either is set this task no
                   // longer advances the channel. maxWait holds the exit code for that ending.
                   si.dialCount = 104;
                   si.maxWait=2402;
                   // Only types "2" and "3" report failures. Type "1" calls end without any
                   // request being sent to the batch thread.
                   String type=(String)si.request.getParameter("type");
                   if (type.equals("2")||type.equals("3")){
                       si.request.setParameter("result","2");
                       si.request.setParameter("msg","拨号失败");
                       bCallThread.addRequest(si.request);        
                   }
                   log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                   break;
               case 402:  //检查拨号结果
                   // A remote hang-up while waiting for an answer. A pending reason of 0 gets exit
                   // code 2409, and any other reason gets 2403. Each ending hangs up the channel.
                   if (si.retries == 7){
                       r = cutil.LcGetPendingReason(si.type);
                       if (r == 0) {
                           log.debug("ch="+si.type+" phone="+si.callerId+" 远端挂机 挂机原因=外线无效");
                           si.maxWait=2409;
                       }else{
                           log.debug("ch="+si.type+" outch="+si.callerId+" remote hangup reason="+r);  
                           si.maxWait=2403;
                       }
                       si.params="step:"+VC.describeState(si.dialCount)+" "+"远端挂机 原因="+r;                                     
                       cutil.LcHangup(si.type);
                       si.hangedUp=true;
                       si.dialCount = 104;
                       String type2=(String)si.request.getParameter("type");
                       if (type2.equals("2")||type2.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","等待远程摘机时远端挂机r="+r);
                           bCallThread.addRequest(si.request);        
                       }
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;                  
                   }
                   
                   // tUsed starts at 0 and r at -2, so the log line shows -2 when the
                   // answering-machine check is not used.
                   tUsed = 0;
                   r=-2;
                   // Only when ring checking is on and VP.ctype is 2 is the detection result
                   // mapped onto the dial-check codes. For example, r=0 gives 7, r=1 or 2 gives 2,
                   // r=3 gives 11, r=4 or 5 gives 6, r=6 gives 4, r=7 gives 8, and r=-1 gives 1.
                   // Any other r leaves 0.
                   if (VP.checkCRing&&VP.ctype==2){
                       r=cutil.LcGetAMDResult(si.type);          
                       // A result of -1 keeps tUsed at 1, because none of the following
                       // comparisons match -1.
                       if (r==-1)
                           tUsed = 1;
                  
                       if (r==0)
                           tUsed = 7;
                       else 
                           if (r==1||r==2)
                               tUsed = 2;
                           else if (r==3)
                               tUsed = 11;
                           else if (r==4||r==5)
                               tUsed = 6;
                           else if (r==6)
                               tUsed = 4;
                           else if (r==7)
                               tUsed = 8;
                   }else
                       tUsed = cutil.LcChkAutoDial(si.type);
                   log.debug("calloutb ch="+si.type+" dial "+si.callerId+" checkR="+VP.checkCRing+" amdstate="+r+" dialstate="+tUsed+" "+VC.describeAutoDialResult(tUsed));
                   // The text for the dial result is kept in params, so exits that do not set
                   // their own text still record it.
                   si.params=VC.describeAutoDialResult(tUsed);
                   
                   // In check-only mode, the number is never connected. Results 2 and 4 count as
                   // valid only if they arrive in time. For example, with calloutbCheckPhoneTime
                   // 20 and 15000 ms since 407, the result is "1". At 25000 ms the result is "2".
                   if (VP.calloutbCheckPhone&&(tUsed==2||tUsed==4)){ //只检测不外呼
                       // createTime was set at the start of 407, so this span covers record setup,
                       // pick-up and dialing.
                       long timeused=(new Date().getTime()-si.createTime);  //拨一个号码所用时间
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed) +" timeCost="+timeused;
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2416;
                       // The type variable was declared in case 401 and shares the switch block's
                       // scope, so later cases assign it again instead of declaring it.
                       type=(String)si.request.getParameter("type");
                       if (type.equals("2")||type.equals("3")){
                          if (timeused<(VP.calloutbCheckPhoneTime*1000)){
                             si.request.setParameter("result","1");
                             si.request.setParameter("msg","有效["+tUsed+"]");
                             bCallThread.addRequest(si.request);          
                          }else{
                             si.request.setParameter("result","2");
                             si.request.setParameter("msg","检测到回铃但超时["+tUsed+"]");
                             bCallThread.addRequest(si.request);          
                         }
                       }
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }else if (VP.calloutbCheckPhone&&(tUsed==7||tUsed!=1)){ 
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2417;
                       type=(String)si.request.getParameter("type");
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","无效["+tUsed+"]");
                           bCallThread.addRequest(si.request);         
                       }
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }                        
                   if (tUsed==7){ //答话
                       // A non-null uuid means recording started in 407, and that choice
                       // decides the session state.
                       if (si.uuid!=null){
                           si.state=3;
                       }else
                           si.state = 1;
                       // The tick counter and the prompt repeat counter start from zero for the
                       // prompt or flow step that follows.
                       si.errorCode=0;
                       si.stage=0;
                       // Keys pressed while ringing are discarded, so the first lookup in 404 sees
                       // only keys pressed after the answer.
                       cutil.LcClearRxDtmfBuf(si.type);
                       type=(String)si.request.getParameter("type");
                     // Types "1" and "2" play no prompt. Type "2" reports success at once. Type
                     // "3" and any other type go to 403 and report later.
                     if (type.equals("1")||type.equals("2")){      //成功拨打无需播放任何消息
                           if (type.equals("2")){
                               si.request.setParameter("result","1");              
                               bCallThread.addRequest(si.request);          
                           }
                           if (!VP.calloutbHanghupTalk){ //是否立刻挂机
                               // getPromptType returns the state number to continue in. If hang-up
                               // after talk is on, the line is dropped instead, with exit code
                               // 2418.
                               si.dialCount = si.ttsEngine.getPromptType();
                               break;
                           }
                           cutil.LcHangup(si.type);
                           si.hangedUp = true;
                         si.dialCount = 104;
                         si.maxWait=2418;
                         break;
                         }
                         else{
                             si.dialCount = 403;
                             break;
                         }
                   }else if (tUsed==8||tUsed==9){
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       // Results 8 and 9 are reported as a fax machine, with exit code 2411.
                       si.maxWait=2411;
                       type=(String)si.request.getParameter("type");              
                       if (type.equals("2")||type.equals("3")){
                             si.request.setParameter("result","2");
                             si.request.setParameter("msg","对方为传真机");
                             bCallThread.addRequest(si.request);          
                       }
                       break;
                   }else if (tUsed==3){ //没有拨号音
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2412;
                       type=(String)si.request.getParameter("type");              
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","无拨号音");
                           bCallThread.addRequest(si.request);       
                       }
                       break;
                   }else  if (tUsed==4){ //被叫忙
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2413;
                       type=(String)si.request.getParameter("type");              
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","被叫忙");
                           bCallThread.addRequest(si.request);       
                       }
                       break;
                   }else  if (tUsed==12){ //空号
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       // Result 12 is the only failure here that reports result "4" instead of
                       // "2".
                       si.maxWait=2415;
                       type=(String)si.request.getParameter("type");              
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","4");
                           si.request.setParameter("msg","空号");
                           bCallThread.addRequest(si.request);       
                       }
                       break;
                   }else if (tUsed==2||tUsed==1){ //振铃，继续等待
                       break;
                   }else{
                       // Any code not handled above ends the call with exit code 2404. The code is
                       // included in the message, for example "[6]".
                       si.params="step:"+VC.describeState(si.dialCount)+" "+VC.describeAutoDialResult(tUsed);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2404;
                       type=(String)si.request.getParameter("type");
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","未接通["+tUsed+"]");
                           bCallThread.addRequest(si.request);       
                       }
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }
                   
               case 403:  //播放提示语音
                   // From this step on, a remote hang-up reports result "5" for every call type,
                   // not only types "2" and "3".
                   if (si.retries == 7){
                       r=cutil.LcGetPendingReason(si.type);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.params="步骤:"+VC.describeState(si.dialCount)+" "+"远端挂机 pr="+r;
                       si.dialCount = 104;
                       si.maxWait=2405;
                       si.request.setParameter("result","5");
                       si.request.setParameter("msg","播放语音提示时远端挂机");
                       bCallThread.addRequest(si.request);        
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;  
                   }
                   // The prompt starts only when the line state is 3. Any other state makes the
                   // step wait a tick.
                   if (si.retries != 3){
                       break;
                   }
                   //设定为可打断播放
                   cutil.LcSetDtmfStopPlay(si.type,1);
                   cutil.LcClearRxDtmfBuf(si.type);
                   // The flow's voice file is played by index. A negative return hangs up with
                   // exit code 2414 and reports result "5".
                   playResult=cutil.LcPlayIndexString(si.type,si.ttsEngine.getVoiceFile());
                   if (playResult<0){
                       si.params="步骤:"+VC.describeState(si.dialCount)+" "+"playFile="+si.ttsEngine.getVoiceFile()+cutil.LcGetLastErr();
                       log.error("callin ch="+si.type+" "+si.params);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2414;
                       si.request.setParameter("result","5");
                       bCallThread.addRequest(si.request);        
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }
                   // 404 is set only after playback has started, so 404 always watches a prompt
                   // that is playing or has ended.
                   si.dialCount=404;
                   break;
               case 404: //播放结束事件
                   // A remote hang-up during the prompt stops playback before hanging up, and ends
                   // with exit code 2406.
                   if (si.retries == 7){
                       r=cutil.LcGetPendingReason(si.type);
                       int p=r;
                       si.params="步骤:"+VC.describeState(si.dialCount)+" "+"远端挂机 pr"+p;
                       cutil.LcStopPlayIndex(si.type);
                       cutil.LcHangup(si.type);
                       si.hangedUp = true;
                       si.dialCount = 104;
                       si.maxWait=2406;
                       si.request.setParameter("result","5");
                       si.request.setParameter("msg","播放语音提示时远端挂机");
                       bCallThread.addRequest(si.request);        
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;  
                   }
                   if (si.retries != 3){
                       break;
                   }
                   //读取DTMF，检查是否播放结束
                   cutil.LcGetDtmfStr(si.type,dtmfBuffer);
                   len = dtmfBuffer.ba1Len;
                   len2 = cutil.LcGetRxDtmfLen(si.type);
                   dtmf = dtmfBuffer.getStr1();
                   log.debug("calloutb ch="+si.type+"  dtmf=["+dtmf+"] dtmfLen="+len+" dtmfLen2="+len2);

                   if (len2>0){ //有对应的DTMF，值查找流程确定操作
                       // The flow maps the keys pressed to an action. If no action matches, the
                       // session ends with exit code 2410, and the step moves to 121 without
                       // hanging up.
                       si.dialer = si.ttsEngine.getActionForInput(dtmf);
                       if (si.dialer==null){
                           si.params="步骤:"+VC.describeState(si.dialCount)+" 流程="+si.ttsEngine.getFlowId()+" 未配置执行步骤";
                           log.error("calloutb ch="+si.type+" "+si.params);
                           si.maxWait=2410;
                           si.dialCount=121;
                           si.request.setParameter("result","5");
                           si.request.setParameter("msg","系统配置错误");
                           bCallThread.addRequest(si.request);
                           break;
                       }
                       log.debug("calloutb flowAction ="+si.dialer.toString());
                       // Only "invoke" actions act here. Any other action kind, or an invoke with
                       // another value, falls through to the play and timeout checks below.
                       if (si.dialer.getKind().equals("invoke")){
                               // Jumping to another flow resets the counters and the key buffer,
                               // continues at that flow's prompt type, and reports result "5".
                               if (si.dialer.getType().equals("flow")){ //转入另一个流程
                                   si.ttsEngine = new FlowConfig(si.dialer.getValue());
                                   si.dialer=null;
                                   si.errorCode=0;
                                   si.stage=0;
                                   cutil.LcClearRxDtmfBuf(si.type);
                                   si.dialCount = si.ttsEngine.getPromptType();
                                   si.request.setParameter("result","5");
                                   si.request.setParameter("msg","按了非播放键");
                                   bCallThread.addRequest(si.request);
                                   break;
                               }else if (si.dialer.getValue().equals("func_playtts")){ //无条件播放TTS
                                   // createTime is reset as the TTS starts. The keys pressed are
                                   // appended to ttsText, with ";" after each group.
                                   si.createTime = new Date().getTime();
                                   cutil.LcStopPlayIndex(si.type);
                                   cutil.LcClearRxDtmfBuf(si.type);
                                   ttsText=si.ttsText;
                                   si.ttsText=ttsText+dtmf+";";
                                   // The source of the TTS follows the same flag that decided
                                   // whether memTts exists. The memory path plays the buffer from
                                   // "ttsbuf", and the other path plays the "TTS" text.
                                   if (VP.useMemTTS)
                                       memTts.play(si.type,(TtsBuffer)si.request.getParameter("ttsbuf"));
                                   else
                                       playText.play(si.type,(String)si.request.getParameter("TTS"),1);                                       
                                   // The dialer action is kept on the session because 405 reads
                                   // its success flow id when playback ends.
                                   si.dialCount=405;
                                   si.request.setParameter("result","1");
                                   bCallThread.addRequest(si.request);
                                   break;
                           }
                       }
                   }
                   // A check result of 1 counts as one finished play of the prompt. For example,
                   // with a play count of 3, stage becomes 1 and then 2 and the prompt replays. At
                   // 3 no replay happens, and only the timeout below can end the wait.
                   r = cutil.LcCheckPlay(si.type);
                   if (r > 0) {
                       if (r == 1) {
                           if (++si.stage < si.ttsEngine.getPlayCount()) {
                               si.dialCount = 403;
                               break;
                           }
                       }
                   }
                   //超时计算
                   si.errorCode++;
                   // errorCode is not reset on replays, so the timeout covers all plays. For
                   // example, with an input timeout of 10000 and a loop interval of 100, the limit
                   // is 100, and the 101st tick ends the call with exit code 2407.
                   if(si.errorCode > (si.ttsEngine.getInputTimeout()/VP.loopInterval)) {
                      si.dialCount = 121;
                      si.maxWait=2407;
                      si.request.setParameter("result","5");
                      si.request.setParameter("msg","播放语音提示后超时未按键");
                      bCallThread.addRequest(si.request);       
                      log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                   }
                   break;
               case 405:  //播放TTS
                   // Here a line state of 0 also counts as a hang-up. Playback stops and the step
                   // becomes 104 with exit code 2408, without a hang-up call.
                   if (si.retries == 7||si.retries==0){
                       int p=cutil.LcGetPendingReason(si.type);
                       log.debug("calloutb ch="+si.type+" pendingreason="+p);
                       si.params="步骤:"+VC.describeState(si.dialCount)+" "+"远端挂机 pr="+p;
                       cutil.LcStopPlayIndex(si.type);
                       si.dialCount = 104;
                       si.maxWait=2408;
                       si.request.setParameter("msg","播放TTS时远端挂机");
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }
                   // A check result of 0 means the TTS is still playing. Any other result,
                   // finished or failed, continues to the success flow.
                   playResult = cutil.LcCheckPlay(si.type);
                   if (playResult == 0){
                       break; //语音正在播放
                   }
                   log.debug("calloutb  ch="+si.type+" phone="+si.callerId+" CheckPlay r="+playResult+" linestate="+si.retries);
                   // The next flow comes from the action chosen in 404. The counters and the key
                   // buffer are reset, and the step continues at that flow's prompt type.
                   si.ttsEngine = new FlowConfig(si.dialer.getSuccessFlowId());
                   log.debug("calloutb ch="+si.type+" "+si.params+"use new flowId="+si.ttsEngine.getFlowId());
                   si.dialer=null;
                   si.stage=0;
                   si.errorCode=0;
                   cutil.LcClearRxDtmfBuf(si.type);
                   si.dialCount = si.ttsEngine.getPromptType();
                   break;
               case 406:  //外呼前延迟
                   // errorCode counts the ticks since the claim. For example, with calloutbDelay
                   // 2000 and a loop interval of 100, the limit is 20, so 407 is entered on the
                   // 21st tick. Integer division drops any remainder.
                   if (++si.errorCode > VP.calloutbDelay/VP.loopInterval){
                       si.dialCount=407;
                   }
                   break;
               case 407:  //启动录音并摘机
                   // This time is used in the record file name and in the check-only timing in
                   // 402.
                   si.createTime = new Date().getTime();
                   // Recording happens only when recMode is 2 and RecForDebugLine is off. If
                   // recording fails to start, uuid is cleared so that answering sets state 1.
                   if (VP.recMode==2&&!VP.RecForDebugLine){
                       // uuid holds the record file name. If no name is built, recording is
                       // skipped and playResult is set to 0, so no error is logged.
                       si.uuid=VoiceFileHelper.buildVoiceFilenameFromAL(String.valueOf(si.type),si.createTime,si.callerId);
                       if (si.uuid!=null)
                           playResult=cutil.LcRecToFile(si.type,si.uuid,-1,0L,0L,VP.maxRecordTime,1);
                       else
                           playResult=0;
                       if (playResult<0){
                           si.params="step:"+VC.describeState(si.dialCount)+" "+cutil.LcGetLastErr();
                           log.error("ssm recToFile error "+si.uuid+" "+si.params);
                           // When recording fails, uuid is cleared, so the state set on answer in
                           // 402 does not assume a recording.
                           si.uuid=null;
                       }
                   }
                   // A pick-up failure ends the call with exit code 2401. No hang-up is issued,
                   // because the line was never picked up.
                   if (cutil.LcPickup(si.type)!=0){
                       si.params="step:"+VC.describeState(si.dialCount)+" "+cutil.LcGetLastErr();
                       si.dialCount = 104;
                       si.maxWait=2401;
                       type=(String)si.request.getParameter("type");
                       if (type.equals("2")||type.equals("3")){
                           si.request.setParameter("result","2");
                           si.request.setParameter("msg","外线通道摘机失败");
                           bCallThread.addRequest(si.request);
                       }
                       log.debug("calloutb  phone="+si.request.getParameter("phone")+si.params);
                       break;
                   }
                   si.params=null;
                   // The global serial counter is advanced, and its value is stored in duration as
                   // this call's sequence number.
                   VP.ser_no += 1L;
                   si.duration = VP.ser_no;
                   si.lastCallTime = 0L;
                   si.dialCount = 401;
                   log.debug("calloutb ch="+si.type+" sn="+si.duration);
                   break;
               case 409:  //查找空闲坐席
                   // The resolved agent area replaces the default area stored in case 0.
                   si.flags = agents.resolveArea("oper", "%");
                   // A negative return means no agent could be taken. The original CallRecord is
                   // re-enqueued and the channel is reset to 0, so the call is tried again later.
                   int agentCh = agents.getIdleAgent(cutil,
                                                  "oper", "%", 4, true,si.callerId,si.calledNumber);
                   
                   log.debug("calloutb ch="+si.type+" get idle agent, agentCh="+agentCh);
                   //如果都不可用，则重新进入外呼队列
                   if (agentCh < 0) { //没有空闲坐席需要将呼叫暂时缓存
                       log.error("calloutb ch="+si.type+" no idle agent, agentCh="+agentCh);
                       this.calloutbRequest = (CallRecord)si.request.getParameter("calloutbReq");
                       requestQueue.enqueue(this.calloutbRequest);
                       si.reset();
                       si.dialCount = 0;
                       break;
                   }
                   // The agent channel is stored in resultCode. From the next tick on, the hook
                   // state of that channel is read into si.channel.
                   si.resultCode = agentCh;
                   // The caller number goes with the ring only when it is strictly numeric.
                   // Otherwise the agent is rung without it.
                   if (!ComUtil.isNumberStrict(si.callerId))
                       playResult=cutil.LcStartRing(agentCh);
                   else
                       playResult=cutil.LcStartRingStr(agentCh,si.callerId);
                   // If the ring fails, the same re-enqueue and reset is used as when no agent is
                   // free.
                   if (playResult < 0) {
                       si.params="步骤:"+VC.describeState(si.dialCount)+" "+cutil.LcGetLastErr();
                       this.calloutbRequest = (CallRecord)si.request.getParameter("calloutbReq");
                       requestQueue.enqueue(this.calloutbRequest);
                       si.reset();
                       si.dialCount = 0;
                       break;
                   }
                   
                   si.errorCode = 0;
                   
                   // This sets up the agent call as ringing (step 4). outCh links it back
                   // to the outside channel.
                   ChannelState cs = this.agents.findAgent(agentCh); //根据座席通道索引获得对应的座席
                   // The agent's own key buffer is cleared. The agent's counters are set from
                   // zero, and its step becomes 4 (ringing).
                   cutil.LcClearRxDtmfBuf(cs.channelNo);
                   cs.retryCount = 0;
                   cs.step = 4;
                   cs.ivrData = null;
                   
                   cs.lastActive = System.currentTimeMillis();
                   // The agent leg gets its own serial from the same global counter.
                   ++ VP.ser_no;
                   cs.seq = VP.ser_no;
                   log.debug("calloutb ch="+cs.channelNo+" sn="+cs.seq+" ring");
                   //坐席通话开始时间
                   cs.startSec = 0;
                   //主叫
                   cs.destNum = si.callerId;
                   cs.stepCount = 0;
                   //被叫
                   cs.outCh = si.type;
                   // The outside channel moves to 408. This switch has no case for 408, so from
                   // here on the linked agent state drives the call.
                   si.dialCount = 408;
                   
                   //坐席ID
                   cs.oper = this.agents.getOperOfCh(agentCh);
                   cs.operMask = this.agents.getAreaOfCh(agentCh);
                   // The agent's operator and area are read from the agent list for the same
                   // channel index that was rung.
                   cs.useFlag = 9;
                   
                   break;
               case 410: //轮询指定时间后提交给可用座席
                   // This compares against a floating-point limit, so it is not truncated. For
                   // example, with a loop interval of 1 the limit is 5.0, and 409 comes on the 6th
                   // tick. With a loop interval of 100 the limit is 0.05, so the first tick moves
                   // on.
                   if (++si.errorCode > 5.0/VP.loopInterval){
                       si.dialCount = 409;
                   }
                   break;
               // Steps 104, 121, 408 and any other value have no work here, so such channels are
               // left unchanged on every tick.
               default:
                   break;
               }  
             }
          }
    }
}
