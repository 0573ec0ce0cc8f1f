/*
 * Seed encryption keyed by a salt and a nickName. AlgTest shows that decrypting under any other
 * salt or nickName returns null.
 */
package com.zenlevex.otp.service.initseed;

/**
 * 种子加解密: the same salt and nickName decrypt what they encrypted.
 */
public interface IInitSeedService {

	public String decryptSeed(String salt, String nickName, String ciphertext);

	public String encryptSeed(String salt, String nickName, String plaintext);
}
