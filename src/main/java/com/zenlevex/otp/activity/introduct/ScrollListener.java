package com.zenlevex.otp.activity.introduct;

/**
 * Called once the user has accepted the privacy policy.
 */
public interface ScrollListener {
	void showPermissions();
}
