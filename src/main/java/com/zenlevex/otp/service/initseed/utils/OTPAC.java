/*
 * Checks and unscrambles numeric activation codes. verifyAC treats the last two digits as check
 * digits. The second-to-last must equal Luhn.getCheckSum of the rest of the code joined with the
 * user id, plus accid when the first two digits are 50 or more. When an org id is given, the last
 * digit must equal the checksum of the org id, the first check digit and that same string.
 * decodeAC undoes a column transposition: convertAP turns the AP digit string into a column
 * reading order, and convertAC writes the ciphertext back column by column in that order.
 */
package com.zenlevex.otp.service.initseed.utils;

import com.zenlevex.otp.alg.util.Luhn;

/**
 * 激活码解码与校验的算法类
 */
public class OTPAC {
    /**
     * 校验激活码
     * @param orgId 组织id，为空时不校验第二个校验位
     * @param szuid 用户id
     * @param accid 扩展类型不小于50时参与校验的id
     * @param strOtp 激活码
     * @return 成功校验时为true,其他情况为false
     */
    public static boolean verifyAC(String orgId, String szuid, String accid,
                                   String strOtp) {
        // The code needs at least two characters and numeric digits at the parsed positions; the
        // first two digits are the extension type that InitSeedServiceImpl also reads.
        int iOrgnNum = Integer.parseInt(strOtp.substring(0, 2));
        int iTokenCheckNum = Integer.parseInt(strOtp.substring(strOtp.length()
                - 2, strOtp.length() - 1));
        int iRestoreCheckNum = Integer.parseInt(strOtp.substring(strOtp
                .length() - 1));

        // The check digits are dropped from the checksum input, so each checksum covers only the
        // digits before them plus the ids.
        String strOrg = strOtp.substring(0, strOtp.length() - 2) + szuid;

        if (iOrgnNum >= 50) {
            strOrg = strOrg + accid;
        }
        if (iTokenCheckNum != Luhn.getCheckSum(strOrg)) {
            return false;
        }
        // A null or empty orgId skips the last digit entirely, so the result then depends only on
        // the first check.
        if ((orgId != null) && (!orgId.equals(""))) {
            String strTmp = orgId;
            strTmp += iTokenCheckNum;
            strTmp += strOrg;
            return iRestoreCheckNum == Luhn.getCheckSum(strTmp);
        } else {
            return true;
        }
    }

    /**
     * 把AP数字串转换为列的读取顺序
     * @param ap 数字串
     * @return 列顺序，含非数字字符时为null
     */
    private static int[] convertAP(String ap) {
        int i = 0;
        for (i = 0; i < ap.length(); i++) {
            if (!Character.isDigit(ap.charAt(i))) {
                return null;
            }
        }

        int[] num = new int[ap.length()];
        int curSeqCount = 1;
        // Positions are collected digit by digit from 0 to 9, and left to right within one digit,
        // so "312" gives [1, 2, 0] and "1213" gives [0, 2, 1, 3].
        for (i = 0; i <= 9; i++) {
            char c = "0123456789".charAt(i);
            for (int j = 0; j < ap.length(); j++) {
                if (ap.charAt(j) == c) {
                    num[curSeqCount - 1] = j;
                    curSeqCount += 1;
                }
            }
            if (curSeqCount > ap.length()) {
                break;
            }
        }
        return num;
    }

    /**
     * 按列顺序把密文还原为激活码
     * @param seq 列顺序
     * @param passwd 密文
     * @return 激活码，含非数字字符时为null
     */
    private static String convertAC(int[] seq, String passwd) {
        for (int i = 0; i < passwd.length(); i++)
            if (!Character.isDigit(passwd.charAt(i)))
                return null;
        char[] out = new char[passwd.length()];
        // Rows are filled left to right, so when the length is not a multiple of the column count,
        // the first iRemainder columns hold one extra character.
        int iLineCount = passwd.length() / seq.length;
        int iRemainder = passwd.length() % seq.length;

        if (iRemainder != 0) {
            iLineCount = passwd.length() / seq.length + 1;
        }
        int curCharNum = 0;
        int[] remainderCharNum = new int[seq.length];
        for (int i = 0; i < seq.length; i++) {
            if (i < iRemainder || iRemainder == 0) {
                remainderCharNum[i] = iLineCount;
            } else {
                remainderCharNum[i] = iLineCount - 1;
            }
        }
        // Example: order [1, 2, 0] and ciphertext 1234567 give three rows; column 1 takes 1 and 2,
        // column 2 takes 3 and 4, column 0 takes 5, 6 and 7, producing 5136247.
        for (int i = 0; i < seq.length; i++) {
            int curCol = seq[i];
            int maxNum = remainderCharNum[curCol];
            for (int j = 0; j < maxNum; j++) {
                char c = passwd.charAt(curCharNum);
                out[curCol + j * seq.length] = c;
                curCharNum += 1;
            }
        }
        return new String(out);
    }

    /**
     * 用AP解码激活码
     * @param ap AP数字串
     * @param szOtp 密文
     * @return 激活码，输入含非数字字符时为null
     */
    public static String decodeAC(String ap, String szOtp) {
        // An empty AP gives an empty order, and convertAC then divides by zero and throws
        // ArithmeticException.
        int[] seq = convertAP(ap);
        if (seq == null) {
            return null;
        }
        return convertAC(seq, szOtp);
    }

    /**
     * Prints the decoded code, then one of two fixed messages depending on the verifyAC result.
     */
    public static void main(String[] args) {
        String realAc;
        String szOtp = "0300975408930636012001703";
        realAc = decodeAC("123456", szOtp);
        System.out.println(realAc);
        if (OTPAC.verifyAC("3010183111209", "123456",
                "12345678901234567890", realAc)) {
            System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0427");
        } else {
            System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0427");
        }

    }

}
