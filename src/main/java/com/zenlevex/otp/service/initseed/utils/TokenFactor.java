/*
 * Turns token factor digits into a seed by hashing the string's bytes with SHA-1 and returning the
 * 20-byte digest as hex.
 */
package com.zenlevex.otp.service.initseed.utils;

import com.zenlevex.otp.alg.util.AlgHelper;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * 令牌因子转换: the seed of a manually activated token is the SHA-1 of its token factor digits.
 */
public class TokenFactor {

	public static String getHexPubkeyFromTokenFactor(String tokenFactor) {
		// getBytes uses the default charset, which encodes ASCII digits the same in common
		// charsets.
		byte[] in = tokenFactor.getBytes();
		Digest digest = new SHA1Digest();
		byte[] out = new byte[digest.getDigestSize()];
		digest.update(in, 0, in.length);
		digest.doFinal(out, 0);
		return AlgHelper.bytesToHexs(out);
	}
}
