package com.valbetro.voice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The vo_ids of AgentChannelController, sent as VRequests through VBeanManager's controller with
 * vtype V: on the CTI node against its lists, and on the web node, which forwards to AP.v2url (a
 * local server here) or mirrors what the CTI node sends. Licence state is set here.
 */
public class AgentChannelControllerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static HttpServer peer;
	static ArrayList posted = new ArrayList();
	static String reply;
	VWebServer srv;

	@BeforeClass
	public static void node() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + "/";
		CUtilFactory.getCUtil(); // the board stand-in, from target/runenv
		SysPara.baseRealPath = "002_valbetro/src/main/webapp/";
		SysPara.baseRealParentPath = tmp.getRoot().getPath() + "/";
		SysPara.dbpath = "db/vr.mdb";
		// the other node: answers getDBOper with the operators, anything else with reply
		peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = new java.util.Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				posted.add(body);
				String out = body.indexOf("vo_id=getDBOper") != -1 ? "<?xml version=\"1.0\"?><result rcode=\"0\" msg=\"\">"
						+ "<_row_><id_oper>1000</id_oper><ch>500</ch><id_type>0</id_type><opers></opers></_row_></result>" : reply;
				byte[] b = out.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		peer.start();
		AP.v2url = VP.vurl = "http://localhost:" + peer.getAddress().getPort() + "/v/vack";
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
	}

	@Before
	public void ctiNode() throws Exception {
		lic("initial", false);
		srv = new VWebServer();
		VBeanManager.setVServer(srv);
		posted.clear();
	}

	@After
	public void noLicence() throws Exception {
		lic("initial", true);
		lic("hasCall", false);
		lic("hasBox", false);
		lic("hasOffice", false);
		lic("authLevel", null);
		DefaultCallFlow.setAccountMap(new HashMap());
		VP.debug = false;
	}

	static void lic(String field, Object value) throws Exception {
		java.lang.reflect.Field f = LicenseInfo.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void licensed() throws Exception {
		lic("hasCall", true);
		lic("authLevel", "E");
	}

	static VResponse call(String... nv) throws Exception {
		return send(null, null, nv);
	}

	/** A request with the given parameters (and body, for an upload) through the V controller. */
	static VResponse send(final String contentType, final byte[] body, String... nv) throws Exception {
		final HashMap p = new HashMap();
		for (int i = 0; i < nv.length; i += 2)
			p.put(nv[i], nv[i + 1]);
		p.put("vtype", "V");
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(AgentChannelControllerTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object o, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("getParameter"))
							return p.get(a[0]);
						if (n.equals("getParameterNames"))
							return Collections.enumeration(p.keySet());
						if (n.equals("getContentType"))
							return contentType;
						if (n.equals("getRequestURL"))
							return new StringBuffer("http://localhost:7625/v/vack");
						if (n.equals("getInputStream")) {
							final InputStream in = new ByteArrayInputStream(body);
							return new ServletInputStream() {
								public int read() throws java.io.IOException {
									return in.read();
								}
							};
						}
						if (m.getReturnType() == int.class)
							return body == null ? -1 : body.length;
						return null;
					}
				});
		return new VBeanManager().getVController().getResultByReq(new VRequest(req, null));
	}

	static Document xml(VResponse r) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(r.getmsg())));
	}

	static String attr(VResponse r, String name) throws Exception {
		return xml(r).getDocumentElement().getAttribute(name);
	}

	@Test
	public void webNodeForwardsServerControlAndCommandsToTheCtiNode() throws Exception {
		lic("initial", true);
		reply = "<?xml version=\"1.0\"?><result rcode=\"0\" msg=\"运行中\"/>";
		assertEquals("运行中", call("vo_id", "getVStatus").getmsg());
		assertTrue((String) posted.get(0), ((String) posted.get(0)).indexOf("vo_id=getVStatus") != -1);
		reply = "<?xml version=\"1.0\"?><result rcode=\"0\" error=\"分机不处于呼入通话状态\"/>";
		VResponse r = call("vo_id", "callouterFast", "ch", "3", "phone", "801");
		assertEquals("分机不处于呼入通话状态", attr(r, "error"));
		assertTrue(((String) posted.get(1)).indexOf("ch=3") != -1);
	}

	@Test
	public void webNodeMirrorsTheMonitorAndPagesItAsXml() throws Exception {
		lic("initial", true);
		long t = System.currentTimeMillis();
		String call = "0;0;1;3;112;13800001111;3;-1;1001;R;" + t + ";0;" + t + ";;;;;;;";
		String waiting = "+1;0;1;3;119;13900002222;-1;-1;;;" + t + ";0;" + t + ";1;1001;;;;;";
		String agent = "3;0;2;1;4;13800001111;-1;0;1001;;" + t + ";0;;;;" + t + ";" + t + ";;0;";
		call("vo_id", "sendMon", "data", "运行中;" + t + ";;2;1;0;0;0;0;XZYE" + call + waiting + " XZYE" + agent + " XZYE XZYE");
		Document d = xml(call("vo_id", "getChStatus"));
		assertEquals(3, d.getElementsByTagName("chStatus").getLength());
		assertEquals("13800001111", d.getElementsByTagName("phone").item(0).getTextContent());
		assertEquals("录音中", d.getElementsByTagName("file").item(0).getTextContent());
		assertEquals("1", attr(call("vo_id", "getQueueStatus"), "chWaitSize"));
		assertEquals(1, xml(call("vo_id", "getOperStatus", "oper", "logon")).getElementsByTagName("operStatus").getLength());

		// a monitor older than 10 s resets the mirror; the recording-line view keeps a 5 s one
		srv.setLastMontime(t - 11000);
		call("vo_id", "getChStatus");
		assertEquals(0, srv.chStatus().channelCount());
		lic("hasBox", true);
		srv.rchStats.addOrReplace(new ChannelSession(7));
		srv.setLastMontime(System.currentTimeMillis() - 5000);
		assertEquals(1, xml(call("vo_id", "getChStatus")).getElementsByTagName("chStatus").getLength());
		assertEquals(1, srv.rchStatus().size());
	}

	@Test
	public void agentLogsInSetsBusyAndLogsOut() throws Exception {
		licensed();
		srv.agentStatus().updateAgent(new ChannelState(500));
		assertEquals(0, call("vo_id", "agentLogin", "ch", "500", "oper", "1000", "loginByCh", "1").getRCode());
		assertEquals("1000", srv.agentStatus().findAgent(500).oper);
		call("vo_id", "setBusyAj", "setBusyCh", "500", "setBusy", "true");
		assertEquals("已示忙", call("vo_id", "getBusy", "setBusyCh", "500").getmsg());
		PhoneManager.getChByOper("1000"); // the CTI node loads the operators from the web node
		assertEquals(0, call("vo_id", "agentLogout", "ch", "500", "oper", "1000").getRCode());
		assertEquals("1000", srv.agentStatus().findAgent(500).oper);
		assertEquals(0, srv.agentStatus().findAgent(500).startSec);
		assertEquals("已示闲", call("vo_id", "getBusy", "setBusyCh", "500").getmsg()); // a seat without a socket
	}

	@Test
	public void calloutsAndTransfersQueueOnlyBehindTheLicence() throws Exception {
		VResponse r = call("vo_id", "callauto", "ch", "3", "phone", "13800001111", "reqType", "0");
		assertEquals("本版本不支持该操作", attr(r, "msg"));
		assertEquals(0, srv.allCalloutReq().size());
		licensed();
		call("vo_id", "callauto", "ch", "3", "phone", "13800001111", "reqType", "0");
		assertEquals(1, srv.allCalloutReq().size());
		call("vo_id", "callusByAgent", "phone", "13800001111");
		assertEquals(1, srv.allCallbackReq().size());

		// a blind transfer is a task on the trunk call that talks to agent channel 3
		CallSession trunk = new CallSession(0);
		trunk.loopCount = 1;
		trunk.dialCount = 112;
		trunk.resultCode = 3;
		srv.chStatus().putChannel(trunk);
		call("vo_id", "callouterFast", "ch", "3", "phone", "801");
		assertEquals(4, trunk.taskId);
		assertEquals("801", trunk.caseName);
		assertTrue(attr(call("vo_id", "callouterFast", "ch", "3", "phone", "801"), "error").length() > 0);
	}

	@Test
	public void debugBoardCommandsWriteTheChannelOnlyInDebugMode() throws Exception {
		srv.chStatus().putChannel(new CallSession(0));
		try {
			call("vo_id", "LcSetChState", "ch", "0", "state", "2");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("invalid vo_id") != -1);
		}
		VP.debug = true;
		call("vo_id", "LcSetChState", "ch", "0", "state", "2");
		call("vo_id", "LcSetCallerId", "ch", "0", "phone", "13800001111");
		assertEquals(2, srv.chStatus().getMode(0));
		assertEquals("13800001111", srv.chStatus().getChannel(0).callerId);
		call("vo_id", "LcHangup", "ch", "0");
		assertEquals(0, srv.chStatus().getMode(0));
	}

	@Test
	public void recordingIsPlayedBackByItsUrlAndALineListenedTo() throws Exception {
		// the CTI node gives the URL of a recording on its voice drive (a folder here)
		File day = tmp.newFolder("voice", "20261217");
		new File(day, "20261217101010_0_138.wav").createNewFile();
		VP.voiceDrive = day.getParent();
		VResponse r = call("vo_id", "getHref", "allfile", "20261217101010_0_138.wav,1,2,3XYZYX");
		MyHashMap f = (MyHashMap) ((ArrayList) ((ArrayList) r.getData("ArrayList")).get(0)).get(0);
		assertTrue(f.get2("urlfile"), f.get2("urlfile").startsWith("http://localhost:7625/vdau" + day.getPath() + "/20261217101010_0_138.wav?"));

		// the web node asks the CTI node for the URL of a call's recording
		lic("initial", true);
		DoRequestI rec = new DoRequestLocal("do_5000");
		rec.setParameter("action", "Insert");
		rec.setParameter("ser_no", "17000000000088");
		rec.setParameter("s1_16", "17000000000088");
		rec.setParameter("filename", "20261217101010_0_138.wav");
		new DoService().execute(rec, new DoResponse());
		// the CTI node's reply as its page for getHref writes it: the rows
		assertEquals("/jsp/WriteXMLVResponse.jsp", SysPara.loadVoConfig("getHref").getAckJsp());
		reply = "<?xml version=\"1.0\"?><result rcode=\"0\"><_row_><urlfile>" + f.get2("urlfile") + "</urlfile></_row_></result>";
		r = call("vo_id", "playSelected", "id", "17000000000088", "type", "2");
		assertTrue(r.getmsg(), r.getmsg().indexOf("<asxfile>" + f.get2("urlfile") + "</asxfile>") != -1);
		assertTrue(((String) posted.get(0)).indexOf("vo_id=getHref") != -1);

		// a recording line (Office) is listened to from channel 3, then no more
		lic("initial", false);
		lic("hasOffice", true);
		srv.rchStats.addOrReplace(new ChannelSession(0));
		call("vo_id", "listen", "listen_ch1", "0", "listen_ch2", "3");
		assertEquals(3, srv.rchStats.findByChannel(0).amfHead);
		call("vo_id", "stoplisten", "listen_ch1", "0");
		assertEquals(-1, srv.rchStats.findByChannel(0).amfHead);
	}

	@Test
	public void faxUploadQueuesTheFaxAndAnMqNoticePopsToTheSeat() throws Exception {
		licensed();
		srv.fchStatus().addOrReplace(new ChannelStatus(9));
		String part = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\fax\\a.tif\"\r\n\r\nTIFF\r\n--b--\r\n";
		VResponse r = send("multipart/form-data; boundary=b", part.getBytes("UTF-8"), "vo_id", "sendFax", "phone", "84001234", "id_msg", "12");
		assertEquals(r.getmsg(), 0, r.getRCode());
		MessageRecord fax = srv.allFaxoutReq().dequeue();
		assertEquals("84001234", fax.phone);
		assertEquals("TIFF", new String(java.nio.file.Files.readAllBytes(new File(fax.fileName).toPath()), "UTF-8"));

		// sendMQ on the web node: MsgServerTest
		ServerSocket ss = new ServerSocket(0);
		Socket client = new Socket("localhost", ss.getLocalPort());
		ChannelState seat = new ChannelState(500);
		seat.socket = ss.accept();
		srv.agentStatus().updateAgent(seat);
		call("vo_id", "popMQ", "ch", "500", "msg", "hello");
		InputStream in = client.getInputStream();
		byte[] frame = new byte[in.read()];
		new java.io.DataInputStream(in).readFully(frame);
		assertEquals("H=t3v1,ch=500,msg=hello", new String(frame, "US-ASCII"));
		client.close();
		seat.socket.close();
		ss.close();
	}

	@Test
	public void newCustomerTakesOverItsCallRecords() throws Exception {
		lic("initial", true);
		DoRequestI rec = new DoRequestLocal("do_5000");
		rec.setParameter("action", "Insert");
		rec.setParameter("ser_no", "17000000000077");
		rec.setParameter("phone_cust", "010555");
		new DoService().execute(rec, new DoResponse());
		VResponse r = call("vo_id", "addCust", "do_id", "do_5001", "action", "batchInsert", "reqcnt", "1",
				"cust_id_0", "自动", "contact_0", "王", "phone1_0", "010555", "phone1", "010555", "contact", "王",
				"ifAssociateCustCall", "true");
		assertEquals(r.getmsg(), 0, r.getRCode());
		QueryRequestLocal q = new QueryRequestLocal("5000");
		q.setParameter("ser_no", "17000000000077");
		assertEquals(r.getData("cust_id_0_generated"), new QueryService().getOneRowValue(q).get2("cust_id"));
		assertTrue(r.getmsg(), r.getmsg().indexOf("1条呼叫流水记录") != -1);
	}
}
