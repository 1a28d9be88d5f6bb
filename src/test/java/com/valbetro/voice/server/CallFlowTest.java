package com.valbetro.voice.server;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.cutil.TtsBuffer;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.voice.common.FlaggedValue;
import com.valbetro.voice.common.Licensed;

/**
 * The call-flow modules on the board stand-in (trunks 0 and 1, agent seats 2 and 3), wired and
 * ticked as CtiStarter and MainLoopThread do; calls and keys come in through the debug path.
 */
public class CallFlowTest {
	static {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + File.separator;
		SysPara.baseRealPath = "002_valbetro/src/main/webapp/";
	}
	CUtil cutil;
	ChannelManager2 trunks = new ChannelManager2();
	AgentStatusList agents = new AgentStatusList();
	SenderServerThread sender = new SenderServerThread();
	BatchCallThread batch = new BatchCallThread();

	@Before
	public void board() throws Exception {
		cutil = CUtilFactory.getCUtil();
		assertEquals(0, cutil.LcStartCti("bconf.ini", "vfile.ini"));
		Licensed.cti(99, "call,callback,pro", "al", "ar");
		VP.reload();
		VP.flowConfigGlobalNotWorktime = VP.flowConfigGlobal;
		VP.debug = true;
		trunks.putChannel(new CallSession(0));
		trunks.putChannel(new CallSession(1));
		cutil.setChstatus(trunks);
		for (int ch = 2; ch < 4; ch++) {
			ChannelState seat = new ChannelState(ch);
			seat.oper = "80" + ch;
			agents.updateAgent(seat);
		}
		VBeanManager.addServerByName("SenderServerThread", sender);
		VBeanManager.addServerByName("BCallThread", batch);
	}

	@After
	public void off() {
		VP.debug = false;
		VP.useMemTTS = false;
		Licensed.none();
	}

