package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.Licensed;
import com.valbetro.voice.server.VWebServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests posted to /vack as the CTI node posts them, through Dispatcher, VAck2,
 * DisplayHandler, VController and BizExecuter, read back by the callers' own MyHttpPost (BSerW:
 * MsgServerTest's IVR test posts sendIVR). The web node's start behind the licence check.
 */
public class VWebTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
	}

	static CRequest req(String voId, String vtype) {
		CRequest cr = new CRequest();
		cr.setParameter("vo_id", voId);
		cr.setParameter("vtype", vtype);
		cr.setParameter("_secs_", SysPara.secs);
		return cr;
	}

	@Test
	public void commonXmlGoesToTheCtiNodeAsAConfig() throws Exception {
		CRequest cr = req("getCommonXML", "");
		cr.setParameter("repType", "");
		cr.setParameter("xmlfile", "app_config.xml");
		CResponse rp = new MyHttpPost().sendRequest_XML_V3(cr, WebNode.base + "/vack");
		assertEquals(0, rp.getRCode());
		QueryConfig qc = new QueryConfig("v_apppara", "app", "app_id", ((QueryConfig) rp.getParameter("QueryConfig")).getDoc());
		assertEquals("access", qc.getValue("dbType"));
	}

	@Test
	public void operatorsGoToTheCtiNodeAsRows() throws Exception {
		CRequest cr = req("getDBOper", null);
		ArrayList rows = (ArrayList) ((ArrayList) new MyHttpPost().sendRequest(cr, WebNode.base + "/vack").getParameter(
				"ArrayList")).get(0);
		assertEquals("1000", ((MyHashMap) rows.get(0)).get2("id_oper"));
	}

	@Test
	public void webNodeStartsItsWorkersBehindTheLicenceAndStopsThem() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + "/";
		new DriveInfo(); // the Windows-helper stand-in, from target/runenv
		new AP(WebNode.context.getServletContext()); // as VWebListener builds it
		WebNode.start();
		Licensed.grant();
		VWebServer server = new VWebServer();
		String[] names = { "ComMsgThread", "IVRCallServerThread", "VDBServerThread" };
		try {
			assertEquals("启动成功", server.start());
			for (int i = 0; i < names.length; i++)
				assertTrue(names[i], ((Thread) VBeanManager.getServerByName(names[i])).isAlive());
			assertEquals("系统 已停止", server.stop());
			for (int i = 0; i < names.length; i++) {
				((Thread) VBeanManager.getServerByName(names[i])).join(5000);
				assertFalse(names[i], ((Thread) VBeanManager.getServerByName(names[i])).isAlive());
			}
		} finally {
			Licensed.none();
			for (int i = 0; i < names.length; i++)
				VBeanManager.addServerByName(names[i], null);
		}
	}

	@Test
	public void anUnknownVtypeEndsOnTheErrorPage() throws Exception {
		WebNode.Reply r = WebNode.post("/vack", "vo_id", "getCommonXML", "vtype", "nosuch", "_secs_", SysPara.secs);
		assertTrue(r.body, r.body.indexOf("v config type error") != -1);
	}
}
