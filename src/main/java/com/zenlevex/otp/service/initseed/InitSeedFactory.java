/*
 * Hands out a new InitSeedServiceImpl on every call, so no instance is shared.
 */
package com.zenlevex.otp.service.initseed;

import com.zenlevex.otp.service.initseed.impl.InitSeedServiceImpl;

public class InitSeedFactory {

	public static IInitSeedService getInitSeedInstance() {
		return new InitSeedServiceImpl();
	}
}
