/*
 * Wraps a native telephony board library behind Java methods. A static block picks one or two DLLs
 * under SysPara.baseRealParentPath plus runenv/, choosing by the box license and then by VP.ctype.
 * Most public wrappers encode String arguments as GBK with a trailing zero byte, call the matching
 * native method, store the int result in lastResult and, when it is negative, log the text fetched
 * through LcGetLastErr on the static instance. Many wrappers branch on VP.ctype to skip the native
 * call, return a fixed value or call a different native method. When VP.debug is set and a channel
 * number is below chStatus.channelCount(), several channel calls are answered by the
 * ChannelManager2 given to setChstatus instead of the board.
 */
package com.valbetro.v.cutil;

import com.valbetro.qo.util.SysPara;
import com.valbetro.util.RO;
import com.valbetro.voice.common.BoardConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.ParseOptions;
import com.valbetro.voice.server.ChannelManager2;
import com.valbetro.v.web.VP;

import org.apache.log4j.Logger;

public class CUtil {

	static Logger logger = Logger.getLogger(CUtil.class.getName());

	/**
	 * Built through CUtilFactory.create() during class initialization. Static initializers run in
	 * textual order, so this call happens before the static block below loads any native library.
	 * The wrappers read error text through this shared instance.
	 */
	static CUtil instance = CUtilFactory.create();
	/**
	 * Stays null until setChstatus is called. Every VP.debug branch below dereferences it, so in
	 * debug mode setChstatus must run before any DTMF, caller ID, hook, ring or channel state
	 * call.
	 */
	ChannelManager2 chStatus = null;

	/**
	 * Result of the most recent native call made by a wrapper, shared by all wrappers on this
	 * object, so it reflects only the last one. Some wrappers, such as LcSetAgc, LcCloseAgc,
	 * LcSetRecPlayVolume and the ctype 3 path of LcStopPlay, return without updating it.
	 */
	int lastResult = 0;
	/**
	 * Holds the value of the last LcGetPciSerialNo call; a negative value there marks a failure.
	 */
	long pciSerialNo = 0;

	/**
	 * A single zero byte, appended by the encoders so native code receives zero-terminated
	 * strings.
	 */
	byte[] nullTerminator = new byte[1];
	/**
	 * Reused output buffer: LcGetLastErr, LcGetPciModel and LcGetChinfo all pass it to native
	 * code, so each call overwrites what the previous one left in it.
	 */
	RO lastErrBuffer = new RO();
	/** The two files of the last LcStartCti, for reinitialize. */
	String[] startArgs = null;
	/**
	 * Set to 0 before and to 1 after the library loading attempt. It becomes 1 even when loading
	 * failed, so it shows only that the static block has finished.
	 */
	static int initState = 0;
	
	static {
		initState = 0;
		// Loading errors are caught below and only logged, so a load failure does not stop class
		// initialization. If a load failed, the first later call to a native method throws
		// UnsatisfiedLinkError instead.
		try {
			logger.debug("Ctype=" + VP.ctype);
			// A box license, from LicenseInfo.hasBox() or hasBoxMode(), takes priority over
			// VP.ctype. Otherwise ctype 5, 3, 6 and 3001 each have their own files, and any other
			// value loads CUtil.dll.
			if(LicenseInfo.hasBox() || LicenseInfo.hasBoxMode()){
				String dllLoaded = null;
				dllLoaded = SysPara.baseRealParentPath+"runenv/LBoxCpp.dll";
				// LBoxCpp.dll is loaded before LBox.dll; the ctype 3001 branch loads the same pair
				// in the same order.
				System.load(dllLoaded);
				dllLoaded =SysPara.baseRealParentPath+ "runenv/LBox.dll";
				System.load(dllLoaded);
			}else{
				if (VP.ctype == 5) {
					String dllLoaded = null;
					dllLoaded = SysPara.baseRealParentPath+ "runenv/c5.dll";
					// For ctype 5 two libraries are loaded, c5.dll first and then CUtil5.dll.
					System.load(dllLoaded);
					logger.debug("dllLoaded=" + dllLoaded);
					dllLoaded = null;
					dllLoaded =SysPara.baseRealParentPath+ "runenv/CUtil5.dll";
					logger.debug("dllLoaded= " + dllLoaded);
					System.load(dllLoaded);
				} else if (VP.ctype == 3) {
					String dllLoaded = null;
					dllLoaded = SysPara.baseRealParentPath+"runenv/CUtil3.dll";
					logger.debug("dllLoaded= " + dllLoaded);
					System.load(dllLoaded);
				} else if (VP.ctype == 6) {
					String dllLoaded = null;
					dllLoaded = SysPara.baseRealParentPath+"runenv/CUtil6.dll";
					logger.debug("dllLoaded= " + dllLoaded);
					System.load(dllLoaded);
				} else if (VP.ctype == 3001) {
					String dllLoaded = null;
					dllLoaded = SysPara.baseRealParentPath+"runenv/LBoxCpp.dll";
					System.load(dllLoaded);
					dllLoaded = SysPara.baseRealParentPath+"runenv/LBox.dll";
					System.load(dllLoaded);
				} else {
					String dllLoaded = null;
					// Fallback for every ctype not matched above, including 2, which several
					// wrappers below test for.
					dllLoaded = SysPara.baseRealParentPath+"runenv/CUtil.dll";
					logger.debug("dllLoaded= " + dllLoaded);
					System.load(dllLoaded);
				}
			}
		}catch(Exception e){
			// System.load reports a missing or unloadable file as UnsatisfiedLinkError, which is
			// an Error rather than an Exception, hence the second catch; other exceptions, for
			// example a SecurityException, land in this one.
			logger.error("DLL load failed"+e);
		}catch(UnsatisfiedLinkError e){
			logger.error("DLL load failed"+e);
		}
		initState = 1;
	}

	public CUtil() {
	}

	/**
	 * Native entry points, bound to whichever library the static block loaded. The wrappers below
	 * pass strings to the byte[] parameters as GBK bytes with a trailing zero byte, and pass RO
	 * arguments through from their callers.
	 */
	public native int add(int a, int b);
	public native int get();
	public native void set(int x);
	/**
	 * setString uses setBytes2; getString reads back through getBytes.
	 */
	public native int setBytes(byte[] b);
	public native int setBytes2(byte[] b);
	/**
	 * 放在ro.ba1中
	 */
	public native int getBytes(RO ro);

	public native void nativeMethod(int value);
	public native int testSh();

	/**
	 * Two overloads. The file-name form is used by the two-String LcStartCti and is replayed by
	 * reinitialize; the four-argument form is used by the other LcStartCti and is not recorded.
	 */
	public native int LcStartCtiC(byte[] logfilename, byte[] winsystemPath);

	public native int LcStartCtiC(int c100Flag, byte[] bconf, byte[] ipflag,
			byte[] option);

	public native int LcCloseCtiC();

	public native int LcGetLastErrMsgC(RO ro);

	public native int LcGetMaxChC();

	public native int LcGetMaxUsableBoardC();

	public native int LcGetMaxCfgBoardC();

