package com.valbetro.qo.dbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QueryService and DoService with the shipped configs on a database made from the shipped schema. */
public class DbTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	DoService ds = new DoService();
	QueryService qs = new QueryService();

	@BeforeClass
	public static void freshDatabase() {
		SysPara.baseRealPath = "002_valbetro/src/main/webapp/";
		SysPara.baseRealParentPath = tmp.getRoot().getPath() + "/";
		SysPara.dbpath = "db/vr.mdb";
	}

	static DoRequestI msg(String action, String[] kv) {
		DoRequestI r = new DoRequestLocal("do_msg");
		r.setParameter("action", action);
		for (int i = 0; i < kv.length; i += 2)
			r.setParameter(kv[i], kv[i + 1]);
		return r;
	}

	static ArrayList rows(QueryService qs, QueryRequestI q) throws Exception {
		return (ArrayList) qs.getMultipleRows(q).get(0);
	}

	@Test
	public void dbBackupZipsTheDatabaseFile() throws Exception {
		String parent = SysPara.baseRealParentPath;
		SysPara.baseRealParentPath = new java.io.File("target").getAbsolutePath() + "/";
		new com.valbetro.util.DriveInfo(); // loads the Windows-helper stand-in from target/runenv
		SysPara.baseRealParentPath = parent;
		QueryRequestI q = new QueryRequestLocal("s_app");
		qs.getOneRowValue(q);
		SysPara.dbType = "access";
		SysPara.dbBackupPath = parent + "bak";
		SysPara.dbBackupTime = "00:00:00";
		java.lang.reflect.Method run = com.valbetro.voice.server.DbBackupThread.class.getDeclaredMethod("runBackup");
		run.setAccessible(true);
		run.invoke(new com.valbetro.voice.server.DbBackupThread());
		run.invoke(new com.valbetro.voice.server.DbBackupThread()); // the next check finds today's backup
		java.io.File[] zips = new java.io.File(SysPara.dbBackupPath).listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().startsWith("vr_bak_"));
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zips[0]);
		java.util.zip.ZipEntry e = (java.util.zip.ZipEntry) zip.entries().nextElement();
		assertTrue(e.getName().endsWith("vr.mdb"));
		assertEquals(new java.io.File(parent + SysPara.dbpath).length(), e.getSize());
		zip.close();
	}

	@Test
	public void everyShippedQueryRuns() throws Exception {
		org.w3c.dom.NodeList qs2 = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.File(SysPara.baseRealPath + "WEB-INF/query_config.xml")).getElementsByTagName("query");
		for (int i = 0; i < qs2.getLength(); i++) {
			QueryRequestI q = new QueryRequestLocal(((org.w3c.dom.Element) qs2.item(i)).getAttribute("query_id"));
			q.setParameter("_statement_", "select * from s_app");
			q.setParameter("name_location2", "%");
			rows(qs, q);
		}
		QueryRequestI q = new QueryRequestLocal("dm_oper");
		q.setParameter("id_valid", "0");
		assertEquals("root", ((MyHashMap) rows(qs, q).get(0)).get2("name_area"));
		ArrayList al = new com.valbetro.qo.web.QueryController().query(q);
		assertEquals("1000", ((MyHashMap) ((ArrayList) al.get(0)).get(0)).get2("id_oper"));
	}

	@Test
	public void insertThenQueryById() throws Exception {
		DoResponse resp = new DoResponse();
		assertEquals(1, ds.execute(msg("Insert", new String[] { "id_msg", "自动", "id_msg_type", "1",
				"id_msg_inout", "1", "id_msg_state", "0", "sender", "13800000001", "memo", "hello",
				"date_submit", "2026-01-02", "time_submit", "10:00:00" }), resp));
		String id = resp.getParameter("id_msg_generated");
		QueryRequestI q = new QueryRequestLocal("qo_msg");
		q.setParameter("id_msg", id);
		assertEquals("hello", qs.getOneRowValue(q).get2("memo"));
		q = new QueryRequestLocal("query_msg_cnt");
		q.setParameter("sender", "13800000001");
		q.setParameter("date_submit", "2026-01-02");
		q.setParameter("time_submit", "10:00:00");
		assertEquals("1", qs.getOneFieldValue(q, "cnt"));
		q.setParameter("time_submit", "10:00:01");
		assertEquals("0", qs.getOneFieldValue(q, "cnt"));
	}

	@Test
	public void updateByIndexFieldAndGroupedConditions() throws Exception {
		DoResponse resp = new DoResponse();
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			ds.execute(msg("Insert", new String[] { "id_msg", "自动", "id_msg_type", "4", "id_msg_inout",
					"0", "id_msg_state", "0", "memo", "m" + i }), resp);
			ids[i] = resp.getParameter("id_msg_generated");
		}
		assertEquals(2, ds.execute(msg("updateByIndexField", new String[] { "indexId", ids[0] + "," + ids[1] + ",",
				"id_msg", ids[0], "id_msg_state", "2", "fail_cnt", "1" }), resp));
		assertEquals(1, ds.execute(msg("updateByIndexField", new String[] { "indexId", ids[1],
				"id_msg_state", "3" }), resp));
		QueryRequestI q = new QueryRequestLocal("qo_msg");
		q.setParameter("id_msg_type", "4");
		q.setParameter("id_msg_state_submit", "0");
		q.setParameter("id_msg_state_waitresend", "2");
		ArrayList al = rows(qs, q);
		assertEquals(1, al.size());
		assertEquals("1", ((MyHashMap) al.get(0)).get2("fail_cnt"));
		assertEquals(ids[0], ((MyHashMap) al.get(0)).get2("id_msg"));
	}

	@Test
	public void additionalConditionAndStatementRunAsGiven() throws Exception {
		DoResponse resp = new DoResponse();
		ds.execute(msg("Insert", new String[] { "id_msg", "自动", "id_msg_type", "2", "id_msg_inout", "0",
				"id_msg_state", "0", "if_bcc", "0", "date_schedule", "2000-01-01", "time_schedule", "00:00:00" }), resp);
		ds.execute(msg("Insert", new String[] { "id_msg", "自动", "id_msg_type", "2", "id_msg_inout", "0",
				"id_msg_state", "0", "if_bcc", "0", "msg", "sent", "date_schedule", "2000-01-01" }), resp);
		QueryRequestI q = new QueryRequestLocal("qo_msg");
		q.setParameter("id_msg_type", "2");
		q.setParameter("_additional_con_", "(id_msg_state=2 or  id_msg_state=0 and (len(msg)=0 or isnull( msg)  ) ) and if_bcc <> 1 and (date_schedule= '2000-01-01' and time_schedule <  '12:00:00' or date_schedule < '2000-01-01')");
		assertEquals(1, rows(qs, q).size());

		DoRequestI sql = new DoRequestLocal("do_fastsql_mobile");
		sql.setParameter("action", "fastSQL");
		sql.setParameter("_statement_", "insert into shortphone (id_type, id_oper, shortnum, phone) values (0, '1000', '801', '13900000000')");
		assertEquals(1, ds.execute(sql, resp));
		q = new QueryRequestLocal("qo_fastsql");
		q.setParameter("_statement_", "select * from shortphone  where id_type=0");
		assertEquals("13900000000", ((MyHashMap) rows(qs, q).get(0)).get2("phone"));
	}

	@Test
	public void batchUpdateCountsRowsAndAFailureLeavesThePoolUsable() throws Exception {
		DoRequestI assoc = new DoRequestLocal("associateCustCall");
		assoc.setParameter("action", "batchUpdate");
		assoc.setParameter("cust_id", "7");
		assoc.setParameter("phone_cust", "010123");
		try {
			ds.execute(assoc, new DoResponse());
			fail();
		} catch (Exception e) {
			assertTrue(e.toString().indexOf("No rows are updated!") != -1);
		}
		DoRequestI rec = new DoRequestLocal("do_5000");
		rec.setParameter("action", "Insert");
		rec.setParameter("ser_no", "17000000000005");
		rec.setParameter("phone_cust", "010123");
		rec.setParameter("s1_16", "17000000000005");
		DoResponse resp = new DoResponse();
		ds.execute(rec, resp);
		assertEquals("17000000000005", resp.getParameter("ser_no"));
		assertEquals(1, ds.execute(assoc, new DoResponse()));
		QueryRequestI q = new QueryRequestLocal("5000");
		q.setParameter("s1_16", "17000000000005");
		assertEquals("7", qs.getOneRowValue(q).get2("cust_id"));

		q = new QueryRequestLocal("qo_fastsql");
		q.setParameter("_statement_", "select * from nosuchtable");
		try {
			qs.getMultipleRows(q);
			fail();
		} catch (Exception e) {
		}
		q = new QueryRequestLocal("5000");
		q.setParameter("s1_16", "none");
		assertNull(qs.getOneRowValue(q));
	}
}
