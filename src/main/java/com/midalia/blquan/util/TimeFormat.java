/*
 * Turns an epoch-millisecond time into a chat-style label: "今天", "昨天" or "前天" plus HH:mm for the
 * last three local days, otherwise MM-dd HH:mm.
 */
package com.midalia.blquan.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {
	public static String formatTime(long time) {
		Date date = null;
		try {
			date = new Date(time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar theDay = Calendar.getInstance();
		theDay.setTime(date);
		theDay.set(Calendar.HOUR_OF_DAY, date.getHours());
		theDay.set(Calendar.MINUTE, date.getMinutes());
		theDay.set(Calendar.SECOND, date.getSeconds());

		// The three boundaries are the local midnights of today, yesterday and the day before.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);

		Calendar yesterday = Calendar.getInstance();
		// Calendar is lenient by default, so day 0 on the 1st rolls back to the last day of the
		// previous month.
		yesterday.set(Calendar.DAY_OF_MONTH, yesterday.get(Calendar.DAY_OF_MONTH) - 1);
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.set(Calendar.MINUTE, 0);
		yesterday.set(Calendar.SECOND, 0);

		Calendar beforeDay = Calendar.getInstance();
		beforeDay.set(Calendar.DAY_OF_MONTH, beforeDay.get(Calendar.DAY_OF_MONTH) - 2);
		beforeDay.set(Calendar.HOUR_OF_DAY, 0);
		beforeDay.set(Calendar.MINUTE, 0);
		beforeDay.set(Calendar.SECOND, 0);

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String returnTimeString;
		// E.g. 09:30 yesterday is before today's midnight and after yesterday's, giving "昨天
		// 09:30".
		if (theDay.after(today)) {
			returnTimeString = "今天 " + dateFormat.format(date);
		} else if (theDay.before(today) && theDay.after(yesterday)) {
			returnTimeString = "昨天 " + dateFormat.format(date);
		} else if (theDay.before(yesterday) && theDay.after(beforeDay)) {
			returnTimeString = "前天 " + dateFormat.format(date);
		} else {
			dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
			returnTimeString = "" + dateFormat.format(date);
		}
		return returnTimeString;
	}
}