	public native long LcGetPciSerialNoC(int boardIdx);

	public native int LcGetPciModelC(int boardIdx, RO ro);

	public native int LcGetLineVoltageC(int ch);

	public native int LcGetChTypeC(int ch);

	public native int LcSetASDTC(int ch, int flag);

	public native int LcSetHookoffVolC(int ch, int vol);

	public native int LcGetAutoCallDirectionC(int ch, RO ro);

	public native int LcSetMinVocDtrEnergyC(int ch, long energy);

	public native int LcClearRxDtmfBufC(int ch);

	public native int LcGetRxDtmfLenC(int ch);

	public native int LcGetDtmfStrC(int ch, RO ro);

	public native int LcGet1stDtmfC(int ch, RO ro);

	public native int LcSetDtmfStopPlayC(int ch, int val);

	public native int LcGetHookStateC(int ch);

	public native int LcGetChStateC(int ch);

	public native int LcGetRingCountC(int ch);

	public native int LcGetPendingReasonC(int ch);

	public native int LcListenToC(int ch1, int ch2);

	public native int LcStopListenToC(int ch1, int ch2);

	/**
	 * PlayListenNewC/StopListenNewC and PlayListenC/StopListenC are separate native pairs, each
	 * wrapped one to one below.
	 */
	public native int PlayListenNewC(int ch1, int ch2);
	public native int StopListenNewC(int ch);

	public native int PlayListenC(int ch1, int ch2);
	public native int StopListenC(int ch);

	public native int LcDetectBargeInC(int ch);

	public native int LcSendToneC(int ch, int tone);

	public native int LcStopSendToneC(int ch);

	public native int LcChkSendToneC(int ch, RO ro);

	public native int LcPickupC(int ch);

	public native int LcHangupC(int ch);

	public native int LcStopRingC(int ch);

	public native int LcStartRingC(int ch);

	public native int LcStartRingCIDStrC(int ch, byte[] callerId, int timeout);

	public native int LcGetCallerIdC(int ch, RO ro);

	/**
	 * 获取呼出时应答方电话号码
	 * 
	 * @param ch
	 * @param ro
	 * @return
	 */
	public native int LcTxGetCallerIdC(int ch, RO ro);
	/**
	 * 设置被叫电话号码
	 * 
	 * @param dialPhoneNum
	 * @return
	 */
	public native int LcTxSetCallerIdC(int ch, byte[] dialPhoneNum);

	public native int LcGetPhoNumStrC(int ch, RO ro);

	public native int LcStopPlayIndexC(int ch);

	public native int LcCheckPlayC(int ch);

	public native int LcPlayIndexStringC(int ch, byte[] strings);

	public native int LcAutoDialC(int ch, byte[] dialNum);

	public native int LcChkAutoDialC(int ch);

	public native int LcClearAMDResultC(int ch);

	public native int LcGetAMDResultC(int ch);

	public native int LcTalkWithC(int ch1, int ch2);
	public native int LcTalkWithExC(int ch1, int vol1, int ch2, int vol2);

	public native int LcStopTalkWithC(int ch1, int ch2);

	public native int LcGetToneAnalyzeResultC(int ch);

	public native int LcStartToneAnalyzeC(int ch);

	/**
	 * 关闭音分析过程
	 * 
	 * @param ch
	 * @return
	 */
	public native int LcCloseToneAnalyzeC(int ch);

	public native int LcGetRingEchoToneParaC(int ch, RO ro);

	public native int LcGetToneParaC(int ch, RO ro);

	public native int LcQueryOpPolarRvrsC(int ch);

	public native int LcGetPolarRvrsCountC(int ch);

	public native int LcGetPolarStateC(int ch);

	/**
	 * Called by LcRecToFile, which forwards its option argument as playWave.
	 */
	public native int LcRecToFileC(int ch, byte[] filename, int format,
			long audio_max, long play_max, long silence, int playWave);

	public native int LcStopRecToFileC(int ch);

	public native int LcPauseRecToFileC(int ch);

	public native int LcRestartRecToFileC(int ch);

	public native int LcChkRecToFileC(int ch);

	public native int LcSetRecMixerC(int boardId, int ch, int vol);
	/**
	 * 控制是否接收Dtmf
	 * 
	 * @param ch
	 * @param flag
	 * @return
	 */
	public native int LcEnableRxDtmfC(int ch, int flag);

	public native int LcFaxGetChStateMsgC(int ch, RO ro);

	public native int LcFaxGetPagesC(int ch);

	public native int LcFaxStartReceiveC(int ch, byte[] filename);

	public native int LcFaxStartSendC(int ch, byte[] filename);

	public native int LcFaxStartSendExC(int ch, byte[] filename, int resol,
			int Encode);

	public native int LcFaxSendMultiFileC(int ch, byte[] filenames,
			byte[] splitFilename);

	public native int LcFaxSetHangupC(int ch, int flag);

	public native int LcFaxStopC(int ch);

	public native int LcFaxSetMaxSpeedC(int ch);

	public native int LcFaxGetSpeedC(int ch);

	public native int LcFaxGetAllBytesC(int ch);

	public native int LcFaxCheckEndC(int ch);

	public native int LcFaxSetIDC(int ch, byte[] idstr);

	public native int LcFaxGetIDC(int ch, RO ro);

	public native int LcFaxSetSendModeC(int ch, int mode);

	public native int LcFaxGetRcvBytesC(int ch);

	public native int LcFaxGetSendBytesC(int ch);

	public native int LcCreateConfGroupC(int ch1, int ch2, int ch3, int ch4);

	public native int LcFreeConfGroupC(int nGrpId);

	public native int LcJoinConfGroupC(int nGroupId, int nChId, int nListenMode,
			int nVlmInGrp, int nTalkVlmOut, int nDtmfVlmOut);

	public native int LcExitConfGroupC(int nGrpId, int nChId);

	public native int LcValidateGrpIdC(int nGrpId);

	public native int LcGetTotalConfGroupC();

	public native int LcSetListenVlmInConfC(int proportion, int nChId);
	
	public native int LcPlayTxtMemC(int  handle, byte [] text);
	/**
	 * Reached through LcPlayMem, which passes the encoded text with its full length, terminator
	 * included, and fixed values 0 and -1 for the last two arguments.
	 */
	public native int LcPlayMemC( int  ch , int mode ,byte [] mem , long len , long datatype , long playsize  );
	public native int LcPlayMem2C (int  ch , int mode ,byte [] mem , int nchannels , int framerate , int samplebits   );
	
	public native int LcStopPlayMemC(int ch );
	public native int LcStopPlayC( int ch );
	
	public native int LcSendDtmfC(int nChannelId, byte[] dtmfStr);
	public native int LcFlashC(int  ch ,int  ms );
	public native int LcInvokeC (int ch, int type);
	public native int LcSetBargeInSensC(int ch, long m_SoundVol);
	public native int LcSetIsBargeInDtrmTimeC(int ch, long bo);
	public native int LcSetNoSoundDtrmTimeC(int ch, long bo);
	public native int LcGetNoSoundTimeC(int ch);

	
	public native int LcSetRecAGCC(int ch, int flag);
	public native int LcCloseAgcC(int ch, int flag);

