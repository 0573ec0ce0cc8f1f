/*
 * Builds random strings by drawing each character uniformly from the first radix entries of one
 * shared table; getNumberRand uses radix 10, so its output holds only the digits 0 to 9.
 */
package com.zenlevex.otp.alg.util;

import java.util.Random;

public class OTPRand {

	private static int num_size = 10;

	private static int hex_size = 16;

	private static int alphanum_size = 62;

	static private String alphanum_table = "0123456789"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz";

	/**
	 * 功能产生指定基数指定长度的随机串
	 * 
	 * @param radix
	 *            基数
	 * @param len
	 *            长度
	 * @return 随机串
	 */
	private static String getRand(int radix, int len) {
		StringBuffer randstring = new StringBuffer(len);
		Random rand = new Random();
		for (int i = 0; i < len; i++) {
			// nextInt(radix) yields 0 to radix-1, so radix must not exceed the table's 62
			// characters.
			randstring.append(alphanum_table.charAt(rand.nextInt(radix)));
		}
		return randstring.toString();
	}

	/**
	 * 根据指定长度产生随机数
	 * 
	 * @param len
	 *            指定长度
	 * @return 随机数串
	 */
	public static String getNumberRand(int len) {
		return getRand(num_size, len);
	}

}
