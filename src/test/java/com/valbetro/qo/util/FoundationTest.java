package com.valbetro.qo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class FoundationTest {

	@Test
	public void dateFormatsAreTheOnesCallersCompareAndParse() throws Exception {
		long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07").getTime();
		assertEquals("2026-03-04", DateHelper.formatDate(t));
		assertEquals("05:06:07", DateHelper.formatTime(t));
		assertTrue(DateHelper.formatDateLongestString(t).startsWith("20260304"));
		assertTrue(DateHelper.isValidDate(DateHelper.getCurDate()));
		assertTrue(DateHelper.isValidTime(DateHelper.getCurTime()));
		assertFalse(DateHelper.isValidDate("2026-02-30"));
		assertFalse(DateHelper.isValidTime("25:00:00"));
		assertTrue(DateHelper.isValidDate8("20260304"));
		assertFalse(DateHelper.isValidMonth2("13"));
		assertEquals("01:01:01", DateHelper.convertDuration(3661000));
	}

	@Test
	public void differencesRunFromSecondToFirst() throws Exception {
		assertEquals(2L * 24 * 3600 * 1000,
				DateHelper.getTimeDiffByLongestStr("2026-03-03" + "00:00:01", "2026-03-01" + "00:00:01"));
		assertEquals(31, DateHelper.dayDiff("2026-04-01", "2026-03-01"));
		assertEquals(-1, DateHelper.dayDiff("2026-03-31", "2026-04-01"));
		assertEquals("2026-03-01", DateHelper.addDays("2026-02-28", 1));
		assertTrue(DateHelper.checkTime("01:00:00", "02:00"));
		assertFalse(DateHelper.checkTime("02:00:01", "02:00"));
	}

	@Test
	public void splitOnEmptyAndSeparatorOnlyInput() {
		assertEquals(0, MySplit.splitComma("").length);
		assertEquals(0, MySplit.splitComma(null).length);
		assertEquals(0, MySplit.splitSColon(";;").length);
		assertArrayEquals(new String[] { "a", "b" }, MySplit.splitComma("a,,b,"));
		assertArrayEquals(new String[] { "k", "v" }, MySplit.splitBasic("kXYv", "XY"));
		assertArrayEquals(new String[] { "", "a", "" }, MySplit.splitBasicNull("|a|", '|'));
	}

	@Test
	public void get2AnswersEmptyForMissingKey() {
		MyHashMap map = new MyHashMap();
		map.put("n", Integer.valueOf(5));
		assertEquals("", map.get2("missing"));
		assertEquals("5", map.get2("n"));
	}
}
