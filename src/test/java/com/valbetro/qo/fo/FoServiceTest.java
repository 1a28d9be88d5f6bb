package com.valbetro.qo.fo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbetro.qo.util.MyHashMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class FoServiceTest {

	ArrayList read(File f) throws Exception {
		FoRequestI req = new FoRequestLocal("buildTXT");
		req.setParameter("action", "batchRead");
		req.setParameter("_filename_", f.getPath());
		FoResponseI rsp = new FoResponse();
		new FoService().execute(req, rsp);
		return (ArrayList) ((ArrayList) rsp.getParameter("ArrayList")).get(0);
	}

	void update(File f, String action, String segment, String[] kv) throws Exception {
		FoRequestI req = new FoRequestLocal("f_shConfig");
		req.setParameter("action", action);
		req.setParameter("_filename_", f.getPath());
		req.setParameter("_indexId_", segment);
		for (int i = 0; i < kv.length; i += 2)
			req.setParameter(kv[i], kv[i + 1]);
		new FoService().execute(req, new FoResponse());
	}

	@Test
	public void iniSegmentsReadAndUpdateInPlace() throws Exception {
		File f = File.createTempFile("fotest", ".txt");
		Files.write(f.toPath(), "; build\n[BUILD]\nBuildVersion=1.0\nEPDate=\n[Table]\nAppCh[0]=0,0\nAppCh[1]=0,1\n".getBytes("UTF-8"));
		assertEquals("1.0", ((MyHashMap) read(f).get(0)).get2("BuildVersion"));

		// as LicenseInfo.updateEpDate: one field written, the others kept
		update(f, "updateSegmentByIndex", "BUILD", new String[] { "BUILD", "", "EPDate", "2026-01-01" });
		// as CtiStarter.addChConf: "_null_" drops the segment's other fields
		update(f, "updateSegmentByIndex", "Table", new String[] { "Table", "_null_", "AppCh[5]", "1,0" });
		update(f, "updateSegmentByIndex", "New", new String[] { "TotalAppCh", "6" });
		ArrayList rows = read(f);
		MyHashMap build = (MyHashMap) rows.get(0), table = (MyHashMap) rows.get(1);
		assertEquals("2026-01-01", build.get2("EPDate"));
		assertEquals("1.0", build.get2("BuildVersion"));
		assertEquals("1,0", table.get2("AppCh[5]"));
		assertNull(table.get("AppCh[0]"));
		assertEquals("6", ((MyHashMap) rows.get(2)).get2("TotalAppCh"));

		update(f, "clearAllFieldsInSegmentByIndexService", "BUILD", new String[0]);
		assertEquals(1, ((MyHashMap) read(f).get(0)).size());
		f.delete();
		assertEquals(0, read(f).size());
	}
}
