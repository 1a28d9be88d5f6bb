/*
 * Starts the CTI voice library, sorts every channel it reports into the matching channel
 * collection by channel type, and connects the worker modules chosen by licence to those
 * collections. The constructor builds modules according to LicenseInfo flags. startCti then hands
 * each built module the database thread, channel lists and queues through onEvent and onEvents.
 * Each run method only casts its module and calls onTick or one specific method, so that module
 * must have been built. Board settings are read and written through BoardConfig and FoService
 * requests on the board config file. autoChConf separately rebuilds the logical-to-physical
 * channel table in that file and leaves the library closed.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;
import com.valbetro.voice.common.BoardConfig;
import com.valbetro.voice.common.CardConfig;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.PlayText;
import com.valbetro.util.RO;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.VP;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 启动关闭CTI
 * </p>
 */
public class CtiStarter {
	/**
	 * Shared by all instances; most messages are logged in Chinese when VP.lang is 0 and in
	 * English otherwise.
	 */
	static Logger log = Logger.getLogger(CtiStarter.class.getName());

	/**
	 * Single library handle used for every start, channel-type query, volume or AGC setting and
	 * close in this class.
	 */
	CUtil ctiUtil = CUtilFactory.getCUtil();
	RO roHelper = new RO();
	/**
	 * Written only by startCtiFromConfig, which stores the start result here and returns the same
	 * value.
	 */
	int lastResult = 0;

	/* 所有module放这里, */
	Object voiceModule = null;
	/**
	 * Built as a CallinStateMachine2, so runForModule can cast it to that class for pollWorker,
	 * while runFaxModule treats it as an EventListener.
	 */
	Object faxModule = null;
	Object recordModule = null;
	Object agentModule = null;
	Object extModule = null;
	Object dtmfModule = null;
	Object bModule = null;
	/**
	 * Built as a CallFlowProcessor, so runLineHandler can call flush on it directly besides the
	 * onTick done by runLineModule.
	 */
	Object lineModule = null;
	Object commonModule = null;
	/**
	 * Built only under Talk with Pro, the case in which lineModule is not built for the Talk
	 * licence.
	 */
	Object ipModule = null;
	Object doModule = null;

	/**
	 * Decides which modules exist from licence flags; any module left null cannot be run or wired.
	 * startCti repeats each of these licence tests before it wires the same module, so every
	 * module it casts there was created here.
	 */
	public CtiStarter() throws Exception {
		if (LicenseInfo.hasCallback() || VersionManager.val("bb")) {
			voiceModule = new CallbackDialListener();
		}

		if (LicenseInfo.hasCallback() || LicenseInfo.hasCall()) {
			faxModule = new CallinStateMachine2();
			recordModule = new CalloutHandler();
			commonModule = new CommonTask();// 公共的
			agentModule = new CalloutbTask();
			doModule = new FaxSendTask();
		}

		if (LicenseInfo.hasCallPlus()) {
			extModule = new CalloutTask();
			dtmfModule = new CallinStateMachine();
			bModule = new CallFlowHandler();
			// With both a Callback/Call licence and CallPlus, commonModule, agentModule and
			// doModule are built twice and the CallPlus instances are kept.
			commonModule = new CommonTask();
			agentModule = new CalloutbTask();
			doModule = new FaxSendTask();
		}

		// Because && binds tighter than ||, this reads as Office, or Box, or (Talk and not Pro).
		// For example, Talk without Pro builds lineModule, and Talk with Pro builds ipModule below
		// instead.
		if (LicenseInfo.hasOffice() || LicenseInfo.hasBox()
				|| LicenseInfo.hasTalk() && !LicenseInfo.hasPro()) {
			lineModule = new CallFlowProcessor();
		}

		if (LicenseInfo.hasTalk() && LicenseInfo.hasPro()) {
			ipModule = new CallRecordTask();
		}
	}

	/*************************************************************************************/

	public void runFaxModule() throws Exception {
		((EventListener) faxModule).onTick();
	}

	/**
	 * Reaches past the tick interface to the concrete class, so this needs faxModule to be a
	 * CallinStateMachine2, which the constructor guarantees whenever it builds faxModule at all.
	 */
	public void runForModule() throws Exception {
		((CallinStateMachine2) faxModule).pollWorker();
	}

	public void runVoiceModule() throws Exception {
		((EventListener) voiceModule).onTick();
	}

	public void runLineModule() throws Exception {
		((EventListener) lineModule).onTick();
	}

	public void runLineHandler() throws Exception {
		((CallFlowProcessor) lineModule).flush();
	}

	public void runIpModule() throws Exception {
		((EventListener) ipModule).onTick();
	}

	public void runRecordModule() throws Exception {
		((EventListener) recordModule).onTick();
	}

	public void runAgentModule() throws Exception {
		((EventListener) agentModule).onTick();
	}

	/**
	 * Ticks extModule, the CalloutTask built under CallPlus; dtmfModule is ticked by runDtmfStart.
	 */
	public void runDtmfModule() throws Exception {
		((EventListener) extModule).onTick();
	}

	public void runDtmfStart() throws Exception {
		((EventListener) dtmfModule).onTick();
	}

	public void runBModule() throws Exception {
		((EventListener) bModule).onTick();
	}

	public void runCommonModule() throws Exception {
		((EventListener) commonModule).onTick();
	}

	public void runDoModule() throws Exception {
		((EventListener) doModule).onTick();
	}

	/*************************************************************************************/