	public native int LcGetUsableChC();

	public native int LcClearCallerBufC(int ch);

	public native int LcResetOneChC(int ch);
	public native int LcConvertDat2WavC(byte[] dat,byte[] wav);
	public native int LcConvertDat2PcmWavC(byte[] dat,byte[] wav,int playScale);
	

	public native int LcSetConfFileC(byte[] logfilename);

	/**
	 * Used on the ctype 3 paths of LcPlayIndexString and LcPlayConfIndexString, with threads and
	 * limit taken from the BoardConfig entry.
	 */
	public native int LcPlayFileC(int ch, byte[] filename, int threads,int limit);
	public native int LcPlayConfFileC(int confId, byte[] filename, int threads,int limit);

	public native int LcPlayToneC(int ch, float interval, int sleep,int mode, byte[] filename);
	
	public native int LcIsCalloutFinishC(int ch);
	public native int LcSetTalkVolumeExC(int ch, int vol, int shift);
	public native int LcSetRecPlayVolumeC(int ch, int vol, int shift);
	public native int LcGetBoardModelC(int boardId);
	public native int LcGetChinfoC(RO ro);
	/**
	 * ctype 3 dial variant. LcAutoDial fills the timing arguments from VP.dialToneTime,
	 * dialSilenceTime, dialScale and dialOvertime.
	 */
	public native int LcAutoDial3C(int  ch, byte[] dialNum, int toneTime, int silenceTime,int scale, int overTime);
	public native int LcClearCallerIdC(int ch);

	/**
	 * Installs the ChannelManager2 that answers debug-mode calls. The argument is dereferenced at
	 * once for the log line, so it must not be null.
	 */
	public void setChstatus(ChannelManager2 chStatus) {
		logger.debug("setChstatus size=" + chStatus.channelCount());
		this.chStatus = chStatus;
	}

	/**
	 * Encodes s as GBK into a new array one byte longer, with the zero byte last; for example
	 * "123" becomes the four bytes 49, 50, 51, 0. If encoding throws, including for a null s, the
	 * error is printed to standard output and bytes is returned as it stands, which is null when
	 * getBytes itself failed.
	 */
	private byte[] encodeGbkNulTerminated(String s){
		byte [] bytes=null;
		try{
		 bytes = (s).getBytes("gbk");
		byte[] newBytes = new byte[bytes.length + nullTerminator.length];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		System.arraycopy(nullTerminator, 0, newBytes, bytes.length,
				nullTerminator.length);
		return newBytes;
		}catch(Exception e){
			System.out.println("error"+e);
		}
		return bytes;
	}
	/**
	 * Performs the same steps as encodeGbkNulTerminated, so its result also ends with the zero
	 * byte; setString depends on that when it drops the last byte.
	 */
	private byte[] encodeGbk(String s){
		byte [] bytes=null;
		try{
		 bytes = (s).getBytes("gbk");
		byte[] newBytes = new byte[bytes.length + nullTerminator.length];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		System.arraycopy(nullTerminator, 0, newBytes, bytes.length,
				nullTerminator.length);
		return newBytes;
		}catch(Exception e){
			System.out.println("error"+e);
		}
		return bytes;
	}
	/**
	 * 字符串传输是以0结尾
	 * 
	 * @param s
	 * @return
	 */
	public int setString(String s) {
		// Sends the terminated bytes to setBytes2, then rebuilds the text without the final zero
		// byte (length minus one) only to print it. The return value is whatever setBytes2
		// returned.
		byte[] bs=encodeGbk(s);
		System.out.println("before call cutil.c's setBytes in setString s="+s);
		int r = setBytes2(bs);
		String s2=new String(bs, 0, bs.length-1);
		System.out.println("returned in setString s2="+s2);
		return r;
	}

	/**
	 * The result of testSh is discarded and 0 is returned in every case.
	 */
	public int testSh2() {
		System.out.println("before call in testSh2");
		testSh();
		System.out.println("returned in testSh2");
		return 0;
	}

	/**
	 * Uses a fresh RO with ba1Len preset to 9, so the shared lastErrBuffer is not touched. The
	 * returned text is read from that RO after getBytes fills it.
	 */
	public String getString() {
		RO ro = new RO();
		System.out.println("before call cutil.c's getBytes in getString ");
		ro.ba1Len = 9;
		getBytes(ro);
		System.out.println("after call cutil.c's getBytes in getString ro="
				+ ro);
		System.out.println("after call cutil.c's getBytes in getString ro ba1Len="
				+ ro.ba1Len+" str1="+ro.getStr1());
		return ro.getStr1();
	}
	
	/**
	 * Saves both names in startArgs before anything else, so reinitialize can replay this call
	 * even if this one fails. For ctype 5 the log file name is also handed to LcSetConfFileC
	 * first, and that result is ignored; the returned value comes from LcStartCtiC alone.
	 */
	public int LcStartCti(String logfilename, String winsystemPath) {
		startArgs = new String[] { logfilename, winsystemPath };
		byte[] bytes1 = encodeGbkNulTerminated(logfilename);
		byte[] bytes2 = encodeGbkNulTerminated(winsystemPath);
		if (VP.ctype == 5) {
			LcSetConfFileC(bytes1);
		}
		return LcStartCtiC(bytes1, bytes2);

	}

	/**
	 * Does not touch startArgs. If only this form has been used, reinitialize returns -1.
	 */
	public int LcStartCti(int dblib, String jbdbid, String bconf, String option) {
		byte[] dbBytes = encodeGbkNulTerminated(jbdbid);
		byte[] bytes2 = encodeGbkNulTerminated(bconf);
		byte[] bytes3 = encodeGbkNulTerminated(option);
		return LcStartCtiC(dblib, dbBytes, bytes2, bytes3);

	}

	/**
	 * Returns the native close result unchecked; reinitialize calls this and ignores the value.
	 */
	public int LcCloseCti() {
		logger.debug("close cti...");
		return LcCloseCtiC();
	}

	/**
	 * Closes the CTI and starts it again with the files of the last LcStartCti.
	 */
	public int reinitialize() {
		// startArgs stays null until the two-String LcStartCti has run, so this returns -1 without
		// closing anything.
		if (startArgs == null) {
			logger.error("reinitialize: cti was never started");
			return -1;
		}
		// The close result is ignored, so a restart is attempted even if closing failed.
		LcCloseCti();
		// LcStartCti stores the same two names into startArgs again, so repeated reinitialize
		// calls keep replaying the original files.
		lastResult = LcStartCti(startArgs[0], startArgs[1]);
		if (lastResult != 0) {
			logger.error("reinitialize error " + instance.LcGetLastErr());
		}
		return lastResult;
	}

	public String LcGetLastErr() {
		// Resets ba1Len to 0 on the shared buffer before the native call writes into it. A null
		// getStr1() becomes the empty string, so callers can append the result to log lines.
		lastErrBuffer.ba1Len = 0;
		LcGetLastErrMsgC(lastErrBuffer);
		return (lastErrBuffer.getStr1()==null)?"":lastErrBuffer.getStr1();
	}

