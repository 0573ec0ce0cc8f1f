package com.zenlevex.otp.alg.base.pbkdf2;

/**
 * PBKDF2 参数: the PRF's MAC name, the charset of string passwords, the salt and the iteration count.
 */
public class PBKDF2Parameters {
	protected String hashAlgorithm;
	protected String hashCharset;
	protected byte[] salt;
	protected int iterationCount;

	public PBKDF2Parameters(String hashAlgorithm, String hashCharset, byte[] salt, int iterationCount) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashCharset = hashCharset;
		this.salt = salt;
		this.iterationCount = iterationCount;
	}
}
