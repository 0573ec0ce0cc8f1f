package com.zenlevex.otp.alg.base.pbkdf2;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 (RFC 2898 §5.2) over the PRF HMacSHA1.
 */
public class PBKDF2Engine {
	private final PBKDF2Parameters parameters;

	public PBKDF2Engine(PBKDF2Parameters parameters) {
		this.parameters = parameters;
		if (!"HMacSHA1".equalsIgnoreCase(parameters.hashAlgorithm)) {
			throw new IllegalArgumentException("unsupported PRF " + parameters.hashAlgorithm);
		}
	}

	/** dkLen bytes derived from password. */
	public byte[] deriveKey(byte[] password, int dkLen) {
		PRF prf = new HMacSHA1();
		prf.init(password);
		int hLen = prf.getHLen();
		byte[] dk = new byte[dkLen];
		byte[] block = new byte[parameters.salt.length + 4];
		System.arraycopy(parameters.salt, 0, block, 0, parameters.salt.length);
		for (int i = 1, offset = 0; offset < dkLen; i++, offset += hLen) {
			block[block.length - 4] = (byte) (i >>> 24);
			block[block.length - 3] = (byte) (i >>> 16);
			block[block.length - 2] = (byte) (i >>> 8);
			block[block.length - 1] = (byte) i;
			byte[] u = prf.doFinal(block);
			byte[] t = u.clone();
			for (int c = 1; c < parameters.iterationCount; c++) {
				u = prf.doFinal(u);
				for (int k = 0; k < hLen; k++) {
					t[k] ^= u[k];
				}
			}
			System.arraycopy(t, 0, dk, offset, Math.min(hLen, dkLen - offset));
		}
		return dk;
	}

	private static class HMacSHA1 implements PRF {
		private final Mac mac = new HMac(new SHA1Digest());

		public int getHLen() {
			return mac.getMacSize();
		}

		public void init(byte[] P) {
			mac.init(new KeyParameter(P));
		}

		public byte[] doFinal(byte[] M) {
			byte[] out = new byte[mac.getMacSize()];
			mac.update(M, 0, M.length);
			mac.doFinal(out, 0);
			return out;
		}
	}
}
