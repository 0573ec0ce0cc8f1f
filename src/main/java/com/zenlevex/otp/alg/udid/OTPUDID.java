/*
 * Derives a numeric device identifier. The IMEI text is joined with spID, or with a fresh 32-digit
 * random string when spID is null or empty. The result is hashed with SHA-1, cut to its first 20
 * hex digits and handed to Convert.transToNum for the final form.
 */
package com.zenlevex.otp.alg.udid;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.alg.util.OTPRand;
import com.zenlevex.otp.utils.Convert;

/**
 * OTP UDID生成类
 * 
 */
public class OTPUDID {
	/** 手机UDID随机字串长度 */
	private static int OTP_MOBILE_UDID_RAND_LEN = 32;

	/**
	 * 生成UDID随机串
	 * 
	 * @return 随机串
	 */
	public static String otpPhoneMakeUDIDRand() {
		return OTPRand.getNumberRand(OTP_MOBILE_UDID_RAND_LEN);
	}

	/**
	 * 生成取得的IMEI号和随机串的UDID
	 * 
	 * @param phoneIMEI
	 *            IMEI号
	 * @param initRand
	 *            随机串（未使用）
	 * @param spID
	 *            标识ID，为空时使用随机串
	 * @return 生成的udid
	 */
	public static String otpPhoneMakeUDID(String phoneIMEI, String initRand,
			String spID) {
		String imeiTemp = phoneIMEI;
		if (spID == null || spID.length() == 0) {
			imeiTemp += otpPhoneMakeUDIDRand();
		} else {
			imeiTemp += spID;
		}

		Digest digest = new SHA1Digest();
		byte[] btArr = new byte[digest.getDigestSize()];

		// 进行SHA-1摘要算法
		byte[] tmpArr = imeiTemp.getBytes();
		digest.update(tmpArr, 0, tmpArr.length);
		digest.doFinal(btArr, 0);
		String shavalue = AlgHelper.bytesToHexs(btArr);
		// Twenty hex digits cover the first 10 of the 20 digest bytes, and the rest of the hash is
		// dropped.
		shavalue = shavalue.substring(0, 20);

		return Convert.transToNum(shavalue);
	}

}
