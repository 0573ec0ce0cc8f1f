/*
 * Codes - test/stand-in side generator of the stand-in's activation formats.
 *
 * The app's native libraries are replaced in this project by a stand-in, stubs/native/otp.c, whose
 * top comment defines the activation formats (offline QR (A), online QR/URL/body (B), manual
 * 25-digit code (C), code algorithms (D)). This class produces the same texts and codes from the
 * issuing side, for the stand-in servers and for tests. It must stay in step with otp.c.
 * Plain Java 17, no dependencies (javax.crypto HmacSHA1, MessageDigest SHA-1).
 */
package otpstub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Codes {

    /** 2010-01-01 00:00:00 UTC in epoch seconds. */
    public static final long EPOCH_2010 = 1262304000L;

    /** Ext type table rows {type, otpLen, interval} for ext 0..13 (ext >= 50 reads as ext - 50). */
    private static final int[][] EXT = {
        {0, 6, 0}, {0, 8, 0}, {1, 6, 60}, {1, 8, 60}, {1, 6, 30}, {1, 8, 30}, {2, 6, 60},
        {2, 8, 60}, {25, 6, 60}, {25, 8, 60}, {25, 6, 30}, {25, 8, 30}, {24, 6, 60}, {24, 8, 60}
    };

    private Codes() {
    }

    // ---------------------------------------------------------------------------------------
    // Common pieces

    /** Standard Luhn check digit of a decimal string (the digit d making digits+d pass). */
    public static int luhn(String digits) {
        int sum = 0;
        boolean dbl = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("not a digit string: " + digits);
            }
            int d = c - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return (10 - sum % 10) % 10;
    }

    /** Days since 2010-01-01 UTC. */
    public static int expiryDays(long epochSeconds) {
        return (int) Math.floorDiv(epochSeconds - EPOCH_2010, 86400L);
    }

    /** The ext type table row {type, otpLen, interval}; throws for an unknown ext type. */
    public static int[] extRow(int extType) {
        int e = extType >= 50 ? extType - 50 : extType;
        if (e < 0 || e > 13) {
            throw new IllegalArgumentException("unknown ext type " + extType);
        }
        return EXT[e].clone();
    }

    // ---------------------------------------------------------------------------------------
    // (A) offline QR

    /**
     * The offline QR text (A). actPwd is the activation password the token is made with; when
     * needAp is false the app passes Constant.initpin ("000000"), so pass that here.
     * udid "" (or null) = not bound.
     */
    public static String offlineQr(char version, boolean needAp, int extType, int expiryDays, int counter,
                                   String factor10, String serial, String udid, String actPwd) {
        if (version != '1' && version != '2') {
            throw new IllegalArgumentException("version must be '1' or '2'");
        }
        extRow(extType);
        if (expiryDays < 0 || expiryDays > 9999) {
            throw new IllegalArgumentException("expiry days " + expiryDays);
        }
        if (counter < 0 || counter > 99999) {
            throw new IllegalArgumentException("counter " + counter);
        }
        requireDigits(factor10, 10, 10, "factor");
        requireDigits(serial, 1, 99, "serial");
        String u = udid == null ? "" : udid;
        requireDigits(u, 0, 99, "udid");
        String head = "" + version + (needAp ? '1' : '0') + pad(extType, 2) + pad(expiryDays, 4)
                + pad(counter, 5) + factor10;
        String tail = pad(serial.length(), 2) + serial + pad(u.length(), 2) + u;
        int apCheck = (int) (truncate(hmac(bytes(actPwd), bytes(head + tail))) % 100000);
        String body = head + pad(apCheck, 5) + tail;
        return body + luhn(body);
    }

    /** {type, otpLen, interval, expireEpochSeconds, counter} of an offline QR text (A). */
    public static int[] attrs(String offlineQr) {
        int[] row = extRow(Integer.parseInt(offlineQr.substring(2, 4)));
        int expire = (int) (Integer.parseInt(offlineQr.substring(4, 8)) * 86400L + EPOCH_2010);
        int counter = Integer.parseInt(offlineQr.substring(8, 13));
        return new int[] {row[0], row[1], row[2], expire, counter};
    }

    /** The serial inside an offline QR text (A). */
    public static String serialOf(String offlineQr) {
        int sl = Integer.parseInt(offlineQr.substring(28, 30));
        return offlineQr.substring(30, 30 + sl);
    }

    /** Seed of an offline/online token: HMAC-SHA1(key = actPwd, factor + serial). */
    public static byte[] seed(String factor10, String serial, String actPwd) {
        return hmac(bytes(actPwd), bytes(factor10 + serial));
    }

    // ---------------------------------------------------------------------------------------
    // (B) online QR

    /** <version><AP flag>tkid=<tkid>@<url>. */
    public static String onlineQr(char version, boolean needAp, String tkid, String url) {
        if (version != '1' && version != '2') {
            throw new IllegalArgumentException("version must be '1' or '2'");
        }
        requireDigits(tkid, 1, Integer.MAX_VALUE, "tkid");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("url must be http(s)");
        }
        return "" + version + (needAp ? '1' : '0') + "tkid=" + tkid + "@" + url;
    }

    /** Hex SHA-1 of the activation password, upper case, as the URL's ap= parameter carries it. */
    public static String apHash(String actPwd) {
        return hex(sha1(bytes(actPwd)));
    }

    // ---------------------------------------------------------------------------------------
    // (C) manual 25-digit code

    /**
     * The typed (transposed) 25-digit code. validDays = expiry in days since 2010-01-01 UTC;
     * countTens = event counter / 10; ap = activation password (digits); serial = token SN
     * (an empty serial leaves the restore check at 0, as OTPAC then skips it); udid takes part
     * in the checks only when extType >= 50.
     */
    public static String manualCode(int extType, String factor10, int validDays, int countTens, String ap,
                                    String serial, String udid) {
        extRow(extType);
        requireDigits(factor10, 10, 10, "factor");
        if (validDays < 0 || validDays > 9999) {
            throw new IllegalArgumentException("valid days " + validDays);
        }
        if (countTens < 0 || countTens > 99999) {
            throw new IllegalArgumentException("count/10 " + countTens);
        }
        requireDigits(ap, 1, Integer.MAX_VALUE, "ap");
        String p23 = pad(extType, 2) + factor10 + pad(validDays, 4) + pad(countTens, 5) + "00";
        String org = p23 + ap + (extType >= 50 ? (udid == null ? "" : udid) : "");
        int tokenCheck = luhn(org);
        int restore = (serial == null || serial.isEmpty()) ? 0 : luhn(serial + tokenCheck + org);
        String plain = p23 + tokenCheck + restore;
        return encodeAC(ap, plain);
    }

    /** Columnar transposition keyed by the AP digits: the inverse of OTPAC.decodeAC. */
    public static String encodeAC(String ap, String plain) {
        int n = ap.length();
        int[] seq = columnOrder(ap);
        int lines = plain.length() / n;
        int rem = plain.length() % n;
        if (rem != 0) {
            lines++;
        }
        StringBuilder sb = new StringBuilder(plain.length());
        for (int i = 0; i < n; i++) {
            int col = seq[i];
            int cnt = (col < rem || rem == 0) ? lines : lines - 1;
            for (int j = 0; j < cnt; j++) {
                sb.append(plain.charAt(col + j * n));
            }
        }
        return sb.toString();
    }

    /** Decodes a typed code with the AP digits (same as OTPAC.decodeAC). */
    public static String decodeAC(String ap, String code) {
        int n = ap.length();
        int[] seq = columnOrder(ap);
        int lines = code.length() / n;
        int rem = code.length() % n;
        if (rem != 0) {
            lines++;
        }
        char[] out = new char[code.length()];
        int cur = 0;
        for (int i = 0; i < n; i++) {
            int col = seq[i];
            int cnt = (col < rem || rem == 0) ? lines : lines - 1;
            for (int j = 0; j < cnt; j++) {
                out[col + j * n] = code.charAt(cur++);
            }
        }
        return new String(out);
    }

    /** Seed of a manual-code token: SHA-1 of the 10 factor digits (ASCII). */
    public static byte[] manualSeed(String factor10) {
        return sha1(bytes(factor10));
    }

    // ---------------------------------------------------------------------------------------
    // (D) codes

    /** RFC 4226 HOTP. */
    public static String hotp(byte[] seed, long counter, int digits) {
        return code(seed, new byte[0], counter, digits);
    }

    /** RFC 6238 TOTP, T = epochSeconds / interval. */
    public static String totp(byte[] seed, long epochSeconds, int interval, int digits) {
        return hotp(seed, epochSeconds / interval, digits);
    }

    /** Challenge code: HMAC-SHA1(seed, UTF8(challenge) || BE64(time / interval)). */
    public static String cr(byte[] seed, String challenge, long epochSeconds, int interval, int digits) {
        return code(seed, bytes(challenge), epochSeconds / interval, digits);
    }

    /** Transaction-signing code: HMAC-SHA1(seed, "S" || UTF8(transData) || BE64(time / interval)). */
    public static String sign(byte[] seed, String transData, long epochSeconds, int interval, int digits) {
        return code(seed, bytes("S" + transData), epochSeconds / interval, digits);
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private static String code(byte[] seed, byte[] prefix, long counter, int digits) {
        if (digits < 1 || digits > 10) {
            throw new IllegalArgumentException("digits " + digits);
        }
        byte[] msg = new byte[prefix.length + 8];
        System.arraycopy(prefix, 0, msg, 0, prefix.length);
        for (int i = 7; i >= 0; i--) {
            msg[prefix.length + i] = (byte) counter;
            counter >>>= 8;
        }
        long v = truncate(hmac(seed, msg));
        long mod = 1;
        for (int i = 0; i < digits; i++) {
            mod *= 10;
        }
        String s = Long.toString(v % mod);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /** RFC 4226 dynamic truncation (31-bit value). */
    static long truncate(byte[] mac) {
        int o = mac[19] & 0x0f;
        return ((long) (mac[o] & 0x7f) << 24) | ((mac[o + 1] & 0xff) << 16) | ((mac[o + 2] & 0xff) << 8)
                | (mac[o + 3] & 0xff);
    }

    static byte[] hmac(byte[] key, byte[] msg) {
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            // SecretKeySpec refuses an empty key; HMAC with an empty key equals HMAC with one
            // zero byte (keys are zero-padded to the block size).
            m.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
            return m.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Upper-case hex. */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
              .append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static int[] columnOrder(String ap) {
        int n = ap.length();
        if (n == 0) {
            throw new IllegalArgumentException("empty ap");
        }
        int[] seq = new int[n];
        int k = 0;
        for (char c = '0'; c <= '9'; c++) {
            for (int j = 0; j < n; j++) {
                char a = ap.charAt(j);
                if (a < '0' || a > '9') {
                    throw new IllegalArgumentException("ap must be digits");
                }
                if (a == c) {
                    seq[k++] = j;
                }
            }
        }
        return seq;
    }

    private static void requireDigits(String s, int min, int max, String what) {
        if (s == null || s.length() < min || s.length() > max) {
            throw new IllegalArgumentException(what + " length");
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                throw new IllegalArgumentException(what + " must be digits");
            }
        }
    }

    private static String pad(int v, int width) {
        String s = Integer.toString(v);
        if (s.length() > width) {
            throw new IllegalArgumentException(v + " does not fit " + width + " digits");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
