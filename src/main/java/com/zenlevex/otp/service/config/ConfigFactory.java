/*
 * Returns a new IConfigService backed by ConfigServiceImpl on each call; no instance is cached.
 */
package com.zenlevex.otp.service.config;

import android.content.Context;

import com.zenlevex.otp.service.config.impl.ConfigServiceImpl;

public class ConfigFactory {

	public static IConfigService getConfigInstance(Context context){
		return new ConfigServiceImpl(context);
	}

}
