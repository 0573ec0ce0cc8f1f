package com.zenlevex.otp.entity;

/**
 * Token data filled by the old native resolve calls, which the app does not call.
 */
public class FTTokenInfo {
}
