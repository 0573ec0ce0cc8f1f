/*
 * Keeps OtpSafe records in the otpsafe table through the helper that SQLiteHelper.getInstance
 * returns for the given Context. Inserts and updates build SQL text with String.format, pass text
 * fields through quote and run it with ExecuteSQL. Reads go through selectOtpSafe and map each
 * cursor row into an OtpSafe. Updates match a row by id, so the record's id must be set before
 * calling them.
 */
package com.zenlevex.otp.service.safe.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class SafeServiceImpl implements ISafeService {

	private SQLiteHelper db = null;

	public SafeServiceImpl(Context context){
		db = SQLiteHelper.getInstance(context);
	}
	
	@Override
	public void save(OtpSafe otpsafe) throws SQLException {

		// quotes in the text values are doubled for the SQL literal
		String sql = String.format("insert into otpsafe(safetype,safepwd,question,answer,checksumkey) "
				 + "values('%s',%s,%s,%s,%s)",
				 otpsafe.getSafetype(), quote(otpsafe.getSafepwd()), quote(otpsafe.getQuestion()), 
				 quote(otpsafe.getAnswer()), quote(otpsafe.getChecksumkey()));
		db.ExecuteSQL(sql);

	}

	@Override
	public void delete() throws SQLException {
		// The always-true 1=1 condition makes this remove every row in the table.
		String sql = String.format("delete from otpsafe where 1=1");
		db.ExecuteSQL(sql);
	}

	@Override
	public OtpSafe find(String selection) throws SQLException {
		OtpSafe otpSafe = null;
		List<OtpSafe> lists = getOtpSafeByCondition(selection);
		// Only the first matching row is kept; if there are none, null is returned.
		if(StrTool.listNotNull(lists))
			otpSafe = lists.get(0);
		return otpSafe;
	}
	
	@Override
	public List<OtpSafe> select(String selection) throws SQLException {
		return null;
	}

	@Override
	public void setSafeQuestion(OtpSafe otpsafe) throws SQLException {
		
		String sql = String.format("update otpsafe set question=%s,answer=%s where id=%s", 
				quote(otpsafe.getQuestion()), quote(otpsafe.getAnswer()), otpsafe.getId());
		db.ExecuteSQL(sql);
	}

	private static String quote(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles inner ones, so O'Neil
		// becomes 'O''Neil'; a null value is stored as the text null.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private List<OtpSafe> getOtpSafeByCondition(String selection){
		
		List<OtpSafe> lists = new ArrayList<OtpSafe>();
		Cursor c = null;
		OtpSafe safe = null;
		try{
			c = db.selectOtpSafe(selection);
		}catch (SQLException e) {
			// A failing query gives null rather than an empty list.
			return null;
		}
		while(c.moveToNext()){
			safe = new OtpSafe();
			safe.setId(c.getInt(c.getColumnIndex("id")));
			safe.setSafetype(c.getInt(c.getColumnIndex("safetype")));
			safe.setSafepwd(c.getString(c.getColumnIndex("safepwd")));
			safe.setQuestion(c.getString(c.getColumnIndex("question")));
			safe.setAnswer(c.getString(c.getColumnIndex("answer")));
			safe.setChecksumkey(c.getString(c.getColumnIndex("checksumkey")));
			lists.add(safe);
		}
		c.close();
		return lists;
		
	}

	@Override
	public void updateSafeObj(OtpSafe otpsafe) throws SQLException {
		
		// safetype and id go into the SQL as they are, not through quote.
		String sql = String.format("update otpsafe set safetype='%s',safepwd=%s,question=%s,"
				+ "answer=%s,checksumkey=%s where id=%s", 
				otpsafe.getSafetype(), quote(otpsafe.getSafepwd()), quote(otpsafe.getQuestion()), 
				quote(otpsafe.getAnswer()), quote(otpsafe.getChecksumkey()), otpsafe.getId());
		db.ExecuteSQL(sql);
	}

}
