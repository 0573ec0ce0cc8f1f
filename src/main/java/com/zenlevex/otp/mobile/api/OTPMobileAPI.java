package com.zenlevex.otp.mobile.api;

/**
 * Native methods bind by package, class and method name, so renaming any of them breaks linking.
 * Results come back through OTPMInt/OTPMString arguments; read them only after checking the
 * returned code.
 */
public class OTPMobileAPI {
    static {
        // Runs once on first use of the class; if loading fails, no method here can be called.
        System.loadLibrary("FTOTPMobileApi");
    }


    /**
     * logicpin解锁
     */
    public native static int verifyAC(String acCode, String sk, String serialNumber, String udid);

    /**
     * 判断是否需要ap
     */
    public native static int needAP(String actMsg, OTPMInt rt);

    /**
     * 获取库版本信息
     *
     * @return 版本信息
     */
    public native static String getVersion();

    /**
     * 生成时间同步的otp
     *
     * @param acCode       激活码
     * @param sk           密钥
     * @param time         时间
     * @param otpData      如果成功，获得otp数据
     */
    public native static int genTOTP(String acCode, String sk, int time, OTPMString otpData);

    /**
     * 生成时间非同步的otp
     *
     * @param acCode       激活码
     * @param sk           密钥
     * @param counter      计数
     * @param otpData      如果成功，获得otp数据
     */
    public native static int genHOTP(String acCode, String sk, int counter, OTPMString otpData);

    /**
     * 生成挑战响应模式的otp
     *
     * @param acCode         激活码
     * @param sk             密钥
     * @param otpData        如果成功，获得otp数据
     */
    public native static int genCROTP(String acCode, String sk, int time, String invCode, OTPMString otpData);

    /**
     * 生成使用验证步长的时间同步OTP
     */
    public native static int gensignOTP(String acCode, String sk, int time, String transData, OTPMString otpData);

    /**
     * 获取属性值
     */
    public native static int getTokenAttr(String acCode, String sk, int type, OTPMInt attrValue);

    /**
     * 解析OTP二维码
     *
     * @param cipherCode   加密的二维码
     * @param sk           密钥
     * @param udid         设备号
     * @return 成功，传出accode和seccode; 失败返回错误码
     */
    public static native int resolveOfflineQRCode(String cipherCode, String sk, String udid,
                                                  OTPMString acCode, OTPMString serialNumber);

    /**
     * 准备在线数据
     *
     * @param udid 设备号
     */
    public static native int getOnlineURL(String actMsg, String sk, String udid, OTPMString url);

    /**
     * 解析
     *
     * @param onlineData   从服务器返回的在线数据
     * @param sk           密钥
     * @param udid         设备号
     */
    public static native int resolveOnlineData(String onlineData, String sk, String udid,
                                               OTPMString acCode, OTPMString serialNumber);


}
