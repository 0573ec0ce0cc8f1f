/*
 * Subclasses the Bouncy Castle key parameter and also keeps a private copy of the chosen key
 * slice, which getKey hands back directly.
 */
package com.zenlevex.otp.alg.base.params;

public class KeyParameter
    extends org.bouncycastle.crypto.params.KeyParameter
{
    private byte[]    key;

    public KeyParameter(
        byte[] key)
    {
        this(key, 0, key.length);
    }

    public KeyParameter(
        byte[] key,
        int keyOff,
        int keyLen)
    {
        super(key, keyOff, keyLen);
        this.key = new byte[keyLen];

        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }
    
    public byte[] getKey()
    {
        // Returns the internal copy itself, so changes a caller makes to it show up in later
        // calls.
        return key;
    }
}
