package com.valbetro.voice.common;

import static org.junit.Assert.assertEquals;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.util.Crypt;

import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Number to location on m6, m7 and code_city rows of a fresh database. */
public class MobileLocatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void insert(String doId, String code, String location) throws Exception {
		DoRequestI r = new DoRequestLocal(doId);
		r.setParameter("action", "Insert");
		r.setParameter("codes", Crypt.encrypt(Crypt.getKey(), code));
		r.setParameter("id_location", location);
		new DoService().execute(r, new DoResponse());
	}

	@Test
	public void locationOfMobileAndFixedNumbers() throws Exception {
		SysPara.baseRealPath = "002_valbetro/src/main/webapp/";
		SysPara.baseRealParentPath = tmp.getRoot().getPath() + "/";
		SysPara.dbpath = "db/vr.mdb";
		MobileLocator.loadCaches(); // the rows a new database holds
		assertEquals("310100", MobileLocator.getLocation("025", "13916001234"));
		insert("do_m6", "135100", "320100");
		insert("do_m7", "1391234", "110100");
		g one = f.a("db");
		PreparedStatement ps = one.a.prepareStatement(
				"insert into code_city (id_phonecode, id_location, name_location2, name_location3) values (?,?,?,?)");
		String[][] rows = { { "025", "320100", "南京", "江苏" }, { "010", "110100", "北京", "北京" } };
		for (int i = 0; i < rows.length; i++) {
			for (int k = 0; k < 4; k++)
				ps.setString(k + 1, rows[i][k]);
			ps.executeUpdate();
		}
		ps.close();
		f.if__2(one);

		MobileLocator.loadCaches();
		assertEquals("320100", MobileLocator.getLocation("025", "13510012345"));
		assertEquals("110100", MobileLocator.getLocation("025", "013912345678"));
		assertEquals("100100", MobileLocator.getLocation("025", "13700000000"));
		assertEquals("110100", MobileLocator.getLocation("025", "01088886666"));
		assertEquals("320100", MobileLocator.getLocation("025", "88886666"));
		assertEquals("江苏 南京", MobileLocator.getLocationName("010", "13510012345"));
	}
}
