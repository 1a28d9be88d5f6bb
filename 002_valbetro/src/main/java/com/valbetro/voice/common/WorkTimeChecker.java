package com.valbetro.voice.common;

import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Working and recording time from the VP settings: working days workdateStart..workdateEnd (0 is
 * Sunday), the holidays otherNotWorkdate (yyyy-MM-dd), and the periods workTime and recordTime
 * ("08:30,12:00;13:00,17:30", start included, end excluded).
 */
public class WorkTimeChecker {

	public static boolean isWorkTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (day < VP.workdateStart || day > VP.workdateEnd)
			return false;
		if (VP.otherNotWorkdateHP != null && VP.otherNotWorkdateHP.containsKey(DateHelper.formatDate(millis)))
			return false;
		return inPeriods(VP.workTimeAL, millis);
	}

	public static boolean isRecordTime(long millis) {
		return inPeriods(VP.recordTimeAL, millis);
	}

	static boolean inPeriods(ArrayList periods, long millis) {
		if (periods == null)
			return false;
		String time = DateHelper.formatTime(millis);
		for (int i = 0; i < periods.size(); i++) {
			CodeName period = (CodeName) periods.get(i);
			if (!DateHelper.checkTime(time, period.getCode().trim()) && DateHelper.checkTime(time, period.getName().trim()))
				return true;
		}
		return false;
	}
}
