/*
 * Turns an activation code into a Token, and wraps token seeds for storage. getTokenInfo first
 * runs OTPAC.verifyAC on the code. It then reads fixed-position digit fields: two for the
 * extension type, ten for the token factor, four for valid days and five for the authorization
 * count, so a code needs at least 21 characters. The extension type selects type, algorithm id,
 * interval and OTP length from a fixed table, TokenFactor turns the factor into the hex seed, and
 * the two counts are scaled into a seconds value and a count. encryptSeed and decryptSeed convert
 * between hex text and OTPTokenSeed's byte format, and encryptTokenInfo uses encryptSeed to
 * replace a token's seed in place.
 */
package com.zenlevex.otp.service.initseed.impl;

import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.initseed.IInitSeedService;
import com.zenlevex.otp.service.initseed.utils.OTPAC;
import com.zenlevex.otp.service.initseed.utils.OTPTokenSeed;
import com.zenlevex.otp.service.initseed.utils.TokenFactor;

/**
 * 初始密钥（种子）的加解密及激活码解析
 */
public class InitSeedServiceImpl implements IInitSeedService {

    /**
     * Inverse of encryptSeed: the same salt and nickName must be passed, and the result is null
     * when OTPTokenSeed finds that the digest tail of the decoded bytes does not match the derived
     * key.
     */
    public String decryptSeed(String salt, String nickName, String ciphertext) {
        // hex转换为字节
        byte[] bCiphertext = AlgHelper.hexStringToBytes(ciphertext);
        // 解密
        return OTPTokenSeed.decryptSeed(salt, nickName, bCiphertext);
    }

    /**
     * The hex holds the AES ciphertext followed by the 20-byte SHA-1 of the derived key, so it is
     * 40 characters longer than the ciphertext alone.
     */
    public String encryptSeed(String salt, String nickName, String plaintext) {
        // 加密
        byte[] bCiphertext = OTPTokenSeed.encryptSeed(salt, nickName,
                plaintext);
        // 转换为hex
        return AlgHelper.bytesToHexs(bCiphertext);
    }

    public Token encryptTokenInfo(Token tokenInfo, String nickName,
                                  String szotpsrvpin) throws Exception {
        if (tokenInfo == null) {
            return null;
        }

        // The seed is read as hex plaintext and encrypted with nickName plus the token serial as
        // salt and szotpsrvpin in the nickName slot, so decrypting needs that same pair.
        String otpSeed = tokenInfo.getPubkey();
        String tokenSN = tokenInfo.getToken();

        // 修改tokeninfo对象 1 修改种子
        // 对密钥进行加密
        String otpNewSeed = encryptSeed(nickName + tokenSN, szotpsrvpin,
                otpSeed);
        // The caller's Token is changed in place and also returned, so any other reference to it
        // sees the encrypted seed afterwards.
        tokenInfo.setPubkey(otpNewSeed);

        return tokenInfo;
    }

    public Token getTokenInfo(String orgid, String szuid, String tokenid,
                              String activecode) {
        // The code is checked before any field is parsed; tokenid enters the check only when the
        // first two digits are 50 or more, and a failed check gives null.
        if (OTPAC.verifyAC(orgid, szuid, tokenid, activecode)) {
            return getTokenInfo(orgid, activecode);
        }
        return null;
    }

    private Token getTokenInfo(String orgid, String activecode) {
        Token tokeninfo = new Token();

        // These are the same two leading digits verifyAC reads; 50 and above fold onto 0-13, so 53
        // and 3 both give a type 1, 60-second, 8-digit token. Non-digit characters make parseInt
        // throw NumberFormatException.
        int extType = Integer.parseInt(activecode.substring(0, 2));
        int ret = getTokenInfoFromExtType(extType, tokeninfo);
        if (ret != 0) {
            return null;
        }

        // Characters 2 to 11 form the ten-character token factor; a code shorter than 21
        // characters makes one of these substring calls throw.
        String tokenFactor = activecode.substring(2, 12);
        // 根据tokenFactor转换，得到tokenseed，即密钥种子
        String tokenSeed = TokenFactor
                .getHexPubkeyFromTokenFactor(tokenFactor);
        tokeninfo.setPubkey(tokenSeed);
        // 转换有效时间
        int iValidTime = Integer.parseInt(activecode.substring(12, 16));
        // Example: a field of 0001 gives 86400 + 1262304000 = 1262390400; the largest four-digit
        // field, 9999, gives 2126217600, which still fits in an int.
        int validtime = getValidTime(iValidTime);
        tokeninfo.setValiddate(validtime);
        // 转换授权次数
        int iAuthTime = Integer.parseInt(activecode.substring(16, 21));
        // The five-digit field is multiplied by ten, so 00012 yields 120 and the maximum 99999
        // yields 999990.
        int authnum = getAuthNum(iAuthTime);
        tokeninfo.setAuthnum(authnum);

        return tokeninfo;
    }

