/*
 * Returns a new database-backed user service for the given context on every call.
 */
package com.zenlevex.otp.service.user;

import android.content.Context;

import com.zenlevex.otp.service.user.impl.UserServiceImpl;

public class UserFactory {
	public static IUserService getUserInstance(Context context) {

		return new UserServiceImpl(context);
	}
}
