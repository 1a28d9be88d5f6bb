package com.valbetro.display.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisplayWebTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anaLogWritesTheMatchingLinesInGb2312() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "v.log").toPath(), ("a callinCust 呼入 1\n\nother\n"
				+ "b callinCust after stop rec\nc callinCust 2\n").getBytes(Charset.defaultCharset()));
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
		try {
			AnaLog.main(new String[] { "v.log", "callinCust" });
			AnaLog.main(new String[] { "v.log", "no such text" });
		} finally {
			System.setProperty("user.dir", userDir);
		}
		String out = new String(Files.readAllBytes(new File(dir, "v.log_callinCust.txt").toPath()), "GB2312");
		assertEquals("a callinCust 呼入 1\r\nb callinCust after stop rec\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n"
				+ "c callinCust 2\r\n", out);
		assertFalse(new File(dir, "v.log_nosuchtext.txt").exists());
	}

	@Test(expected = Exception.class)
	public void licenseCheckFailsWithoutALicence() throws Exception {
		LicenseCheck.init();
	}
}