	/**
	 * 从配置文件读取通道总数、获取通道状态,启动语音库
	 * 
	 * @throws Exception
	 */
	public void startCti(TaskQueue taskQueue, PendingQueue pendingQueue,
			CalloutBQueue calloutBQueue, ChannelManager2 channelManager,
			AgentStatusList agentStatusList, VDBServerThread dbServerThread,
			ChannelManager3 channelManager2, ChannelList channelList,
			CallInfoQueue callinQueue, FaxChannelList faxChannelList) throws Exception
	{
		// 复制可重新复制的配置文件到指定目录
		String p = SysPara.baseRealParentPath + "3p/lc2/";
		String p2 = SysPara.baseRealParentPath + "3p/sh/";

		// p is the target folder and p2 the source. The copy runs only when the target is absent
		// and the source exists, and two files are renamed on the way (ShConfig.ini to bconf.ini,
		// ShIndex.ini to vfile.ini). An existing target is therefore never overwritten.
		if (!ComUtil.checkFileExisted(p, "")
				&& ComUtil.checkFileExisted(p2, "")) {
			File dir = new File(p);
			// mkdir creates only the last folder level, so a missing parent makes it return false
			// and startup stops with an exception.
			boolean r = dir.mkdir();
			if (!r)
				throw new Exception("create dir err!" + p);

			ComUtil.copyFile(p2 + "ShConfig.ini", p + "bconf.ini");
			ComUtil.copyFile(p2 + "ShIndex.ini", p + "vfile.ini");
			ComUtil.copyFile(p2 + "CHAR.SND", p + "CHAR.SND");
			ComUtil.copyFile(p2 + "HZK.SND", p + "HZK.SND");
			ComUtil.copyFile(p2 + "HZK.TAB", p + "HZK.TAB");
		}

		if (VP.lang == 0)
			log.info("启动CTI...");
		else
			log.info("start cti ....");

		int r = -1;
		int i = 0;

		// Both paths sit in the same folder under the base path. cardConfig is the board config
		// that BoardConfig and the FoService requests below also edit.
		String cardConfig = SysPara.baseRealParentPath + VC.encodedKey + VC.botConfigFileName;
		String indexFile = SysPara.baseRealParentPath + VC.encodedKey + VC.configFileName;

		// The index file is loaded only when some call type is licensed, but the channel config
		// and loadConfig5 are always loaded before the library starts.
		BoardConfig.loadChannelConfig(cardConfig);
		if (LicenseInfo.hasAnyCallType()) {
			BoardConfig.loadIndex(indexFile);
		}
		BoardConfig.loadConfig5();

		// For card type 2, the board model named by VersionManager.getCtypes is written for board
		// 0 and for every index of CardConfig.validCardIds. Missing serial numbers are filled from
		// that list before the library reads the file.
		if (VP.ctype == 2) {
			if (VP.lang == 0)
				log.debug("自动设置卡类型=" + VersionManager.getCtypes());
			else
				log.debug("auto set boardModel ctypes="
						+ VersionManager.getCtypes());

			BoardConfig.saveValue("BoardId", "" + 0, "BoardModel",
					DeviceNameMapper.fromShortName(VersionManager.getCtypes()));
			if (CardConfig.cardCount > 0) {
				for (i = 0; i < CardConfig.validCardIds.size(); i++) {
					BoardConfig.saveValue("BoardId", "" + i,
							"BoardModel", DeviceNameMapper
									.fromShortName(VersionManager.getCtypes()));

					String sn = BoardConfig.getConfigValueWhere("BoardId",
							"BoardSerialNumber", "" + i);

					// A stored serial is replaced when it is null, at most two characters after
					// trimming, or not strictly numeric. For example, "12" or "A123" is
					// overwritten with the detected card id, while "12345" is kept.
					if (sn == null || sn.trim().length() <= 2
							|| !ComUtil.isNumberStrict(sn))
					{
						BoardConfig.saveValue("BoardId", "" + i,
								"BoardSerialNumber",
								(String) CardConfig.validCardIds.get(i));
						if (VP.lang == 0)
							log.debug("自动设置卡编号=" + i + " 卡编号="
									+ ((String) CardConfig.validCardIds.get(i)));
						else
							log.debug("auto set id=" + i + " cardno="
									+ ((String) CardConfig.validCardIds.get(i)));
					}
				}
				// TotalBoards comes from the detected card count here, which is why the later
				// write from maxUsableBoard is skipped for type 2.
				BoardConfig.saveValue("SystemConfig", "TotalBoards", ""
						+ CardConfig.cardCount);
			}
		}

		// Type 3001 builds its start arguments from the board config sections, type 5 uses
		// CARD_CFG.txt under winsystemPath, and every other type passes both file paths. Any
		// non-zero result is treated as failure.
		if (VP.ctype == 3001)
			r = startCtiFromConfig(cardConfig);
		else if (VP.ctype == 5) {
			r = ctiUtil.LcStartCti(VP.winsystemPath
					+ "/CARD_CFG.txt", indexFile);
		} else {
			r = ctiUtil.LcStartCti(cardConfig, indexFile);
		}

		if (VP.lang == 0)
			log.debug("启动返回r=" + r + " 使用配置文件 " + cardConfig + " " + indexFile);
		else
			log.debug("r=" + r + " using " + cardConfig + " " + indexFile);

		// 失败退出
		if (r != 0) {
			// Library-specific fragments of the error text are rewritten before it is logged or
			// placed into the exception.
			String er = ctiUtil.LcGetLastErr();
			if (er != null) {
				er = er.replaceAll("Shd", "L");
				er = er.replaceAll("shd", "l");
			}
			if (er != null)
				er = er.replaceAll("ShCti", "Cti");
			if (VP.lang == 0)
				log.error("启动CTI失败! " + er);
			else
				log.error("CTI started err!" + er);
			// 如果配置文件指定的卡不存在
			if (er != null && er.indexOf("exist") != -1
					&& er.indexOf("not") != -1 && er.indexOf("device") != -1
					&& er.indexOf("does") != -1) {
				// Reached only when the error contains all four words "exist", "not", "device" and
				// "does". The process then exits with status 1 unless feature "ab" is present and
				// the card is a soft card. With both, execution falls through to the exception
				// below.
				if (!DefaultCallFlow.hasFeature("ab")) {
					log.error("卡设备不存在[1]");
					System.exit(1);
				} else if (!DefaultCallFlow.isSoftCard()) {
					log.error("卡设备不存在[2]");
					System.exit(1);
				}
			}
			// Brackets become parentheses and quotes and @ are removed, so the message text thrown
			// to callers carries none of these characters.
			er = er.replaceAll("\\[", "(");
			er = er.replaceAll("\\]", ")");
			er = er.replaceAll("\"", "");
			er = er.replaceAll("@", "");

			if (VP.lang == 0)
				throw new Exception("启动CTI失败 " + er);
			else
				throw new Exception("CTI started err!" + er);
		}

		// Bounds the per-board serial and model reads below and is the board count passed to
		// checkSerialNumbers.
		int maxUsableBoard = ctiUtil.LcGetMaxUsableBoard();
		if (VP.lang == 0)
			log.info("启动CTI...可用卡个数=" + maxUsableBoard + " 已配置卡个数="
					+ ctiUtil.LcGetMaxCfgBoard());
		else
			log.info("start cti ...maxUsableBoard=" + maxUsableBoard + " maxCfgBoard="
					+ ctiUtil.LcGetMaxCfgBoard());

		// Type 2 keeps the TotalBoards value written earlier from CardConfig.cardCount.
		if (VP.ctype != 2)
			BoardConfig.saveValue("SystemConfig", "TotalBoards", ""
					+ maxUsableBoard);

		// Branch order matters: 3001 reads only board 0, then type 3 or any getCtypes starting
		// with "LO-2" takes the per-board loop, and type 2 writes nothing here.
		if (VP.ctype == 3001) {
			String serialNo = "" + ctiUtil.LcGetPciSerialNo(0);
			log.info("USB盒设备号=" + serialNo);
			BoardConfig.saveValue("BoardId", "" + 0, "BoardSerialNumber", serialNo);
		} else if (VP.ctype == 3 || VersionManager.getCtypes().startsWith("LO-2")) {
			for (i = 0; i < maxUsableBoard; i++) {
				String serialNo = "" + ctiUtil.LcGetPciSerialNo(i);
				String tmpModel = "" + ctiUtil.LcGetPciModel(i);
				// The model code returned by the library is mapped to a model name that is written
				// to the config. Any code not listed falls back to LO-2008.
				String model = tmpModel.equals("1026")?"LC-3008":(tmpModel.equals("1361")?"LC-3116":(tmpModel.equals("1364")?"LC-3108":"LO-2008"));
				if (VP.lang == 0) {
					log.info("卡系列:3[" + tmpModel
							+ "]" + " 卡编号=" + serialNo);
				} else
					log.info("LC ctype=3  "
							+ tmpModel + " card id=" + serialNo);

				BoardConfig.saveValue("BoardId", "" + i, "BoardModel",
						model);
				BoardConfig.saveValue("BoardId", "" + i,
						"BoardSerialNumber", serialNo);
			}
		} else if (VP.ctype == 2) {

		} else if (VP.ctype == 6) {
			for (i = 0; i < maxUsableBoard; i++) {
				String serialNo = "" + ctiUtil.LcGetPciSerialNo(i);
				String tmpModel = "" + ctiUtil.LcGetPciModel(i);
				log.debug("model=" + tmpModel);
				String model = tmpModel.equals("38")?"LO-6008":"LO-6008";
				if (VP.lang == 0) {
					log.info("卡系列:6[" + tmpModel
							+ "]" + " 卡编号=" + serialNo);
				} else
					log.info("LC ctype=6  "
							+ tmpModel + " 卡编号=" + serialNo);

				BoardConfig.saveValue("BoardId", "" + i, "BoardModel",
						model);
				BoardConfig.saveValue("BoardId", "" + i,
						"BoardSerialNumber", serialNo);
			}
		}

		// 校验卡号
		if ((LicenseInfo.hasAnyCallType() || (VP.hasCard
				&& !LicenseInfo.hasFull() && !LicenseInfo.hasDemo()))
				&& (VP.ctype == 2 || VP.ctype == 3)) {
			// Runs only for card types 2 and 3. It also requires either any licensed call type, or
			// a card that is neither full nor demo licensed.
			checkSerialNumbers(maxUsableBoard);
		}

		int chCount = 0;
		// A non-positive total aborts startup. Otherwise every channel pass below walks logical
		// channels 0 to totalCh-1 and asks the library for each channel's type again.
		int totalCh = ctiUtil.LcGetMaxCh();
		if (totalCh <= 0) {
			String errMsg = ctiUtil.LcGetLastErr();
			if (VP.lang == 0)
				log.error("启动CTI失败! 总通道数=" + totalCh + "," + errMsg);
			else
				log.error("CTI started error! totalCh=" + totalCh + "," + errMsg);
			throw new Exception("CTI started error! totalCh=" + totalCh + ","
					+ errMsg);
		}

		if (VP.ctype == 3001) {
			if (totalCh == 2)
				BoardConfig.saveValue("BoardId", "" + 0, "BoardModel",
						"LB-3001-USB");
			else
				BoardConfig.saveValue("BoardId", "" + 0, "BoardModel",
						"LB-3001-USB");
		}

		// Type 5 records the library's channel total as TotalAppCh in the board config.
		if (VP.ctype == 5)

			BoardConfig.saveValue("AppChToBoardChTable", "TotalAppCh", ""
					+ totalCh);

		int type = 0;

		if (VP.lang == 0)
			log.info("启动CTI,总通道数=" + totalCh);
		else
			log.info("start cti,totalCh=" + totalCh);

		// The first pass registers trunk channels. The invalid-type test only logs and does not
		// skip; it covers types 12 to 14 and types above 16 except 50 and 51. For example, type 13
		// is logged and then matches no pass, while type 15 is not logged and is taken by the IP
		// pass.
		for (i = 0; i < totalCh; i++)
		// 通道类型
		{
			type = ctiUtil.LcGetChType(i);

			if (VP.lang == 0)
				log
						.info(" 通道号=" + i + " 类型=" + type);
			else
				log.info(" ch =" + i + " type=" + type);

			// 无效通道
			if ((type > 11 && type < 15) || (type > 16 && type != 50 && type != 51)) {

				if (VP.lang == 0)
					log.info("无效通道,  类型=" + type + " 通道号=" + i);
				else
					log.info("invalid ch type=" + type + " ch=" + i);
			}

			// 所有外线通道都加入
			if ((type == 0 || type == 4 || type == 6 || type == 11
					|| type == 7 || type == 8)
					&& (VP.ctype != 3 || BoardConfig
							.isChannelEnabled(i)))// 只初始化开启的通道
			{
				// Types 0, 4, 6, 7, 8 and 11 become trunk sessions. For card type 3, only channels
				// that BoardConfig marks enabled are taken. mode is set before reset is called.
				CallSession callSession = new CallSession(i);
				callSession.mode = type;
				callSession.reset();
				callSession.dialCount = 0;
				// Both lookups use the string form of callSession.type as the key, so the two maps
				// must be keyed that way for the flags to be set.
				if (VP.voipLineHashMap.containsKey(""
						+ callSession.type))
					callSession.redial = true;
				if (VP.netPhoneLineHashMap.containsKey(""
						+ callSession.type))
					callSession.silent = true;

				// A mixVolume of -7 leaves the recording mixer untouched; any other value is
				// applied to the channel with mode 1.
				if (VP.mixVolume != -7)
					ctiUtil.LcSetRecMixer(callSession.type, 1,
							VP.mixVolume);

				channelManager.putChannel(callSession);

				chCount++;

				if (VP.lang == 0)
					log.info("外线通道   通道号=" + i
							+ " 是否VOIP端口=" + callSession.redial
							+ " 是否网络电话=" + callSession.silent);
				else
					log.info("trunk ch =" + i + " isVoipLine="
							+ callSession.redial + " isNetPhoneLine="
							+ callSession.silent);
			}
		}

		// Types 15 and 16 go into channelList, the collection later passed as the last argument to
		// the CallPlus modules. weight is set before clear runs.
		for (i = 0; i < totalCh; i++)
		// 通道类型
		{
			type = ctiUtil.LcGetChType(i);
			if (type == 15 || type == 16)
			{
				Channel chh = new Channel(i);

				chh.weight = type;
				chh.clear();
				chh.busyState = 0;

				if (VP.mixVolume != -7)
					ctiUtil.LcSetRecMixer(chh.channelNo, 1,
							VP.mixVolume);

				channelList.putChannel(chh);
				chCount++;

				if (VP.lang == 0)
					log.info("IP通道  通道号=" + i);
				else
					log.info("ip ch =" + i);
			}
		}

		// Type 2 channels are agent seats. LcSetASDT is switched on for each seat before its
		// ChannelState is added, and for card type 3 only enabled channels are taken.
		for (i = 0; i < totalCh; i++)
		// 通道类型
		{
			type = ctiUtil.LcGetChType(i);

			if (type == 2
					&& (VP.ctype != 3 || BoardConfig
							.isChannelEnabled(i)))// 只初始化开启的通道
			{
				// The agent pass applies LcSetASDT only to type 2 channels; the other passes never
				// call it.
				ctiUtil.LcSetASDT(i, 1);

				{
					ChannelState channelState = new ChannelState(i);

					channelState.resultCode = type;
					channelState.reset();

					if (VP.mixVolume != -7)
						ctiUtil.LcSetRecMixer(channelState.channelNo, 1,
								VP.mixVolume);
					agentStatusList.updateAgent(channelState);

					chCount++;
					if (VP.lang == 0)
						log.info("内线坐席  通道号=" + i);
					else
						log.info("agent  ch=" + i);
				}
			}
		}

		if (VP.hasCard) {
			for (i = 0; i < totalCh; i++)
			// 通道类型
			{
				type = ctiUtil.LcGetChType(i);
				// 录音通道
				if ((type == 3 || type == 0 || type == 51)
						&& (VP.ctype != 3 || BoardConfig
							.isChannelEnabled(i)))// 只初始化开启的通道
				{
					// Types 3, 0 and 51 are registered only when VP.hasCard. A type 0 channel also
					// matched the trunk pass, so with a card it sits in both managers and adds 2
					// to chCount.
					ChannelSession recChannel = new ChannelSession(i);

					recChannel.upDownState = type;
					recChannel.reset();
					channelManager2.addOrReplace(recChannel);
					chCount++;
					if (type == 3)
						log.info("recording(录音通道) ch =" + i);
					if (type == 0)
						log.info("rec(录音通道T) ch =" + i);
					if (type == 51)
						log.info("rec(LBox通道T) ch =" + i);

				}
			}
		}

		// 传真通道
		if (DefaultCallFlow.hasFeature("ar")) {
			// Fax channels, types 5 and 9, are collected only when feature "ar" is present;
			// otherwise they are not counted.
			for (i = 0; i < totalCh; i++)
			// 通道类型
			{
				type = ctiUtil.LcGetChType(i);
				if (type == 5 || type == 9)
				{
					ChannelStatus faxCh = new ChannelStatus(i);
					faxCh.state = type;
					faxCh.reset();
					faxChannelList.addOrReplace(faxCh);

					chCount++;

					log.info("fax(传真通道) ch =" + i);
				}
			}
		}

		int remoteAgentCount = 0;
		int remoteVoipAgentCount = 0;

		// Both kinds of remote agent are added to agentStatusList, but only the VOIP count takes
		// part in the channel limit check below; the other count is only logged.
		if (LicenseInfo.hasEnterpriseOrPro())
			remoteAgentCount = PhoneManager.addRemoteAgent(agentStatusList,
					ctiUtil);
		if (DefaultCallFlow.hasFeature("at"))
			remoteVoipAgentCount = PhoneManager.addVoipRemoteAgent(agentStatusList,
					ctiUtil);

		if (VP.lang == 0)
			log.info("启动CTI ,总通道数=" + totalCh + " 实际通道数=" + chCount + " 远程VOIP坐席数="
					+ remoteVoipAgentCount + "  远程IP坐席数=" + remoteAgentCount);
		else
			log.info("start cti ... ,totalCh=" + totalCh + " actualCh=" + chCount
					+ " remoteVoipAgent=" + remoteVoipAgentCount
					+ "  remoteAgent=" + remoteAgentCount);

		// Every channel counted across the passes above, plus the remote VOIP agents, is checked
		// against the licensed maximum before TTS or modules start.
		checkValidChannels(chCount + remoteVoipAgentCount);

		/************************** TTS初始化 ********************************/
		if (LicenseInfo.hasAnyCallType()) {
			// The three TTS files are read from the same folder as the board config. A non-zero
			// load result is only logged, and startup continues without TTS.
			PlayText pt = CUtilFactory.getPlayText();

			String CHAR_SND = SysPara.baseRealParentPath + VC.encodedKey
					+ "CHAR.SND";
			String HZK_SND = SysPara.baseRealParentPath + VC.encodedKey + "HZK.SND";
			String HZK_TAB = SysPara.baseRealParentPath + VC.encodedKey + "HZK.TAB";

			pt.init();
			int tts = pt.loadTts(CHAR_SND, HZK_SND, HZK_TAB);

			if (tts != 0) {
				log.error("CTI loading TTS error!");
			} else {
				log.info("CTI loading TTS OK!");
				if (VP.ctype == 3)
					log.info("textchinfo=" + pt.getChInfo());
			}
		}

		// Runs after every channel pass, because setRecPlayVolumes walks the trunk and agent lists
		// that those passes filled.
		if (VP.ctype == 3) {
			setRecPlayVolumes(channelManager, agentStatusList);
			if (VP.lang == 0)
				log.info("通道信息=" + ctiUtil.LcGetChinfo());
			else
				log.info("chinfo=" + ctiUtil.LcGetChinfo());
		}

		// Also runs after the passes, because setAgc walks the trunk, agent and recording
		// collections.
		if (VP.ctype == 2 && VP.allowAGC) {
			setAgc(channelManager, agentStatusList, channelManager2);

		}

		if (VP.lang == 0)
			log.info("启动CTI成功!");
		else
			log.info("start cti ok!");

		// Called only once the trunk channels are in channelManager.
		if (LicenseInfo.hasAnyCallType())
			TrunkManager.init(channelManager);

		if (VP.debug) {
			ctiUtil.setChstatus(channelManager);
		}

		// 加入相应的任务列表
		if (LicenseInfo.hasCallback() || VersionManager.val("bb")) {
			((EventListener) voiceModule).onEvent(dbServerThread, channelManager,
					agentStatusList, null, null);

			// Only the callback module receives taskQueue.
			Object objs[] = new Object[1];
			objs[0] = taskQueue;
			((EventListener) voiceModule).onEvents(objs);
		}

		// Each module first gets the database thread, the trunk manager and the agent list through
		// onEvent, then its queues as an Object array through onEvents. doModule receives the
		// callin queue and the fax channel list in that order.
		if (LicenseInfo.hasCallback() || LicenseInfo.hasCall()) {
			((EventListener) faxModule).onEvent(dbServerThread, channelManager,
					agentStatusList, null, null);
			((EventListener) recordModule).onEvent(dbServerThread,
					channelManager, agentStatusList, null, null);
			((EventListener) agentModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);
			((EventListener) commonModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);
			((EventListener) doModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);
			Object o[] = new Object[1];
			o[0] = pendingQueue;
			((EventListener) commonModule).onEvents(o);

			Object o2[] = new Object[1];
			o2[0] = calloutBQueue;
			((EventListener) agentModule).onEvents(o2);
			
			// doModule gets the callin queue and then the fax channel list.
			Object o5[]= new Object[2];
			o5[0] = callinQueue;
			o5[1] = faxChannelList;
			((EventListener) doModule).onEvents(o5);

			Object o3[] = new Object[1];
			o3[0] = faxChannelList;
			((EventListener) faxModule).onEvents(o3);
		}
		// lineModule and ipModule get the recording manager as the fourth argument and no trunk or
		// agent lists. ipModule is then given null for onEvents.
		if (LicenseInfo.hasOffice() || LicenseInfo.hasBox()
				|| LicenseInfo.hasTalk() && !LicenseInfo.hasPro()) {
			((EventListener) lineModule).onEvent(dbServerThread, null, null, channelManager2, null);
		}
		if (LicenseInfo.hasTalk() && LicenseInfo.hasPro())
		{
			((EventListener) ipModule).onEvent(dbServerThread, null, null, channelManager2,
					null);
			((EventListener) ipModule).onEvents(null);
		}
		// The CallPlus modules also receive channelList, which holds the IP channels. bModule is
		// given the same two-element array as doModule, with the callin queue first and the fax
		// channel list second.
		if (LicenseInfo.hasCallPlus()) {
			((EventListener) dtmfModule).onEvent(dbServerThread, channelManager,
					agentStatusList, null, channelList);
			((EventListener) bModule).onEvent(dbServerThread, channelManager,
					agentStatusList, null, channelList);
			((EventListener) extModule).onEvent(dbServerThread, channelManager,
					agentStatusList, null, channelList);

			((EventListener) commonModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);
			((EventListener) agentModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);
			((EventListener) doModule).onEvent(dbServerThread,channelManager, agentStatusList, null, null);

			// With both licences, commonModule, agentModule and doModule receive onEvent and
			// onEvents a second time here.
			Object o[] = new Object[1];
			o[0] = pendingQueue;
			((EventListener) commonModule).onEvents(o);

			Object o4[] = new Object[1];
			o4[0] = calloutBQueue;
			((EventListener) agentModule).onEvents(o4);

			Object o2[] = new Object[2];
			o2[0] = callinQueue;
			o2[1] = faxChannelList;
			((EventListener) doModule).onEvents(o2);
			((EventListener) bModule).onEvents(o2);
		}

	}

