package com.zenlevex.otp.service.pinanswer.impl;

import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.service.pinanswer.IPinAnswerService;
import com.zenlevex.otp.service.pinanswer.util.PinAnswerUtil;

/**
 * 安全问题、答案工具类<br>
 * @category 安全问题
 */
public class PinAnswerServiceImpl implements IPinAnswerService {

	/**
	 * 根据明文安全问题和安全答案生成安全问题和安全答案的密文<br>
	 * @param pin
	 * @param seed
	 * @param plain
	 * @return 密码的密文
	 */
	@Override
	public String encryptSafePwd(String pin, String seed, String plain) {
		// The result is hex text, twice the byte length of the cipher.
		return AlgHelper.bytesToHexs(PinAnswerUtil.encryptSafePin(pin, seed, plain));
	}
	
	/**
	 * 根据安全问题和安全答案的密文生成明文<br>
	 * @param pin
	 * @param seed
	 * @param cipher
	 * @return 密码的明文
	 */
	@Override
	public String decryptSafePwd(String pin, String seed, String cipher) {
		// Returns null when the pin or seed does not match the one used to encrypt.
		return PinAnswerUtil.decryptSafePin(pin, seed, AlgHelper.hexStringToBytes(cipher));
	}
	
	/**
	 * 生成safepin的SHA1值
	 * @param pin
	 * @param seed
	 * @return
	 */
	@Override
	public String safePwdSha1(String pin, String seed) {
		// Returns 40 hex characters from the 20-byte HMAC.
		return AlgHelper.bytesToHexs(PinAnswerUtil.safePinSha1(pin, seed));
	}

}
