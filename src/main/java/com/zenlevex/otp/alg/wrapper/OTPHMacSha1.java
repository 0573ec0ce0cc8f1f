/*
 * Computes HMAC-SHA-1 over raw bytes, or over a long counter with a hex-encoded key. The counter
 * form turns both inputs into bytes and delegates to the byte form, which always returns 20 bytes.
 */
package com.zenlevex.otp.alg.wrapper;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import com.zenlevex.otp.alg.base.params.KeyParameter;
import com.zenlevex.otp.alg.util.AlgHelper;

/**
 * OTP基于HMAC SHA-1算法
 * 
 */
public class OTPHMacSha1 {

	/**
	 * 对数据进行HMAC-SHA-1变换
	 * 
	 * @param keybtArr
	 *            HASH密钥
	 * @param source
	 *            待运算字串
	 * @return 运算结果
	 */
	public static byte[] byteHmacSha1(byte[] keybtArr, byte[] source) {
		KeyParameter key = new KeyParameter(keybtArr);
		SHA1Digest sha1 = new SHA1Digest();
		Mac mac = new HMac(sha1);
		// A new HMac is built and initialised on every call, so no state carries over between
		// calls.
		mac.init(key);
		mac.update(source, 0, source.length);

		byte[] resultbtarr = new byte[mac.getMacSize()];
		mac.doFinal(resultbtarr, 0);
		// res
		return resultbtarr;
	}

	/**
	 * 对数据进行HMAC-SHA-1变换
	 * 
	 * @param key
	 *            HASH密钥
	 * @param data
	 *            待运算数据
	 * @return 运算结果
	 */
	public static byte[] byteHmacSha1(String key, long data) {
		byte[] keybtArr = AlgHelper.hexStringToBytes(key);
		byte[] sourcebtArr = new byte[8];
		// The counter fills all eight bytes of the message from offset 0, so every counter value
		// hashes a message of the same length.
		AlgHelper.longToBigEndian(data, sourcebtArr, 0);
		return byteHmacSha1(keybtArr, sourcebtArr);
	}

	/********************************************************************************
	 * 测试用例
	 ********************************************************************************/
	public static void main(String args[]) {
		long ldat = 0l;
		String strHmacSha1 = "";
		String secret = "";
		byte[] btarr = null;
		// The loop runs once, for counter 0.
		for (; ldat < 1; ldat++) {
			btarr = OTPHMacSha1.byteHmacSha1(secret, ldat);
			strHmacSha1 = AlgHelper.bytesToHexs(btarr);
			System.out.print("counter: " + ldat);
			System.out.println(" HmacSha1: " + strHmacSha1);
		}
	}
}
