package com.valbetro.voice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.WebNode;
import com.valbetro.voice.common.Licensed;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CTI node behind the licence check (a full Office licence: a
 * recording card and no serial check), on the board stand-in, asking the web node (the test
 * harness) for its settings and operators. Its pop port comes from the settings: 0, an ephemeral
 * port; its recording drive is a folder of the run.
 */
public class CtiNodeTest {
	static VoiceServer server;
	static VDBServerThread records = new VDBServerThread();

	/** The settings and the run folder of both nodes, with the CTI node's values set. */
	@BeforeClass
	public static void node() throws Exception {
		WebNode.start();
		g one = f.a("default");
		one.a.createStatement().execute("insert into oper (id_oper, id_area, ch, opers) values ('2001', '10010101', '0', '')");
		f.if__2(one);
		SysPara.baseRealParentPath = new File(SysPara.baseRealParentPath).getAbsolutePath() + "/";
		Path from = Paths.get(SysPara.baseRealPath);
		Path to = Paths.get(SysPara.baseRealParentPath, "cti");
		copy(from.resolve("WEB-INF"), to.resolve("WEB-INF"));
		copy(Paths.get("target/runenv"), Paths.get(SysPara.baseRealParentPath, "runenv"));
		copy(Paths.get("target/3p"), Paths.get(SysPara.baseRealParentPath, "3p"));
		set(to, "sys_config.xml", "<popPort>7628</popPort>", "<popPort>0</popPort>");
		set(to, "sys_config.xml", "<hasCard>false</hasCard>", "<hasCard>true</hasCard>");
		set(to, "sys_config.xml", "http://localhost:7627/v/vack", WebNode.base + "/vack");
		set(to, "app_config.xml", "<integrateMode>0</integrateMode>", "<integrateMode>1</integrateMode>");
		set(to, "app_config.xml", "<debug>false</debug>", "<debug>true</debug>");
		set(to, "sys_config.xml", "<voiceDrive></voiceDrive>", "<voiceDrive>" + SysPara.baseRealParentPath + "rec</voiceDrive>");
		SysPara.baseRealPath = to.toString() + "/";
		// the web node's call-record writer, as VWebServer starts it
		records.startThread();
		VBeanManager.addServerByName("VDBServerThread", records);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
		records.stopThread();
		VBeanManager.setVServer(null);
		Licensed.none();
	}

