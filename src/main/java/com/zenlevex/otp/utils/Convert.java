/*
 * Small conversions: hex digits to decimal digits, and a strict check of a date-time string.
 */
package com.zenlevex.otp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Convert {

	/** Each hex digit becomes one decimal digit, its value modulo 10. */
	public static String transToNum(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			// For "1F", 1 stays 1 and 15 % 10 gives 5, so the result is "15".
			sb.append(Character.digit(hex.charAt(i), 16) % 10);
		}
		return sb.toString();
	}

	/** True for a real date and time written yyyy-MM-dd HH:mm:ss. */
	public static boolean isDateTime(String str) {
		if (str == null || !str.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Non-lenient parsing rejects values the regex lets through, such as a month of 13 or an
		// hour of 25.
		format.setLenient(false);
		try {
			format.parse(str);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
