/*
 * Mutable String box that the native OTP calls fill as an output parameter.
 */
package com.zenlevex.otp.mobile.api;

public class OTPMString {
    public String value;

}