	/**
	 * 停止CTI
	 */
	public void closeCti() throws Exception {
		log.debug("closeCti...");
		// Only the library is closed; the channel collections and modules filled by startCti are
		// left as they are.
		ctiUtil.LcCloseCti();
	}

	/**
	 * 检查有效通道是否超过注册号码
	 * 
	 * @throws Exception
	 */
	private void checkValidChannels(int validChannels) throws Exception {
		int max = VersionManager.getMaxUseChs();

		if (VP.lang == 0)
			log.debug("检查通道...实际通道数=" + validChannels + " 最大通道数=" + max);
		else
			log.debug("checkValidChs...actualChs=" + validChannels + " maxCh=" + max);

		// A maximum of 99 is never enforced. For example, max 8 with 10 counted channels throws,
		// while max 99 with 200 channels passes.
		if (max < validChannels && max != 99)
		{
			throw new Exception("sp error 110,配置通道数过多,当前="
					+ validChannels + ",最大限制=" + max);
		}

	}

	/**
	 * 检查License与sn文件中的卡编号
	 * 
	 * @param maxCh
	 *            可用卡个数
	 * @throws Exception
	 */
	private void checkSerialNumbers(int maxCh) throws Exception {
		// Reads SN.txt through the versionManager service. The result's "ArrayList" holds a list
		// whose first element is the list of record maps.
		FoRequestI rc = new FoRequestLocal("versionManager");
		rc.setParameter("action", "batchRead");
		rc.setParameter("_filename_", SysPara.baseRealParentPath
				+ "runenv/SN.txt");

		FoService fos = new FoService();
		FoResponseI foResult = new FoResponse();

		fos.execute(rc, foResult);

		ArrayList record = (ArrayList) foResult.getParameter("ArrayList");

		String SN2 = "";

		// When several records have the index id SN (compared without case), the SN2 of the last
		// one wins.
		ArrayList record2 = (ArrayList) record.get(0);

		for (int i = 0; i < record2.size(); i++) {
			MyHashMap hm = (MyHashMap) record2.get(i);
			if (hm.get2("_indexId_").equalsIgnoreCase("SN")) {
				SN2 = hm.get2("SN2");
			}
		}

		HashMap sns = new HashMap();

		String sn2 = SN2.trim();
		// An SN2 value that is empty after trimming stops startup.
		if (sn2.length() == 0)
			throw new Exception(" sp error  111");
		// 解析出SN
		String[] snArr = MySplit.splitComma(sn2);
		boolean first = false;

		HashMap lic = new HashMap();// 主卡编号
		String s;
		for (int i = 0; i < snArr.length; i++) {
			// Each comma-separated entry is trimmed and decrypted with the key from Crypt.getKey.
			// The first decrypted value becomes the main serial, and every value is kept as a key
			// for the card comparison.
			s = Crypt.decrypt_2(Crypt.getKey(), snArr[i].trim());
			sns.put(s, s);

			if (!first) {
				DefaultCallFlow.setMainSerial(s);
				first = true;
			}
			// The last two characters of each value are collected for checkMainCards. For example,
			// "12345" contributes "45". A value shorter than two characters makes substring throw.
			lic.put(s.substring(s.length() - 2),
					s.substring(s.length() - 2));
		}

		// 比对
		String snNeC = "";
		for (int i = 0; i < maxCh; i++) {
			String sn = "" + ctiUtil.LcGetPciSerialNo(i);
			// A serial longer than five characters is cut to its last five. For example,
			// "A0012345" is compared as "12345", so a licence entry must decrypt to exactly that
			// tail.
			if (sn.length() > 5) // 实际的卡编号
				sn = sn.substring(sn.length() - 5);

			if (!sns.containsKey(sn)) // 判断卡编号在不在授权里
				snNeC += sn + ",";
		}

		// Unlisted cards are named in the exception. Both this check and the main-card check below
		// are waived only when feature "ab" is present and the card is a soft card.
		if (snNeC.trim().length() > 0)
		if (!DefaultCallFlow.hasFeature("ab") && !DefaultCallFlow.isSoftCard())
			throw new Exception("sp error 112,非认证的卡编号=" + snNeC);

		if (!DefaultCallFlow.checkMainCards(lic))
			if (!DefaultCallFlow.hasFeature("ab") && !DefaultCallFlow.isSoftCard())
				throw new Exception("sp error 113,不合法的主卡号");
	}

