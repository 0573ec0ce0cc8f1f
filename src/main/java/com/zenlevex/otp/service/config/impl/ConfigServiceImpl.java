/*
 * Reads and writes OtpConfig rows in the otpconfig table through the SQLiteHelper obtained in the
 * constructor. Most writes build a full SQL string with String.format and run it through
 * ExecuteSQL. In those strings, numeric fields are substituted directly and text fields go through
 * quoteText. updateUdid instead binds its values as parameters on the writable database. Reads go
 * through getConfigByCondition, which copies every cursor row into an OtpConfig, and find keeps
 * only the first of them.
 */
package com.zenlevex.otp.service.config.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class ConfigServiceImpl implements IConfigService {

	/**
	 * Assigned once in the constructor from SQLiteHelper.getInstance, and used by every query and
	 * update below.
	 */
	private SQLiteHelper db = null;

	public ConfigServiceImpl(Context mContext) {
		db = SQLiteHelper.getInstance(mContext);
	}

	@Override
	public OtpConfig find(String condition) throws SQLException {
		// With several matching rows, only the first in cursor order is returned and the rest are
		// dropped.
		List<OtpConfig> configs = getConfigByCondition(condition);
		if(StrTool.listNotNull(configs))
			return configs.get(0);
		return null;
	}

	@Override
	public void save(OtpConfig config) throws SQLException {
		// The 19 column names, the 19 placeholders and the 19 arguments must stay in the same
		// order, or values land in the wrong columns. id is not written, so the stored row's id is
		// not taken from config.
		String sql = String.format("insert into otpconfig("
				+"version,copyRight,udid,gmtDrift,succSyncTime,"
				+"initpin,isroot,autocalibration,iswificalibration,"
				+"passwordRetry,passwordCurrentRetry,passwordLockTime,passwordLockLife,passwordLockTimes,lockCustom,"
				+"answerRetry,answerCurrentRetry,answerLockTime,"
				+"checkpwdtime"
				+") values(%s,%s,%s, %s, %s," 
				+"%s, %s, %s, %s," 
				+" %s, %s, %s, %s, %s, %s," 
				+" %s, %s, %s," 
				+" %s)",
				quoteText(config.getVersion()), quoteText(config.getCopyRight()), quoteText(config.getUdid()), config.getGmtDrift(),
				config.getSuccSyncTime(),
				quoteText(config.getInitpin()), config.getIsroot(), config.getAutocalibration(), config.getIswificalibration(),
				config.getPasswordRetry(), config.getPasswordCurrentRetry(), config.getPasswordLockTime(), config.getPasswordLockLife(), config.getPasswordLockTimes(), config.getLockCustom(),
				config.getAnswerRetry(), config.getAnswerCurrentRetry(), config.getAnswerLockTime(),
				config.getCheckpwdtime()
				);

		db.ExecuteSQL(sql);
	}

	@Override
	public void updateGmtDrift(OtpConfig config) throws SQLException {
		// Only gmtDrift changes; every other column of the row keeps its stored value.
		String sql = String.format("update otpconfig set gmtDrift=%s where id=%s", config.getGmtDrift(), config.getId());
		db.ExecuteSQL(sql);
		
	}

	@Override
	public void updatePwdFlag(OtpConfig config) throws SQLException {
		// Writes the four lock-state columns but leaves passwordRetry and lockCustom as stored;
		// updateConfig below also writes those two.
		String sql = String.format("update otpconfig set "
				+"passwordCurrentRetry=%s, "
				+"passwordLockTime=%s, passwordLockTimes=%s, passwordLockLife=%s where id=%s",
				config.getPasswordCurrentRetry(),
				config.getPasswordLockTime(), config.getPasswordLockTimes(), config.getPasswordLockLife(),
				config.getId());

		db.ExecuteSQL(sql);
	}

	@Override
	public void updateConfig(OtpConfig config) throws SQLException {
		// Covers the same columns as updatePwdFlag plus passwordRetry and lockCustom, and each
		// format argument follows its placeholder's position.
		String sql = String.format("update otpconfig set "
				+"passwordCurrentRetry=%s, passwordRetry=%s,lockCustom=%s, "
				+"passwordLockTime=%s, passwordLockTimes=%s, passwordLockLife=%s where id=%s",
				config.getPasswordCurrentRetry(), config.getPasswordRetry(), config.getLockCustom(),
				config.getPasswordLockTime(), config.getPasswordLockTimes(), config.getPasswordLockLife(),
				config.getId());

		db.ExecuteSQL(sql);
	}

	@Override
	public void updateIsRootFlag(int id, int flag) throws SQLException {
		// The int is formatted as decimal text, so flag 1 and id 3 give "update otpconfig set
		// isroot=1 where id=3".
		String sql = String.format("update otpconfig set isroot=%s where id=%s", flag, id);
		db.ExecuteSQL(sql);
	}

	@Override
	public void updateAutoSet(int id, int flag) throws SQLException {
		// Same pattern as updateIsRootFlag, targeting the autocalibration column.
		String sql = String.format("update otpconfig set autocalibration=%s where id=%s", flag, id);
		db.ExecuteSQL(sql);
	}

	@Override
	public void updateIsWifiSet(int id, int flag) throws SQLException {
		// Same pattern, targeting the iswificalibration column.
		String sql = String.format("update otpconfig set iswificalibration=%s where id=%s", flag, id);
		db.ExecuteSQL(sql);
	}

	@Override
	public void updateIsCustomSet(OtpConfig config) throws SQLException {
		// Writes lockCustom, passwordLockLife, passwordRetry and passwordCurrentRetry.
		// passwordLockTime and passwordLockTimes stay untouched.
		String sql = String.format("update otpconfig set "
				+"lockCustom=%s, passwordLockLife=%s, "
				+"passwordRetry=%s, passwordCurrentRetry=%s "
				+"where id=%s"
				, config.getLockCustom(), config.getPasswordLockLife()
				, config.getPasswordRetry(), config.getPasswordCurrentRetry()
				, config.getId());
		db.ExecuteSQL(sql);
	}

	@Override
	public void updateInitPin(OtpConfig config) throws SQLException {
		// initpin is the only text column set here, so it alone goes through quoteText before
		// being placed in the statement.
		String sql = String.format("update otpconfig set initpin=%s where id=%s", quoteText(config.getInitpin()), config.getId());
		db.ExecuteSQL(sql);
	}

	@Override
	public void updateAnswerConf(OtpConfig config) throws SQLException {
		// answerRetry is not written; only the current retry count and the lock time change.
		String sql = String.format("update otpconfig set answerCurrentRetry=%s, answerLockTime=%s where id=%s"
				, config.getAnswerCurrentRetry(), config.getAnswerLockTime()
				, config.getId());
		db.ExecuteSQL(sql);		
	}

	@Override
	public void updateCheckPwdTime(int id, int time) throws SQLException {
		// time is substituted as decimal text just like id, with no quoting.
		String sql = String.format("update otpconfig set checkpwdtime=%s where id=%s"
				, time
				, id);
		db.ExecuteSQL(sql);		
	}

	@Override
	public void updateUdid(OtpConfig config) throws SQLException {
		// udid is text: bound as a parameter, so null stays SQL NULL
		db.getWritableDatabase().execSQL("update otpconfig set udid=? where id=?"
				, new Object[]{config.getUdid(), config.getId()});
	}

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles any quote inside, so it's
	 * becomes 'it''s'. String.valueOf turns a null value into the text null, which is then stored
	 * quoted rather than as SQL NULL.
	 */
	private static String quoteText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns a new list with one OtpConfig per row in cursor order, an empty list when no row
	 * matches, or null when the query throws.
	 */
	private List<OtpConfig> getConfigByCondition(String condition) {
		List<OtpConfig> configs = new ArrayList<OtpConfig>();
		Cursor cursor;
		try {
			cursor = db.selectOtpConfig(condition);
		} catch (SQLException e) {
			return null;
		}
		// Each column is located by name on every row, so the mapping does not depend on the
		// column order of the SELECT.
		while (cursor.moveToNext()) {
			OtpConfig config = new OtpConfig();
			config.setId(cursor.getInt(cursor.getColumnIndex("id")));
			config.setVersion(cursor.getString(cursor.getColumnIndex("version")));
			config.setCopyRight(cursor.getString(cursor.getColumnIndex("copyRight")));
			config.setUdid(cursor.getString(cursor.getColumnIndex("udid")));
			// gmtDrift is the one numeric column read as a long; the other numeric columns are
			// read as int.
			config.setGmtDrift(cursor.getLong(cursor.getColumnIndex("gmtDrift")));
			config.setSuccSyncTime(cursor.getInt(cursor.getColumnIndex("succSyncTime")));
			config.setInitpin(cursor.getString(cursor.getColumnIndex("initpin")));
			config.setIsroot(cursor.getInt(cursor.getColumnIndex("isroot")));
			
			config.setAutocalibration(cursor.getInt(cursor.getColumnIndex("autocalibration")));
			config.setIswificalibration(cursor.getInt(cursor.getColumnIndex("iswificalibration")));
			
			config.setPasswordRetry(cursor.getInt(cursor.getColumnIndex("passwordRetry")));
			config.setPasswordCurrentRetry(cursor.getInt(cursor.getColumnIndex("passwordCurrentRetry")));
			config.setPasswordLockTime(cursor.getInt(cursor.getColumnIndex("passwordLockTime")));
			config.setPasswordLockLife(cursor.getInt(cursor.getColumnIndex("passwordLockLife")));
			config.setPasswordLockTimes(cursor.getInt(cursor.getColumnIndex("passwordLockTimes")));
			config.setLockCustom(cursor.getInt(cursor.getColumnIndex("lockCustom")));
			
			config.setAnswerRetry(cursor.getInt(cursor.getColumnIndex("answerRetry")));
			config.setAnswerCurrentRetry(cursor.getInt(cursor.getColumnIndex("answerCurrentRetry")));
			config.setAnswerLockTime(cursor.getInt(cursor.getColumnIndex("answerLockTime")));
			
			config.setCheckpwdtime(cursor.getInt(cursor.getColumnIndex("checkpwdtime")));

			configs.add(config);
		}
		// Runs after every row has been copied into its own OtpConfig, so the returned objects
		// hold no reference to the cursor.
		cursor.close();

		return configs;

	}



}
