/*
 * Scrambles and unscrambles protocol strings by XOR with a digest of key bytes followed by the
 * timestamp as 8 big-endian bytes. Encrypted output is Base64 text. The Otp pair hashes a
 * caller-supplied password, and the DeviceId pair hashes the shared sercet_key. Decryption gives
 * back the plaintext only when it is called with the same key and timestamp used to encrypt, since
 * those alone determine the digest. Each method returns null for rejected input, a non-positive
 * timestamp or any failure while digesting or decoding.
 */
package com.zenlevex.otp.alg.push;

import com.zenlevex.otp.alg.base.util.Base64;
import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.utils.StrTool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityAlg {

    /**
     * Shared key bytes that the DeviceId methods hash in place of a password; both sides of a
     * round trip must see the same contents.
     */
    static byte[] sercet_key = new byte[]{};

    /**
     * 协议中非base64原始字段加密
     * @param p_original   原始字段
     * @param p_pwd        明文密钥
     * @param timestamp    时间戳
     * @return 加密过的字段
     */
    public static String OtpEncrypt(String p_original, String p_pwd, long timestamp) {
        // Gives null when strNotNull rejects either string, or when the timestamp is zero or
        // negative.
        if (!StrTool.strNotNull(p_original) || !StrTool.strNotNull(p_pwd) || timestamp <= 0)
            return null;

        // getBytes uses the platform default charset, so a round trip assumes both ends share it.
        byte[] m_original = p_original.getBytes();
        byte[] m_pwd = p_pwd.getBytes();
        byte[] m_time = new byte[8];

        // The timestamp bytes are hashed after the password, so the same password with another
        // timestamp gives a different keystream.
        AlgHelper.longToBigEndian(timestamp, m_time , 0);
        byte[] m_hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("");

            digest.reset();
            digest.update(m_pwd);
            digest.update(m_time);
            m_hash = digest.digest();

            if (m_hash == null)
                return null;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        }

        // Repeats the first 16 digest bytes as a keystream; for example byte 17 is XORed with
        // m_hash[1] because 17 % 16 = 1. The digest must therefore be at least 16 bytes long.
        for (int i = 0; i < m_original.length; i++) {
            m_original[i] = (byte) (m_original[i] ^ m_hash[i%16]);
        }

        // Base64 turns the XORed binary bytes into text that can be carried in the protocol.
        return Base64.encodeBytes(m_original);

    }

    /**
     * 协议中非base64原始字段解密
     * @param p_original      加密字段
     * @param p_pwd           明文密钥
     * @param  timestamp      时间戳
     * @return                明文消息
     */
    public static String OtpDecrypt(String p_original, String p_pwd, long timestamp) {
        if (!StrTool.strNotNull(p_original) || !StrTool.strNotNull(p_pwd) || timestamp <= 0)
            return null;

        byte[] m_pwd = p_pwd.getBytes();
        byte[] m_time = new byte[8];
        AlgHelper.longToBigEndian(timestamp, m_time , 0);
        byte[] m_original = null;
        byte[] m_hash = null;

        try {
            // Decoding happens inside the try, so malformed Base64 falls through to a null return.
            m_original = Base64.decode(p_original);

            MessageDigest digest = MessageDigest.getInstance("");

            digest.reset();
            digest.update(m_pwd);
            digest.update(m_time);
            m_hash = digest.digest();

            if (m_original == null || m_hash == null )
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        }

        for (int i = 0; i < m_original.length; i++) {
            // XOR with the same keystream undoes encryption because (b ^ h) ^ h = b.
            m_original[i] = (byte) (m_original[i] ^ m_hash[i%16]);
        }

        // Decodes with the default charset, matching the getBytes call used when encrypting.
        return new String(m_original);
    }


    /**
     * 协议中deviceid字段加密
     * @param original      原始deviceid
     * @param timestamp     时间戳
     * @return 加密结果
     */
    public static String DeviceIdEncrypt(String original, long timestamp) {
        if (!StrTool.strNotNull(original) || timestamp <= 0)
            return null;

        byte[] m_original = original.getBytes();
        // The only difference from OtpEncrypt is the key: the shared sercet_key replaces a caller
        // password.
        byte[] m_pwd = sercet_key;
        byte[] m_time = new byte[8];
        AlgHelper.longToBigEndian(timestamp, m_time , 0);
        byte[] m_hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("");

            digest.reset();
            digest.update(m_pwd);
            digest.update(m_time);
            m_hash = digest.digest();

            if (m_hash == null)
                return null;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        }

        for (int i = 0; i < m_original.length; i++) {
            m_original[i] = (byte) (m_original[i] ^ m_hash[i%16]);
        }

        return Base64.encodeBytes(m_original);
    }

    /**
     * 协议中deviceid字段解密
     * @param p_original      加密的deviceid
     * @param  timestamp      时间戳
     * @return                明文deviceid
     */
    public static String DeviceIdDecrypt(String p_original, long timestamp) {
        if (!StrTool.strNotNull(p_original) || timestamp <= 0)
            return null;

        // The same sercet_key and timestamp used by DeviceIdEncrypt must be supplied here to
        // rebuild the same digest.
        byte[] m_pwd = sercet_key;
        byte[] m_time = new byte[8];
        AlgHelper.longToBigEndian(timestamp, m_time , 0);
        byte[] m_original = null;
        byte[] m_hash = null;

        try {
            m_original = Base64.decode(p_original);

            MessageDigest digest = MessageDigest.getInstance("");

            digest.reset();
            digest.update(m_pwd);
            digest.update(m_time);
            m_hash = digest.digest();

            if (m_original == null || m_hash == null )
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        }

        for (int i = 0; i < m_original.length; i++) {
            m_original[i] = (byte) (m_original[i] ^ m_hash[i%16]);
        }

        return new String(m_original);
    }

    public static void main(String[] args) {
        // Uses the current time in seconds, and passes that same value to each encrypt/decrypt
        // pair so their digests match.
        long timestamp = System.currentTimeMillis()/1000;
        String p_original = "";
        String p_pwd = "";

        String m_enc = SecurityAlg.OtpEncrypt(p_original, p_pwd, timestamp);

        if (m_enc != null) {
            m_enc = SecurityAlg.OtpDecrypt(m_enc, p_pwd, timestamp);
            System.out.println(m_enc);
        }

        p_original = "";
        m_enc = SecurityAlg.DeviceIdEncrypt(p_original, timestamp);
        if (m_enc != null) {
            m_enc = SecurityAlg.DeviceIdDecrypt(m_enc, timestamp);
            if (m_enc != null)
                System.out.println(m_enc);
        }
    }

}
