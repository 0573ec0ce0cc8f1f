/*
 * Plain JUnit checks of the crypto and code helpers against fixed expected values. They cover
 * PBKDF2 and HMAC-SHA1 outputs, AES against the JCE's AES/ECB/PKCS5Padding, seed encryption round
 * trips, activation code decoding and verification, and Luhn check digits. Each test compares
 * exact hex or text output, so any change to a helper's byte handling shows up here.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlevex.otp.alg.base.pbkdf2.PBKDF2;
import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.alg.util.Luhn;
import com.zenlevex.otp.alg.wrapper.OTPAes;
import com.zenlevex.otp.alg.wrapper.OTPHMacSha1;
import com.zenlevex.otp.service.initseed.impl.InitSeedServiceImpl;
import com.zenlevex.otp.service.initseed.utils.OTPAC;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The crypto and code rules under the seeds, PINs and activation codes (plain JVM). */
public class AlgTest {

    private static byte[] bytes(String s) {
        // US-ASCII fixes the test bytes whatever the JVM's default charset is.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void pbkdf2HmacSha1MatchesRfc6070() {
        assertEquals("0C60C80F961F0E71F3A9B524AF6012062FE037A6",
                AlgHelper.bytesToHexs(PBKDF2.getKey(bytes("password"), bytes("salt"), 1, 20)));
        assertEquals("4B007901B765489ABEAD49D926F721D065A429C1",
                AlgHelper.bytesToHexs(PBKDF2.getKey(bytes("password"), bytes("salt"), 4096, 20)));
        // A 25-byte key is longer than one 20-byte SHA-1 output, so this case needs a second block
        // cut short.
        assertEquals("3D2EEC4FE41C849B80C8D83662C0E44A8B291A964CF2F07038",
                AlgHelper.bytesToHexs(PBKDF2.getKey(bytes("passwordPASSWORDpassword"),
                        bytes("saltSALTsaltSALTsaltSALTsaltSALTsalt"), 4096, 25)));
    }

    @Test
    public void hmacSha1MatchesRfc2202AndTheHotpStep() {
        assertEquals("B617318655057264E28BC0B6FB378C8EF146BE00", AlgHelper.bytesToHexs(
                OTPHMacSha1.byteHmacSha1(AlgHelper.hexStringToBytes("0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B"), bytes("Hi There"))));
        // RFC 4226 appendix D: HMAC of counter 0 under the ASCII secret "12345678901234567890"
        assertEquals("CC93CF18508D94934C64B65D8BA7667FB7CDE4B0", AlgHelper.bytesToHexs(
                OTPHMacSha1.byteHmacSha1(AlgHelper.toHexString("12345678901234567890"), 0L)));
    }

    @Test
    public void aesRoundTripsAndMatchesPkcs5() throws Exception {
        byte[] key = AlgHelper.hexStringToBytes("000102030405060708090A0B0C0D0E0F");
        Cipher jce = Cipher.getInstance("AES/ECB/PKCS5Padding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // These lengths cover empty input, a partial block, an exact block that needs a whole
        // padding block, and three blocks; 16 bytes encrypt to 32, and 33 to 48.
        for (int len : new int[]{0, 5, 16, 33}) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) {
                plain[i] = (byte) (i * 7);
            }
            byte[] cipher = OTPAes.aesEncrypt(key, plain);
            // Matching the JCE output pins both the block cipher and the padding.
            assertArrayEquals(jce.doFinal(plain), cipher);
            assertArrayEquals(plain, OTPAes.aesDecrypt(key, cipher));
        }
        // a wrong key or a damaged block leaves a last byte that is no padding length (0, or over 16)
        Cipher raw = Cipher.getInstance("AES/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        for (int last : new int[]{0, 17, 0x80}) {
            byte[] block = new byte[16];
            block[15] = (byte) last;
            // Encrypting without padding plants the chosen last byte, so decryption meets exactly
            // that bad padding value and must return null rather than throw.
            assertNull(OTPAes.aesDecrypt(key, raw.doFinal(block)));
        }
    }

    @Test
    public void seedDecryptsOnlyWithItsSaltAndNickName() {
        InitSeedServiceImpl seeds = new InitSeedServiceImpl();
        String seed = "3132333435363738393031323334353637383930";
        // The later asserts change one digit of the salt, or the nickName, to show that both feed
        // the key.
        String cipher = seeds.encryptSeed("1234" + "SN1", "udid", seed);
        assertEquals(seed, seeds.decryptSeed("1234" + "SN1", "udid", cipher));
        assertNull(seeds.decryptSeed("1235" + "SN1", "udid", cipher));
        assertNull(seeds.decryptSeed("1234" + "SN1", "other", cipher));
    }

    @Test
    public void manualCodeDecodesAndChecksWithLuhn() {
        // A non-digit in the first argument makes decodeAC return null, as the last assert shows.
        String plain = OTPAC.decodeAC("123456", "0300975408930636012001703");
        assertEquals("0786113593270436000000039", plain);
        // verifyAC passes only when the first string, the second and the seed all agree with the
        // decoded code. Changing the last digit of the first or of the second makes it fail.
        assertTrue(OTPAC.verifyAC("3010183111209", "123456", "12345678901234567890", plain));
        assertFalse(OTPAC.verifyAC("3010183111208", "123456", "12345678901234567890", plain));
        assertFalse(OTPAC.verifyAC("3010183111209", "123457", "12345678901234567890", plain));
        assertNull(OTPAC.decodeAC("12a456", "0300975408930636012001703"));
    }

    @Test
    public void luhnCheckDigit() {
        assertEquals(3, Luhn.getCheckSum("7992739871"));
        // A single "0" gives check digit 0, the smallest input.
        assertEquals(0, Luhn.getCheckSum("0"));
        // the sample offline QR in TestCodeUtil ends in the check digit of what precedes it
        assertEquals(5, Luhn.getCheckSum("200030475022059066153066076713360021590001400"));
    }
}
