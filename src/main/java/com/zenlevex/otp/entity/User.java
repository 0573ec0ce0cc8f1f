/*
 * Carries one binding between a user name and a token serial. The three fields are independent and
 * start null.
 */
package com.zenlevex.otp.entity;

/**
 * 绑定用户 (table otpuser); tokenName holds the token serial, password is only passed to unbind.
 */
public class User {
	private String userName;
	private String tokenName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTokenName() {
		return tokenName;
	}

	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
