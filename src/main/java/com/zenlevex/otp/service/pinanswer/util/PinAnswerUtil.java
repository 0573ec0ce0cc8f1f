/*
 * Derives an AES key from a password and salt with PBKDF2 and encrypts a string with it, appending
 * the SHA-1 digest of the derived key so that decryption can reject a wrong password or salt
 * before running AES. decryptSafePin rebuilds the same key and digest, compares the digest with
 * the trailing bytes, strips them and decrypts the rest. safePinSha1 derives a key the same way
 * and returns its HMAC-SHA1 under the class's fixed key. Both directions depend on the same
 * counter and key-length constants.
 */
package com.zenlevex.otp.service.pinanswer.util;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import com.zenlevex.otp.alg.base.pbkdf2.PBKDF2;
import com.zenlevex.otp.alg.wrapper.OTPAes;
import com.zenlevex.otp.alg.wrapper.OTPHMacSha1;
import com.zenlevex.otp.entity.Constant;

public class PinAnswerUtil {
    private static final int PBKDF2COUNTER = Constant.PBKDF2COUNTER;
    private static final int AESKEYLENGTH = Constant.AESKEYLENGTH;
    // HMAC key for the safe pin hash (placeholder value)
    private static final byte[] OTPSAFEPINKEY = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};

    /**
     * 使用AES算法,加密安全口令、安全问题答案集合
     *
     * @param password 口令密钥
     * @param salt     盐
     * @param data     安全口令、安全问题答案集合
     * @return
     */
    public static byte[] encryptSafePin(String password, String salt, String data) {
        // getBytes uses the platform default charset, so the encrypting and decrypting sides must
        // use the same one to derive the same key.
        byte[] aeskey = PBKDF2.getKey(password.getBytes(), salt.getBytes(), PBKDF2COUNTER, AESKEYLENGTH);
        byte[] enc_data = OTPAes.aesEncrypt(aeskey, data.getBytes());

        // The digest is taken over the derived key, not the data, so it acts as a check value for
        // password and salt.
        Digest shadigest = new SHA1Digest();
        int length = shadigest.getDigestSize();
        byte[] sha = new byte[length];
        shadigest.update(aeskey, 0, aeskey.length);
        shadigest.doFinal(sha, 0);

        int datalen = enc_data.length;
        // Output layout is ciphertext followed by the digest, e.g. 32 cipher bytes plus 20 SHA-1
        // bytes gives 52 bytes.
        byte[] res = new byte[datalen + length];
        System.arraycopy(enc_data, 0, res, 0, datalen);
        System.arraycopy(sha, 0, res, datalen, length);

        return res;
    }

    /**
     * 使用 AES算法,解密安全口令、安全问题答案集合
     *
     * @param password 口令密钥
     * @param salt     盐
     * @param data     安全口令、安全问题答案集合
     * @return
     */
    public static String decryptSafePin(String password,
                                        String salt, byte[] data) {

        byte[] aeskey = PBKDF2.getKey(password.getBytes(),
                salt.getBytes(), PBKDF2COUNTER, AESKEYLENGTH);

        Digest shadigest = new SHA1Digest();
        int length = shadigest.getDigestSize();
        byte[] sha = new byte[length];
        shadigest.update(aeskey, 0, aeskey.length);
        shadigest.doFinal(sha, 0);

        // The digest is taken from the last length bytes; in a 52-byte input that is bytes 32 to
        // 51.
        int shaindex = data.length - length;
        for (int i = 0; i < length; i++) {
            // Any differing byte means the password or salt does not match, reported as null
            // rather than an exception.
            if (sha[i] != data[shaindex + i])
                return null;
        }

        byte[] enc_data = new byte[data.length - length];
        System.arraycopy(data, 0, enc_data, 0, data.length - length);
        byte[] res = OTPAes.aesDecrypt(aeskey, enc_data);
        // A null from aesDecrypt is passed on as null.
        if (res == null)
            return null;
        return new String(res);
    }

    /**
     * sha1加密
     *
     * @param fixkey 口令密钥
     * @param salt   盐
     * @return
     */
    public static byte[] safePinSha1(String fixkey, String salt) {
        byte[] safepinkey =
                PBKDF2.getKey(fixkey.getBytes(), salt.getBytes(), PBKDF2COUNTER, AESKEYLENGTH);
        // The derived key is the message and the fixed class key is the HMAC key, so equal inputs
        // always give equal hashes that can be compared.
        return OTPHMacSha1.byteHmacSha1(OTPSAFEPINKEY, safepinkey);
    }

}