	/**
	 * 在多个Map中,找出第一次出现有效数据的Map中的配置值
	 * 
	 * @param fieldName
	 *            String
	 * @param o
	 *            ArrayList
	 * @return String
	 * @throws Exception
	 */
	private String findConfigValue(String fieldName, ArrayList o)
			throws Exception {
		// Walks the maps in list order and returns the first non-empty value of the field. It
		// returns "" when the list is empty or no map has a value.
		MyHashMap mc = null;
		for (int i = 0; i < o.size(); i++) {
			mc = (MyHashMap) o.get(i);
			if (mc.get2(fieldName).length() > 0)
				return mc.get2(fieldName);
		}
		return "";
	}

	/**
	 * 暂没用上
	 * 
	 * @param chatList
	 *            ChannelManager3
	 * @throws Exception
	 */
	private void applyHookoffVoltage(ChannelManager3 chatList) throws Exception {
		FoRequestI rc = new FoRequestLocal("f_shConfig");
		rc.setParameter("action", "batchRead");
		rc.setParameter("_filename_", SysPara.baseRealParentPath + VC.encodedKey
				+ VC.botConfigFileName);

		FoService fos = new FoService();
		FoResponseI foResult = new FoResponse();

		fos.execute(rc, foResult);

		ArrayList records = (ArrayList) foResult.getParameter("ArrayList");
		ArrayList records2 = (ArrayList) records.get(0);

		MyHashMap boardRecord = null;
		ChannelSession channel = null;
		String board = null;

		for (int i = 0; i < records2.size(); i++) {
			boardRecord = (MyHashMap) records2.get(i);
			board = (String) boardRecord.get("BoardModel");
			// For each record whose model starts with "LBox", the comma-split voltages are applied
			// to the channels by position. The list needs at least as many entries as chatList has
			// channels, and with several such records the last one's values stand.
			if (board != null && board.startsWith("LBox")) {
				String vh = (String) boardRecord.get("IsHangupDtrmVoltage");
				String[] hvs = MySplit.splitComma(vh);
				for (int ch = 0; ch < chatList.size(); ch++) {
					channel = chatList.get(ch);
					ctiUtil.LcSetHookoffVol(channel.channelNo, Integer
							.valueOf(hvs[ch]));
					log.debug("set hookoff vol ch="
							+ channel.channelNo + " vol=" + hvs[ch]);

				}
			}
		}
	}

