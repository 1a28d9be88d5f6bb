package com.valbetro.v.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.SysPara;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class LicenceLoadTest {

	@After
	public void reset() {
		SysPara.baseRealPath = null;
		SysPara.baseRealParentPath = null;
	}

	@Test
	public void startWithoutSnStopsWithTheCodesOwnError() throws Exception {
		// the shipped settings and runenv, as the web node's start reads them; no SN.txt ships
		new AP("002_valbetro/src/main/webapp/");
		AP.reloadLocal();
		assertEquals(false, new File(SysPara.baseRealParentPath + "runenv/SN.txt").exists());
		try {
			VersionManager.init();
			fail();
		} catch (Exception e) {
			assertEquals(AP.lang == 0 ? "序列号为空" : "sn is null", e.getMessage());
		}
	}
}
