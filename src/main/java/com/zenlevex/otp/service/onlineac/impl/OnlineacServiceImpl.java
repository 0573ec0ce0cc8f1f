/*
 * Builds activation-code download URLs, downloads the response and decrypts it. orgDownUrl appends
 * the encoded AP password, the device id and Constant's phone type and version to the server URL.
 * downAc fetches a URL over http or https into a fixed buffer. decryptAc Base64-decodes a payload
 * and decrypts it with AES under a key that OTPpbkdf2 derives from nickName and orgid. The two
 * nested classes hand host name and certificate checks to the platform defaults.
 */
package com.zenlevex.otp.service.onlineac.impl;

import com.zenlevex.otp.alg.ap.OTPAP;
import com.zenlevex.otp.alg.base.util.Base64;
import com.zenlevex.otp.alg.wrapper.OTPAes;
import com.zenlevex.otp.alg.wrapper.OTPpbkdf2;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.service.onlineac.IOnlineacService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 在线激活码的算法类
 *
 */
public class OnlineacServiceImpl implements IOnlineacService {

    /**
     * These are the same Constant values OTPTokenSeed uses, so both key derivations share one
     * iteration count and key length.
     */
    private static final int PBKDF2COUNTER = Constant.PBKDF2COUNTER;

    private static final int AESKEYLENGTH = Constant.AESKEYLENGTH;

    private SecureRandom secureRandom = new SecureRandom();

    /**
     * 下载激活码，https返回内容为空时最多再请求一次
     * @param onlineacUrl：在线激活码URL
     * @param n：0表示首次请求
     * @return 下载到的内容
     * @throws Exception
     */
    public String downAc(String onlineacUrl, int n) throws Exception {

        // The response is kept in this one 1024-byte buffer, each read appending where the last
        // ended. The returned string always spans all 1024 bytes, decoded with the platform charset.
        byte[] b = new byte[1024];
        InputStream is = null;
        // 下载数据
        String scheme = onlineacUrl.substring(0, onlineacUrl.indexOf(":"));
        if ("http".equalsIgnoreCase(scheme)) {
            URL url = new URL(onlineacUrl);
            try {
                URLConnection conn = url.openConnection();
                // Connect and read both use Constant.DOWNLOADSEEDTIMEOUT, so a stalled server
                // surfaces as a SocketTimeoutException from downAc.
                conn.setConnectTimeout(Constant.DOWNLOADSEEDTIMEOUT);
                conn.setReadTimeout(Constant.DOWNLOADSEEDTIMEOUT);
                conn.connect();
                is = conn.getInputStream();
                int off = 0, len;
                // Once the buffer is full, read is asked for zero bytes and returns 0, which ends
                // the loop just as end of stream (-1) does.
                while ((len = is.read(b, off, b.length - off)) > 0) {
                    off += len;
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    ;
                }
            }
        } else if ("https".equalsIgnoreCase(scheme)) {
            URL url = new URL(onlineacUrl);
            try {
                // 通过URL获得connection
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // No socket factory or host name verifier is set on this connection, so the
                // platform default certificate and host checks apply.
                conn.setConnectTimeout(Constant.DOWNLOADSEEDTIMEOUT);
                conn.setReadTimeout(Constant.DOWNLOADSEEDTIMEOUT);
                conn.connect();
                is = conn.getInputStream();
                int off = 0, len;
                while ((len = is.read(b, off, b.length - off)) > 0) {
                    off += len;
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    ;
                }
            }
        } else {
            throw new MalformedURLException();
        }
        // https首次请求返回内容为空时，再请求一次
        if ("https".equalsIgnoreCase(scheme)) {
            // Unfilled bytes decode to NUL characters, which trim removes, so an empty response
            // reads as blank; only a blank first attempt (n == 0) retries, with n = 1, so there
            // are at most two requests.
            if (!"".equals(new String(b).trim()) || n != 0) {
                return new String(b);
            } else {
                return downAc(onlineacUrl, 1);
            }
        } else {
            return new String(b);
        }
    }

