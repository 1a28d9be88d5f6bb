package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query, insert and INI file by id over HTTP, through Dispatcher and /queryAck2,
 * /doAck2, /foAck2, read back as rows by MyHttpPost.
 */
public class QoTest {
	@BeforeClass
	public static void start() throws Exception {
		WebNode.start();
	}

	static CResponse post(String path, String... nv) throws Exception {
		CRequest cr = new CRequest();
		cr.setParameter("_secs_", SysPara.secs);
		cr.setParameter("repType", "xml");
		for (int i = 0; i < nv.length; i += 2)
			cr.setParameter(nv[i], nv[i + 1]);
		return new MyHttpPost().sendRequest(cr, WebNode.base + path);
	}

	static ArrayList rows(CResponse rp) {
		return (ArrayList) ((ArrayList) rp.getParameter("ArrayList")).get(0);
	}

	@Test
	public void queryById() throws Exception {
		CResponse rp = post("/queryAck", "query_id", "dm_oper", "id_oper", "1000");
		assertEquals(0, rp.getRCode());
		assertEquals("admin", ((MyHashMap) rows(rp).get(0)).get2("name_oper"));
		assertEquals(-1, post("/queryAck", "query_id", "nosuch").getRCode());
	}

	@Test
	public void insertById() throws Exception {
		assertEquals(0, post("/doAck", "do_id", "do_msg", "action", "Insert", "id_msg", "自动", "memo", "web").getRCode());
		ArrayList r = rows(post("/queryAck", "query_id", "qo_msg"));
		assertEquals("web", ((MyHashMap) r.get(r.size() - 1)).get2("memo"));
	}

	@Test
	public void iniFileById() throws Exception {
		assertEquals(0, post("/foAck", "fo_id", "config.ini", "action", "updateByIndexField", "_indexId_", "All", "ctype",
				"5").getRCode());
		ArrayList r = rows(post("/foAck", "fo_id", "config.ini", "action", "batchRead"));
		assertEquals("5", ((MyHashMap) r.get(0)).get2("ctype"));
		assertEquals("", ((MyHashMap) r.get(0)).get2("fo_id") + ((MyHashMap) r.get(0)).get2("repType"));
	}
}
