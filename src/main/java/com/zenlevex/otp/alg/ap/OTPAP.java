package com.zenlevex.otp.alg.ap;

import com.zenlevex.otp.alg.util.AlgHelper;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * 激活密码编码: the activation password goes to the activation server only as its SHA-1 (hex).
 */
public class OTPAP {

	public static String encodeAP(String ap) {
		byte[] in = ap.getBytes();
		Digest digest = new SHA1Digest();
		byte[] out = new byte[digest.getDigestSize()];
		digest.update(in, 0, in.length);
		digest.doFinal(out, 0);
		return AlgHelper.bytesToHexs(out);
	}
}