	/**
	 * 从配置文件读取sn和其它一些配置启动
	 * 
	 * @param cardConfig
	 * @return
	 */
	private int startCtiFromConfig(String cardConfig) throws Exception {
		FoRequestI rc = new FoRequestLocal("f_shConfig");
		rc.setParameter("action", "batchRead");
		rc.setParameter("_filename_", cardConfig);

		FoService fos = new FoService();
		FoResponseI foResult = new FoResponse();

		fos.execute(rc, foResult);

		ArrayList records = (ArrayList) foResult.getParameter("ArrayList");
		ArrayList records2 = (ArrayList) records.get(0);

		int totalBoards = 0;
		// The last record with a strictly numeric TotalBoards sets the board count; zero or no
		// such record aborts.
		for (int i = 0; i < records2.size(); i++) {
			MyHashMap boardRecord = (MyHashMap) records2.get(i);
			String val = (String) boardRecord.get("TotalBoards");
			if (ComUtil.isNumberStrict(val))
				totalBoards = Integer.valueOf(val);
		}

		if (totalBoards == 0) {
			log.error("fatal err! TotalBoards=0");
			throw new Exception("fatal err! TotalBoards=0");
		}

		HashMap config = new HashMap();
		String boardName;
		String boardSN;

		for (int i = 0; i < records2.size(); i++) {
			MyHashMap boardRecord = (MyHashMap) records2.get(i);
			boardName = (String) boardRecord.get("BoardId");
			boardSN = (String) boardRecord.get("BoardModel");
			// Only sections with no BoardModel or a model starting with "LB" are kept, keyed by
			// BoardId. A later section with the same id replaces an earlier one.
			if (boardSN == null || boardSN.startsWith("LB")) {
				config.put(boardName, boardRecord);
			}
		}

		String ss = "";
		String vols = "";
		String recCodes = "";
		String[] vh;
		String serialNumber, vh_, rec_;

		// Boards 0 to TotalBoards-1 each need a kept section whose BoardId equals the index. The
		// three lists are built in board order, each item followed by a comma.
		for (int i = 0; i < totalBoards; i++) {
			MyHashMap boardRecord = (MyHashMap) config.get(i + "");
			if (boardRecord == null) {
				log.error("fatal err! TotalBoards>0,cant find configed section i="
						+ i + " " + config);
				throw new Exception(
						"fatal err! TotalBoards>0,cant find configed section! i="
								+ i + " ");
			}

			serialNumber = boardRecord.get2("BoardSerialNumber");
			
			// Blank fields get defaults, and only the first comma-split value is used. For
			// example, board 0 with serial "123", voltage "30,28" and a blank format, plus board 1
			// with a blank serial, blank voltage and format "3,5", gives "123,XXX,", "30,26," and
			// "6,3,".
			if (serialNumber.trim().length() == 0)
				serialNumber = "XXX";
			
			ss += serialNumber.trim() + ",";
			
			
			vh_ = boardRecord.get2("IsHangupDtrmVoltage");
			if (vh_.trim().length() == 0)
				vh_ = "26";

			vh = MySplit.splitComma(vh_);
			vols += vh[0] + ",";

			rec_ = boardRecord.get2("DefaultRecordFormat");
			if (rec_.trim().length() == 0)
				rec_ = "6";
			
			String[] codes = MySplit.splitComma(rec_);
			recCodes += codes[0] + ",";
		}

		log.debug("startbox sns=" + ss + " vols=" + vols + " codes="
				+ recCodes);
		// The sleep setting lboxSleepSec (default -1) goes first, followed by the three lists.
		int r = ctiUtil.LcStartCti(VP.getIntConfig("lboxSleepSec", -1),ss,
				vols, recCodes);
		this.lastResult = r;
		return this.lastResult;
	}

