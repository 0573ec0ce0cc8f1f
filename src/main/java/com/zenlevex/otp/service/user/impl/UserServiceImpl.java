/*
 * Keeps rows of otpuser, each pairing a userName with a tokenName, through the helper from
 * SQLiteHelper.getInstance. Writes are SQL text built with quote and run by ExecuteSQL. All reads
 * go through getUserByCondition, whose User list selectUser, select and selectTokenByUser reduce
 * to the first user, the user names, or the token names. A user holding several tokens therefore
 * appears once per token in select.
 */
package com.zenlevex.otp.service.user.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class UserServiceImpl implements IUserService {
	private SQLiteHelper db = null;
	public UserServiceImpl(Context context) {
		db = SQLiteHelper.getInstance(context);
	}

	@Override
	public void insert(User user) throws SQLException {
		// Both columns are quoted, so a null name is stored as the text 'null'.
		String sqlString = String.format("insert into otpuser(userName,tokenName) values(%s,%s)", 
				quote(user.getUserName()), quote(user.getTokenName()));
		db.ExecuteSQL(sqlString);
	}

	@Override
	public User selectUser(String condition) throws SQLException {
		List<User> users = getUserByCondition(condition);
		if(StrTool.listNotNull(users)) {
			return users.get(0);
		}else {
			return null;
		}
	}
	
	@Override
	public List<String> select(String condition) throws SQLException {
		List<User> users = getUserByCondition(condition);
		List<String> userNames = new ArrayList<String>();
		// No match gives an empty list; names keep row order and repeat for each matching row.
		if(StrTool.listNotNull(users)) {
			for(User user : users) {
				userNames.add(user.getUserName());
			}
		}
		return userNames;
	}
	
	@Override
	public List<String> selectTokenByUser(String condition) throws SQLException {
		// Same pattern as select but collecting tokenName, one entry per matching row.
		List<User> users = getUserByCondition(condition);
		List<String> tokens = new ArrayList<String>();
		if(StrTool.listNotNull(users)) {
			for(User user : users) {
				tokens.add(user.getTokenName());
			}
		}
		return tokens;
	}

	@Override
	public void delete(User user) throws SQLException {
		// Removes only the row matching both user and token name, whereas deleteUser removes all
		// of that user's rows.
		String sqlString = String.format("delete from otpuser where userName = %s and tokenName = %s", 
				quote(user.getUserName()), quote(user.getTokenName()));
		db.ExecuteSQL(sqlString);
	}
	
	/**
	 * Copies userName and tokenName from each row; empty list when nothing matches, null when
	 * selectOtpUser throws SQLException.
	 */
	private List<User> getUserByCondition(String condition) {
		List<User> users = new ArrayList<User>();
		Cursor cursor = null;
		try {
			cursor = db.selectOtpUser(condition);
		} catch (SQLException ex) {
			return null;
		}

		while (cursor.moveToNext()) {
			User user=new User();
			user.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			user.setTokenName(cursor.getString(cursor.getColumnIndex("tokenName")));
			users.add(user);
		}
		cursor.close();

		return users;

	}

	/**
	 * 删除userName
	 * @param userName
	 */
	@Override
	public void deleteUser(String userName) throws SQLException {
			String sqlString = String.format("delete from otpuser where userName = %s ", quote(userName));
			db.ExecuteSQL(sqlString);
	}

	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 按条件删除
	 * @param condition
	 */
	@Override
	public void deleteAll(String condition) throws SQLException {
		// condition is pasted verbatim after where; for example "tokenName='x'" removes every
		// pairing of that token.
		String sqlString = String.format("delete from otpuser where %s", condition);
		db.ExecuteSQL(sqlString);
	}

}