    /**
     * 根据扩展类型，得到令牌类型、AIG算法、动态密码步长、动态密码长度
     * @param extType 扩展类型
     * @param tokeninfo  Token对象
     * @return 成功为0，无效的扩展类型为-1
     */
    private int getTokenInfoFromExtType(int extType, Token tokeninfo) {
        int type = 0;
        int AIG = 0;
        int intervalTime = 0;
        int otpLen = 0;

        // Values 50-63 are extended forms of 0-13; the fold changes only which ids verifyAC
        // checks, not the token settings.
        if (extType >= 50) {
            extType -= 50;
        }

        // Cases come in pairs: the even code gives a 6-digit OTP and the odd one an 8-digit OTP,
        // with the same type, algorithm id and interval within each pair.
        switch (extType) {
            case 0:
                type = 0;
                AIG = 0;
                intervalTime = 0;
                otpLen = 6;
                break;
            case 1:
                type = 0;
                AIG = 0;
                intervalTime = 0;
                otpLen = 8;
                break;
            case 2:
                type = 1;
                AIG = 0;
                intervalTime = 60;
                otpLen = 6;
                break;
            case 3:
                type = 1;
                AIG = 0;
                intervalTime = 60;
                otpLen = 8;
                break;
            case 4:
                type = 1;
                AIG = 0;
                intervalTime = 30;
                otpLen = 6;
                break;
            case 5:
                type = 1;
                AIG = 0;
                intervalTime = 30;
                otpLen = 8;
                break;
            case 6:
                type = 2;
                AIG = 0;
                intervalTime = 60;
                otpLen = 6;
                break;
            case 7:
                type = 2;
                AIG = 0;
                intervalTime = 60;
                otpLen = 8;
                break;
            case 8:
                type = 25;
                AIG = 0x42;
                intervalTime = 60;
                otpLen = 6;
                break;
            case 9:
                type = 25;
                AIG = 0x42;
                intervalTime = 60;
                otpLen = 8;
                break;
            case 10:
                type = 25;
                AIG = 0x42;
                intervalTime = 30;
                otpLen = 6;
                break;
            case 11:
                type = 25;
                AIG = 0x42;
                intervalTime = 30;
                otpLen = 8;
                break;
            case 12:
                type = 24;
                AIG = 0x42;
                intervalTime = 60;
                otpLen = 6;
                break;
            case 13:
                type = 24;
                AIG = 0x42;
                intervalTime = 60;
                otpLen = 8;
                break;
            default:
                // 无效的激活码
                return -1;
        }

        // Fields are set only after a matching case, so an unknown type leaves the Token untouched
        // and returns -1.
        tokeninfo.setType(type);
        tokeninfo.setAigID(AIG);
        tokeninfo.setIntervaltime(intervalTime);
        tokeninfo.setOtpLen(otpLen);
        return 0;
    }

    /**
     * 根据激活码中的授权次数字段，得到有效密码次数
     * @param iAuthTime 授权次数字段
     * @return 有效密码次数
     */
    private int getAuthNum(int iAuthTime) {
        int authnum;

        authnum = iAuthTime * 10;

        return authnum;
    }

    /**
     * 根据激活码中的有效天数字段，得到有效时间
     * @param iValidTime 自2010-1-1 0:0:0 (UTC)起的天数
     * @return 有效时间（秒）
     */
    private int getValidTime(int iValidTime) {
        int validtime = 0;

        // 1262304000 为 2010-1-1 0:0:0 (UTC) 的秒数
        validtime = iValidTime * 60 * 60 * 24 + 1262304000;
        return validtime;
    }

}
