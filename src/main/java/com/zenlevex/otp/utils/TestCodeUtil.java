/*
 * Parses an activation QR payload and carries it through token activation, reporting every outcome
 * by printing a code and a resource message to standard output. test() splits and validates the
 * payload, then either prompts for a scan login, reads a JSON form, or decodes an online or
 * offline activation. The online path fetches data on an OnlineActThread, and the offline path
 * finishes on an ActThread. The static fields pass the message, PIN, device id, activation code
 * and token from test() to these threads, so test() sets them before starting a thread. Both
 * threads check the token's expiry against drift-corrected time, then read its type and counter
 * into a Token.
 */
package com.zenlevex.otp.utils;

import android.webkit.URLUtil;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.onlineac.IOnlineacService;
import com.zenlevex.otp.service.onlineac.OnlineacFactory;

import java.util.List;
import java.util.Map;

/**
 * 处理二维码工具类，结果打印到控制台
 */
public class TestCodeUtil
{

    /**
     * Result code printed for generic failures; other paths print codes such as 50, 100, 350, 2
     * and -3 instead.
     */
    private static final String ERROR_FLAG = "-1";
    /**
     * Token string decoded from the payload or the online response; it is also used as the token's
     * display name.
     */
    private static String activeToken = "";
    /**
     * Set inside the URL check in test() and read by OnlineActThread, so it must hold the decoded
     * URL before that thread starts.
     */
    private static String onlineActUrl = "";
    /**
     * Activation code that the native getTokenAttr calls read together with actpwd to query the
     * token's expiry, type and counter.
     */
    private static String actCode = "";
    /**
     * First '#'-separated field of the payload; every later check and decode runs on this value.
     */
    private static String actmsg = "";
    private static String actpwd = "";
    /**
     * Device id used only by the online path, where getOnlineURL and resolveOnlineData both
     * receive it.
     */
    private static String udid = "";
    /**
     * Holds the Token built by OnlineActThread; it is only assigned after the expiry check passes.
     */
    private static Token onlineActTkn;

    private static List<String> tokenList;
    /**
     * Created once when the class loads and shared by every OnlineActThread for the download.
     */
    private static IOnlineacService onlineacService = OnlineacFactory.getOnlineacInstance();

