package com.zenlevex.otp.service.pinanswer;

/**
 * Encryption and decryption take the same pin and seed, because the key is derived from both.
 */
public interface IPinAnswerService {

	/**
	 * 加密safepin和安全问题答案
	 * @param pin
	 * @param seed
	 * @param plain
	 * @return
	 */
	public String encryptSafePwd(String pin, String seed, String plain);
	
	/**
	 * 解密safepin和安全问题答案
	 * @param pin
	 * @param seed
	 * @param cipher
	 * @return
	 */
	public String decryptSafePwd(String pin, String seed, String cipher);
	
	/**
	 * 生成safepin的SHA1值
	 * @param pin
	 * @param seed
	 * @return
	 */
	public String safePwdSha1(String pin, String seed);
	
}