	/**
	 * 获取最大通道数
	 * 
	 * @return
	 */
	public int LcGetMaxCh() {
		// The source depends on ctype: 5 asks native code for the usable channel count, 3 takes
		// BoardConfig.getTotalAppCh() without any native call, and any other value calls
		// LcGetMaxChC. Only that last path updates lastResult and logs errors.
		if(VP.ctype == 5 ){
			return LcGetUsableChC();
		}else if (VP.ctype == 3){
			return BoardConfig.getTotalAppCh();
		}else{
			lastResult=LcGetMaxChC();
			if(lastResult<0){
				logger.error("GetMaxCh error  "+instance.LcGetLastErr());
			}
			return lastResult;
		}
	}

	public int LcGetMaxUsableBoard() {
		lastResult = LcGetMaxUsableBoardC();
		if(lastResult<0){
			logger.error("GetMaxUsableBoard error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetMaxCfgBoard(){
		// For ctype 5 and 3 the configured board count comes from LcGetMaxUsableBoardC, the same
		// native call LcGetMaxUsableBoard makes; other types ask LcGetMaxCfgBoardC. Every path
		// stores and checks lastResult.
		if(VP.ctype != 5  && VP.ctype != 3){
			lastResult=LcGetMaxCfgBoardC();
		}else{
			lastResult=LcGetMaxUsableBoardC();
		}
		if(lastResult<0){
			logger.error("GetMaxCfgBoard error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public long LcGetPciSerialNo(int boardId) {
		// Stored in pciSerialNo rather than lastResult. The value is logged at debug level before
		// the sign check, so a failure shows at both log levels.
		pciSerialNo=LcGetPciSerialNoC(boardId);
		logger.debug("getPCI="+pciSerialNo+" boardId="+boardId);
		if(pciSerialNo<0){
			logger.error("GetPciSerialNo error  boardId="+boardId+" "+instance.LcGetLastErr());
		}
		return pciSerialNo;
	}

	/**
	 * 获得该通道是模拟通道还是数字通道，ctype为5时直接返回3
	 * 
	 * @param ch
	 * @return
	 */
	public int LcGetChType(int ch) {
		if (VP.ctype == 5) {
			return 3;
		}
		lastResult=LcGetChTypeC(ch);
		if(lastResult<0){
			logger.error("GetChType error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;

	}

	public int LcGetLineVoltage(int ch) {
		// Typical wrapper shape used throughout the rest of the class: call the native method,
		// keep the value in lastResult, log the LcGetLastErr text when it is negative, and return
		// the raw value unchanged.
		lastResult=LcGetLineVoltageC(ch);
		if(lastResult<0){
			logger.error("GetLineVoltage error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcEnableRxDtmf(int ch, int val) {
		lastResult = LcEnableRxDtmfC(ch, val);
		if(lastResult<0){
			logger.error("EnableRxDtmfC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * ctype为3时直接返回0
	 * @param ch
	 *            语音通道
	 * @param type
	 * @return
	 */
	public int LcSetASDT(int ch, int type) {
		if(VP.ctype == 3){
			return 0;
		}
		lastResult=LcSetASDTC(ch, type);
		if(lastResult<0){
			logger.error("SetASDTC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 返回呼入模式还是呼出模式
	 * 
	 * @param ch
	 * @param typeStr
	 * @return
	 */
	public int LcGetAutoCallDirection(int ch, RO typeStr) {
		lastResult=LcGetAutoCallDirectionC(ch, typeStr);
		if(lastResult<0){
			logger.error("GetAutoCallDirection error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;

	}

	public int LcSetMinVocDtrEnergy(int ch, long energy) {
		lastResult = LcSetMinVocDtrEnergyC(ch, energy);
		if(lastResult<0){
			logger.error("SetMinVocDtrEnergy error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcClearRxDtmfBuf(int ch) {
		// In debug mode, channels below chStatus.channelCount() are served by ChannelManager2 and
		// the board is never called; higher channel numbers still go to native code. For example,
		// with 8 simulated channels, ch 7 is simulated and ch 8 is real.
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.clearData(ch);
		}
		lastResult=LcClearRxDtmfBufC(ch);
		if(lastResult<0){
			logger.error("ClearRxDtmfBufC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetRxDtmfLen(int ch) {
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.getDataLength(ch);
		}
		lastResult=LcGetRxDtmfLenC(ch);
		if(lastResult<0){
			logger.error("GetRxDtmfLen error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetDtmfStr(int ch, RO ro) {
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.fillData(ch, ro);
		}
		lastResult=LcGetDtmfStrC(ch, ro);
		// For ctype 3 the native call still runs and may fill ro, but its result is replaced by 0
		// and no error is logged.
		if(VP.ctype == 3){
			return 0;
		}
		if(lastResult<0){
			logger.error("GetDtmfStr error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 获取第一个dtmf码
	 * 
	 * @param ch
	 * @param ro
	 * @return
	 */
	public int LcGet1stDtmf(int ch, RO ro) {
		lastResult=LcGet1stDtmfC(ch, ro);
		if(lastResult<0){
			logger.error("Get1stDtmf error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 设置检测dtmf后是否停止放音
	 * @param ch
	 * @param flag
	 * @return
	 */
	public int LcSetDtmfStopPlay(int ch, int flag) {
		if(VP.ctype == 3){
			return 0;
		}
		lastResult=LcSetDtmfStopPlayC(ch, flag);
		if(lastResult<0){
			logger.error("SetDtmfStopPlay error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 判断挂摘机状态
	 * 
	 * @param ch
	 *            语音通道
	 * @return
	 */
	public int LcGetHookState(int ch) {
		// Channel numbers from 500 up are virtual and report 0 without a native call.
		if(ch>=500)return 0;
		lastResult=LcGetHookStateC(ch);
		if(lastResult<0){
			logger.error("GetHookState error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 获取通道状态
	 * 
	 * @param ch
	 * @return
	 */
	public int LcGetChState(int ch) {
		// Debug mode returns chStatus.getMode(ch); LcPickup and LcHangup change that simulated
		// channel through setMode3 and clearMode.
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.getMode(ch);
		}
		lastResult=LcGetChStateC(ch);
		if(lastResult<0){
			logger.error("GetChState error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 返回响铃次数
	 * 
	 * @param ch
	 *            语音通道
	 * @return
	 */
	public int LcGetRingCount(int ch) {
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.getRingCount(ch);
		}
		lastResult = LcGetRingCountC(ch);
		if(lastResult<0){
			logger.error("GetRingCount error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	

	/**
	 * 检测通道的bargein
	 * 
	 * @param ch
	 *            语音通道
	 * @return
	 */
	public int LcDetectBargeIn(int ch) {
		// With a box license this returns -1 at once, without a native call and without logging.
		if(LicenseInfo.hasBox() || LicenseInfo.hasBoxMode())return -1;
		lastResult=LcDetectBargeInC(ch);
		if(lastResult<0){
			logger.error("DetectBargeIn error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcListenTo(int ch1, int ch2) {
		lastResult=LcListenToC(ch1, ch2);
		if(lastResult<0){
			logger.error("ListenTo error  ch1="+ch1+" ch2"+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcStopListenTo(int ch1, int ch2) {
		lastResult=LcStopListenToC(ch1, ch2);
		if(lastResult<0){
			logger.error("StopListenTo error  ch1="+ch1+" ch2="+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int PlayListenNew(int ch1, int ch2){
		lastResult=PlayListenNewC(ch1, ch2);
		if(lastResult<0){
			logger.error("PlayListenNew error  ch1="+ch1+" ch2="+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int StopListenNew(int ch){
		lastResult=StopListenNewC(ch);
		if(lastResult<0){
			logger.error("StopListenNew error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int PlayListen(int ch1, int ch2){
		lastResult=PlayListenC(ch1, ch2);
		if(lastResult<0){
			logger.error("PlayListen error  b1h="+ch1+" ch2="+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int StopListen(int ch){
		lastResult=StopListenC(ch);
		if(lastResult<0){
			logger.error("StopListen error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetPendingReason(int ch) {
		lastResult=LcGetPendingReasonC( ch);
		if(lastResult<0){
			logger.error("GetPendingReason error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcSendTone(int ch,int tone){
		logger.debug(" sendtone "+ch);
		lastResult=LcSendToneC(ch,tone);
		if(lastResult<0){
			logger.error("SendTone error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcStopSendTone(int ch){
		logger.debug(" stop sendtone "+ch);
		lastResult=LcStopSendToneC(ch);
		if(lastResult<0){
			logger.error("StopSendTone error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 软摘机
	 * 
	 * @param ch
	 *            语音通道
	 * @return
	 */
	public int LcPickup(int ch) {
		// The simulated path returns chStatus.setMode3(ch) directly and writes no log. The native
		// path logs every result at debug level before checking for failure.
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.setMode3(ch);
		}
			lastResult=LcPickupC(ch);
			logger.debug(" pickup ch= "+ch  +" r="+lastResult);
			if(lastResult<0){
				logger.error("Pickup error  ch="+ch+" "+instance.LcGetLastErr());
			}
			return lastResult;
	
	}
	/**
	 * 软挂机
	 * @param ch
	 * @return
	 */
	public int LcHangup(int ch) {
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.clearMode(ch);
		}
		// Reached only on the native path; the simulated case has already returned without
		// logging.
		logger.debug(" hangup "+ch);
		lastResult=LcHangupC(ch);
		if(lastResult<0){
			logger.error("Hangup error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcStopRing(int ch) {
		lastResult=LcStopRingC(ch);
		if(lastResult<0){
			logger.error("StopRing error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcStartRing(int ch) {
		lastResult=LcStartRingC(ch);
		if(lastResult<0){
			logger.error("StartRing error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 用户自定义号码震铃
	 * 
	 * @param ch
	 * @param callerId
	 *            电话号码
	 * @param timeout
	 * @return
	 */
	public int LcStartRingCIDStr(int ch, String callerId, int timeout) {
		// callerId is encoded with the trailing zero byte; timeout is passed through unchanged,
		// and LcStartRingStr supplies 800.
		lastResult=LcStartRingCIDStrC(ch, encodeGbkNulTerminated(callerId), timeout);
		if(lastResult<0){
			logger.error("StartRingWithCIDStrC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	/**
	 * 呼入震铃
	 * 
	 * @param ch
	 * @param callerId
	 *            电话号
	 * @return
	 */
	public int LcStartRingStr(int ch, String callerId) {
		// A null number returns -1 before any encoding. Otherwise the call delegates with a fixed
		// timeout of 800, so a failure sets lastResult once but is logged twice, first by
		// LcStartRingCIDStr and again here.
		if(callerId==null)return -1;
		lastResult=LcStartRingCIDStr(ch, callerId,800);
		if(lastResult<0){
			logger.error("StartRingStr error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 软摘机拨号
	 * @param ch
	 * @param strDestPho 要拨号的号码
	 * @return
	 */
	public int LcAutoDial(int ch, String strDestPho) {
		// The number is encoded once for both paths. ctype 3 dials through LcAutoDial3C with
		// timing from VP and logs those values at debug level; every other type uses LcAutoDialC
		// with the number alone.
		byte []dialBytes=encodeGbkNulTerminated(strDestPho);
		if(VP.ctype == 3){
			lastResult=LcAutoDial3C(ch,dialBytes ,VP.dialToneTime,VP.dialSilenceTime, VP.dialScale, VP.dialOvertime);
			logger.debug("autodial ctype=" + VP.ctype +
					" dialToneTime=" + VP.dialToneTime  
					+ "  dialSilenceTime="+ VP.dialSilenceTime 
					+" dialScale="+ VP.dialScale 
					+ "  dialOvertime="+ VP.dialOvertime );
		}else{
		lastResult=LcAutoDialC(ch, dialBytes);
		}
		if(lastResult<0){
			logger.error("AutoDial error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcClearAMDResult(int ch){
		lastResult = LcClearAMDResultC(ch);
		if(lastResult<0){
			logger.error("ClearAMDResult error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcGetAMDResult(int ch){
		// Unlike its neighbours, this returns the native value without logging negative results.
		lastResult = LcGetAMDResultC(ch);
		return lastResult;
	}
	/**
	 * 2个通道互相通话
	 * 
	 * @param ch1
	 * @param ch2
	 * @return
	 */
	public int LcTalkWith(int ch1, int ch2) {
		logger.debug("-------------start talk with "+ch1+" "+ch2);
		lastResult=LcTalkWithC(ch1,ch2);
		if(lastResult<0){
			logger.error("TalkWith error  ch="+ch1+" ch2= "+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcTalkWithEx(int ch1,int vol1, int ch2,int vol2){
		logger.debug("-------------start talk with ex "+ch1+" "+ch2);
		lastResult=LcTalkWithExC(ch1,vol1,ch2,vol2);
		if(lastResult<0){
			logger.error("TalkWithEx error  ch="+ch1+" ch2= "+ch2+instance.LcGetLastErr());
		}
		// Runs after the link is attempted, even if it failed. For ctype 3 with VP.allowVol each
		// channel gets three times its given volume with shift 0, so vol1 = 4 sets 12. The results
		// of both volume calls are ignored; the method returns the link result.
		if(VP.ctype == 3 && VP.allowVol){
			LcSetTalkVolumeExC(ch1, vol1*3, 0);
			LcSetTalkVolumeExC(ch2, vol2*3, 0);
			logger.debug("-------------start talk with ex "+ch1+" vol="+(vol1*3)+"　ch2="+ch2+" vol2="+(vol2*3));
		}
		return lastResult;
	}
	public int LcSetRecPlayVolume(int ch,int vol,int shift)
	{
		// Passes straight through, without updating lastResult or logging errors.
		return LcSetRecPlayVolumeC(ch,vol,shift);
	}
	/**
	 * 结束通道之间通话
	 * @param ch1
	 * @param ch2
	 * @return
	 */
	public int LcStopTalkWith(int ch1, int ch2) {
		logger.debug("-------------stop talk with "+ch1+" "+ch2);
		lastResult=LcStopTalkWithC(ch1,ch2);
		if(lastResult<0){
			logger.error("StopTalkWith error="+lastResult+" ch="+ch1+" ch2="+ch2+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetToneAnalyzeResult(int ch) {
		lastResult=LcGetToneAnalyzeResultC(ch);
		if(lastResult<0){
			logger.error("GetToneAnalyzeResult error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcStartToneAnalyze(int ch) {
		lastResult=LcStartToneAnalyzeC(ch);
		if(lastResult<0){
			logger.error("LcStartToneAnalyze error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 关闭音分析过程
	 * @param ch
	 * @return
	 */
	public int LcCloseToneAnalyze(int ch) {
		lastResult=LcCloseToneAnalyzeC(ch);
		if(lastResult<0){
			logger.error("LcCloseToneAnalyzeC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	
	public int LcGetRingEchoTonePara(int ch, RO ro) {
		lastResult=LcGetRingEchoToneParaC(ch, ro);
		if(lastResult<0){
			logger.error("GetRingEchoTonePara error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcGetTonePara(int ch, RO ro){
		lastResult=LcGetToneParaC(ch, ro);
		if(lastResult<0){
			logger.error("GetTonePara error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	/**
	 * 检测当前发送音是否播放完毕
	 * @param ch
	 * @param ro
	 * @return
	 */
	public int LcChkSendTone(int ch, RO ro){
		lastResult=LcChkSendToneC(ch, ro);
		if(lastResult<0){
			logger.error("ChkSendTone error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcQueryOpPolarRvrs(int ch) {
		lastResult=LcQueryOpPolarRvrsC(ch);
		if(lastResult<0){
			logger.error("QueryOpPolarRvrs error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetPolarRvrsCount(int ch) {
		lastResult=LcGetPolarRvrsCountC(ch);
		if(lastResult<0){
			logger.error("GetPolarRvrsCount error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcGetPolarState(int ch) {
		lastResult=LcGetPolarStateC(ch);
		if(lastResult<0){
			logger.error("GetPolarState error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 查询自动拨号是否完毕
	 * @param ch
	 * @return
	 */
	public int LcChkAutoDial(int ch) {
		lastResult=LcChkAutoDialC( ch);
		if(lastResult<0){
			logger.error("ChkAutoDial error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 通话中录音
	 * @param ch
	 * @param fileName
	 * @param format
	 * @param audio_max
	 * @param play_max
	 * @param silence
	 * @param option
	 * @return
	 */
	public int LcRecToFile(int ch, String fileName, int format,long audio_max,long play_max,long silence,int option) {
		lastResult=LcRecToFileC( ch, encodeGbkNulTerminated(fileName),  format,  audio_max, play_max, silence, option);
		if(lastResult<0){
			logger.error("RecToFile error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcStopRecToFile(int ch) {
		lastResult=LcStopRecToFileC(ch);
		if(lastResult<0){
			logger.error("StopRecToFile error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcChkRecToFile(int ch) {
		lastResult=LcChkRecToFileC(ch);
		if(lastResult<0){
			logger.error("ChkRecToFile error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcPauseRecToFile(int ch) {
		// Only ctype 2 pauses through native code; every other type returns 0 without any call.
		if(VP.ctype != 2){
			return 0;
		}
		lastResult=LcPauseRecToFileC( ch);
		if(lastResult<0){
			logger.error("PauseRecToFile error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcRestartRecToFile(int ch) {
		// Uses the same ctype 2 gate as LcPauseRecToFile, so pause and resume reach native code
		// for the same types only.
		if(VP.ctype != 2){
			return 0;
		}
		lastResult=LcRestartRecToFileC( ch);
		if(lastResult<0){
			logger.error("RestartRecToFile error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcCheckPlay(int ch) {
		lastResult=LcCheckPlayC(ch);
		if(lastResult<0){
			logger.error("CheckPlay error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public boolean isPlaying(int ch){
		lastResult=LcCheckPlayC(ch);
		if(lastResult<0){
			logger.error("CheckPlay error  ch="+ch+" "+instance.LcGetLastErr());
		}
		// Only a check result of exactly 0 gives true. Any other value gives false, for example 1
		// or a logged -1.
		if(lastResult==0){
			return true;
		}else{
			return false;
		}
	}
	
	

	/**
	 * 根据别名放音
	 * @param ch
	 * @param strings
	 * @return
	 */
	public int LcPlayIndexString(int ch, String strings) {
		// For ctype 3, the alias is looked up in BoardConfig and played as a file under
		// VP.winsystemPath, joined with a "/". An unknown alias returns -1 without any
		// native call. Other types pass the alias string to the board unchanged.
		if(VP.ctype == 3){
			ParseOptions options=BoardConfig.getIndexEntry(strings);
			if(options==null){
				logger.error("PlayIndexString error  ch="+ch+" bconf get wav null alias="+strings);
				return -1;
			}
			// For example, winsystemPath C:/voice and prefix hi.wav become C:/voice/hi.wav plus
			// the zero byte. options.threads and options.limit pass straight to LcPlayFileC.
			byte[] wavFile=encodeGbkNulTerminated(VP.winsystemPath+"/"+options.prefix);
			logger.debug("ch="+ch+" play file "+options.prefix);
			lastResult = this.LcPlayFileC(ch, wavFile, options.threads, options.limit);
			if(lastResult<0){
				logger.error("PlayIndexString error  ch="+ch+" "+instance.LcGetLastErr());
			}
			return lastResult;
		}else{
			// Other types send the alias text itself, encoded with the trailing zero byte.
			byte[] bytes = encodeGbkNulTerminated(strings);
			lastResult = this.LcPlayIndexStringC(ch, bytes);
			if(lastResult<0){
				logger.error("PlayIndexString error  ch="+ch+" "+instance.LcGetLastErr());
			}
			return lastResult;
		}
	}

	public int LcPlayConfIndexString(int confId, String strings) {
		// Only ctype 3 plays anything. It resolves the alias through BoardConfig as
		// LcPlayIndexString does and plays into conference confId, and an unknown alias gives -1.
		// All other types return 0 with no native call.
		if(VP.ctype == 3){
			ParseOptions options=BoardConfig.getIndexEntry(strings);
			if(options==null){
				logger.error("LcPlayConfIndexString error  confId="+confId+" bconf get wav null alias="+strings);
				return -1;
			}
			byte[] wavFile=encodeGbkNulTerminated(VP.winsystemPath+"/"+options.prefix);
			logger.debug("play file "+options.prefix);
			lastResult = this.LcPlayConfFileC(confId, wavFile, options.threads, options.limit);
			if(lastResult<0){
				logger.error("PlayIndexString error  confId="+confId+" "+instance.LcGetLastErr());
			}
			return lastResult;
		}
		return 0;
	}

	/**
	 * 获得通话方电话
	 * 
	 * @param ch
	 * @param ro
	 * @return
	 */
	public int LcGetCallerId(int ch, RO ro) {
		if(VP.debug&&ch<chStatus.channelCount()){
			return chStatus.fillPhone(ch,ro);
		}
		lastResult=LcGetCallerIdC(ch, ro);
		// As in LcGetDtmfStr, ctype 3 keeps whatever the native call wrote into ro but returns 0
		// and skips error logging.
		if(VP.ctype == 3){
			return 0;
		}
		if(lastResult<0){
			logger.error("GetCallerId error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public String LcGetPciModel(int boardId){
		if(VP.ctype == 3){
			lastResult=LcGetPciModelC(boardId,lastErrBuffer);
			// The model text is taken from lastErrBuffer before the error check, because
			// LcGetLastErr reuses and overwrites that same buffer.
			String model=lastErrBuffer.getStr1();
			if(lastResult<0){
				logger.error("GetPciModel error  boardId="+boardId+" "+instance.LcGetLastErr());
			}
			return model;
		}else if(VP.ctype == 6){
			// ctype 6 returns the numeric board model as text, so 42 becomes "42"; a negative code
			// is also returned as text, after logging. Types other than 3 and 6 get the empty
			// string.
			lastResult = LcGetBoardModelC(boardId);
			if(lastResult<0){
				logger.error("LcGetBoardModel error  boardId="+boardId+" "+instance.LcGetLastErr());
			}
			return String.valueOf(lastResult);
		}else{
			return "";
		}
	}
	
	public int LcGetTxCallerId(int ch, RO ro) {
		lastResult=LcTxGetCallerIdC(ch, ro);
		if(lastResult<0){
			logger.error("GetTxCallerId error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcSetTxCallerId(int ch,String dialPhoneNum) {
		lastResult=LcTxSetCallerIdC( ch, encodeGbkNulTerminated(dialPhoneNum));
		if(lastResult<0){
			logger.error("SetTxCallerId error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcGetPhoNumStr(int ch, RO ro) {
		lastResult=LcGetPhoNumStrC( ch, ro);
		if(lastResult<0){
			logger.error("SsmGetPhoNumStr error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcStopPlayIndex(int ch) {
		lastResult = LcStopPlayIndexC(ch);
		if(lastResult<0){
			logger.error("StopPlayIndex error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcSetRecMixer(int deviceId, int ch1, int vol) {
		// ctype 3 returns 0 before any logging or native call.
		if(VP.ctype == 3){
			return 0;
		}
		logger.debug("SetRecMixer ch="+deviceId+" "+ch1+" vol="+vol);
		lastResult = LcSetRecMixerC(deviceId, ch1, vol);
		if(lastResult<0){
			logger.error("SetRecMixer error  ch="+deviceId+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcCreateConfGroup(int ch1,
			 int ch2,
			 int ch3,
			 int ch4){
		lastResult = LcCreateConfGroupC( ch1,ch2,ch3,ch4);
		if(lastResult<0){
			logger.error("CreateConfGroupC error  "+instance.LcGetLastErr());
		}
		// The value is logged as the group id whether or not it is negative.
		logger.debug("CreateConfGroup nGrpId = "+lastResult);
		return lastResult;
	}
	public int LcFreeConfGroup(int nGrpId){
		logger.debug("FreeConfGroupC nGrpId = "+nGrpId);
		lastResult = LcFreeConfGroupC( nGrpId);
		if(lastResult<0){
			logger.error("FreeConfGroupC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcJoinConfGroup(int nGroupId,  int nChId,  int nListenMode,
			  int nVlmInGrp,  int nTalkVlmOut,
			 int nDtmfVlmOut) {
		lastResult = LcJoinConfGroupC( nGroupId,  nChId,  nListenMode,
				  nVlmInGrp,  nTalkVlmOut, nDtmfVlmOut);
		// Written for every result, before the error check.
		logger.debug("JoinConfGroup r="+lastResult+" nGrpId = "+nGroupId+" ch="+nChId+" mode="+nListenMode);
		if(lastResult<0){
			logger.error("JoinConfGroupC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcExitConfGroup(int  nGrpId, int nChId) {
		lastResult = LcExitConfGroupC( nGrpId,  nChId);
		if(lastResult<0){
			logger.error("ExitConfGroup error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcValidateGrpId(int nGrpId) {
		lastResult = LcValidateGrpIdC( nGrpId);
		if(lastResult<0){
			logger.error("ValidateGrpId error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcGetTotalConfGroup() {
		lastResult = LcGetTotalConfGroupC();
		if(lastResult<0){
			logger.error("GetTotalConfGroup error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcSetListenVlmInConf(int proportion,
			int nChId){
		lastResult =  LcSetListenVlmInConfC( proportion, nChId);
		if(lastResult<0){
			logger.error("SetListenVlmInConf error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcFaxGetChStateMsg(int ch, RO ro) {
		lastResult = LcFaxGetChStateMsgC( ch,  ro);
		if(lastResult<0){
			logger.error("FaxGetChStateMsgC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcFaxGetPages(int ch) {
		lastResult = LcFaxGetPagesC( ch );
		if(lastResult<0){
			logger.error("FaxGetPagesC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcFaxStartReceive(int ch, String filename) {
		lastResult = LcFaxStartReceiveC(ch, encodeGbkNulTerminated(filename));
		if(lastResult<0){
			logger.error("FaxStartReceiveC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	
	public int LcFaxStartSend(int ch, String filename) {
		lastResult = LcFaxStartSendC( ch, encodeGbkNulTerminated(filename) );
		if(lastResult<0){
			logger.error("FaxStartSendC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcFaxStartSendEx(int ch, String filename, int resol, int Encode) {
		lastResult = LcFaxStartSendExC( ch, encodeGbkNulTerminated(filename), resol,Encode );
		if(lastResult<0){
			logger.error("FaxStartSendExC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcFaxSendMultiFile(int ch , String filenames , String splitFilename) {
		lastResult = LcFaxSendMultiFileC( ch, encodeGbkNulTerminated(filenames),encodeGbkNulTerminated(splitFilename) );
		if(lastResult<0){
			logger.error("FaxSendMultiFileC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcFaxSetHangup(int ch, int mode) {
			// No native call is made: both arguments are ignored, a line is written at error
			// level, and 0 is returned.
			logger.error("FaxSetHangupC just return 0  ");
			return 0;
	}
	public int LcFaxStop(int ch ) {
		lastResult = LcFaxStopC( ch );
		if(lastResult<0){
			logger.error("FaxStopC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxSetMaxSpeed(int ch){
		lastResult = LcFaxSetMaxSpeedC( ch );
		if(lastResult<0){
			logger.error("FaxSetMaxSpeedC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxGetSpeed(int ch){
		lastResult = LcFaxGetSpeedC( ch );
		if(lastResult<0){
			logger.error("FaxGetSpeedC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxGetAllBytes(int ch){
		lastResult = LcFaxGetAllBytesC( ch );
		if(lastResult<0){
			logger.error("FaxGetAllBytesC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxCheckEnd(int ch ){
		lastResult = LcFaxCheckEndC( ch );
		if(lastResult<0){
			logger.error("FaxCheckEndC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxSetID(int ch,String idstr){
		lastResult = LcFaxSetIDC( ch,encodeGbkNulTerminated(idstr)  );
		if(lastResult<0){
			logger.error("FaxSetIDC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcFaxGetID(int ch ,RO ro){
		lastResult = LcFaxGetIDC(ch,ro);
		if(lastResult<0){
			logger.error("FaxGetIDC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxSetSendMode(int ch , int mode){
		lastResult = LcFaxSetSendModeC( ch,mode  );
		if(lastResult<0){
			logger.error("FaxSetSendModeC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxGetRcvBytes(int ch){
		lastResult = LcFaxGetRcvBytesC( ch );
		if(lastResult<0){
			logger.error("FaxGetRcvBytesC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcFaxGetSendBytes(int ch){
		lastResult = LcFaxGetSendBytesC( ch );
		if(lastResult<0){
			logger.error("FaxGetSendBytesC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcSetHookoffVol(int ch , int vol){
		// Gated the opposite way to LcDetectBargeIn: only with a box license does this reach
		// native code, and without one it returns 0.
		if(!(LicenseInfo.hasBox() || LicenseInfo.hasBoxMode())){
			return 0;
		}
		lastResult = LcSetHookoffVolC( ch,vol );
		if(lastResult<0){
			logger.error("SetHookoffVolC error r="+lastResult+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcPlayMem(int ch ,String str,int mode ){
		byte [] mem = encodeGbkNulTerminated(str);
		// mem.length counts the zero byte, so "ab" is sent with length 3.
		lastResult = LcPlayMemC( ch , mode ,mem , mem.length , 0 , -1  );
		if(lastResult<0){
			logger.error("PlayMemC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcStopPlayMem(int ch ){
		lastResult = LcStopPlayMemC(ch);
		if(lastResult<0){
			logger.error("StopPlayMemC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	public int LcStopPlay(int ch ){
		// ctype 3 stops through LcStopPlayIndexC and returns its value directly, without updating
		// lastResult or logging. Other types use LcStopPlayC with the usual check.
		if(VP.ctype == 3){
			return LcStopPlayIndexC(ch);
		}else{
			lastResult = LcStopPlayC(ch);
			if(lastResult<0){
				logger.error("StopPlayC error  "+instance.LcGetLastErr());
			}
			return lastResult;
		}
	}
	/**
	 * 发送dtmf
	 * @param ch
	 * @param dtmfStr
	 * @return
	 */
	public int LcSendDtmf(int ch ,String dtmfStr){

		lastResult = LcSendDtmfC(ch, encodeGbkNulTerminated(dtmfStr));
		logger.debug(" SendDtmf ch= "+ch  +" dtmf="+dtmfStr+" r="+lastResult);
		if(lastResult<0){
			logger.error("SendDtmfC error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 拍叉簧，时长取VP.flashTime，只在ctype为3时执行
	 * @param deviceId
	 * @return
	 */
	public int LcFlash(int deviceId){
		if(VP.ctype != 3){
			return 0;
		}
		lastResult = LcFlashC(deviceId, VP.flashTime);
		if(lastResult<0){
			logger.error("FlashC error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcInvoke(int deviceId,int type){
		// Only ctypes 2 and 6 reach native code; any other type records 0 in lastResult and
		// returns it.
		if((VP.ctype != 2)&&(VP.ctype != 6)){
			lastResult = 0;
			return lastResult;
		}
		lastResult=LcInvokeC(deviceId, type);
		if(lastResult<0){
			logger.error("SInvoke1 error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int SsmGetNoSoundTime(int ch){
		lastResult=LcGetNoSoundTimeC( ch);
		if(lastResult<0){
			logger.error("GetNoSoundTime error  "+instance.LcGetLastErr());
		}
		return lastResult;
	}

	public int LcSetBargeInSens(int chId,   long  m_SoundVol){
		lastResult = LcSetBargeInSensC(chId, m_SoundVol);
		if(lastResult<0){
			logger.error("SetBargeInSens error  ch="+chId+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * @param ch 
	 * @param bo 单位毫秒
	 * @return
	 */
	public int LcSetIsBargeInDtrmTime(int ch, long bo){
		lastResult =LcSetIsBargeInDtrmTimeC(ch, bo);
		if(lastResult<0){
			logger.error("SetIsBargeInDtrmTime error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * @param ch
	 * @param bo 单位毫秒
	 * @return
	 */
	public int LcSetNoSoundDtrmTime(int ch, long bo){
		lastResult = LcSetNoSoundDtrmTimeC(ch, bo);
		if(lastResult<0){
			logger.error("SetNoSoundDtrmTime error  ch="+ch+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	/**
	 * 设置自动录音增益
	 * @param ch
	 * @param flag
	 * @return
	 */
	public int LcSetAgc(int ch, int flag){
		int result = 0;
		// Uses a local result and leaves lastResult untouched; a negative value is still logged.
		result =LcSetRecAGCC(ch, flag);
		if(result<0){
			logger.error("LcSetRecAGCC error  "+"ch="+ch+" "+instance.LcGetLastErr());
		}
		return result;
	}
	
	public int LcClearCallerBuf(int ch){
		// The native result is discarded and 0 is returned in every case.
		LcClearCallerBufC(ch);
		return 0;
	}

	public int LcResetOneCh(int ch){
		// As in LcClearCallerBuf, the native result is discarded and 0 is returned.
		LcResetOneChC(ch);
		return 0;
	}

	public int LcConvertDat2Wav(String datfile,String wavfile){
		// Both file names are encoded with the trailing zero byte; only the dat name appears in
		// the error log.
		lastResult = LcConvertDat2WavC( encodeGbkNulTerminated(datfile),
				 encodeGbkNulTerminated(wavfile) );
		if(lastResult<0){
			logger.error("ConvertDat2WavC error  "+"dat="+datfile+" "+instance.LcGetLastErr());
		}
		return lastResult;
	}
	
	public int LcPlayTone(int ch,float interval, int sleep, int mode, String file){
		
		// On failure only the result code is logged; LcGetLastErr is not consulted here.
		lastResult = LcPlayToneC(ch,  interval,  sleep,  mode, encodeGbkNulTerminated(file)) ;
		if(lastResult<0){
			logger.error("LcPlayToneC error  r="+lastResult);
		}
		return lastResult;
	}
	
	public int LcIsCalloutFinish(int ch ){
		// Direct pass-through, with no lastResult update and no logging.
		return LcIsCalloutFinishC(ch);
	}

	public int LcCloseAgc(int ch, int flag){
		int result = 0;
		// Logs every result at debug level only and keeps it out of lastResult.
		result =LcCloseAgcC(ch, flag);
		logger.debug("LcCloseAgc    r="+result);
		return result;
	}

	public String LcGetChinfo(){
		
		// The native return value is ignored, and the text is read from the shared lastErrBuffer
		// right after the call.
		LcGetChinfoC(lastErrBuffer);
		return lastErrBuffer.getStr1();
	}
	
	public int LcClearCallerId(int ch){
		return LcClearCallerIdC(ch);
	}
}
