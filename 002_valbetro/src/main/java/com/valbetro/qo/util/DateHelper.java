package com.valbetro.qo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Dates and times as the program writes, compares and parses them. */
public class DateHelper {
	private static final long DAY = 24L * 3600 * 1000;

	private static String format(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	private static boolean matches(String pattern, String s) {
		if (s == null || s.length() != pattern.length())
			return false;
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			f.parse(s);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/** yyyy-MM-dd */
	public static String formatDate(long t) {
		return format("yyyy-MM-dd", t);
	}

	/** HH:mm:ss */
	public static String formatTime(long t) {
		return format("HH:mm:ss", t);
	}

	public static String getCurDate() {
		return formatDate(System.currentTimeMillis());
	}

	public static String getCurTime() {
		return formatTime(System.currentTimeMillis());
	}

	/** yyyyMMddHHmmss, for file names. */
	public static String formatDateLongestString(long t) {
		return format("yyyyMMddHHmmss", t);
	}

	/** yyyyMMddHHmmssSSS, for ids and file names. */
	public static String getCurDateLongestString() {
		return format("yyyyMMddHHmmssSSS", System.currentTimeMillis());
	}

	/** yyyy-MM-dd HH:mm:ss, for display. */
	public static String getCurDateLongestString2() {
		return format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}

	/** yyyyMMdd_HHmmss_SSS, for file names. */
	public static String getCurDateLongestString3() {
		return format("yyyyMMdd_HHmmss_SSS", System.currentTimeMillis());
	}

	/** The id time column: yyyyMMddHHmmssSSS. */
	public static String getIdTime(long t) {
		return format("yyyyMMddHHmmssSSS", t);
	}

	/** A length of time in milliseconds as HH:mm:ss. */
	public static String convertDuration(long millis) {
		long sec = Math.max(millis, 0) / 1000;
		return pad(sec / 3600) + ":" + pad(sec / 60 % 60) + ":" + pad(sec % 60);
	}

	private static String pad(long n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Milliseconds from the second time to the first, both yyyy-MM-ddHH:mm:ss, as dayDiff: from
	 * today to the expire date it counts the days past it (VSignOnController's getEDays).
	 */
	public static long getTimeDiffByLongestStr(String a, String b) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
		return f.parse(a).getTime() - f.parse(b).getTime();
	}

	/** Whole days from the second date to the first. */
	public static long dayDiff(Date a, Date b) {
		return Math.round((a.getTime() - b.getTime()) / (double) DAY);
	}

	/** Whole days from the second date to the first, both yyyy-MM-dd. */
	public static long dayDiff(String a, String b) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return dayDiff(f.parse(a), f.parse(b));
	}

	/** True while the time of day (HH:mm:ss) has not reached the time point (HH:mm or HH:mm:ss). */
	public static boolean checkTime(String time, String point) {
		return time.compareTo(point) < 0;
	}

	/** The yyyy-MM-dd date that lies the given number of days after date. */
	public static String addDays(String date, int days) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(f.parse(date));
		c.add(Calendar.DATE, days);
		return f.format(c.getTime());
	}

	public static boolean isValidDate(String s) {
		return matches("yyyy-MM-dd", s);
	}

	public static boolean isValidTime(String s) {
		return matches("HH:mm:ss", s);
	}

	/** yyyyMMdd */
	public static boolean isValidDate8(String s) {
		return matches("yyyyMMdd", s);
	}

	/** MM */
	public static boolean isValidMonth2(String s) {
		return matches("MM", s);
	}

	/** yyyyMM */
	public static boolean isValidMonth6(String s) {
		return matches("yyyyMM", s);
	}

	/** yyyy */
	public static boolean isValidYear4(String s) {
		return matches("yyyy", s);
	}
}
