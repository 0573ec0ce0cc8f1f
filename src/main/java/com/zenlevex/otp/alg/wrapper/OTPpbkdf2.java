/*
 * Derives a key of derivedKeyLength bytes from a password and salt by configuring PBKDF2Engine for
 * HMacSHA1 with the caller's iteration count; each call builds its own parameters and engine.
 */
package com.zenlevex.otp.alg.wrapper;

import com.zenlevex.otp.alg.base.pbkdf2.PBKDF2Engine;
import com.zenlevex.otp.alg.base.pbkdf2.PBKDF2Parameters;

public class OTPpbkdf2 {
	/**
	 * aes密钥derive,derivedKeyLength指定长度
	 * 
	 * @param password
	 *            口令
	 * @param salt
	 *            盐值
	 * @param iterationCount
	 *            迭代次数
	 * @param derivedKeyLength
	 *            导出密钥长度
	 * @return 导出的密钥
	 */
	public static byte[] getKey(byte[] password, byte[] salt,
			int iterationCount, int derivedKeyLength) {
		PBKDF2Parameters p = new PBKDF2Parameters("HMacSHA1", null, salt,
				iterationCount);

		PBKDF2Engine engine = new PBKDF2Engine(p);

		return engine.deriveKey(password, derivedKeyLength);
	}
}
