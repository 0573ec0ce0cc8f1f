/*
 * Holds the command words and message keys exchanged between the app, the push component and the
 * push server, grouped by direction of travel, plus the device type codes. Every constant is a
 * compile-time String literal, so javac copies its value into each class that uses it, and a
 * changed value reaches those classes only after they are recompiled. The values are the exact
 * text on the wire, so renaming a constant is harmless but editing its value changes the protocol.
 */
package com.zenlevex.otp.push;

public class CodecConstant {

    //推送组件跟推送服务器请求字符
    public static final String REGISTER = "register";
    /**
     * Several command words pair with a form that adds a re or rep prefix, as register and
     * repregister or login and replogin, so both spellings must stay exactly as written.
     */
    public static final String REPREGISTER = "repregister";
    public static final String UNBIND = "unbind";
    public static final String LOGIN = "login";
    public static final String REPLOGIN = "replogin";
    /**
     * LOGON_Y and LOGON_N are one-letter Strings rather than booleans; compare them with equals,
     * not ==.
     */
    public static final String LOGON_Y = "y";
    public static final String LOGON_N = "n";
    public static final String KEEPALIVE = "keepalive";
    public static final String REPKEEPALIVE = "repkeepalive";
    public static final String REGET_AUTH_TYPE = "regetauthtype";
    public static final String GET_AUTH_TYPE = "getauthtype";
    public static final String ACTIVATE = "activate";
    public static final String REPACTIVATE = "repactivate";
    public static final String REBIND = "rebind";
    public static final String REUNBIND = "reunbind";
    public static final String SWEEP = "sweep";
    /**
     * KEYACTIVE holds keepactive, one word off from KEEPALIVE's keepalive, so the two are easy to
     * swap by mistake.
     */
    public static final String KEYACTIVE = "keepactive";
    /**
     * SENDSMS and RESENDSMS carry sendcode and resendcode, not text matching their constant names.
     */
    public static final String SENDSMS = "sendcode";
    public static final String RESENDSMS = "resendcode";
    public static final String RESCANLOGIN = "rescanlogin";
    public static final String BIND = "bind";
    public static final String STATICPWD = "staticpwd";
    public static final String SCAN_LOGIN = "scanlogin";
    public static final String RESET = "reset";

    //APP跟推送组件请求字符
    public static final String DATA = "data";
    public static final String TIMESTAMP = "timestamp";
    public static final String USERNAME = "username";
    public static final String DEVICEID = "deviceid";
    public static final String PUSHTYPE = "pushtype";
    public static final String CUSTOMPWD = "custompwd";
    public static final String BACKPWD = "backpwd";
    public static final String TOKENNUM = "tokennum";
    public static final String RUNID = "runid";
    public static final String DEVICETYPE = "devicetype";
    public static final String PUSHIP = "puship";
    public static final String PUSHPORT = "pushport";
    /**
     * PUSHINFO is the only key here with an uppercase letter; String.equals is case-sensitive, so
     * pushinfo would not match it.
     */
    public static final String PUSHINFO = "pushInfo";
    public static final String SMSCODE = "smscode";

    //server返回通用字符
    public static final String PROCODE = "procode";
    public static final String ERROR = "error";
    public static final String REGISTERID = "registerid";
    public static final String OTP = "otp"; //LOGIN REPLOGIN
    /**
     * PASSWORD and SCAN_UDID send pwd and scanid, which differ from their constant names.
     */
    public static final String PASSWORD = "pwd"; //KEEPALIVE
    public static final String TOKEN = "token"; //SCAN_LOGIN
    public static final String SYSTEMDESC = "systemdesc"; //SCAN_LOGIN
    public static final String SCAN_UDID = "scanid";  //SCAN_LOGIN
    public static final String NEEDTOKEN = "needtoken"; //BIND
    public static final String NEEDREACTIVATE = "needreactivate"; //BIND REBIND
    public static final String LOGINPERMIT = "loginpermit"; //KEEPALIVE

    //服务返回客户信息
    public static final String UDID = "udid"; //KEEPALIVE

    //手机操作系统类型
    public static final String Android_Type= "0";
    public static final String IOS_Type = "1";

}
