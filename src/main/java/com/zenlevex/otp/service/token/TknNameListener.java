/*
 * Callback interface for pushing a renamed token back to the screen.
 */
package com.zenlevex.otp.service.token;

import com.zenlevex.otp.entity.Token;

public interface TknNameListener {
	
	/**
	 * 刷新界面,更改TOKEN名称
	 * @param token
	 */
	public void refreshActivity(Token token) ;
}
