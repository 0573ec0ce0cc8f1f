/*
 * Static helpers for the OTP app that read the single configuration row (queried with "1=1"), keep
 * a 20-digit device udid, and pass that udid to the seed and answer services to protect PINs, safe
 * passwords and token public keys. Login codes come from OTPMobileAPI for current tokens and from
 * FTOTPMobileAlg for old-status tokens, with the clock shifted by the stored GMT drift. Retry and
 * lockout counters for the password and the security answer live in the config row. checkInfo and
 * checkSafeAnswer count them down, and getOtpConfig and getAnswerConf release a lock once its
 * period has passed. A cached encrypted PIN and its random key sit on the App instance, so
 * encryProtecte has to run before decryptProtecte can return anything.
 */
package com.zenlevex.otp.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SetOpenHandPwdActivity;
import com.zenlevex.otp.alg.mobilealg.FTOTPMobileAlg;
import com.zenlevex.otp.alg.udid.OTPUDID;
import com.zenlevex.otp.alg.util.AlgHelper;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.initseed.IInitSeedService;
import com.zenlevex.otp.service.initseed.InitSeedFactory;
import com.zenlevex.otp.service.pinanswer.IPinAnswerService;
import com.zenlevex.otp.service.pinanswer.PinAnswerFactory;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OtpHelper {
	
	/**
	 * Shared seed service; each call pairs a key string with the device udid to encrypt or decrypt
	 * seeds, PINs and token public keys.
	 */
	private static IInitSeedService initSeedService = InitSeedFactory.getInitSeedInstance();
	
	/**
	 * Shared service for hashing and encrypting the safe password; every call here passes the
	 * current udid.
	 */
	private static IPinAnswerService pinAnswerServ =  PinAnswerFactory.getPinAnswerInstance();

	/**
	 * Single SecureRandom instance reused by getRandom for each udid digit.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Maps each Chinese security question to its English text. cnQMap holds the reverse pairs.
	 * Both are filled once in the static block and only read afterwards, by getQuestionLang.
	 */
	private static Map<String, String> enQMap = new HashMap<>();
	private static Map<String, String> cnQMap;

	/**
	 * 问答问题中文对应英文问题处理
	 */
	static {
		enQMap.put("您的小学校名", "Your elementary school name");
		enQMap.put("您的父亲姓名", "Your Father Name");
		enQMap.put("您最喜爱的动物", "Your favorite animal");

		// Each cnQMap entry inverts one enQMap entry, so a question stored in either language can
		// be shown in the other.
		cnQMap = new HashMap<>();
		cnQMap.put("Your elementary school name", "您的小学校名");
		cnQMap.put("Your Father Name", "您的父亲姓名");
		cnQMap.put("Your favorite animal", "您最喜爱的动物");
	}
	
	/**
	 * 获取手机绑定PIN 处理
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getSafePin(Context context){
		// The config row is read up front because the fallback path below needs its stored init
		// PIN.
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig = configServ.find("1=1");

		// When a safe type other than 0 is set and nothing is cached, the stored safe password is
		// encrypted under a fresh random key and cached on App. encryProtecte also replaces
		// App.safeRadTempConstant, which keeps the cached text and its key paired.
		if(QueryHelper.initInstance(context).getOtpSafeType()!=0){
			if(!StrTool.strNotNull(App.getInstance().safePwdTempConstant)){
				OtpSafe otpSafe = SafeFactory.getSafeInstance(context).find("1=1");
				App.getInstance().safePwdTempConstant = encryProtecte(context, otpSafe.getSafepwd());
			}
		}
		// decryptProtecte returns null when the cached value or its key is empty, so with safe
		// type 0 and nothing cached the method falls through to the init PIN.
		String mSafePwdstr = decryptProtecte(context, App.getInstance().safePwdTempConstant);
		if(StrTool.strNoTrim(mSafePwdstr)){
			return mSafePwdstr;
		}
		// Fallback: the init PIN from the config is decrypted with Constant.radomkey and the udid,
		// and the hex result is turned back into text.
		String udid = getUdid(context);
		mSafePwdstr = initSeedService.decryptSeed(Constant.radomkey, udid, otpConfig.getInitpin());
		return AlgHelper.hexToString(mSafePwdstr);
	}
	
	
	/**
	 * Returns the stored udid when it is 20 characters long; any other length is replaced with
	 * fresh digits and persisted. With no config row, a new row holding only the udid is saved. An
	 * exception is written to the crash file and an empty string is returned, which callers then
	 * use as the udid.
	 */
	public static String getUdid(Context context){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		try {
			OtpConfig otpConfig = configServ.find("1=1");
			if(StrTool.objNotNull(otpConfig)){
				String udidStr = otpConfig.getUdid();
				Log.e("1223","getUdid: ================"+udidStr);
				if(udidStr.length()!=20){
					String udid = getRandom(); //产生20位udid
					// Only id and udid are set, so updateUdid receives just the row key and the
					// new value.
					OtpConfig newOtpConfig = new OtpConfig();
					newOtpConfig.setId(otpConfig.getId());
					newOtpConfig.setUdid(udid);
					configServ.updateUdid(newOtpConfig);
					udidStr = udid;
				}
				return udidStr;
			}
			String udid = getRandom(); //产生20位udid
			OtpConfig newOtpConfig = new OtpConfig();
			newOtpConfig.setUdid(udid);
			configServ.save(newOtpConfig);
			return udid;
		}catch(Exception e){
			System.out.println("=================="+e);
			CrashHandler.getInstance().saveCrashInfo2File(e);
		}
		return "";
	}
	
	/**
	 * Appends 20 independent digits from 0 to 9, so leading zeros can occur and the result always
	 * meets the length-20 check in getUdid.
	 */
	public static String getRandom(){
		//产生20位随机数
		String randomInt = "";
		for(int i=0; i<20; i++){
			randomInt += String.valueOf(secureRandom.nextInt(10));
		}
		System.out.println("生成的randomInt="+randomInt);
		return randomInt;
	}
	
	/**
	 * Thin wrappers over OTPUDID. getUdid does not use them and builds its own digits instead.
	 */
	public static String genUdidRand(){
		return OTPUDID.otpPhoneMakeUDIDRand();
	}
	
	public static String genUdid(String factorID, String marketID, String otherInfo){
		return OTPUDID.otpPhoneMakeUDID(factorID, marketID, otherInfo);
	}
	
	/**
	 * Null or empty input, or input shorter than 30 characters, gives null. A length field that is
	 * not two digits makes parseInt throw NumberFormatException, and a length running past the
	 * text makes substring throw.
	 */
	public static String resolveMsgUdid(String msg){
		if(!StrTool.strNotNull(msg)){
			return null;
		}
		if(msg.length()<30){
			return null;
		}
		int len;
		int offset;
		// Drops the 28-character header and the last character, then reads two length-prefixed
		// fields and returns the second. For a remainder "03abc05hello", the first length is 3, so
		// the second length is read at offset 5 and the result is "hello". With "00" as the first
		// length the second length is read at offset 2.
		msg = msg.substring(28, msg.length()-1);
		len = Integer.parseInt(msg.substring(0, 2));
		offset = 2+len;
		len = Integer.parseInt(msg.substring(offset, offset+2));
		// A second length of zero yields an empty string, not null.
		if(len>0){
			msg = msg.substring(offset+2, offset+2+len);
		}else{
			msg = "";
		}
		return msg;
	}


	public static String genLoginOtp(Context context,Token token) throws Exception{
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		
		// Old-status tokens keep a locally encrypted key and go through the legacy generator. All
		// other tokens are driven by OTPMobileAPI using their activation code and password.
		if(token.getStatus()==Constant.OTPTOKEN_OLD_STATUS){
			return genOldLoginOtp(context,token);
		}
		
		OTPMInt otpiType = new OTPMInt();
		OTPMobileAPI.getTokenAttr(token.getActCode(),token.getActPwd(),Constant.OTPM_TOKEN_ATTR_TYPE, otpiType);
		int otpType = otpiType.value;
		int otpCount = token.getAuthnum();
		// Called only so the stored udid gets created or repaired; its return value is not used
		// here.
		getUdid(context);
		
		OtpConfig otpConfig = configServ.find("1=1");
		long timeDrift = 0;
		if(StrTool.objNotNull(otpConfig)){
			timeDrift = otpConfig.getGmtDrift();
		}
		
		
		// Epoch seconds plus drift, narrowed to int. For example, a drift of -30 moves the TOTP
		// time 30 seconds earlier.
		int genTime = (int) (System.currentTimeMillis()/1000 + timeDrift);
		
		OTPMString otp = new OTPMString();

		// Type 0 is event based: the stored authnum counter drives HOTP and genTime is ignored.
		// Any other type uses TOTP at genTime.
		if(otpType==0){
			OTPMobileAPI.genHOTP(token.getActCode(), token.getActPwd(), otpCount, otp);
			return otp.value;
		}
		
		
		OTPMobileAPI.genTOTP(token.getActCode(), token.getActPwd(), genTime, otp);
		
		return otp.value;
	}
	
	
	/**
	 * 生成一次性口令 兼容旧版本token
	 * @param token
	 * @return
	 */
	public static String genOldLoginOtp(Context context,Token token) throws Exception{
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		
		int otpType = token.getType();
		int otpLen = token.getOtpLen();
		String pubKey = token.getPubkey();
		String udid = getUdid(context);
		
		
		OtpConfig otpConfig = configServ.find("1=1");
		long timeDrift = 0;
		if(StrTool.objNotNull(otpConfig)){
			timeDrift = otpConfig.getGmtDrift();
		}
		
		int aigId = token.getAigID(); //加密算法
		int skew = token.getIntervaltime(); //间隔时间
		int num = token.getAuthnum(); //事件计数器
		int startTime = token.getBegintime(); //开始时间
		// The stored public key is encrypted under the current PIN joined with the token id, so it
		// is decrypted with that same salt. encryptTknPubkey must rebuild the key in this form
		// whenever the PIN changes.
		if(StrTool.strNotNull(pubKey)){
			String salt =	getSafePin(context)+ token.getToken();
			pubKey = initSeedService.decryptSeed(salt, udid, pubKey);
		}
		
		// On any exception, generation runs once more with a new algorithm instance and a re-read
		// clock. An exception from that second attempt propagates to the caller.
		try{
			FTOTPMobileAlg algFTOtp = new FTOTPMobileAlg();
			int genTime = (int) (System.currentTimeMillis()/1000 + timeDrift);
			return algFTOtp.genOTP(aigId, otpType, pubKey.getBytes(), otpLen, genTime, startTime, skew, num);
		}catch(Exception e){
			FTOTPMobileAlg algFTOtp = new FTOTPMobileAlg();
			int genTime = (int) (System.currentTimeMillis()/1000 + timeDrift);
			return algFTOtp.genOTP(aigId, otpType, pubKey.getBytes(), otpLen, genTime, startTime, skew, num);
		}
		
	}
	
	/**
	 * Returns 0 when no config row exists, so callers use the raw device clock.
	 */
	public static long getDriftTime(Context context){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig = configServ.find("1=1");
		if(StrTool.objNotNull(otpConfig)){
			return otpConfig.getGmtDrift();
		}

		return 0;
	}
	
	/**
	 * 修改PIN,重新加密tkn的公钥
	 * @param oldPin
	 * @param newPin
	 * @param context
	 * @throws Exception
	 */
	public static void encryptTknPubkey(String oldPin,String newPin,Context context) throws Exception{
		// Only old-status tokens hold a locally encrypted public key. Each one is decrypted with
		// the old PIN salt, re-encrypted with the new one, and written back by token id; other
		// tokens are left untouched.
		ITokenService tknServ = TokenFactory.getTokenInstance(context);
		List<Token> tknlist = tknServ.select("1=1");
		
		if(StrTool.listNotNull(tknlist)){
			String udid = OtpHelper.getUdid(context);
			for (int i = 0; i < tknlist.size(); i++) {
				Token token = tknlist.get(i);
				if(token.getStatus()==Constant.OTPTOKEN_OLD_STATUS){
					String plainKey = initSeedService.decryptSeed(oldPin+ token.getToken(), udid, token.getPubkey());
					plainKey = initSeedService.encryptSeed(newPin+token.getToken(), udid, plainKey);
					tknServ.updateTknPubkey(token.getToken(), plainKey);
				}
			}
		}
		
	}
	
	/**
	 * Returns null rather than an empty list when no tokens are stored.
	 */
	public static List<String> tokenList(Context context){
		ITokenService tknServ = TokenFactory.getTokenInstance(context);
		List<Token> tknlist = tknServ.select("1=1");
		if(StrTool.listNotNull(tknlist)){
			List<String> listTknS = new ArrayList<String>();
			for (int i = 0; i < tknlist.size(); i++) {
				listTknS.add(tknlist.get(i).getToken());
			}
			return listTknS;
		}
		return null;
	}
	
	/**
	 * Returns a blank config when none is stored. If retries are at 0 and a lock time is set, the
	 * lock is lifted once lock life seconds have passed. For example, locked at 1000 with a life
	 * of 300, a read at 1300 resets the retries to passwordRetry, clears the lock time and
	 * re-reads the row, so the caller sees the update.
	 */
	public static OtpConfig getOtpConfig(Context context){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig= configServ.find("1=1");
		if(!StrTool.objNotNull(otpConfig)){
			return new OtpConfig();
		}
		int passwordCurrentRetry = otpConfig.getPasswordCurrentRetry();
		long currentLockTime = otpConfig.getPasswordLockTime();
		int currentLockLife = otpConfig.getPasswordLockLife();
		if(passwordCurrentRetry==0){
			if(currentLockTime!=0){
				Long currentTime = System.currentTimeMillis()/1000;
				if(currentTime-currentLockTime>=currentLockLife){
					OtpConfig updateConfig = new OtpConfig();
					updateConfig.setId(otpConfig.getId());
					updateConfig.setPasswordCurrentRetry(otpConfig.getPasswordRetry());
					updateConfig.setPasswordLockTime(0);
					updateConfig.setPasswordLockTimes(otpConfig.getPasswordLockTimes());
					updateConfig.setPasswordLockLife(otpConfig.getPasswordLockLife());
					configServ.updatePwdFlag(updateConfig);
					return configServ.find("1=1");
				}
			}
		}
		return otpConfig;
	}
	
	
	public static String getSafePwdSha1(String safePwd,Context context){
		String udid = OtpHelper.getUdid(context);
		return pinAnswerServ.safePwdSha1(safePwd, udid);
	}
	
	
	/**
	 * Encrypts with the udid and the current PIN from getSafePin. decryptSafePwd instead uses the
	 * stored security answer, so the two paths use different key material.
	 */
	public static String encryptSafePwd(String plainPwd,Context context){
		
		String udid = OtpHelper.getUdid(context);
		String sp = getSafePin(context);
		
		return pinAnswerServ.encryptSafePwd(plainPwd, udid, sp);
	}
	
	public static String decryptSafePwd(String encryptPwd,Context context){
		String udid = OtpHelper.getUdid(context);
		
		OtpSafe otpSafe = SafeFactory.getSafeInstance(context).find("1=1");
		
		return pinAnswerServ.decryptSafePwd(encryptPwd, udid, otpSafe.getAnswer());
	}
	
	
	/**
	 * alreadyRetryTime is the number of tries left before this failure; the stored count becomes
	 * one less, and a value of 1 means this failure locks. With lockCustom 1, the configured lock
	 * life is kept and the message rounds up to minutes: 90 seconds shows 2 minutes, and 45 stays
	 * 45 seconds.
	 */
	public static String checkInfo(Context context,int alreadyRetryTime){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig = configServ.find("1=1");
		int passwordLockLife = otpConfig.getPasswordLockLife();
		int lockCustom = otpConfig.getLockCustom();
		if(lockCustom==1){
			//更新
			if(alreadyRetryTime==1){
				otpConfig.setPasswordLockTime(System.currentTimeMillis()/1000);
				otpConfig.setPasswordLockLife(passwordLockLife);
				otpConfig.setPasswordLockTimes(otpConfig.getPasswordLockTimes()+1);
			}else{
				otpConfig.setPasswordLockTime(0);
				otpConfig.setPasswordLockLife(passwordLockLife);
				otpConfig.setPasswordLockTimes(otpConfig.getPasswordLockTimes());
			}
			otpConfig.setPasswordCurrentRetry(alreadyRetryTime-1);
			configServ.updatePwdFlag(otpConfig);
			
			if(alreadyRetryTime==1){
				String error_lock = context.getResources().getString(R.string.act_pwd_error_limit_tip);
				int remainder = passwordLockLife%60;
				if(passwordLockLife < 60)
					return error_lock.replace("$minutes", String.valueOf(passwordLockLife)+context.getResources().getString(R.string.set_seconds));
				else
					return  error_lock.replace("$minutes", String.valueOf((passwordLockLife/60+(remainder>0?1:0)))+context.getResources().getString(R.string.set_minute));
			}else{
				String error_times = context.getResources().getString(R.string.act_pwd_retry_times_tip);
				return  error_times.replace("$times", String.valueOf(alreadyRetryTime-1));
			}
			
		}else{
			//更新 锁定时间递增
			if(alreadyRetryTime==1){//锁定
				// pwdLockSeconds takes the lock count before it is incremented, so the first
				// lockout lasts 60 seconds and the count then becomes 1.
				otpConfig.setPasswordLockTime(System.currentTimeMillis()/1000);
				otpConfig.setPasswordLockLife(pwdLockSeconds(otpConfig.getPasswordLockTimes()));
				otpConfig.setPasswordLockTimes(otpConfig.getPasswordLockTimes()+1);
			}else{
				otpConfig.setPasswordLockTime(0);
				otpConfig.setPasswordLockLife(passwordLockLife);
				otpConfig.setPasswordLockTimes(otpConfig.getPasswordLockTimes());
			}
			otpConfig.setPasswordCurrentRetry(alreadyRetryTime-1);
			configServ.updatePwdFlag(otpConfig);
			
			if(alreadyRetryTime==1){
				// The row is re-read so the message shows the stored lock life in whole minutes.
				// For example, a second lockout gives 300/60 = 5.
				OtpConfig config = configServ.find("1=1");
				String error_lock = context.getResources().getString(R.string.act_pwd_error_limit_tip);
				return  error_lock.replace("$minutes", String.valueOf(config.getPasswordLockLife()/60)+context.getResources().getString(R.string.set_minute));
			}else{
				String error_times = context.getResources().getString(R.string.act_pwd_retry_times_tip);
				return  error_times.replace("$times", String.valueOf(alreadyRetryTime-1));
			}
		}
	}

	/**
	 * Same release rule as getOtpConfig, but against the fixed Constant.ANSWER_LOCK_TIME instead
	 * of a stored lock life, and only the answer fields are reset.
	 */
	public static OtpConfig getAnswerConf(Context context){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig= configServ.find("1=1");
		if(!StrTool.objNotNull(otpConfig)){
			return new OtpConfig();
		}
		int answerCurrentRetry = otpConfig.getAnswerCurrentRetry();
		long currentLockTime = otpConfig.getAnswerLockTime();
		if(answerCurrentRetry==0){
			if(currentLockTime!=0){
				Long currentTime = System.currentTimeMillis()/1000;
				if(currentTime-currentLockTime>=Constant.ANSWER_LOCK_TIME){
					OtpConfig updateConfig = new OtpConfig();
					updateConfig.setId(otpConfig.getId());
					updateConfig.setAnswerCurrentRetry(otpConfig.getAnswerRetry());
					updateConfig.setAnswerLockTime(0);
					configServ.updateAnswerConf(updateConfig);
					return configServ.find("1=1");
				}
			}
		}
		return otpConfig;
	}
	
	/**
	 * Same countdown as checkInfo without a growing lock. At 1 try left, the lock time is stamped
	 * and the retry count becomes 0, which getAnswerConf later releases.
	 */
	public static String checkSafeAnswer(Context context,int alreadyRetryTime){
		
		//更新
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig = configServ.find("1=1");
		if(alreadyRetryTime==1){
			otpConfig.setAnswerLockTime(System.currentTimeMillis()/1000);
		}else{
			otpConfig.setAnswerLockTime(0);
		}
		otpConfig.setAnswerCurrentRetry(alreadyRetryTime-1);
		configServ.updateAnswerConf(otpConfig);
		if(alreadyRetryTime ==1) {
			return context.getResources().getString(R.string.act_answer_err_lock_tip);
		}else{
			return context.getResources().getString(R.string.act_answer_is_error);
		}
	}
	
	
	/**
	 * Writes only when the state differs from a fresh one, so a repeated reset causes no database
	 * update.
	 */
	public static void resetAnswerConf(Context context,OtpConfig otpConfig){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		if(!StrTool.objNotNull(otpConfig)){
			otpConfig = configServ.find("1=1");
		}
		if(StrTool.objNotNull(otpConfig)){
			if(otpConfig.getAnswerRetry()!=otpConfig.getAnswerCurrentRetry() 
					|| otpConfig.getAnswerLockTime()!=0){
				otpConfig.setAnswerCurrentRetry(otpConfig.getAnswerRetry());
				otpConfig.setAnswerLockTime(0);
				configServ.updateAnswerConf(otpConfig);
			}
		}
		
	}
	
	/**
	 * 更新PIN 锁定状态信息
	 * @param context
	 */
	public static void updatePwdFlag(Context context,OtpConfig otpConfig){
		// Also clears the lock count, so the next lockout under the growing scheme starts again at
		// 60 seconds. The lock life is left as it is.
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		if(!StrTool.objNotNull(otpConfig)){
			otpConfig = configServ.find("1=1");
		}
		if(StrTool.objNotNull(otpConfig)){
			if(otpConfig.getPasswordRetry()!=otpConfig.getPasswordCurrentRetry() 
					|| otpConfig.getPasswordLockTime()!=0 || otpConfig.getPasswordLockTimes()>0){
				otpConfig.setPasswordCurrentRetry(otpConfig.getPasswordRetry());
				otpConfig.setPasswordLockTime(0);
				otpConfig.setPasswordLockTimes(0);
				otpConfig.setPasswordLockLife(otpConfig.getPasswordLockLife());
				configServ.updatePwdFlag(otpConfig);
			}
		 }
		
		
		
	}
	
	/**
	 * Restores the default lock settings: 5 retries, a 60-second lock life, no custom lock, and
	 * cleared lock time and count.
	 */
	public static void updateConfig(Context context,OtpConfig otpConfig){
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		if(!StrTool.objNotNull(otpConfig)){
			otpConfig = configServ.find("1=1");
		}
		if(StrTool.objNotNull(otpConfig)){		
			otpConfig.setPasswordLockTime(0);
			otpConfig.setPasswordLockTimes(0);
			otpConfig.setPasswordLockLife(60);
			otpConfig.setPasswordCurrentRetry(5);
			otpConfig.setPasswordRetry(5);
			otpConfig.setLockCustom(0);
			configServ.updateConfig(otpConfig);
		}
	}
	
	//结束设置密码界面
	public static void finishActivity(){
		// Each of the three static activity references is finished only if it is set.
		if(SafePinCodeActivity.pinActivity!=null)
			SafePinCodeActivity.pinActivity.finish();
		if(SetOpenHandPwdActivity.hPwdActivity!=null)
			SetOpenHandPwdActivity.hPwdActivity.finish();
		if(SafeOpenHandPwdActivity.safeActivity!=null)
			SafeOpenHandPwdActivity.safeActivity.finish();
	}

	
	public static String getStartTime(Context context){
		// The drift-adjusted current time, formatted by DateTool. tknExpireInfo also uses this
		// string as part of its preference key.
		long currentDate = (System.currentTimeMillis()/1000)+OtpHelper.getDriftTime(context);
		return DateTool.dateToStr(currentDate, true);
	}


	/**
	 * 判断令牌是否过期，如果已经存储有此令牌过期提示，则直接返回空串
	 * @param context
	 * @param token
	 * @return
	 */
	public static String tknExpireInfo(Context context, Token token) {
		// The key joins the formatted time with the token id. When a message is produced, older
		// keys containing the token id are removed and this key is stored as false. The notice
		// then shows only once for each distinct time string.
		String key = OtpHelper.getStartTime(context)+"-"+token.getToken();
		SharedPreferences tknExptimeInfo
				= context.getSharedPreferences("tknExptimeInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tknExptimeInfo.edit();
		boolean isNoTipToday = tknExptimeInfo.getBoolean(key, true);//true需要提示【默认提示】 否则 不再提示
		/**
		 * 判断需要提示 如果提示内容不为空，则 编辑刷新是否提示
		 */
		if(isNoTipToday){
			String msg = tknIsExpire(context,token);
			if(StrTool.strNotNull(msg)){
				Set<String> keys = tknExptimeInfo.getAll().keySet();
				for(String k:keys){
					if(k.contains(token.getToken())){
						editor.remove(k);
					}
				}
				editor.putBoolean(key, false);
				// commit writes synchronously, so the flag is stored before the message is
				// returned.
				editor.commit();
			}
			return msg;
		}
		return "";
	}

	/**
	 * 判断token 是否已经过期 是 则返回 提示信息
	 * @param context
	 * @param token
	 * @return
	 */
	private static String tknIsExpire(Context context, Token token){
		
		StringBuilder sb = new StringBuilder();
		
		long currentDate = (System.currentTimeMillis()/1000)+OtpHelper.getDriftTime(context);
		int tknOverDate;
		if(token.getStatus()==Constant.OTPTOKEN_OLD_STATUS){
			tknOverDate = token.getValiddate();
		}else{
			OTPMInt otpmInt = new OTPMInt();
			
			OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_EXPIRE, otpmInt);
			tknOverDate = otpmInt.value;
		}
		// Reports only within 30 days (2,592,000 seconds) of expiry, and partial days round up.
		// For example, 3.5 days left shows a count of 4; 0 to 3 days gives the "will expire" text;
		// a negative value gives the "already expired" text.
		if((int) (currentDate+(30*24*60*60)) >= tknOverDate){//提前一个月
			long lastTime = (tknOverDate-currentDate); //相差秒数
			double lastDay = lastTime/(24*60*60d);
			int overDays = lastTime%(24*60*60)==0?(int)lastDay:(int)lastDay+1;
			String unActIfno = context.getResources().getString(R.string.otp_token);
			if(lastDay>3){
				sb.append(token.getTknname()+" "+context.getResources().getString(R.string.act_tkn_expire_have)+overDays+context.getResources().getString(R.string.act_days_after_expire)+"\n");
			
			}else if(lastDay <0)
				sb.append(token.getTknname()+" "+unActIfno+context.getResources().getString(R.string.act_tkn_already_expire_tip)+"\n");
			else if(lastDay >= 0 && lastDay <= 3)
				sb.append(token.getTknname()+" "+unActIfno+context.getResources().getString(R.string.act_tkn_will_expire)+"\n");
		}
		return sb.toString();
	}


	/**
	 * 获取令牌过期时间 和当前时间相隔天数   over-1  days
	 * @param context
	 * @param
	 * @return
	 */
	public static long tknExpireDays(Context context,int Overdate) {
		// Counts days from the drift-adjusted now to the day before Overdate, the "over-1" in the
		// doc comment.
		String startTime = OtpHelper.getStartTime(context);
		long days=DateTool.getTwoDateDay(startTime, DateTool.dateToStr(Overdate-(24*60*60), true));
		return days;
	}

	/**
	 *判断当前系统语言
	 * @return
     */
	public static String getQuestionLang(Context context, String question){
		// Uses the locale country, not the language. CN or TW translates English questions to
		// Chinese, and any other country translates Chinese to English. An unknown question is
		// returned unchanged.
		String systemLang = context.getResources().getConfiguration().locale.getCountry();
		if("CN".equals(systemLang) || "TW".equals(systemLang)){
			if(cnQMap.get(question)!=null)
				question = cnQMap.get(question);
		}else{
			if(enQMap.get(question)!=null)
				return enQMap.get(question);
		}
		return question;
	}
	
	/**
	 * 加密（安全口令、PIN码、同步挑战数据加密）
	 * @param plain
	 * @return
	 */
	public static String encryProtecte(Context context,String plain){
		// Every call makes a new 16-character key and overwrites App.safeRadTempConstant.
		// decryptProtecte reads only that latest key, so values from earlier calls have to be
		// encrypted again.
		String udid = OtpHelper.getUdid(context);
		String safeRadTempContstant = AlgHelper.getRandomString(1, 16);
		App.getInstance().safeRadTempConstant = safeRadTempContstant;
		return initSeedService.encryptSeed(safeRadTempContstant, udid,AlgHelper.toHexString(plain));
	}
	
	/**
	 * 解密安全口令、PIN码、同步挑战数据，
	 * @param info
	 * @return
	 */
	public static String decryptProtecte(Context context,String info){
		// Returns null when either the cached key or the input is empty, before any decryption is
		// tried.
		String udid = OtpHelper.getUdid(context);
		String radCode = App.getInstance().safeRadTempConstant;
		if(!StrTool.strNotNull(radCode))
		 return null;
		if(!StrTool.strNotNull(info))
			 return null;
		String plain = initSeedService.decryptSeed(radCode, udid, info);
		plain = AlgHelper.hexToString(plain);
		return plain;
	}


	/**
	 * 获取 SEED 先用初始密码Constant.radomkey对SEED 解密，然后加密使用
	 * @param context
	 * @return 解密后的SEED 密码
     */
	@SuppressWarnings("deprecation")
	public static String getRadomPin(Context context) {
		// Same decryption as the getSafePin fallback, but it skips the App cache and reads the
		// config directly.
		String udid = OtpHelper.getUdid(context);
		IConfigService configServ = ConfigFactory.getConfigInstance(context);
		OtpConfig otpConfig = configServ.find("1=1");
		String mSafePwdstr = initSeedService.decryptSeed(Constant.radomkey, udid, otpConfig.getInitpin());
		return AlgHelper.hexToString(mSafePwdstr);
	}

	/**
	 * 不进行后台PIN 验证，直接对密码进行加密缓存
	 * @param context
	 * @return 加密后的SEED 密码
     */
	 public static String encryptRadomPin(Context context) {
		 // Makes a random 8-character PIN and returns only its encrypted hex form under
		 // Constant.radomkey, the same form that getRadomPin decrypts from initpin. The caller has
		 // to store the result.
		 String udid = OtpHelper.getUdid(context);
		String pin = AlgHelper.getRandomString(1, 8);
		return initSeedService.encryptSeed(Constant.radomkey,udid,AlgHelper.toHexString(pin));
	}

	/**
	 * Returns the lock life in seconds. The input is the number of earlier lockouts: 0 gives
	 * 60, 1 gives 300, 2 gives 600, 3 gives 1800, and 4 or more gives 3600.
	 */
	private static int pwdLockSeconds(int times){
		int lockTime = 60;
		switch (times) {
		case 0:
			lockTime = 1;
			break;
		case 1:
			lockTime = 5;
			break;
		case 2:
			lockTime = 10;
			break;
		case 3:
			lockTime = 30;
			break;
		default:
			lockTime = 60;
			break;
		}
		
		// The case values are minutes; multiplying by 60 converts them to seconds.
		return lockTime*60;
	}




	
}
