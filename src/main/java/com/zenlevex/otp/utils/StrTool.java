/*
 * Null-tolerant string and object checks. The plain and NoTrim variants differ only in whether
 * surrounding whitespace counts.
 */
package com.zenlevex.otp.utils;

import java.util.List;

/**
 * 字符串、对象判空与比较
 */
public class StrTool {

	/** Not null and not blank. */
	public static boolean strNotNull(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** Not null and not empty, spaces count (PINs). */
	public static boolean strNoTrim(String str) {
		return str != null && str.length() > 0;
	}

	/** Null-safe, compares trimmed values. */
	public static boolean strEquals(String str1, String str2) {
		if (str1 == null || str2 == null) {
			// When either side is null, the two are equal only if both are null.
			return str1 == str2;
		}
		return str1.trim().equals(str2.trim());
	}

	/** Null-safe, compares the values as they are. */
	public static boolean strNoTrimEquals(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return str1 == str2;
		}
		return str1.equals(str2);
	}

	public static boolean objNotNull(Object obj) {
		return obj != null;
	}

	public static boolean listNotNull(List<?> list) {
		return list != null && !list.isEmpty();
	}

	/** The number in str, or 0 when it holds none. */
	public static int parseInt(String str) {
		try {
			// Surrounding spaces are allowed, so " 42 " gives 42. Null, "4x" and values outside
			// the int range all give 0, so the result cannot tell "0" from bad input.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
