/*
 * Hands out a new database-backed token service for the given context on every call.
 */
package com.zenlevex.otp.service.token;

import android.content.Context;

import com.zenlevex.otp.service.token.impl.TokenServiceImpl;

public class TokenFactory {
	
	public static ITokenService getTokenInstance(Context context){
		
		return new TokenServiceImpl(context);
	}
}
