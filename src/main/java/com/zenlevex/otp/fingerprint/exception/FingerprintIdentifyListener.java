/*
 * Callback reporting identification as succeeded, not matched with an int count, or failed.
 */
package com.zenlevex.otp.fingerprint.exception;

public interface FingerprintIdentifyListener {

    void onSucceed();

    void onNotMatch(int availableTimes);

    void onFailed();
}
