/*
 * Returns a new PinAnswerServiceImpl on each call, typed as IPinAnswerService.
 */
package com.zenlevex.otp.service.pinanswer;

import com.zenlevex.otp.service.pinanswer.impl.PinAnswerServiceImpl;

public class PinAnswerFactory {

	public static IPinAnswerService getPinAnswerInstance() {
		return new PinAnswerServiceImpl();
	}
	
}