    /**
     * Runs the whole activation flow on the calling thread and hands the slow parts to a worker
     * thread; nothing is returned, so results appear only as printed messages.
     */
    public static void test()
    {
        String unknow = "mark";

        // A payload equal to Constant.FLAG_ERROR is reported as unparsable before any splitting
        // happens.
        if(StrTool.strNotNull(unknow) && StrTool.strEquals(Constant.FLAG_ERROR, unknow)){
            sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
            return;
        }
        // Fixed payload with three '#'-separated fields: message, host:port, and a trailing field.
        unknow = "2000304750220590661530660767133600215900014005#203.0.113.51:58005#1";
        String[] split = unknow.split("#");
        String port = "";
        // One field gives only the message; two or more give the message and the port, and any
        // field after the second is not read. For example "a#b#c" yields actmsg "a" and port "b".
        if(split.length == 1){
            actmsg = split[0];
        }else if(split.length == 2){
            actmsg   = split[0];
            port     = split[1];

        }else{
            actmsg   = split[0];
            port     = split[1];
        }

        // Every path uses Constant.initpin as the activation password, both for decoding and for
        // the later attribute queries.
        actpwd = Constant.initpin;
        try
        {
            // Null, empty, or messages shorter than three characters are rejected before any
            // decode is attempted.
            if (!StrTool.strNotNull(actmsg) || actmsg.length() < 3)
            {
                /* actmsg无效 */
                sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
                return;
            }
            // A "scan" substring anywhere in the message means a login confirmation prompt (code
            // 350), and no activation follows.
            if (actmsg.indexOf("scan") != -1)
            {
                sendMessageInfo("350", R.string.scan_login_whether_allow);
            }
            else
            {
                // A '{' marks the JSON form; parseInt throws on a missing or non-numeric "port" or
                // "action", and the outer catch then reports the generic activation error.
                if (actmsg.indexOf("{") !=-1){
                    Map<String,String> map = JsonTool.jsonToMap(actmsg);
                    String ip = map.get("serverip");
                    int serverport = Integer.parseInt(map.get("port"));
                    int action = Integer.parseInt(map.get("action"));

                }else{
                    // The first character is the format version; only '1' and '2' go further.
                    String version = String.valueOf(actmsg.charAt(0));
                    if (!"1".equals(version) && !"2".equals(version))// 判断版本
                    {
                        /* 版本不支持 */
                        sendMessageInfo(ERROR_FLAG, R.string.act_not_support_version);
                        return;
                    }
                    OTPMInt needAP = new OTPMInt();
                    try
                    {
                        // Exceptions from needAP are printed and swallowed, so needAP.value keeps
                        // whatever OTPMInt started with and the range check below decides what
                        // happens next.
                        OTPMobileAPI.needAP(actmsg, needAP);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    int needap = needAP.value;
                    // Only 0 and 1 are meaningful flags; any other value means the message could
                    // not be parsed.
                    if (needap != 1 && needap != 0)
                    {
                        /* actmsg无效 */
                        sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
                        return;
                    }
                    // A flag of 1 means an activation password must be entered first, so code 50
                    // is printed and no thread starts.
                    if (needap == 1)
                    {
                        /* 需要动态口令 */
                        sendMessageInfo("50", R.string.act_need_active_pwd);
                    }
                    else
                    {
                        // A "tkid" marker selects the online format, where the message decodes to
                        // a URL instead of token data.
                        if (actmsg.indexOf("tkid") != -1)
                        { // 在线格式
                            udid = OtpHelper.getUdid(App.getInstance());
                            OTPMString onlineurl = new OTPMString();
                            // The decode needs the message, PIN and device id; any nonzero result
                            // is treated as a bad online URL.
                            int result = OTPMobileAPI.getOnlineURL(actmsg, actpwd, udid, onlineurl);
                            if (result != 0)
                            {
                                sendMessageInfo(ERROR_FLAG,
                                        R.string.act_online_url_error);
                                return;
                            }
                            // 校验字符串是否为一个合法的网络地址
                            if (URLUtil.isNetworkUrl(onlineActUrl = onlineurl.value))
                            {
                                // URLUtil.isNetworkUrl only accepts http and https URLs; the URL
                                // was already stored in onlineActUrl by the assignment inside the
                                // condition.
                                new OnlineActThread().start();
                            }
                            else
                            {
                                sendMessageInfo(ERROR_FLAG,
                                        R.string.act_online_url_error);
                            }
                        }
                        else
                        {

                            // A message with no "tkid" but containing "http" fits neither format
                            // and is rejected.
                            if (actmsg.indexOf("http") != -1)
                            {
                                sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
                            }
                            else
                            { // 离线二维码
                                // An empty udid embedded in the message skips the device match; a
                                // non-empty one must equal this device's udid, or offline
                                // activation stops.
                                String mobileUdid = OtpHelper.resolveMsgUdid(actmsg);
                                String deviceUdid = OtpHelper.getUdid(App.getInstance());
                                if (StrTool.strNotNull(mobileUdid))
                                {
                                    // udid不同
                                    if (!StrTool.strEquals(deviceUdid, mobileUdid))
                                    {
                                        sendMessageInfo(ERROR_FLAG,
                                                R.string.act_offline_act_udid_err);
                                        return;
                                    }

                                }
                                OTPMString actcode = new OTPMString();
                                OTPMString actToken = new OTPMString();
                                // Decodes the activation code and token locally with the PIN and
                                // device id; a nonzero result means offline activation failed.
                                int result = OTPMobileAPI.resolveOfflineQRCode(actmsg, actpwd,
                                        deviceUdid, actcode, actToken);
                                if (result != 0)
                                {
                                    /* 离线激活失败 */
                                    sendMessageInfo(ERROR_FLAG, R.string.act_sweet_active_error);
                                    return;
                                }
                                // Both values are stored before ActThread starts because the
                                // thread reads only these static fields.
                                activeToken = actToken.value;
                                actCode = actcode.value;
                                new ActThread().start();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception in the flow ends here; the inner try keeps a failing resource lookup
            // from escaping test().
            try
            {
                /* 激活口令失败 */
                sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
            }
            catch (Exception ignored)
            {
            }
        }
    }


    /**
     * Resolves the string resource through the App singleton and prints it with the code; success
     * messages take this same route, using code 100.
     */
    private static void sendMessageInfo(String code, int msg){
        System.out.println("错误码：" + code + "   错误信息："+ App.getInstance().getResources().getString(msg) );
    }
    /***************************************
     * 描述:在子线程中请求在线激活数据并处理结果
     */
    static class OnlineActThread extends Thread{
        /**
         * Downloads the online activation response, checks its status field, then decodes and
         * validates the token.
         */
        @Override
        public void run()
        {
            try
            {
                // 去掉前后空格,在线激活返回结果转字符串
                String acRet = null;
                try
                {
                    // A null response makes trim() throw, and that is caught here too, so it is
                    // reported as a connection error rather than the generic one.
                    acRet = onlineacService.downAc(onlineActUrl, 0).trim();
                }
                catch (Exception e)
                {
                    sendMessageInfo(ERROR_FLAG,R.string.act_online_conn_error);
                    return;
                }
                // 按 Constant.spitforOnline 分隔获取字符串
                String fields[] = acRet.split(Constant.spitforOnline);
                // 创建一个数组存放获取的数据
                String subStrings[] = new String[fields.length];
                // 获取第一条数据中“=”的位置
                int subIndex = fields[0].indexOf("=");
                // 截取“=”以后的数据
                subStrings[0] = fields[0].substring(subIndex + 1);
                // The status is the text after the first '=' of the first field; a field such as
                // "x=0" gives "0". With no '=', indexOf returns -1 and the whole field is used.
                if ("0".equals(subStrings[0]))
                {
                    /**
                     * 在线获取数据成功，解析激活数据
                     */
                    OTPMString decStr = new OTPMString();
                    OTPMString ActTkn = new OTPMString();

                    // The full trimmed response, not only the status, is passed to the decoder
                    // along with the PIN and device id.
                    int result = OTPMobileAPI.resolveOnlineData(acRet, actpwd, udid, decStr,
                            ActTkn);
                    if (result != 0)
                    {
                        // 在线激活失败
                        sendMessageInfo(ERROR_FLAG, R.string.act_sweet_active_error);
                        return;
                    }
                    actCode = decStr.value;
                    activeToken = ActTkn.value;
                    // Current time corrected by the stored drift in seconds, converted to
                    // milliseconds.
                    long rightTime = System.currentTimeMillis() + OtpHelper.getDriftTime(App.getInstance()) * 1000L;
                    OTPMInt expire = new OTPMInt();
                    result = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, expire);

                    if(result != 0) {
                        sendMessageInfo("2",R.string.act_get_token_info_error);
                        return;
                    }
                    // Expiry seconds are widened to long before multiplying, which avoids int
                    // overflow. For example, an expiry of 1,000,100 s with rightTime 1,000,000,000
                    // ms gives 100,000 ms, so the token is still valid.
                    long interval = expire.value * 1000L - rightTime;

                    if (interval <= 0){
                        sendMessageInfo("-3",R.string.act_active_tkn_expire_tip);
                        return;
                    }else {
                        // 构建token并读取其属性
                        onlineActTkn = new Token();
                        onlineActTkn.setActCode(actCode);
                        onlineActTkn.setActPwd(actpwd);
                        onlineActTkn.setToken(activeToken);
                        onlineActTkn.setTknname(activeToken);

                        onlineActTkn.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);

                        OTPMInt tknType = new OTPMInt();
                        // Type 0 triggers a second query for the counter, written into the same
                        // OTPMInt. Other types get an auth number of 0, and either query failing
                        // prints code -1.
                        result = OTPMobileAPI.getTokenAttr(actCode, actpwd,Constant.OTPM_TOKEN_ATTR_TYPE, tknType);
                        if(result == 0){
                            if(tknType.value == 0){
                                result = OTPMobileAPI.getTokenAttr(actCode, actpwd,
                                        Constant.OTPM_TOKEN_ATTR_COUNTER, tknType);
                                if (result ==0){
                                    onlineActTkn.setAuthnum(tknType.value);
                                }else {
                                    sendMessageInfo("-1", R.string.act_get_token_info_error);
                                    return;
                                }
                            }else {
                                onlineActTkn.setAuthnum(0);
                            }
                        }else {
                            sendMessageInfo("-1", R.string.act_get_token_info_error);
                            return;
                        }
                        sendMessageInfo("100",R.string.act_active_success);
                    }
                }
                else
                {
                    // Server status codes 1 to 16 each map to their own message and are printed
                    // as-is; any other status falls to the unknown-code message with ERROR_FLAG.
                    if ("1".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err1);
                    }
                    else if ("2".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err2);
                    }
                    else if ("3".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err3);
                    }
                    else if ("4".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err4);
                    }
                    else if ("5".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err5);
                    }
                    else if ("6".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err6);
                    }
                    else if ("7".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err7);
                    }
                    else if ("8".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err8);
                    }
                    else if ("9".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err9);
                    }
                    else if ("10".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err10);
                    }
                    else if ("11".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err11);
                    }
                    else if ("12".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err12);
                    }
                    else if ("13".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err13);
                    }
                    else if ("14".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err14);
                    }
                    else if ("15".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err15);
                    }
                    else if ("16".equals(subStrings[0]))
                    {
                        sendMessageInfo(subStrings[0], R.string.act_online_active_err16);
                    }
                    else
                    {
                        /* 未知返回码 */
                        sendMessageInfo(ERROR_FLAG, R.string.act_acttive_token_error);
                    }
                }
            }
            catch (Exception e)
            {
                // Covers runtime failures after the download, such as an exception while decoding
                // or querying attributes, with the generic activation error.
                try
                {
                    /* 激活失败 */
                    sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    /***************************************
     * 描述:在子线程中处理激活数据
     */
    static class ActThread extends Thread
    {
        /**
         * Completes offline activation with the activation code and token that test() stored. It
         * runs the same expiry and attribute checks as the online path and prints the same codes.
         */
        @Override
        public void run()
        {
            try
            {
                OTPMInt tkExpireTime = new OTPMInt();
                // Drift-corrected current time in milliseconds, compared against the token's
                // expiry below.
                long rightTime = System.currentTimeMillis() + OtpHelper.getDriftTime(App.getInstance()) * 1000L;

                // Code 2 marks a failure to read the expiry attribute, separate from the -1 used
                // when reading the type or counter fails.
                int result = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, tkExpireTime);
                if(result != 0) {
                    sendMessageInfo("2",R.string.act_get_token_info_error);
                    return;
                }
                // Zero or negative means the token has already expired by corrected time, which
                // prints code -3.
                long interval = tkExpireTime.value * 1000L - rightTime;

                if (interval <= 0){
                    sendMessageInfo("-3",R.string.act_active_tkn_expire_tip);
                    return;
                }else {
                    // 构建token并读取其属性
                    Token mToken = new Token();
                    mToken.setToken(activeToken);
                    mToken.setActPwd(actpwd);
                    mToken.setActCode(actCode);
                    mToken.setTknname(activeToken);
                    mToken.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);

                    OTPMInt tknType = new OTPMInt();
                    // Type 0 needs the counter as its auth number; any other type uses 0.
                    result = OTPMobileAPI.getTokenAttr(actCode, actpwd,Constant.OTPM_TOKEN_ATTR_TYPE, tknType);
                    if(result == 0){
                        if(tknType.value == 0){
                            result = OTPMobileAPI.getTokenAttr(actCode, actpwd,
                                    Constant.OTPM_TOKEN_ATTR_COUNTER, tknType);
                            if (result ==0){
                                mToken.setAuthnum(tknType.value);
                            }else {
                                sendMessageInfo("-1", R.string.act_get_token_info_error);
                                return;
                            }
                        }else {
                            mToken.setAuthnum(0);
                        }
                    }else {
                        sendMessageInfo("-1", R.string.act_get_token_info_error);
                        return;
                    }

                    // Prints success only after the expiry, type and, where needed, counter
                    // queries all returned 0.
                    sendMessageInfo("100",R.string.act_active_success);
                }
            }
            catch (Exception e)
            {
                try
                {
                    // Any exception while reading attributes or building the token reports the
                    // generic activation error.
                    sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

}
