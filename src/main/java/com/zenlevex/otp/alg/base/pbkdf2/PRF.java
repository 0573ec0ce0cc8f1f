/*
 * Declares a keyed function: init sets the key P, doFinal maps message M to bytes.
 */
package com.zenlevex.otp.alg.base.pbkdf2;

public interface PRF {

	int getHLen();

	void init(byte[] P);

	byte[] doFinal(byte[] M);
}
