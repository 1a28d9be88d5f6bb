package com.valbetro.voice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbetro.b.b.web.AP;
import com.valbetro.display.web.MailConfig;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.msg.common.CMsgUtil;
import com.valbetro.v.msg.common.CMsgUtilFactory;
import com.valbetro.v.web.NFaxSendRcvI;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.WebNode;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.Licensed;
import com.valbetro.voice.common.RouteEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message pump as VWebServer starts it (ComMsgThread, IVRCallServerThread,
 * VDBServerThread's MQ notices) with the web node's handlers, the modem stand-in, a network fax
 * plug-in, and a local server in the CTI node's place.
 */
public class MsgServerTest {
	static MsgServerThread msg;
	static VDBServerThread notices = new VDBServerThread();
	static IvrCallServerThread ivrCall;
	static IvrSenderServerThread ivrSender;
	static HttpServer cti;
	static ArrayList posted = new ArrayList();
	static CMsgUtil modem = CMsgUtilFactory.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + "/";
		VP.secs = SysPara.secs; // VP loads the Windows-helper stand-in from target/runenv
		WebNode.start();
		SysPara.attachPath = SysPara.baseRealParentPath + "attach";
		Licensed.grant("ar");
		AP.smsInterval = AP.faxInterval = AP.mailInterval = 1;
		AP.smsSendInterval = 0;
		AP.smsBSMSInServer = true;
		AP.nfaxSender = AP.nfaxReceiver = NetFax.class.getName();
		AP.needMQ = true;
		VBeanManager.addServerByName("VDBServerThread", notices);
		cti = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cti.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					InputStream in = ex.getRequestBody();
					for (int c; (c = in.read()) != -1;)
						b.write(c);
					String form = ex.getRequestURI().getRawQuery() + "&";
					if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www"))
						form += b.toString("GBK");
					CRequest cr = new CRequest();
					for (String nv : form.split("&"))
						if (nv.indexOf('=') > 0)
							cr.setParameter(nv.substring(0, nv.indexOf('=')), URLDecoder.decode(nv.substring(nv.indexOf('=') + 1), "GBK"));
					synchronized (posted) {
						posted.add(cr);
					}
					// the CTI node's sendIVRBack handler (AgentChannelController.ivrCallback), here on the web node
					if ("sendIVRBack".equals(cr.getParameter("vo_id")))
						new MyHttpPost().sendRequest_XML_V1(cr, WebNode.base + "/vack");
					byte[] ack = "<?xml version=\"1.0\" encoding=\"GBK\"?><ack rcode=\"0\" msg=\"ok\"/>".getBytes("GBK");
					ex.sendResponseHeaders(200, ack.length);
					ex.getResponseBody().write(ack);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ex.close();
			}
		});
		cti.start();
		AP.v2url = "http://localhost:" + cti.getAddress().getPort() + "/v/vack";
		VP.vurl = WebNode.base + "/vack";

		msg = new MsgServerThread();
		VBeanManager.addServerByName("ComMsgThread", msg);
		msg.init();
		ivrCall = new IvrCallServerThread();
		VBeanManager.addServerByName("IVRCallServerThread", ivrCall);
		ivrCall.startThread();
		ivrSender = new IvrSenderServerThread();
		VBeanManager.addServerByName("IVRSenderServerThread", ivrSender);
		ivrSender.startThread();
	}

	@AfterClass
	public static void stop() throws Exception {
		msg.shutdown();
		ivrCall.interruptThread();
		ivrSender.stopThread();
		cti.stop(0);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	static MyHashMap row(String... kv) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal("qo_msg");
		for (int i = 0; i < kv.length; i += 2)
			q.setParameter(kv[i], kv[i + 1]);
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(q).get(0);
		return rows.size() == 0 ? new MyHashMap() : (MyHashMap) rows.get(rows.size() - 1);
	}

	static String insertMsg(String... kv) throws Exception {
		DoRequestLocal d = new DoRequestLocal("do_msg");
		d.setParameter("action", "Insert");
		d.setParameter("id_msg", "自动");
		for (int i = 0; i < kv.length; i += 2)
			d.setParameter(kv[i], kv[i + 1]);
		DoResponse res = new DoResponse();
		new DoService().execute(d, res);
		return res.getParameter("id_msg_generated");
	}

	static CRequest postedWith(String key, String value) {
		synchronized (posted) {
			for (int i = 0; i < posted.size(); i++)
				if (value.equals(((CRequest) posted.get(i)).getParameter(key)))
					return (CRequest) posted.get(i);
		}
		return null;
	}

	@Test
	public void queuedSmsIsStoredSentInWholeChunksAndMarkedSent() throws Exception {
		StringBuffer memo = new StringBuffer("a");
		for (int i = 0; i < 80; i++)
			memo.append("短");
		CRequest r = new CRequest();
		String[] kv = { "vo_id", "fastSMS", "vtype", "V", "repType", "rep2xml", "_secs_", SysPara.secs, "time_type", "1",
				"receiver", "013800000001;13900000002", "memo", memo.toString() };
		for (int i = 0; i < kv.length; i += 2)
			r.setParameter(kv[i], kv[i + 1]);
		assertEquals(0, new MyHttpPost().sendRequest_XML_V1(r, WebNode.base + "/vack").getRCode());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(row("id_msg_type", "1", "id_msg_inout", "0", "receiver", "013800000001;13900000002;").get2("id_msg_state"));
			}
		});
		StringBuffer got = new StringBuffer();
		synchronized (modem) {
			for (int i = 0; i < modem.outbox.size(); i++) {
				String s = (String) modem.outbox.get(i);
				if (s.startsWith("13800000001 "))
					got.append(s.substring(12));
			}
		}
		assertEquals(memo.toString(), got.toString());
	}

	@Test
	public void receivedSmsIsStoredOnce() throws Exception {
		final File arriving = new File(SysPara.baseRealParentPath + "runenv/CMsgUtil.in");
		arriving.getParentFile().mkdirs();
		java.nio.file.Files.write(arriving.toPath(), "13900000009 你好\n13900000009 你好\n".getBytes("UTF-8"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !arriving.exists() && row("sender", "13900000009").get2("memo").length() > 0;
			}
		});
		Thread.sleep(1000);
		QueryRequestLocal q = new QueryRequestLocal("query_msg_cnt");
		q.setParameter("sender", "13900000009");
		assertEquals("1", new QueryService().getOneFieldValue(q, "cnt"));
		assertEquals("你好", row("sender", "13900000009").get2("memo"));
	}

	@Test
	public void bulkSmsFileIsSentRetriedAndItsResultsWritten() throws Exception {
		final String id = insertMsg("id_msg_type", "4", "id_msg_inout", "0", "id_msg_state", "0", "date_schedule", "2000-01-01",
				"time_schedule", "00:00:00", "retry_cnt", "1", "memo", "bulk");
		final File dir = new File(SysPara.baseRealParentPath + "bmsg/sms");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, id + "_1_0.txt"));
		out.write("[1]\nid=1\nreceiver=13700000001\n[2]\nid=2\nreceiver=bad-number\n".getBytes("UTF-8"));
		out.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "3".equals(row("id_msg", id).get2("id_msg_state")) && new File(dir, id + "_2_3.txt").exists();
			}
		});
		assertTrue(read(new File(dir, id + "_1_1.txt")).indexOf("receiver=13700000001") != -1);
		assertTrue(read(new File(dir, id + "_1_3.txt")).indexOf("receiver=bad-number") != -1);
		assertTrue(read(new File(dir, id + "_1.log")).indexOf("receiver=13700000001") != -1);
		assertTrue(read(new File(dir, id + "_2_3.txt")).indexOf("receiver=bad-number") != -1);
		assertEquals(0, dir.list().length - dir.list(new java.io.FilenameFilter() {
			public boolean accept(File f, String n) {
				return !n.endsWith("_0.txt");
			}
		}).length);
		assertTrue(modem.outbox.contains("13700000001 bulk"));
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void hfaxIsPostedToTheCtiNodeAndItsResultStored() throws Exception {
		new File(SysPara.attachPath, "m").mkdirs();
		new FileOutputStream(new File(SysPara.attachPath, "m/f1.tif")).close();
		insertMsg("id_msg_type", "2", "id_msg_inout", "0", "id_msg_state", "0", "if_bcc", "1", "receiver", "88880001",
				"file0", "f1", "date_schedule", "2000-01-01", "time_schedule", "00:00:00");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row("receiver", "88880001").get2("msg").equals("提交传真服务器成功");
			}
		});
		CRequest fax = postedWith("phone", "88880001");
		assertEquals("sendFax", fax.getParameter("vo_id"));
		final String id = row("receiver", "88880001").get2("id_msg");
		assertEquals(id, fax.getParameter("id_msg"));

		CRequest done = new CRequest(); // as the CTI node's SenderServerThread reports it
		String[] kv = { "vo_id", "sndFaxsnd2V", "vtype", "B", "repType", "xml", "_secs_", SysPara.secs, "id_msg", id,
				"inUse", "11", "msg_state", "1", "id_result", "0" };
		for (int i = 0; i < kv.length; i += 2)
			done.setParameter(kv[i], kv[i + 1]);
		assertEquals(0, new MyHttpPost().sendRequest_XML_V1(done, WebNode.base + "/vack").getRCode());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(row("id_msg", id).get2("id_msg_state"));
			}
		});

		// a retried fax that is submitted leaves the retry state, so the next poll does not send it again
		insertMsg("id_msg_type", "2", "id_msg_inout", "0", "id_msg_state", "2", "if_bcc", "1", "receiver", "88880002",
				"file0", "f1", "date_schedule", "2000-01-01", "time_schedule", "00:00:00", "msg", "忙", "fail_cnt", "1",
				"retry_cnt", "3");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row("receiver", "88880002").get2("msg").equals("提交传真服务器成功");
			}
		});
		assertEquals("0", row("receiver", "88880002").get2("id_msg_state"));
	}

	@Test
	public void receivedHfaxIsUploadedAndStored() throws Exception {
		File tif = new File(SysPara.baseRealParentPath, "in1.tif");
		new FileOutputStream(tif).close();
		CRequest cr = new CRequest(); // as the CTI node's SenderServerThread uploads it
		String[] kv = { "vo_id", "sndFaxrcv2V", "vtype", "B", "repType", "xml", "_secs_", SysPara.secs, "inUse", "12",
				"sender", "66660001", "msg_state", "1", "msg", "步骤:结束收到传真", "_filename_", tif.getPath() };
		for (int i = 0; i < kv.length; i += 2)
			cr.setParameter(kv[i], kv[i + 1]);
		assertEquals(0, new MyHttpPost().sendFileRequest_XML_V1(cr, new CRequest(), WebNode.base + "/vack").getRCode());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row("sender", "66660001", "id_msg_inout", "1").get2("file0").equals("in1.tif");
			}
		});
		assertTrue(new File(SysPara.attachPath, "fax/in1.tif").exists());
	}

	/** A network fax service, the plug-in nfaxSender and nfaxReceiver name: keeps what it sends, hands on its inbox. */
	public static class NetFax implements NFaxSendRcvI {
		static ArrayList sent = new ArrayList(), inbox = new ArrayList();
		String body, to;
		public void init() {}
		public void reset() {}
		public void setBody(String body) { this.body = body; }
		public void setTo(String to) { this.to = to; }
		public String sendFax() { sent.add(to + " " + body); return "_OK_"; }
		public ArrayList rcvFax() {
			synchronized (NetFax.class) {
				ArrayList got = new ArrayList(inbox);
				inbox.clear();
				return got;
			}
		}
		public void close() {}
		public String getBal() { return null; }
	}

	@Test
	public void nfaxIsSentAndReceivedThroughItsPlugin() throws Exception {
		final String id = insertMsg("id_msg_type", "2", "id_msg_inout", "0", "id_msg_state", "0", "if_bcc", "0",
				"receiver", "77770001;", "file0", "n1.tif", "date_schedule", "2000-01-01", "time_schedule", "00:00:00");
		MyHashMap in = new MyHashMap();
		String[] kv = { "sender", "77770002", "date_rcv", "2024-01-01", "time_rcv", "12:00:00", "memo", "收到", "file0", "n2.tif" };
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		synchronized (NetFax.class) {
			NetFax.inbox.add(in);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(row("id_msg", id).get2("id_msg_state")) && row("sender", "77770002").get2("file0").equals("n2.tif");
			}
		});
		assertTrue(NetFax.sent.contains("77770001; n1.tif"));
	}

	@Test
	public void mqNoticeIsPoppedToTheSeatOfItsArea() throws Exception {
		DoRequestLocal d = new DoRequestLocal("do_5008"); // the seeded operator 1000 on seat 7
		d.setParameter("action", "updateByIndexField");
		d.setParameter("indexId", "1000");
		d.setParameter("ch", "7");
		new DoService().execute(d, new DoResponse());
		com.valbetro.voice.common.PhoneManager.needReload();
		CRequest mq = new CRequest(); // as the CTI node's SenderServerThread posts it
		String[] kv = { "vo_id", "sendMQ", "vtype", "V", "repType", "xml", "_secs_", SysPara.secs, "id_area", "10010101",
				"id_msg_type", "9", "title", "disk full" };
		for (int i = 0; i < kv.length; i += 2)
			mq.setParameter(kv[i], kv[i + 1]);
		assertEquals(0, new MyHttpPost().sendRequest_XML_V1(mq, WebNode.base + "/vack").getRCode());
		java.lang.reflect.Method flush = VDBServerThread.class.getDeclaredMethod("flushMq"); // VDBServerThread's pass
		flush.setAccessible(true);
		flush.invoke(notices);
		assertEquals("popMQ", postedWith("msg", "disk full").getParameter("vo_id"));
		assertEquals("7", postedWith("msg", "disk full").getParameter("ch"));
	}

	@Test
	public void ivrRequestRunsThePluginAndItsAnswerComesBackToTheFlow() throws Exception {
		CRequest cr = new CRequest(); // as CallinStateMachine2 hands a "call" action on
		cr.setParameter("_crid_", "1_1_1");
		cr.setParameter("_ch_", "1");
		cr.setParameter("_startTime_", String.valueOf(System.currentTimeMillis()));
		cr.setParameter("_ifadded_", "false");
		RouteEntry key6 = new FlowConfig("main").getActionForInput("6"); // the action a caller keys in main
		assertEquals("call", key6.getType());
		cr.setParameter("_vo_id_", key6.getValue());
		cr.setParameter("USR_CARD", "6222");
		cr.rcode = -100;
		final CRequest call = cr;
		assertEquals(0, ivrSender.addRequest(call));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return call.rcode != -100;
			}
		});
		assertEquals(0, call.rcode);
		assertEquals("您的余额为100元", call.getParameter("TTS"));
	}

	@Test
	public void queuedMailIsSentToTheMailServerAndMarkedSent() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
		smtp.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		try {
			MailConfig.port = String.valueOf(smtp.getSmtp().getPort());
			CRequest r = new CRequest();
			String[] kv = { "vo_id", "fastMail", "vtype", "V", "repType", "rep2xml", "_secs_", SysPara.secs, "time_type", "1",
					"receiver", "li@example.com", "title", "通知", "memo", "明天开会" };
			for (int i = 0; i < kv.length; i += 2)
				r.setParameter(kv[i], kv[i + 1]);
			assertEquals(0, new MyHttpPost().sendRequest_XML_V1(r, WebNode.base + "/vack").getRCode());
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return "1".equals(row("id_msg_type", "5", "id_msg_inout", "0", "receiver", "li@example.com").get2("id_msg_state"));
				}
			});
			MimeMessage got = smtp.getReceivedMessages()[0];
			assertEquals("li@example.com", got.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("通知", got.getSubject());
			assertEquals("明天开会", got.getContent());
		} finally {
			smtp.stop();
		}
	}
}
