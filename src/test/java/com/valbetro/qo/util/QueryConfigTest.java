package com.valbetro.qo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valbetro.b.b.web.AP;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class QueryConfigTest {

	@After
	public void reset() {
		SysPara.baseRealPath = null;
		SysPara.baseRealParentPath = null;
	}

	@Test
	public void appConfigValuesReachSysParaAndSaveBack() throws Exception {
		new AP("002_valbetro/src/main/webapp/");
		AP.reloadLocal();
		assertEquals("002_valbetro/src/main/", SysPara.baseRealParentPath);
		assertEquals("access", SysPara.dbType);
		assertEquals(60, AP.billRule);
		assertEquals(7625, SysPara.v2Port);
		assertEquals("localhost", SysPara.v2IP);
		assertEquals(500, SysPara.maxRows);
		assertNull(SysPara.qc.getValue("noSuchKey"));

		// a copy in a temp folder: setValue and saveToFile write the file the next load reads
		File dir = Files.createTempDirectory("qc").toFile();
		new File(dir, "WEB-INF").mkdir();
		Files.copy(new File("002_valbetro/src/main/webapp/WEB-INF/app_config.xml").toPath(),
				new File(dir, "WEB-INF/app_config.xml").toPath());
		SysPara.baseRealPath = dir.getPath() + "/";
		SysPara.reloadLocal();
		SysPara.setValue("v2url", "http://localhost:7001/v/vack");
		SysPara.saveToFile();
		SysPara.reloadLocal();
		assertEquals(7001, SysPara.v2Port);
		assertEquals("http://localhost:7001/v/vack", new QueryConfig("v_apppara", "app", "app_id",
				ConstantUtil.getSysConfigURL()).getValue("v2url"));
		try {
			new QueryConfig("v_missing", "app", "app_id", ConstantUtil.getSysConfigURL());
			fail();
		} catch (QueryConfigException e) {
		}
	}
}
