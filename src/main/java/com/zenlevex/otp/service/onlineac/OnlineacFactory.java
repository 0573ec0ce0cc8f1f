/*
 * Returns a fresh OnlineacServiceImpl on every call; callers see only the interface.
 */
package com.zenlevex.otp.service.onlineac;

import com.zenlevex.otp.service.onlineac.impl.OnlineacServiceImpl;

public class OnlineacFactory {

	public static IOnlineacService getOnlineacInstance() {
		return new OnlineacServiceImpl();
	}
}
