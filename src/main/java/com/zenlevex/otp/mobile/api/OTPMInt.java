/*
 * Mutable int box that the native OTP calls take as an output parameter.
 */
package com.zenlevex.otp.mobile.api;

public class OTPMInt {
    public int value;

}
