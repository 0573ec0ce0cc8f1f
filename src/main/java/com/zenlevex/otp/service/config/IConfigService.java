/*
 * Declares how OtpConfig records are stored and read: one lookup driven by a condition string, one
 * insert of a whole record, and many targeted updates. Each update writes only a few columns of
 * the record with the given id. Failures surface as android.database.SQLException, which is
 * unchecked, so callers are not forced to catch it.
 */
package com.zenlevex.otp.service.config;

import android.database.SQLException;

import com.zenlevex.otp.entity.OtpConfig;

public interface IConfigService {
	public OtpConfig find(String condition) throws SQLException;
	public void save(OtpConfig config) throws SQLException;
	public void updateGmtDrift(OtpConfig config) throws SQLException;
	public void updatePwdFlag(OtpConfig config) throws SQLException;
	public void updateConfig(OtpConfig config) throws SQLException;
	public void updateIsRootFlag(int id, int bRoot) throws SQLException;
	public void updateAutoSet(int otpConfigId, int isSet) throws SQLException;
	public void updateIsWifiSet(int otpConfigId, int isSet) throws SQLException;
	public void updateIsCustomSet(OtpConfig config) throws SQLException;
	public void updateInitPin(OtpConfig config) throws SQLException;
	public void updateAnswerConf(OtpConfig config) throws SQLException;
	public void updateCheckPwdTime(int otpConfigId, int time) throws SQLException;
	public void updateUdid(OtpConfig config) throws SQLException;

}
