/*
 * Stores tokens in the otptoken table by formatting SQL text and passing it to ExecuteSQL on the
 * helper from SQLiteHelper.getInstance. Text values pass through quote, numeric fields are written
 * bare, and caller-supplied condition strings are spliced in unchanged. Reads go through
 * getTokenByCondition, whose list select returns whole and findTkn reduces to its first element.
 * Single-token writes match rows on the token column's value.
 */
package com.zenlevex.otp.service.token.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class TokenServiceImpl implements ITokenService{
	private SQLiteHelper db = null;
	public TokenServiceImpl(Context context){
		db = SQLiteHelper.getInstance(context);
	}

	@Override
	public void insert(Token token) throws SQLException {
		// Text fields are wrapped by quote, while type, otpLen, aigID, authnum, validdate,
		// intervaltime and begintime are formatted as bare numbers; a null text field is stored as
		// the text 'null', not SQL NULL, because quote passes it through String.valueOf.
		String sqlString = String.format("insert into otptoken(token,pubkey,type,otpLen,aigID,authnum,validdate,intervaltime,begintime,tknname,crsuite,signsuite,cvssuite,actCode,actPwd,status) " +
				"values(%s,%s, %s, %s, %s, %s, %s, %s, %s,%s,%s,%s,%s,%s,%s,%s)" , 
				quote(token.getToken()), quote(token.getPubkey()), token.getType(), token.getOtpLen(), token.getAigID(), token.getAuthnum(), token.getValiddate(), token.getIntervaltime(), token.getBegintime(),quote(token.getTknname()),quote(token.getCrsuite()),quote(token.getSignsuite()),quote(token.getCvssuite()),quote(token.getActCode()),quote(token.getActPwd()),quote(token.getStatus()));
		db.ExecuteSQL(sqlString);
	}


	@Override
	public List<Token> select(String condition) throws SQLException {
		return getTokenByCondition(condition);
	}
	
	@Override
	public void saveTknName(String tknname, String tokenId) throws SQLException {
		// Same statement as updateTknName, but it takes the name and token value directly instead
		// of from a Token.
		String sqlString = String.format("update otptoken set tknname=%s where token=%s", quote(tknname), quote(tokenId));
		db.ExecuteSQL(sqlString);
	}

	@Override
	public Token findTkn(String condition) throws SQLException {
		List<Token> tokens = getTokenByCondition(condition);
		// Only the first row is returned when several rows match.
		if (StrTool.listNotNull(tokens)) {
			return tokens.get(0);
		}else {
			return null;
		}
	}
	
	@Override
	public void updateAuthnum(String token,String authnum) throws SQLException {
		// authnum is inserted unquoted, so it must already be a valid SQL numeric literal; for
		// example "5" gives authnum=5.
		String sqlString = String.format("update otptoken set authnum=%s where token=%s",authnum,quote(token));
		db.ExecuteSQL(sqlString);
	}

	@Override
	public void update(Token token) throws SQLException {
		// The token value is both written and used as the WHERE key, so this cannot change a
		// token's key; type, actCode, actPwd and status keep their stored values.
		String sqlString = String.format("update otptoken set token=%s,pubkey=%s,otpLen=%s,aigID=%s,authnum=%s,validdate=%s," +
				"intervaltime=%s,begintime=%s,tknname=%s,crsuite=%s,signsuite=%s,cvssuite=%s where token=%s", quote(token.getToken()),quote(token.getPubkey()),
				token.getOtpLen(),token.getAigID(),token.getAuthnum(),token.getValiddate(),token.getIntervaltime(),
				token.getBegintime(),quote(token.getTknname()),quote(token.getCrsuite()),quote(token.getSignsuite()),quote(token.getCvssuite()),quote(token.getToken()));		
		db.ExecuteSQL(sqlString);
	}

	@Override
	public void delete(String condition) throws SQLException {
		// condition becomes the whole WHERE body verbatim; for example "id=3" yields delete from
		// otptoken where id=3, so the caller must supply valid SQL with its own quoting.
		String sqlString = String.format("delete from otptoken where %s", condition);
		db.ExecuteSQL(sqlString);
	}

	@Override
	public void updateTknName(Token token) throws SQLException {
		String sqlString = String.format("update otptoken set tknname=%s where token=%s", quote(token.getTknname()),quote(token.getToken()));
		db.ExecuteSQL(sqlString);
	}

	@Override
	public void updateTknPubkey(String token,String pubkey) throws SQLException {
		String sqlString = String.format("update otptoken set pubkey=%s where token=%s", quote(pubkey),quote(token));
		db.ExecuteSQL(sqlString);
	}

	@Override
	public void deleteTkn(String token) throws SQLException {
		String sqlString = String.format("delete from otptoken where token=%s", quote(token));
		db.ExecuteSQL(sqlString);
	}

	/**
	 * Turns any value into a single-quoted SQL literal with embedded quotes doubled; for example
	 * it's becomes 'it''s'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Builds one Token per result row, reading each column by name; gives an empty list when
	 * nothing matches and null when the query throws SQLException.
	 */
	private List<Token> getTokenByCondition(String condition) {
		List<Token> tokens = new ArrayList<Token>();
		Cursor cursor = null;
		try {
			cursor = db.selectOtpToken(condition);
		} catch (SQLException ex) {
			return null;
		}

		// The cursor starts before the first row, so moveToNext visits every row once and stops
		// after the last.
		while (cursor.moveToNext()) {
			Token token=new Token();
			token.setId(cursor.getInt(cursor.getColumnIndex("id")));
			token.setToken(cursor.getString(cursor.getColumnIndex("token")));
			token.setPubkey(cursor.getString(cursor.getColumnIndex("pubkey")));
			token.setType(cursor.getInt(cursor.getColumnIndex("type")));
			token.setOtpLen(cursor.getInt(cursor.getColumnIndex("otpLen")));
			token.setAigID(cursor.getInt(cursor.getColumnIndex("aigID")));
			token.setAuthnum(cursor.getInt(cursor.getColumnIndex("authnum")));
			token.setValiddate(cursor.getInt(cursor.getColumnIndex("validdate")));
			token.setIntervaltime(cursor.getInt(cursor.getColumnIndex("intervaltime")));
			token.setBegintime(cursor.getInt(cursor.getColumnIndex("begintime")));
			token.setTknname(cursor.getString(cursor.getColumnIndex("tknname")));
			token.setCrsuite(cursor.getString(cursor.getColumnIndex("crsuite")));
			token.setSignsuite(cursor.getString(cursor.getColumnIndex("signsuite")));		
			token.setCvssuite(cursor.getString(cursor.getColumnIndex("cvssuite")));
			token.setActCode(cursor.getString(cursor.getColumnIndex("actCode")));
			token.setActPwd(cursor.getString(cursor.getColumnIndex("actPwd")));
			token.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			tokens.add(token);
		}
		cursor.close();

		return tokens;

	}
	
}
