/*
 * Integer result codes for client replies: 0 is SUCCESS, and 1 through 14 each name one other
 * outcome, no value repeated.
 */
package com.zenlevex.otp.push;

public class ErrorCode {
    //返回客户信息
    public static final int SUCCESS = 0;
    public static final int ERROR_RECVDATA = 1;
    public static final int ERROR_BUSDATA = 2;
    public static final int ERROR_LACK_REQCODE = 3;
    public static final int ERROR_REGISTER_LACK_ATTR = 4;
    public static final int ERROR_REGISTER_NOTOKEN = 5;
    public static final int ERROR_ACTIVATE_LACK_ATTR = 6;
    public static final int ERROR_NO_REQCODE = 7;
    /**
     * Despite SUCC in its name, 8 differs from SUCCESS, so a check against SUCCESS alone does not
     * accept it.
     */
    public static final int ERROR_RESET_SUCC = 8;
    public static final int ERROR_RESET_LACK_ATTR = 9;
    public static final int ERROR_NOT_FIND_CHANNEL = 10;
    public static final int ERROR_PUSH_LOGIN_TIMEOUT = 11;
    public static final int ERROR_MOBILE_NOT_FOUND_TOKEN = 12;
    public static final int ERROR_TOKEN_ALEADY_BINDED = 13;
    public static final int ERROR_PUSH_LOGON_DISABLE = 14;
}
