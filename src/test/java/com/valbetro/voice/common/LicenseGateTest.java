package com.valbetro.voice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.v.web.VP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/** The gates behind the licence check, on licence state set here, and the work-time settings. */
public class LicenseGateTest {

	@After
	public void noLicence() {
		LicenseInfo.hasPro = LicenseInfo.hasCall = false;
		LicenseInfo.expireDate = null;
		LicenseInfo.firstSn2 = "";
		DefaultCallFlow.setAccountMap(new HashMap());
		VP.workTimeAL = VP.recordTimeAL = null;
		VP.otherNotWorkdateHP = null;
	}

	@Test
	public void gatesFollowTheLicenceAndRefuseWithoutIt() throws Exception {
		assertFalse(LicenseInfo.isValid() || LicenseInfo.hasAnyCallType() || DefaultCallFlow.hasFeature("ar"));
		assertFalse(DefaultCallFlow.checkMainCards(new HashMap()));
		assertEquals(0, DefaultCallFlow.getPhoneMaskLevel());

		LicenseInfo.hasPro = LicenseInfo.hasCall = true;
		LicenseInfo.expireDate = DateHelper.addDays(DateHelper.getCurDate(), 30);
		HashMap accounts = new HashMap();
		accounts.put("ar", "ar");
		DefaultCallFlow.setAccountMap(accounts);
		assertTrue(LicenseInfo.isValid() && LicenseInfo.hasAnyCallType() && DefaultCallFlow.hasFeature("ar"));
		assertFalse(DefaultCallFlow.hasFeature("ab") || DefaultCallFlow.isSoftCard() || DefaultCallFlow.isLimitedMode());
		assertEquals(0, DefaultCallFlow.getPhoneMaskLevel());

		// the main card is the licence's first SN2 serial, found by its last two characters
		LicenseInfo.firstSn2 = "12345";
		DefaultCallFlow.setMainSerial("12345");
		HashMap cards = new HashMap();
		cards.put("45", "45");
		assertTrue(DefaultCallFlow.checkMainCards(cards));
		DefaultCallFlow.setMainSerial("99945");
		assertFalse(DefaultCallFlow.checkMainCards(cards));

		// expired 16 days ago: numbers are masked in the records and in pops
		LicenseInfo.expireDate = DateHelper.addDays(DateHelper.getCurDate(), -16);
		assertEquals(16, DefaultCallFlow.getPhoneMaskLevel());
	}

	@Test
	public void workTimeInsideOutsideAndOnAHoliday() throws Exception {
		VP.workdateStart = 1;
		VP.workdateEnd = 5;
		VP.workTimeAL = new ArrayList();
		VP.workTimeAL.add(new CodeName("08:30", "12:00"));
		VP.workTimeAL.add(new CodeName("13:00", "17:30"));
		VP.recordTimeAL = new ArrayList();
		VP.recordTimeAL.add(new CodeName("00:00", "24:00"));
		VP.otherNotWorkdateHP = new HashMap();
		VP.otherNotWorkdateHP.put("2026-03-04", null);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertTrue(WorkTimeChecker.isWorkTime(f.parse("2026-03-02 08:30").getTime())); // Monday
		assertFalse(WorkTimeChecker.isWorkTime(f.parse("2026-03-02 12:30").getTime()));
		assertFalse(WorkTimeChecker.isWorkTime(f.parse("2026-03-02 17:30").getTime()));
		assertFalse(WorkTimeChecker.isWorkTime(f.parse("2026-03-07 10:00").getTime())); // Saturday
		assertFalse(WorkTimeChecker.isWorkTime(f.parse("2026-03-04 10:00").getTime())); // holiday
		assertTrue(WorkTimeChecker.isRecordTime(f.parse("2026-03-07 23:59").getTime()));
	}
}