	static void copy(Path from, Path to) throws Exception {
		Iterator it = Files.walk(from).iterator();
		while (it.hasNext()) {
			Path p = (Path) it.next();
			Path q = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p))
				q.toFile().mkdirs();
			else
				Files.copy(p, q, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void set(Path webapp, String file, String from, String to) throws Exception {
		File x = webapp.resolve("WEB-INF/" + file).toFile();
		String s = new String(Files.readAllBytes(x.toPath()), "UTF-8");
		assertTrue(from, s.indexOf(from) != -1);
		Files.write(x.toPath(), s.replace(from, to).getBytes("UTF-8"));
	}

	/** The live threads of the node's kinds: loop, pop server, checker, monitor, sender. */
	static int running() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && (t instanceof MainLoopThread || t instanceof PopServerThread
					|| t instanceof SocketCheckerThread || t instanceof MonitorServerThread || t instanceof SenderServerThread))
				n++;
		return n;
	}

	/** The web node's database holds the record of the call on channel 0, with its seat. */
	static boolean stored() throws Exception {
		g one = f.a("default");
		try {
			return one.a.createStatement().executeQuery("select ser_no from cust_call where ch = '0' "
					+ "and phone_cust = '13800001111' and id_oper = '2001'").next();
		} finally {
			f.if__2(one);
		}
	}

	/** Server control as the web node forwards it: no vtype, the reply as XML. */
	static String control(String voId) throws Exception {
		return WebNode.post("/vack", "vo_id", voId, "_secs_", SysPara.secs, "repType", "rep2xml").body;
	}

	/** One frame from the node: a length byte, then the text. */
	static String frame(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, "GBK");
	}

	@Test
	public void startBringsUpTheLoopModulesSeatsAndStopsWhatItStarted() throws Exception {
		Licensed.cti(99, "office,full,pro");
		server = new VoiceServer();
		VBeanManager.setVServer(server);
		assertEquals("启动成功", server.start());
		// in one JVM the web node would mirror the monitor's report onto this node's own lists
		server.monitor.stopMonitor();
		assertTrue(server.calloutThread.isAlive());
		assertTrue(server.calloutThread.worker.lineModule instanceof CallFlowProcessor);
		assertEquals(2, server.rchCnt());
		assertTrue(control("startV").indexOf("已经启动!") != -1);
		assertTrue(control("paraReload").indexOf("执行成功") != -1);

		// a seat logs in with its operator, whose channel the web node gives; the checker asks it
		Socket seat = new Socket("localhost", server.serverSocket.getLocalPort());
		seat.setSoTimeout(10000);
		OutputStream out = seat.getOutputStream();
		out.write("2001,x,0".getBytes());
		DataInputStream in = new DataInputStream(seat.getInputStream());
		assertEquals("TRY_REQ", frame(in));
		out.write("TRY_REP".getBytes());
		assertEquals("2001", server.rchStats.findByChannel(0).calledPrefix);

		// a call rings on the seat's line, as the debug commands write it: the seat gets its pop
		server.chStats.setPhone(0, "13800001111");
		server.chStats.setMode(0, 2);
		assertTrue(frame(in).startsWith("0,13800001111,"));

		// the caller hangs up: the record goes to the web node (sendCallrec) and into its database
		server.chStats.setMode(0, 0);
		for (int i = 0; i < 300 && !stored(); i++)
			Thread.sleep(100);
		assertTrue(stored());

		Thread[] first = { server.calloutThread, server.popThread, server.socketChecker, server.monitor, server.sender };
		assertTrue(control("stopV").indexOf("系统 已停止") != -1);
		for (int i = 0; i < first.length; i++) {
			first[i].join(5000);
			assertFalse(first[i].isAlive());
		}
		int others = running();
		assertTrue(control("restartV").indexOf("启动成功") != -1);
		assertEquals(others + 5, running());
		assertTrue(control("getVStatus").indexOf("已启动") != -1);
		assertTrue(control("stopV").indexOf("系统 已停止") != -1);
		seat.close();
	}

	/** Behind the serial check, a call's record handed to the sender lands in the web node's database. */
	@Test
	public void aCallRecordReachesTheWebNodesDatabase() throws Exception {
		Licensed.cti(99, "call,pro");
		VP.reload(); // the CTI node's settings, as its start reads them
		long end = System.currentTimeMillis();
		CallSession call = new CallSession(5);
		call.reset();
		call.state = 1;
		call.loopCount = 1;
		call.callerId = "13900002222";
		call.volume = "2001";
		call.flags = "10010101";
		call.calledNumber = "84001234";
		call.createTime = end - 65000;
		call.expireTime = end;
		call.duration = 9001;
		SenderServerThread sender = new SenderServerThread();
		sender.enqueueCallin(call);
		sender.startSender();
		g one = f.a("default");
		try {
			java.sql.ResultSet r = null;
			for (int i = 0; i < 300 && !(r = one.a.createStatement().executeQuery("select * from cust_call where ser_no = '9001'")).next(); i++)
				Thread.sleep(100);
			assertEquals("13900002222", r.getString("phone_cust"));
			assertEquals("2001", r.getString("id_oper"));
			assertEquals("84001234", r.getString("phone_local"));
			assertEquals("65", r.getString("total_time"));
		} finally {
			f.if__2(one);
			sender.stopSender();
		}
	}

	/** All recording drives under their threshold: an alert goes out and the oldest day is cleared. */
	@Test
	public void fullRecordingDrivesAreReportedAndTheOldestDayCleared() throws Exception {
		File oldest = new File(SysPara.baseRealParentPath + "rec/20200101");
		File next = new File(SysPara.baseRealParentPath + "rec/20200102");
		oldest.mkdirs();
		next.mkdirs();
		VP.reload();
		VP.voiceDriveThreshold = Long.MAX_VALUE / 2;
		VP.recDiskFullCleanDays = 1;
		SenderServerThread sender = new SenderServerThread();
		VBeanManager.addServerByName("SenderServerThread", sender);
		sender.startSender();
		for (int i = 0; i < 150 && oldest.exists(); i++)
			Thread.sleep(100);
		sender.stopSender();
		assertFalse(oldest.exists());
		assertTrue(next.exists());
		assertTrue(String.valueOf(((CRequest) sender.mqQueue.getFirst()).getParameter("title")).startsWith("录音盘告警"));
	}

	/** With a call licence the start checks the board serials against SN.txt, which none ships. */
	@Test
	public void aCallLicenceStopsAtTheSerialCheck() throws Exception {
		Licensed.cti(99, "call,pro");
		VoiceServer v = new VoiceServer();
		assertTrue(v.start().endsWith("sp error  111"));
		assertEquals("已停止", v.status());
		v.stop();
	}
}