	/** What a person does at the board: a command of the stand-in's CUtil.in, beside the library loaded. */
	static void person(String command) throws Exception {
		for (String map : Files.readAllLines(new File("/proc/self/maps").toPath()))
			if (map.endsWith("/CUtil.dll"))
				Files.write(new File(map.substring(map.indexOf('/')).replace("CUtil.dll", "CUtil.in")).toPath(),
						(command + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** Ticks the modules until done says so (or 15 s pass). */
	interface Done { boolean now() throws Exception; }

	void until(Done done, EventListener... modules) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.now()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (EventListener m : modules)
				m.onTick();
			Thread.sleep(50);
		}
	}

	@Test
	public void inboundCallTakesAKeyReachesAnIdleSeatAndIsRecorded() throws Exception {
		final CallinStateMachine2 callin = new CallinStateMachine2();
		callin.onEvent(null, trunks, agents, null, null);
		callin.onEvents(new Object[] { new FaxChannelList() });
		final CallSession line = trunks.getChannel(0);
		trunks.setPhone(0, "13800001111");
		trunks.setRingCount(0, 4);
		trunks.setMode(0, 2);
		until(() -> line.dialCount == 114, callin);
		trunks.setData(0, "1");
		until(() -> line.dialCount == 112, callin);
		assertEquals(2, line.resultCode);
		assertEquals("oper", line.waitType);
		// the seat puts its phone down; the caller keys 1 in the satisfaction survey
		VP.needSatis = true;
		person("hook 2 0");
		until(() -> line.dialCount == 130, callin);
		trunks.setData(0, "1");
		until(() -> line.dialCount == 0, callin);
		assertEquals(1, sender.callinQueue.size());
		CallSession record = (CallSession) sender.callinQueue.getFirst();
		assertEquals("13800001111", record.callerId);
		assertEquals("%", record.extra);
		assertEquals(1132, record.maxWait);
		assertEquals(1, record.unit);
		assertEquals(0, agents.findAgent(2).useFlag);
	}

	@Test
	public void callPlusIvrReachesASeatAndASeatDialsOut() throws Exception {
		Licensed.cti(99, "callplus,pro");
		final CallFlowHandler ivr = new CallFlowHandler();
		ivr.onEvent(null, trunks, agents, null, new ChannelList());
		final CalloutTask callout = new CalloutTask();
		callout.onEvent(null, trunks, agents, null, new ChannelList());
		final CallSession line = trunks.getChannel(0);
		trunks.setPhone(0, "13800001111");
		trunks.setRingCount(0, 4);
		trunks.setMode(0, 2);
		until(() -> line.dialCount == 114, ivr, callout);
		trunks.setData(0, "1");
		until(() -> line.dialCount == 112, ivr, callout);
		assertEquals(2, line.resultCode);
		trunks.setMode(0, 7);
		person("hook 2 0");
		until(() -> line.dialCount == 0, ivr, callout);
		CallSession record = (CallSession) sender.callinQueue.getFirst();
		assertEquals("13800001111", record.callerId);
		assertTrue(record.duration > 0); // its serial

		final ChannelState seat = agents.findAgent(3);
		person("hook 3 1");
		until(() -> seat.step == 1, ivr, callout);
		person("keys 3 01088886666#");
		until(() -> seat.step == 4, ivr, callout);
		trunks.setMode(seat.outCh, 7);
		person("hook 3 0");
		until(() -> seat.step == 0, ivr, callout);
		ChannelState out = (ChannelState) sender.calloutQueue.getFirst();
		assertEquals("01088886666", out.destNum);

		// an IP intercom call (line 1 here) from seat 2 keys an outside number, dialled on line 0
		ChannelList ips = new ChannelList();
		final Channel ip = new Channel(1);
		ips.putChannel(ip);
		final CallinStateMachine intercom = new CallinStateMachine();
		intercom.onEvent(null, trunks, agents, null, ips);
		trunks.setPhone(1, "sip:2@localhost");
		trunks.setMode(1, 2);
		until(() -> ip.busyState == 114, intercom);
		trunks.setData(1, "01077776666#");
		until(() -> ip.busyState == 112, intercom);
		trunks.setMode(1, 7);
		until(() -> ip.busyState == 0, intercom);
		assertEquals(1, sender.callplusinIPQueue.size());
	}

	@Test
	public void seatGoesOffHookAndDialsAnOutsideNumber() throws Exception {
		final CalloutHandler callout = new CalloutHandler();
		callout.onEvent(null, trunks, agents, null, null);
		final ChannelState seat = agents.findAgent(2);
		person("hook 2 1");
		until(() -> seat.step == 1, callout);
		person("keys 2 01088886666#");
		until(() -> seat.step == 4, callout);
		assertEquals(0, seat.outCh);
		assertEquals(2, trunks.getChannel(0).loopCount);
		person("hook 2 0");
		until(() -> seat.step == 0, callout);
		ChannelState record = (ChannelState) sender.calloutQueue.getFirst();
		assertEquals(1215, record.resultId);
		assertEquals("01088886666", record.destNum);
		assertEquals(0, trunks.getChannel(0).loopCount);
	}

	@Test
	public void talkProLineRecordingIsReported() throws Exception {
		Licensed.cti(99, "pro");
		AgentChannelControllerTest.lic("hasTalk", true);
		new File("target/voice").mkdirs(); // the recording drive
		VP.voiceDriveAL.add(new FlaggedValue(new File("target/voice").getAbsolutePath(), true));
		ChannelManager3 lines = new ChannelManager3();
		lines.addOrReplace(new ChannelSession(0));
		CallRecordTask rec = new CallRecordTask();
		rec.onEvent(null, null, null, lines, null);
		rec.onEvents(null);
		final ChannelSession line = lines.findByChannel(0);
		trunks.setPhone(0, "13800001111");
		trunks.setMode(0, 2);
		until(() -> line.peerState == 306, rec);
		trunks.setMode(0, 1); // the phone on the line answers
		until(() -> line.peerState == 303, rec);
		VP.leastRecordTime = 0; // the recording is kept however short
		Thread.sleep(500);
		trunks.setMode(0, 0);
		until(() -> line.peerState == 0, rec);
		ChannelSession record = (ChannelSession) sender.callrecQueue.getFirst();
		assertEquals("13800001111", record.called);
		assertTrue(new File(record.playFile).length() > 44);
		AgentChannelControllerTest.lic("hasTalk", false);
	}

	@Test
	public void batchFileRowsAreDialledWithTheirTtsOrWrittenAsWav() throws Exception {
		VP.useMemTTS = true;
		VBeanManager.setVServer(new VWebServer()); // its callout lists, as VoiceServer's
		File dir = new File("target/bmsg/call");
		dir.mkdirs();
		Files.write(new File(dir, "b1_1_0.txt").toPath(), ("[1]\nid=7\nreceiver=01088886666\nf1=_F_TTS_\nf2=您好\n"
				+ "[2]\nid=8\nreceiver=01088886666\nf1=_F_WAVFILE_\nf2=您好\n[3]\nid=#9\nreceiver=01088886666\n").getBytes("UTF-8"));
		BatchCallExecuter executer = new BatchCallExecuter();
		batch.executer = executer; // the batch thread is running
		HashMap counts = new HashMap(), lists = new HashMap();
		executer.runSendOnce(counts, lists); // as BatchCallThread hands its maps on
		assertEquals("1", ((HashMap) counts.get("b1")).get("resultcnt")); // the wav row is done
		assertEquals("2", ((HashMap) counts.get("b1")).get("addcnt")); // the comment row is not sent
		File[] wav = new File("target").listFiles((d, n) -> n.startsWith("b1_") && n.endsWith(".wav"));
		assertEquals("RIFF", new String(Files.readAllBytes(wav[0].toPath()), 0, 4, "US-ASCII"));
		wav[0].delete();

		CalloutbTask calloutb = new CalloutbTask();
		calloutb.onEvent(null, trunks, agents, null, null);
		calloutb.onEvents(new Object[] { VBeanManager.getVServer().allCalloutbReq() });
		final CallSession line = trunks.getChannel(0);
		until(() -> line.dialCount == 404, calloutb);
		trunks.setData(0, "1"); // the callee keys for the text after the prompt
		until(() -> batch.requestQueue.size() == 1, calloutb);
		CRequest result = (CRequest) batch.requestQueue.getFirst();
		assertEquals("1", result.getParameter("result"));
		assertEquals("7", result.getParameter("id"));
		assertEquals("01088886666", line.callerId);
		assertEquals(405, line.dialCount); // the synthesised text plays
		assertEquals("RIFF", new String(((TtsBuffer) result.getParameter("ttsbuf")).getBytes(), 0, 4, "US-ASCII"));
		// numbers sent with callusb to the CTI node join the same queue
		Licensed.cti(99, "call");
		AgentChannelControllerTest.lic("authLevel", "P");
		AgentChannelControllerTest.call("vo_id", "callusb", "phone_calloutb", "01088886666;01066667777", "flow_calloutb", "callout", "time_type", "1");
		assertEquals(2, VBeanManager.getVServer().allCalloutbReq().size());
		AgentChannelControllerTest.lic("authLevel", null);
		VBeanManager.setVServer(null);
	}

	@Test
	public void callbackAndClickToDialRequestsAreDialled() throws Exception {
		FetchConfig.workTimeFlow = FetchConfig.offTimeFlow = "main";
		CallbackDialListener callback = new CallbackDialListener();
		callback.onEvent(null, trunks, agents, null, null);
		TaskQueue callbacks = new TaskQueue();
		callback.onEvents(new Object[] { callbacks });
		CommonTask callauto = new CommonTask();
		callauto.onEvent(null, trunks, agents, null, null);
		PendingQueue clicks = new PendingQueue();
		callauto.onEvents(new Object[] { clicks });
		CalloutHandler callout = new CalloutHandler();
		callout.onEvent(null, trunks, agents, null, null);
		callbacks.put(new TimestampedName("01088886666"));
		clicks.put(new PendingItem("01066667777", 3, 0, null));
		final CallSession line = trunks.getChannel(0);
		final ChannelState seat = agents.findAgent(3);
		until(() -> line.dialCount == 109 && seat.step == 4, callback, callauto, callout);
		assertEquals("01088886666", line.callerId);
		assertEquals(3, line.loopCount);
		// the seat was rung, answered, and is talking on the "callauto" line it dialled
		assertEquals(4, seat.useFlag);
		assertEquals(1, seat.outCh);
		assertEquals("01066667777", seat.destNum);
		assertEquals(4, trunks.getChannel(1).loopCount);
		assertEquals(0, clicks.size());
	}

	@Test
	public void boardDebugCommandsDriveTheLines() throws Exception {
		VWebServer node = new VWebServer(); // the CTI node's lists, as the handlers find them
		node.chStats = trunks;
		node.agentStats = agents;
		VBeanManager.setVServer(node);
		Licensed.cti(99, "call,pro");
		VP.loopInterval = 1;
		new File("target/voice").mkdirs(); // the recording drive
		VP.voiceDriveAL.add(new FlaggedValue(new File("target/voice").getAbsolutePath(), true));
		final CallinStateMachine2 callin = new CallinStateMachine2();
		callin.onEvent(null, trunks, agents, null, null);
		callin.onEvents(new Object[] { new FaxChannelList() });
		final CallSession line0 = trunks.getChannel(0), line1 = trunks.getChannel(1);
		// calloutTest: line 0 dials the number itself and hangs up after a while
		AgentChannelControllerTest.call("vo_id", "calloutTest", "ch", "0", "phone", "01088886666");
		until(() -> line0.dialCount == 147, callin);
		// recTest: line 1 records while idle; dtone: idle lines listen for the dial tone
		AgentChannelControllerTest.call("vo_id", "recTest", "ch", "1");
		until(() -> line1.uuid != null, callin);
		assertTrue(new File(line1.uuid).exists());
		AgentChannelControllerTest.call("vo_id", "dtone");
		until(() -> line1.dialCount == 155 || line1.dialCount == 156, callin);
		until(() -> line0.dialCount == 0 && line1.dialCount == 0, callin);
		CallSession record = (CallSession) sender.callinQueue.getFirst();
		assertEquals("01088886666", record.callerId);
		assertEquals(1170, record.maxWait);
		assertEquals(1, sender.callinQueue.size());

		// popTest: the seat logged in on channel 3 gets a pop for the number
		ServerSocket pops = new ServerSocket(0);
		Socket client = new Socket("localhost", pops.getLocalPort());
		agents.findAgent(3).socket = pops.accept();
		CalloutHandler callout = new CalloutHandler();
		callout.onEvent(null, trunks, agents, null, null);
		AgentChannelControllerTest.call("vo_id", "popTest", "ch", "3", "phone", "13800001111");
		callout.onTick();
		byte[] frame = new byte[client.getInputStream().read()];
		new DataInputStream(client.getInputStream()).readFully(frame);
		assertTrue(new String(frame, "US-ASCII").startsWith("3,13800001111,"));
		client.close();
		pops.close();
		VBeanManager.setVServer(null);
	}

	@Test
	public void faxJobIsDialledAndItsResultReported() throws Exception {
		File fax = new File("target/test-fax.tif");
		FileOutputStream out = new FileOutputStream(fax);
		out.write(new byte[2048]);
		out.close();
		FaxSendTask faxout = new FaxSendTask();
		faxout.onEvent(null, trunks, agents, null, null);
		CallInfoQueue faxes = new CallInfoQueue();
		FaxChannelList faxChannels = new FaxChannelList();
		faxChannels.addOrReplace(new ChannelStatus(3));
		faxout.onEvents(new Object[] { faxes, faxChannels });
		faxes.enqueue(new MessageRecord("01088886666", "m1", fax.getAbsolutePath(), 1, 0, 0));
		// the stand-in's far end answers, gives the fax tone, and takes the page
		until(() -> sender.faxQueue.size() == 1, faxout);
		ChannelStatus result = (ChannelStatus) sender.faxQueue.getFirst();
		assertEquals(11, result.kind);
		assertEquals("m1", result.label);
		assertEquals(1, result.priority); // sent, with no failure code
		assertEquals(-1, result.sessionId);
		CallSession record = (CallSession) sender.callinQueue.getFirst();
		assertEquals("01088886666", record.callerId);
		assertEquals(11, record.loopCount);
		assertEquals(0, faxChannels.get(0).kind);
		assertEquals(0, trunks.getChannel(0).loopCount);

		// a caller keys 3 for the fax receive: the stand-in's one blank page is stored and reported
		final CallinStateMachine2 callin = new CallinStateMachine2();
		callin.onEvent(null, trunks, agents, null, null);
		callin.onEvents(new Object[] { faxChannels });
		trunks.setPhone(1, "13800001111");
		trunks.setRingCount(1, 4);
		trunks.setMode(1, 2);
		until(() -> trunks.getChannel(1).dialCount == 114, callin);
		trunks.setData(1, "3");
		until(() -> sender.faxQueue.size() == 2, callin);
		result = (ChannelStatus) sender.faxQueue.getLast();
		assertEquals(12, result.kind);
		assertEquals(1174, result.sessionId);
		assertEquals("II*", new String(Files.readAllBytes(new File(result.extra).toPath()), "US-ASCII").substring(0, 3));
	}

	@Test
	public void messageActionsSendTheCallerAndKeysAsSmsAndMail() throws Exception {
		// the shipped configs, main's keys 4 and 5 as message actions to a mobile and a mail address
		File web = new File("target/flows/WEB-INF");
		web.mkdirs();
		for (File f : new File(SysPara.baseRealPath, "WEB-INF").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(web, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(web, "v_flow.xml").toPath(), new String(Files.readAllBytes(new File(web, "v_flow.xml").toPath()), "UTF-8")
				.replace("<action input=\"9\"", "<action input=\"4\" action_id=\"sms\" kind=\"rcvdtmf\" type=\"smsmsg\" value=\"13900001111\" success_flow=\"bye\"/>"
						+ "<action input=\"5\" action_id=\"mail\" kind=\"rcvdtmf\" type=\"mailmsg\" value=\"boss@example.com\" success_flow=\"bye\"/><action input=\"9\"")
				.getBytes("UTF-8"));
		String webapp = SysPara.baseRealPath;
		SysPara.baseRealPath = web.getParent() + File.separator;
		try {
			VP.flowConfigGlobal = VP.flowConfigGlobalNotWorktime = new com.valbetro.voice.common.FlowConfig("main");
			final CallinStateMachine2 callin = new CallinStateMachine2();
			callin.onEvent(null, trunks, agents, null, null);
			callin.onEvents(new Object[] { new FaxChannelList() });
			final CallSession line = trunks.getChannel(0);
			for (int key = 4; key <= 5; key++) {
				final int sent = key - 4;
				trunks.setPhone(0, "13800001111");
				trunks.setRingCount(0, 4);
				trunks.setMode(0, 2);
				until(() -> line.dialCount == 114, callin);
				trunks.setData(0, String.valueOf(key));
				until(() -> sender.smsQueue.size() + sender.mailQueue.size() > sent, callin);
				trunks.setMode(0, 7);
				until(() -> line.dialCount == 0, callin);
			}
		} finally {
			SysPara.baseRealPath = webapp;
		}
		CRequest sms = (CRequest) sender.smsQueue.getFirst(), mail = (CRequest) sender.mailQueue.getFirst();
		assertEquals("13900001111", sms.getParameter("receiver"));
		assertTrue((String) sms.getParameter("memo"), ((String) sms.getParameter("memo")).matches("PH=13800001111,TM=\\d{14},4;"));
		assertEquals("boss@example.com", mail.getParameter("receiver"));
		assertEquals("mail", mail.getParameter("title"));
		assertTrue(((String) mail.getParameter("memo")).endsWith(",5;"));
	}
}
