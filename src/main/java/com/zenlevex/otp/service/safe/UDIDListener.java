/*
 * Single-method callback asking the implementer to refresh its activity.
 */
package com.zenlevex.otp.service.safe;

public interface UDIDListener {

	public void refreshActivity();
	
}
