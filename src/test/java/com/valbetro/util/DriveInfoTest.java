package com.valbetro.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.valbetro.qo.util.SysPara;

/** The Windows-helper stand-in as DriveInfo (the drive watchdogs) and ResService (host report) use it. */
public class DriveInfoTest {

	@Test
	public void listsThisMachinesDrivesWithTheirFreeSpace() {
		File target = new File("target").getAbsoluteFile();
		SysPara.baseRealParentPath = target.getPath() + File.separator;
		DriveInfo info = new DriveInfo();
		assertFalse(info.getDriveInfo().isEmpty());

		OneDrive drive = info.getOneDriveInfo(target.getPath());
		assertNotNull(drive);
		assertTrue(target.getPath().startsWith(drive.drive));
		assertEquals(target.getUsableSpace() >> 20, drive.freeSize, 64);
		assertTrue(info.checkIfWritable(target.getPath()));
		assertTrue(info.checkFreeSpace(target.getPath(), 0));
		assertFalse(info.checkFreeSpace(target.getPath(), drive.totalSize));
		assertNull(info.getOneDriveInfo("relative"));

		// asked every minute, the list is still read anew once two minutes have passed
		DriveInfo.lastRefresh -= 100 * 1000;
		Object list = info.getDriveInfo();
		DriveInfo.lastRefresh -= 60 * 1000;
		assertNotSame(list, info.getDriveInfo());
	}

	@Test
	public void resServiceReportsThisHostsMemory() throws Exception {
		SysPara.baseRealParentPath = new File("target").getAbsolutePath() + File.separator;
		CRequest request = new CRequest();
		request.setParameter("request_type", "getMemCPU");
		CResponse response = new ResService(request).execute();
		long total = Long.parseLong((String) response.getParameter("totalMemory"));
		assertTrue(total > 0);
		assertTrue(Long.parseLong((String) response.getParameter("usedMemory")) <= total);
	}
}