	/**
	 * 为外线、坐席和录音通道开启AGC
	 * 
	 * @param channelManager
	 * @param agentStatusList
	 * @param chatList
	 * @throws Exception
	 */
	private void setAgc(ChannelManager2 channelManager,
			AgentStatusList agentStatusList, ChannelManager3 chatList) throws Exception
	{
		// AGC mode 1 is applied to each trunk by its type field, and to each agent and recording
		// channel by channelNo.
		CallSession channel;
		int chCount = channelManager.channelCount();
		for (int i = 0; i < chCount; i++) {
			channel = channelManager.getChannel(i);
			ctiUtil.LcSetAgc(channel.type, 1);
		}

		ChannelState agentStatus;

		chCount = agentStatusList.agentCount();
		for (int i = 0; i < chCount; i++) {
			agentStatus = agentStatusList.getAgent(i);
			ctiUtil.LcSetAgc(agentStatus.channelNo, 1);
		}

		ChannelSession recChannel;
		for (int i = 0; i < chatList.size(); i++) {
			recChannel = chatList.get(i);
			ctiUtil.LcSetAgc(recChannel.channelNo, 1);
		}
	}

	/**
	 * 按配置文件设置外线和坐席通道的录音、放音音量
	 * 
	 * @param channelManager
	 * @param agentStatusList
	 * @throws Exception
	 */
	private void setRecPlayVolumes(ChannelManager2 channelManager,
			AgentStatusList agentStatusList) throws Exception
	{
		// 设置PlayVolume(area=1)和recordVolume(area=0)
		FoRequestI rc = new FoRequestLocal("f_shConfig");
		rc.setParameter("action", "batchRead");
		rc.setParameter("_filename_", SysPara.baseRealParentPath + VC.encodedKey
				+ VC.botConfigFileName);

		FoService fos = new FoService();
		FoResponseI foResult = new FoResponse();

		fos.execute(rc, foResult);

		ArrayList records = (ArrayList) foResult.getParameter("ArrayList");
		ArrayList records2 = (ArrayList) records.get(0);

		MyHashMap boardRecord;
		String sn = "";
		for (int i = 0; i < records2.size(); i++) {
			boardRecord = (MyHashMap) records2.get(i);
			String val = (String) boardRecord.get("BoardModel");
			String serialNumber = (String) boardRecord.get("BoardSerialNumber");
			// Only board records whose model contains "-3" and whose serial is numeric apply
			// volumes. When several match, every channel ends with the last record's values.
			if (val != null && val.indexOf("-3") != -1)
			{
				if (!ComUtil.isNumber(serialNumber))
					continue;

				// Record
				String[] vols2 = MySplit.splitComma((String) boardRecord
						.get("DefaultRecordVolume"));
				log.debug("vols=" + vols2.length + "  data=" + vols2[0]);
				String vol;
				// A leading "+" is stripped and the number is tripled before use. For example,
				// "+4" becomes 12 and "-2" becomes -6.
				if (vols2[0].startsWith("+"))
					vol = vols2[0].substring(1);
				else
					vol = vols2[0];

				CallSession chCmd;
				ChannelState agentStatus;
				int chCount = channelManager.channelCount();
				// The record volume goes to both trunk and agent channels, but the play volume
				// further down is applied to trunk channels only.
				for (int j = 0; j < chCount && vols2.length > 0; j++) {
					chCmd = channelManager.getChannel(j);
					ctiUtil.LcSetRecPlayVolume(chCmd.type, Integer
							.valueOf(vol) * 3, 0);
				}

				chCount = agentStatusList.agentCount();
				for (int j = 0; j < chCount && vols2.length > 0; j++) {
					agentStatus = agentStatusList.getAgent(j);
					ctiUtil.LcSetRecPlayVolume(agentStatus.channelNo, Integer
							.valueOf(vol) * 3, 0);
				}

				// Play
				String[] vols3 = MySplit.splitComma((String) boardRecord
						.get("DefaultPlayVolume"));
				String vol2;
				if (vols3[0].startsWith("+"))
					vol2 = vols3[0].substring(1);
				else
					vol2 = vols3[0];

				chCount = channelManager.channelCount();
				for (int j = 0; j < chCount && vols3.length > 0; j++) {
					chCmd = channelManager.getChannel(j);
					ctiUtil.LcSetRecPlayVolume(chCmd.type, Integer.valueOf(
							vol2).intValue() * 3, 1);
				}

			}
		}
	}

