package com.zenlevex.otp.fingerprint.aosp;

/**
 * Kept as the type of a field in SafeOpenHandPwdActivity; fingerprint work goes through
 * FingerprintIdentify.
 */
public class FingerprintManagerCompat {
}
