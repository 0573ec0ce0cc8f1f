/*
 * Static date helpers built on the default time zone and the "yyyy-MM-dd HH:mm:ss" and
 * "yyyy-MM-dd" patterns. Each call creates its own SimpleDateFormat, so no formatter is shared
 * between threads. Parse failures are handled differently per method: parseDate returns null,
 * getBeforeAfterDate throws a RuntimeException and getTwoDateDay returns 0. tknIsWillExpire builds
 * on getBeforeAfterDate.
 */
package com.zenlevex.otp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTool {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public static String getTimeZoneName() {
		final String tzName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.CHINA);
		// A name of eight or more characters with no colon has its last five characters
		// reformatted, e.g. "GMT+0800" gives "+0800", then "+08:00", then "GMT+08:00"; a name
		// already containing a colon is returned unchanged.
		if (tzName.length() >= 8 && tzName.indexOf(":") == -1) {
			return "GMT"+stringInsert(tzName.substring(tzName.length() - 5, tzName
					.length()), ":", 3);
		} else {
			return tzName;
		}
	}

	/**
	 * loc must lie between 0 and the string length, otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String stringInsert(String original, String sign, int loc) {
		return original.substring(0, loc) + sign
				+ original.substring(loc, original.length());
	}

	public static Date parseDate(String dateString) {
		return parseDate(dateString, FORMAT);
	}

	public static Date parseDate(String dateString, String format) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static long dateToLong(Date date) {
		// A null date makes getTime throw, which is caught and turned into 0.
		try {
			return date.getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String dateToStr(long dateByte, boolean isSecond) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);
		if (isSecond) {
			// Seconds are turned into milliseconds before formatting.
			dateByte = dateByte * 1000;
		}
		String dateStr = "";
		try {
			String date = simpleDateFormat.format(new Date(dateByte));
			// Cutting at the last space keeps only the yyyy-MM-dd part of the formatted value.
			dateStr = date.substring(0, date.lastIndexOf(" "));
		} catch (Exception e) {
			return "";
		}
		return dateStr;
	}

	public static String dateLongToStr(long dateByte) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);
		String dateStr = "";
		try {
			dateStr = simpleDateFormat.format(new Date(dateByte));
		} catch (Exception e) {
			return "";
		}
		return dateStr;
	}

	public static int getSysTimeSecond() {
		Calendar calendar = Calendar.getInstance();
		// Returns the seconds field of the current minute, 0 to 59, not seconds since the epoch.
		return calendar.get(Calendar.SECOND);
	}
 
	/**
	 * 获取指定日期的前（负数）或者后（整数）days天后的日期
	 * 
	 * @param specifiedDay
	 * @param days
	 * @return
	 */
	public static String getBeforeAfterDate(String specifiedDay, int days) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		java.sql.Date date = null;
		try {
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over.
			sdf.setLenient(false);
			date = new java.sql.Date(sdf.parse(specifiedDay).getTime());
		} catch (ParseException e) {
			throw new RuntimeException("\ufffd\ufffd\ufffd\ufffd\u05ea\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}

		Calendar c = new GregorianCalendar();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Adding to the day of month and calling set relies on the calendar rolling over, e.g. day
		// 30 plus 5 in a 31-day month becomes day 4 of the next month; negative days move
		// backwards the same way.
		day = day + days;
		c.set(year, month, day);

		return new java.sql.Date(c.getTimeInMillis()).toString();
	}

	/**
	 * 判断Token是否即将过期,当前时间+30天&gt;token过期时间,即将过期返回true,否则返回false
	 * 
	 * @param cur_date
	 * @param tknexpdate
	 * @return boolean
	 */
	public static boolean tknIsWillExpire(String cur_date, String tknexpdate) {
		// valueOf needs yyyy-[m]m-[d]d text and throws IllegalArgumentException otherwise.
		java.sql.Date adddate = java.sql.Date.valueOf(getBeforeAfterDate(
				cur_date, 30));
		java.sql.Date enddate = java.sql.Date.valueOf(tknexpdate);

		// after is strict, so a shifted date equal to the expiry date returns false.
		return adddate.after(enddate);
	}

	public static long getTwoDateDay(String startDate, String endDate) {
		long retdate = 0;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date1 = simpleDateFormat.parse(endDate);
			Date date2 = simpleDateFormat.parse(startDate);
			// Integer division drops any partial day.
			retdate = (date1.getTime() - date2.getTime()) / (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			return retdate;
		}
		// The +1 counts both ends, so equal start and end dates give 1; the parse-failure path
		// returns 0 without it.
		return retdate + 1;
	}

}
