/*
 * Declares only native methods, backed by a library loaded when the class initializes. The
 * string-returning methods take key, time, counter or challenge inputs and return a value computed
 * natively. The int-returning resolve methods take activation or code strings along with an
 * FTTokenInfo instance and return a status code.
 */
package com.zenlevex.otp.alg.mobilealg;

import com.zenlevex.otp.entity.FTTokenInfo;

public class FTOTPMobileAlg {
	static {
		System.loadLibrary("");
	}

	public native String genSignOTP(byte[] p_bSignRand, int p_iSignRandLen,
			String p_pAC, String p_pOTPKey);

	public native String genOTP(int p_iAlgorithm, int p_iType,
			byte[] p_pOTPKey, int p_iOTPLen, int p_iTime,
			int p_iOffsetTime, int p_iStepTime, int p_iCounter);

	public native int resolveOnlineACData(String p_pAC, String p_pRandData,
			String p_pDeviceID, String p_pSecret, String p_pActData,
			FTTokenInfo p_ftTokenInfo);

	public native int resolveOfflineQRCode(String p_pActDataStr,
			String p_pRandData, String p_pSecret, FTTokenInfo p_ftTokenInfo);

	public native int resolveAC(String p_pAC, String p_pRandData,
			String p_pDeviceID, String p_pSecret, FTTokenInfo p_ftTokenInfo);

	public native String genCROTP(byte[] p_pOTPKey, int p_iTime, String p_pSuite,
			String p_pChallenge);
}