	public void autoChConf() throws Exception {
		// Returns at once for every card type other than 2 and 3.
		if (VP.ctype != 2 && VP.ctype != 3)
			return;

		log.info("autoChConf ...-------------------------------------------------.");

		// 复制可重新复制的配置文件到指定目录
		String p = SysPara.baseRealParentPath + "3p/lc2/";
		String p2 = SysPara.baseRealParentPath + "3p/sh/";

		if (!ComUtil.checkFileExisted(p, "")
				&& ComUtil.checkFileExisted(p2, "")) {
			File dir = new File(p);
			boolean r = dir.mkdir();
			if (!r)
				throw new Exception("create dir err!" + p);

			ComUtil.copyFile(p2 + "ShConfig.ini", p + "bconf.ini");
			ComUtil.copyFile(p2 + "ShIndex.ini", p + "vfile.ini");
			ComUtil.copyFile(p2 + "CHAR.SND", p + "CHAR.SND");
			ComUtil.copyFile(p2 + "HZK.SND", p + "HZK.SND");
			ComUtil.copyFile(p2 + "HZK.TAB", p + "HZK.TAB");
		}

		log.info("autoChConf start cti ....");

		int r = -1;
		int i = 0;

		String cardConfig = SysPara.baseRealParentPath + VC.encodedKey + VC.botConfigFileName;
		String indexFile = SysPara.baseRealParentPath + VC.encodedKey + VC.configFileName;

		if (VP.ctype == 3001)
			r = startCtiFromConfig(cardConfig);
		else if (VP.ctype == 5) {
			r = ctiUtil.LcStartCti(VP.winsystemPath
					+ "/CARD_CFG.txt", indexFile);
		} else {
			r = ctiUtil.LcStartCti(cardConfig, indexFile);
		}

		log.debug("r=" + r + " using " + cardConfig + " " + indexFile);

		// 失败退出
		if (r != 0) {
			String er = ctiUtil.LcGetLastErr();
			if (er != null) {
				er = er.replaceAll("Shd", "L");
				er = er.replaceAll("shd", "l");
			}
			if (er != null)
				er = er.replaceAll("ShCti", "Cti");
			log.error("CTI started err!" + er);
			// 如果配置文件指定的卡不存在
			if (er != null && er.indexOf("exist") != -1
					&& er.indexOf("not") != -1 && er.indexOf("device") != -1
					&& er.indexOf("does") != -1) {
				if (!DefaultCallFlow.hasFeature("ab"))
					System.exit(1);
				else if (!DefaultCallFlow.isSoftCard()) {
					System.exit(1);
				}
			}
			er = er.replaceAll("\\[", "(");
			er = er.replaceAll("\\]", ")");

			er = er.replaceAll("\"", "");
			er = er.replaceAll("@", "");
			throw new Exception("CTI started err!" + er);
		}

		int maxUsableBoard = ctiUtil.LcGetMaxUsableBoard();
		log.debug("autoChConf start cti ...maxUsableBoard=" + maxUsableBoard + " maxCfgBoard=" + ctiUtil.LcGetMaxCfgBoard());

		// The old logical-to-physical table is cleared before it is rebuilt from the detected
		// board models.
		clearChConf();

		int totalCh = 0;
		String model;
		HashMap allChConf = new HashMap();// 逻辑通道-物理通道之间的关系
		if (VP.ctype == 2) {

			for (i = 0; i < maxUsableBoard; i++) {
				int channelCounts = 0;
				model = BoardConfig.getConfigValueWhere("BoardId",
						"BoardModel", i + "");
				log.debug("i=" + i + " model=" + model);
				// For type 2, channel counts come from the model prefix. A model matching no
				// prefix gets 0 channels but still reaches addChConf. For example, boards SHT-8
				// and SHD-30 map to logical channels 0-7 and 8-37, giving totalCh 38.
				if (model.startsWith("SHT-4"))
					channelCounts = 4;
				else if (model.startsWith("SHT-8"))
					channelCounts = 8;
				else if (model.startsWith("SHT-16"))
					channelCounts = 16;
				else if (model.startsWith("SHD-30"))
					channelCounts = 30;
				else if (model.startsWith("SHD-60"))
					channelCounts = 60;
				else if (model.startsWith("SHD-120"))
					channelCounts = 120;
				else if (model.startsWith("ATP-24"))
					channelCounts = 24;

				addChConf(i, channelCounts, totalCh); // 更新通道配置文件
				for (int k = 0; k < channelCounts; k++) {
					// The code is the board index and the name is the channel number on that
					// board. Each pair is stored under the running logical number.
					CodeName hp = new CodeName(i + "", k + ""); // 卡号和卡内通道号
					log.debug("add ch =" + totalCh + " board=" + hp.getCode()
							+ " pch=" + hp.getName());
					allChConf.put(totalCh++ + "", hp); // 逻辑通道-物理通道之间的关系
				}
			}

		} else if (VP.ctype == 3) {

			for (i = 0; i < maxUsableBoard; i++) {
				int channelCounts = 0;
				model = BoardConfig.getConfigValueWhere("BoardId",
						"BoardModel", i + "");
				log.debug("i=" + i + " model=" + model);
				// Type 3 uses the model suffix: "08" gives 8 channels and "16" gives 16; anything
				// else gives 0.
				if (model.endsWith("08"))
					channelCounts = 8;
				else if (model.endsWith("16"))
					channelCounts = 16;

				addChConf(i, channelCounts, totalCh); // 更新通道配置文件
				for (int k = 0; k < channelCounts; k++) {
					CodeName hp = new CodeName(i + "", k + ""); // 卡号和卡内通道号
					log.debug("add ch =" + totalCh + " board=" + hp.getCode()
							+ " pch=" + hp.getName());
					allChConf.put(totalCh++ + "", hp); // 逻辑通道-物理通道之间的关系
				}
			}

		} else if (VP.ctype == 6) {

			// Type 6 only adds up a channel total; it writes no table rows and leaves allChConf
			// empty.
			for (i = 0; i < maxUsableBoard; i++) {
				model = BoardConfig.getConfigValueWhere("BoardId",
						"BoardModel", i + "");
				if (model.endsWith("08"))
					totalCh += 8;
				else if (model.endsWith("16"))
					totalCh += 16;
			}

		}


		// TotalAppCh is set to the estimated total before the library is closed and started again
		// on the rewritten file.
		setTotalCh(totalCh);

		ctiUtil.LcCloseCti();

		log.debug("autoconf, estimate totalCh=" + totalCh);

		Thread.sleep(1000);

		log.info("autoChConf 2nd start cti -------------------------------------------------.");

		// The second start reads the rewritten table; its result is only logged.
		r = ctiUtil.LcStartCti(cardConfig, indexFile);

		log.debug("r=" + r + " using " + cardConfig + " " + indexFile);

		int type = 0;
		HashMap allActualChConf = new HashMap();// 实际有效的通道
		boolean haveNothing = false;
		// Types above 16, other than 50 and 51, are left out of the actual table. Unlike the
		// invalid test in startCti, types 12 to 14 are kept here.
		for (i = 0; i < totalCh; i++)
		// 通道类型
		{
			type = ctiUtil.LcGetChType(i);

			CodeName hp = (CodeName) allChConf.get(i + "");
			// 无效通道
			if ((type > 16) && (type != 50) && (type != 51)) {
				haveNothing = true;
			} else {
				allActualChConf.put(i + "", hp); // 逻辑通道-物理通道之间的关系

				log.debug("add allActualCh  ch =" + i + " board="
						+ hp.getCode() + " pch=" + hp.getName());
			}

		}

		// The table is rewritten only when at least one channel was left out; otherwise the
		// estimated table stays as written.
		if (haveNothing) {
			clearChConf();
			addActualChConf(allActualChConf);
		}

		log.info("autoChConf ....over. ");

		// The library is closed again, so autoChConf leaves it stopped for a later startCti.
		ctiUtil.LcCloseCti();

		Thread.sleep(1000);

	}

