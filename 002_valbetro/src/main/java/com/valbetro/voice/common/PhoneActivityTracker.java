package com.valbetro.voice.common;

import com.valbetro.v.web.VP;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Remembers which operators served each phone number: the last one (the preferred operator for
 * the next call) and how often each did. At most VP.maxPhoneMemory numbers are kept; the number
 * unused longest is dropped first.
 */
public class PhoneActivityTracker {
	static Logger log = Logger.getLogger(PhoneActivityTracker.class.getName());
	static LinkedHashMap records = new LinkedHashMap(16, 0.75f, true);

	static class Record {
		String lastOper;
		long lastTime;
		HashMap counts = new HashMap();
	}

	public static synchronized void initRecords() {
		records = new LinkedHashMap(16, 0.75f, true);
		log.debug("phone memory cleared, max=" + VP.maxPhoneMemory);
	}

	public static synchronized void recordEvent(String phone, String oper, long time) {
		if (phone == null || oper == null || phone.trim().length() == 0 || oper.trim().length() == 0)
			return;
		Record r = (Record) records.get(phone);
		if (r == null) {
			r = new Record();
			records.put(phone, r);
		}
		r.lastOper = oper;
		r.lastTime = time;
		Integer n = (Integer) r.counts.get(oper);
		r.counts.put(oper, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		Iterator it = records.keySet().iterator();
		while (records.size() > VP.maxPhoneMemory && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	/**
	 * The operator who served the number last, or null.
	 */
	public static synchronized String getPreferredOper(String phone) {
		Record r = (Record) records.get(phone);
		return r == null ? null : r.lastOper;
	}

	public static synchronized int getPhoneCount(String oper, String phone) {
		Record r = (Record) records.get(phone);
		Integer n = r == null ? null : (Integer) r.counts.get(oper);
		return n == null ? 0 : n.intValue();
	}
}
