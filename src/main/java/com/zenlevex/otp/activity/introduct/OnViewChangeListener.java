package com.zenlevex.otp.activity.introduct;

/**
 * Told the index of the page ScrollLayout settles on.
 */
public interface OnViewChangeListener {
	void OnViewChange(int viewIndex);
}
