/*
 * Single-method callback that hands a caught Throwable to its implementer.
 */
package com.zenlevex.otp.fingerprint.exception;

public interface FingerprintIdentifyExceptionListener {

    void onCatchException(Throwable throwable);

}
