/*
 * Encrypts and decrypts token seeds with a key that PBKDF2 derives from salt and nickName, using
 * the iteration count and key length from Constant. encryptSeed appends the SHA-1 of that key to
 * the AES ciphertext. decryptSeed recomputes the digest, rejects input whose last 20 bytes differ,
 * and decrypts the rest. Both sides convert strings with the platform default charset, so they
 * need matching charsets to derive the same key.
 */
package com.zenlevex.otp.service.initseed.utils;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import com.zenlevex.otp.alg.base.pbkdf2.PBKDF2;
import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.alg.wrapper.OTPAes;
import com.zenlevex.otp.entity.Constant;

/**
 * 同步初始密钥的加解密算法类
 */
public class OTPTokenSeed {

    private static final int PBKDF2COUNTER = Constant.PBKDF2COUNTER;

    private static final int AESKEYLENGTH = Constant.AESKEYLENGTH;

    /**
     * 加密种子密钥
     * @param salt 用于派生密钥的字符串
     * @param nickName 用于派生密钥的字符串
     * @param plaintext 种子密钥明文（hex）
     * @return 密文后接中间密钥的SHA-1摘要
     */
    public static byte[] encryptSeed(String salt, String nickName,
                                     String plaintext) {

        byte[] pwsalt = salt.getBytes();
        byte[] pwpass = nickName.getBytes();
        // 使用PBKDF2算法得到中间密钥aeskey
        byte[] aeskey = PBKDF2.getKey(pwsalt, pwpass, PBKDF2COUNTER,
                AESKEYLENGTH);

        // 使用AES进行加密
        byte[] ciphertext = OTPAes
                .aesEncrypt(aeskey, AlgHelper.hexStringToBytes(plaintext));

        // 使用SHA-1对中间密钥进行摘要
        Digest digest = new SHA1Digest();
        // SHA-1 output is 20 bytes, so the result is always 20 bytes longer than the AES
        // ciphertext.
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(aeskey, 0, aeskey.length);
        digest.doFinal(out, 0);

        byte[] rst = new byte[ciphertext.length + out.length];
        System.arraycopy(ciphertext, 0, rst, 0, ciphertext.length);
        System.arraycopy(out, 0, rst, ciphertext.length, out.length);

        return rst;
    }

    /**
     * 解密种子密文
     * @param salt 用于派生密钥的字符串
     * @param nickName 用于派生密钥的字符串
     * @param ciphertext 种子密钥密文
     * @return 种子密钥明文（hex），摘要不匹配时为null
     */
    public static String decryptSeed(String salt, String nickName,
                                     byte[] ciphertext) {
        byte[] pwsalt = salt.getBytes();
        byte[] pwpass = nickName.getBytes();
        // 使用PBKDF2算法得到中间密钥aeskey
        byte[] aeskey = PBKDF2.getKey(pwsalt, pwpass, PBKDF2COUNTER,
                AESKEYLENGTH);

        // 使用SHA-1对中间密钥进行摘要
        Digest digest = new SHA1Digest();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(aeskey, 0, aeskey.length);
        digest.doFinal(out, 0);

        // 检查密文末尾的密钥摘要是否匹配
        int offset = ciphertext.length - out.length;
        // An input shorter than 20 bytes makes offset negative, and the comparison throws
        // ArrayIndexOutOfBoundsException instead of returning null.
        for (int i = 0; i < out.length; ++i) {
            if (out[i] != ciphertext[offset + i]) {
                return null;
            }
        }

        // Only the bytes before the digest are passed to AES.
        byte[] cipher = new byte[ciphertext.length - out.length];
        System.arraycopy(ciphertext, 0, cipher, 0, cipher.length);

        // 使用AES算法进行解密
        byte[] plaintext = OTPAes.aesDecrypt(aeskey, cipher);
        // A null from aesDecrypt is passed through as null rather than converted to hex.
        return plaintext == null ? null : AlgHelper.bytesToHexs(plaintext);
    }
}
