package com.zenlevex.otp.alg.util;

/**
 * Luhn 校验位
 */
public class Luhn {

	/** The digit that, appended to digits, makes the whole pass the Luhn check. */
	public static int getCheckSum(String digits) {
		int sum = 0;
		boolean twice = true;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (twice) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			twice = !twice;
		}
		return (10 - sum % 10) % 10;
	}
}