    /**
     * 得到下载地址
     * @param orgUrl：提供给厂商的URL
     * @param otpap：未编码的AP密码
     * @param uid:用户账户
     * @param tkid:用户令牌
     * @param udid
     * @return 成功返回下载地址，否则为""
     */
    public String orgDownUrl(String orgUrl, String otpap, String uid,
                             String tkid, String udid) {
        // 检查服务器URL是否为空
        if (orgUrl == null || "".equals(orgUrl.trim())) {
            return "";
        }
        // 检查用户ID和令牌ID
        if (uid == null) {
            uid = "";
        }
        if (tkid == null) {
            tkid = "";
        }
        // Null ids became empty strings so the trim checks below cannot throw; udid is appended as
        // given, so a null udid becomes the text null.
        String url = orgUrl.trim();
        // 把AP密码编码，再对特殊字符做URL编码
        String ap = OTPAP.encodeAP(otpap);
        try {
            // UTF-8 is a charset every Java platform must support, so this empty catch and the
            // ones below are not reached in practice.
            ap = URLEncoder.encode(ap, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ;
        }

        // A URL that already names uid or tkid only gets the remaining parameters appended after
        // &; the next test is the exact opposite, so at most one branch adds text.
        if (url.indexOf("uid=") != -1 || url.indexOf("tkid=") != -1) {
            url += "&udid=" + udid + "&ap=" + ap + "&ptype="
                    + Constant.phoneType + "&mtver="
                    + Constant.versionBig;
        }
        if (url.indexOf("uid=") == -1 && url.indexOf("tkid=") == -1) {
            // Otherwise the ids start a new query: both ids, then tkid only, then uid only; uid is
            // URL-encoded but tkid and udid are not. Example: uid "a b" with tkid "7" gives
            // ?uid=a+b&tkid=7&udid=..., and with neither id the result is "".
            if (!"".equals(uid.trim()) && !"".equals(tkid.trim())) {

                try {
                    uid = URLEncoder.encode(uid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ;
                }
                url += "?uid=" + uid + "&tkid=" + tkid + "&udid=" + udid
                        + "&ap=" + ap + "&ptype=" + Constant.phoneType
                        + "&mtver=" + Constant.versionBig;
            } else if (!"".equals(tkid.trim())) {
                url += "?tkid=" + tkid + "&udid=" + udid + "&ap=" + ap
                        + "&ptype=" + Constant.phoneType + "&mtver="
                        + Constant.versionBig;
            } else if (!"".equals(uid.trim())) {

                try {
                    uid = URLEncoder.encode(uid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ;
                }
                url += "?uid=" + uid + "&udid=" + udid + "&ap=" + ap + "&ptype="
                        + Constant.phoneType + "&mtver="
                        + Constant.versionBig;
            } else {
                return "";
            }
        }
        return url;

    }

    /**
     * 解密激活码
     * @param nickName:用于派生密钥的字符串
     * @param orgid:组织id
     * @param szEntry:加密后的激活码密文（Base64）
     * @return 成功返回激活码明文，Base64解码失败返回null
     * @throws Exception
     */
    public String decryptAc(String nickName, String orgid, String szEntry)
            throws Exception {

        byte[] data = null;
        try {
            // Only an IOException from Base64.decode is turned into null; other exceptions
            // propagate through the throws clause.
            data = Base64.decode(szEntry);
        } catch (IOException e) {
            return null;
        }
        // Both strings become bytes in the platform default charset and go to OTPpbkdf2 in the
        // order nickName, orgid.
        byte[] pwpass = nickName.getBytes();
        byte[] pwsalt = orgid.getBytes();
        // 使用PBKDF2算法得到中间密钥aeskey
        byte[] aeskey = OTPpbkdf2.getKey(pwpass, pwsalt, PBKDF2COUNTER,
                AESKEYLENGTH);
        byte[] plaintext = OTPAes.aesDecrypt(aeskey, data);
        // The decrypted bytes are read as text in the platform default charset.
        return new String(plaintext);
    }

    public boolean orgReturnInfo(String ailaMacAddr) throws Exception {
        return false;
    }

    /**
     * verify returns exactly what the platform default verifier returns for this host and session.
     */
    public class TrustAnyHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            // 使用平台默认的主机名校验
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(
                    hostname, session);
        }
    }

    /**
     * 内部类，实现X509TrustManager接口，使用平台默认的证书检查
     */
    private class TrustAnyTrustManager implements X509TrustManager {

        /**
         * Each call builds a TrustManagerFactory with the default algorithm and initialises it
         * with a null KeyStore, which loads the platform's default trust store; the first
         * X509TrustManager found is used.
         */
        private X509TrustManager defaultTrustManager()
                throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Factory or key store failures surface as CertificateException, the only checked
                // exception the trust methods may throw.
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // 使用默认检查
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // 使用默认检查
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            // 返回默认的受信颁发者，获取失败时返回空数组
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // An empty array is returned on failure because getAcceptedIssuers cannot throw a
                // checked exception.
                return new X509Certificate[]{};
            }
        }
    }
}
