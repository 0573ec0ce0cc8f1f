/*
 * Callback for refreshing a screen with a user and a token id.
 */
package com.zenlevex.otp.service.user;

import com.zenlevex.otp.entity.User;

public interface UserListener {
	public void refreshActivity(User user, String tokenId);
}
