package com.zenlevex.otp.entity;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.AddActivity;
import com.zenlevex.otp.activity.setting.SettingActivity;
import com.zenlevex.otp.activity.token.TokenActivity;

/**
 * 常量: server codes, token states, native attribute selectors and app settings.
 */
public class Constant {
	public static final int number_0 = 0;
	public static final int number_1 = 1;
	public static final int number_2 = 2;
	public static final int number_3 = 3;
	public static final int number_22 = 22;

	// 服务器返回码
	public static final int SUCCESS = 0;
	public static final int OTPR_UID_NOTEXIST = 101;
	public static final int OTPR_PIN_INVALID = 102;
	public static final int OTPR_USER_INACTIVE = 103;
	public static final int OTPR_USER_TEMP_LOCKED = 104;
	public static final int OTPR_USER_LONG_LOCKED = 105;
	public static final int OTPR_TOKEN_LOCKED = 106;
	public static final int OTPR_TOKEN_DISABLE = 107;
	public static final int OTPR_TOKEN_LOGOUT = 108;
	public static final int OTPR_TOKEN_EXPIRED = 109;
	public static final int OTPR_TOKEN_TEMP_LOCKED = 110;
	public static final int OTPR_TOKEN_LONG_LOCKED = 111;
	public static final int OTP_FAILED_PWD_LENERR = 112;
	public static final int OTP_TOKEN_NOT_ALLOW_ACTIVE = 113;
	public static final int OTPTK_SMSCODE_EXPIRE = 120;
	public static final int OTPTK_SMSCODE_FREQUENTLY = 121;

	// 令牌状态: OLD keeps its own seed in pubkey, KEY is bound to a server user
	public static final int OTPTOKEN_OLD_STATUS = 0;
	public static final int OTPTOEKN_NOT_KEY_STATUS = 1;
	public static final int OTPTOKEN_KEY_STATUS = 2;

	// OTPMobileAPI.getTokenAttr 属性
	public static final int OTPM_TOKEN_ATTR_TYPE = 1;
	public static final int OTPM_TOKEN_ATTR_OTPLEN = 2;
	public static final int OTPM_TOKEN_ATTR_INTERVAL = 3;
	public static final int OTPM_TOKEN_ATTR_EXPIRE = 4;
	public static final int OTPM_TOKEN_ATTR_COUNTER = 5;

	// Bundle key of an error code, and the mark CaptureActivity returns when nothing could be read
	public static final String FLAG_ERROR = "flagError";
	public static final String LOGIN_BY_PIN = "loginByPin";
	public static final String LOGIN_BY_HPWD = "loginByHpwd";
	public static final String LOGIN_BY_FINGERPRINT = "loginByFingerprint";

	// 默认激活密码
	public static final String initpin = "000000";
	// key that wraps otpconfig.initpin
	public static final String radomkey = "otpmobileinitpin";
	public static final String spitforOnline = "&";
	public static final String phoneType = "0";
	public static final String versionBig = "2";

	public static final int PBKDF2COUNTER = 1000;
	public static final int AESKEYLENGTH = 16;
	// seconds
	public static final int ANSWER_LOCK_TIME = 300;
	// milliseconds
	public static final int DOWNLOADSEEDTIMEOUT = 10000;
	public static final int TIME_SERVER_CONN_TIMEOUT = 5000;

	// NTP hosts, settings (system properties) with public defaults
	public static final String TIME_SERVER_IP = System.getProperty("otp.ntp.server", "pool.ntp.org");
	public static final String TIME_SERVER_IP_SPARE = System.getProperty("otp.ntp.server.spare", "time.nist.gov");

	// 主界面标签页: Add, OTP (the token list), Settings
	public static class TabValue {
		public static final Class<?>[] mTabClassArray = {AddActivity.class, TokenActivity.class, SettingActivity.class};
		public static final int[] mTextviewArray = {R.string.menu_add, R.string.menu_otp, R.string.menu_set};
		public static final int[] mImageViewArray = {R.drawable.tab_add_gray, R.drawable.tab_otp_gray, R.drawable.tab_setting_gray};
	}
}
