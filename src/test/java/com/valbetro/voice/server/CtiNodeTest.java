package com.valbetro.voice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.v.web.VBeanManager;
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
 * J2, J22, J23: the CTI node behind the licence check (a full Office licence: a recording card
 * and no serial check), on the board stand-in, asking the web node (the test harness) for its
 * settings and operators. Its pop port comes from the settings: 0, an ephemeral port.
 */
public class CtiNodeTest {
	static VoiceServer server;

	/** The settings and the run folder of both nodes, with the CTI node's values set. */
	@BeforeClass
	public static void node() throws Exception {
		WebNode.start();
		g one = f.a("default");
		// the seeded operator 1000 gets a channel: the CTI node's operator load stops at a row
		// without one (PhoneManager parses the channel of every row that has a phone, "" too)
		one.a.createStatement().execute("update oper set ch = '9' where id_oper = '1000'");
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
		SysPara.baseRealPath = to.toString() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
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

	/** The live threads of a class. */
	static int running(Class c) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (c.isInstance(t) && t.isAlive())
				n++;
		return n;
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
		assertTrue(server.calloutThread.isAlive());
		assertTrue(server.calloutThread.worker.lineModule instanceof CallFlowProcessor);
		assertEquals(2, server.rchCnt());
		assertEquals("已经启动!", server.start());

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

		Thread[] first = { server.calloutThread, server.popThread, server.socketChecker, server.monitor, server.sender };
		assertTrue(server.stop().indexOf("已停止") != -1);
		for (int i = 0; i < first.length; i++) {
			first[i].join(5000);
			assertFalse(first[i].isAlive());
		}
		assertEquals("启动成功", server.start());
		assertEquals(1, running(MainLoopThread.class));
		assertEquals(1, running(PopServerThread.class));
		assertEquals(1, running(SocketCheckerThread.class));
		assertEquals(1, running(MonitorServerThread.class));
		assertEquals(1, running(SenderServerThread.class));
		seat.close();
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
