/*
 * Hands out a new SafeServiceImpl on each call, bound to the given Context.
 */
package com.zenlevex.otp.service.safe;

import android.content.Context;

import com.zenlevex.otp.service.safe.impl.SafeServiceImpl;

public class SafeFactory {
	
	public static ISafeService getSafeInstance(Context context){
		return new SafeServiceImpl(context);
	}
	
}
