/*
 * Builds parameters naming HMacSHA1 with the salt and iteration count, then has a PBKDF2 engine
 * derive a key of the requested size from the password.
 */
package com.zenlevex.otp.alg.base.pbkdf2;

public class PBKDF2
{
    public static byte[] getKey(byte[] password, byte[] salt, int iterCount, int keysize)
    {
		PBKDF2Parameters param = new PBKDF2Parameters("HMacSHA1", null, salt,
				iterCount);
		PBKDF2Engine pbkdf2Engine = new PBKDF2Engine(param);
		return pbkdf2Engine.deriveKey(password, keysize);
    }
}