	/**
	 * Empties every field of the AppChToBoardChTable section. A failure is only logged, so callers
	 * go on with whatever the file still holds.
	 */
	void clearChConf() {
		try {
			FoRequestI rc = new FoRequestLocal("f_shConfig");
			rc.setParameter("action",
					"clearAllFieldsInSegmentByIndexService");
			rc.setParameter("_filename_", SysPara.baseRealParentPath
					+ VC.encodedKey + VC.botConfigFileName);
			rc.setParameter("_indexId_", "AppChToBoardChTable");
			FoService serviceManager = new FoService();
			FoResponseI response = new FoResponse();
			serviceManager.execute(rc, response);
		} catch (Exception e) {
			log.error("delAllChConf:" + e);
		}
	}

	/**
	 * Writes one row per channel of a board in a single request. For example, board 1 with 8
	 * channels starting at logical 8 writes AppCh[8] as "1,0" through AppCh[15] as "1,7". Errors
	 * are only logged.
	 */
	void addChConf(int board, int ch1, int ch2) {
		log.info("autoconf, addChConf id=" + board + " cnt=" + ch1 + " totalCh="
				+ ch2);

		try {
			FoRequestI rc1 = new FoRequestLocal("f_shConfig");

			rc1 = new FoRequestLocal("f_shConfig");
			rc1.setParameter("action",
					"updateSegmentByIndex");
			rc1.setParameter("_filename_", SysPara.baseRealParentPath
					+ VC.encodedKey + VC.botConfigFileName);
			rc1.setParameter("_indexId_", "AppChToBoardChTable");
			rc1.setParameter("AppChToBoardChTable", "_null_");// 讓該組中其它記錄失效
			FoService serviceManager2 = new FoService();
			FoResponseI response2 = new FoResponse();

			// ch2 is the first logical number given to this board and i is the channel number on
			// the board.
			for (int i = 0; i < ch1; i++) {
				rc1.setParameter("AppCh[" + (ch2 + i) + "]", board + ","
						+ i);
			}

			serviceManager2.execute(rc1, response2);

		} catch (Exception e) {
			log.error("addChConf:" + e);
		}

	}

	/**
	 * Writes only the kept channels, using their original logical numbers, so gaps stay in the
	 * table. Errors are only logged.
	 */
	void addActualChConf(HashMap ac2) {
		log.info("autoconf, addActualChConf hp=" + ac2);

		try {
			FoRequestI rc1 = new FoRequestLocal("f_shConfig");

			rc1 = new FoRequestLocal("f_shConfig");
			rc1.setParameter("action",
					"updateSegmentByIndex");
			rc1.setParameter("_filename_", SysPara.baseRealParentPath
					+ VC.encodedKey + VC.botConfigFileName);
			rc1.setParameter("_indexId_", "AppChToBoardChTable");
			rc1.setParameter("AppChToBoardChTable", "_null_");// 讓該組中其它記錄失效

			FoService serviceManager2 = new FoService();
			FoResponseI response2 = new FoResponse();

			// The HashMap gives the keys in no set order, which does not matter because each key
			// sets its own AppCh parameter.
			Iterator iter = ac2.keySet().iterator();

			String key;
			int i = 0;
			int maxCh = 0;
			while (iter.hasNext()) {
				key = (String) iter.next();
				CodeName hp = (CodeName) ac2.get(key);
				rc1
						.setParameter("AppCh[" + key + "]", hp.getCode()
								+ "," + hp.getName());

				if (Integer.valueOf(key).intValue() > maxCh)
					maxCh = Integer.valueOf(key).intValue();

				i++;
			}

			// TotalAppCh is the highest kept logical number plus one. For example, keeping 0-5 and
			// 7 gives 8, so the gap at 6 is still counted.
			rc1.setParameter("TotalAppCh", "" + (maxCh + 1));
			serviceManager2.execute(rc1, response2);

		} catch (Exception e) {
			log.error("addActualChConf:" + e);
		}

	}

	/**
	 * Sends the same update request as addChConf but with only TotalAppCh set. Errors are only
	 * logged.
	 */
	void setTotalCh(int ch2) {
		log.info("autoconf, settotalCh  totalCh=" + ch2);

		try {
			FoRequestI rc1 = new FoRequestLocal("f_shConfig");

			rc1 = new FoRequestLocal("f_shConfig");
			rc1.setParameter("action",
					"updateSegmentByIndex");
			rc1.setParameter("_filename_", SysPara.baseRealParentPath
					+ VC.encodedKey + VC.botConfigFileName);
			rc1.setParameter("_indexId_", "AppChToBoardChTable");
			rc1.setParameter("AppChToBoardChTable", "_null_");// 讓該組中其它記錄失效

			FoService serviceManager2 = new FoService();
			FoResponseI response2 = new FoResponse();

			rc1.setParameter("TotalAppCh", "" + (ch2));
			serviceManager2.execute(rc1, response2);

		} catch (Exception e) {
			log.error("settotalCh:" + e);
		}

	}

}
