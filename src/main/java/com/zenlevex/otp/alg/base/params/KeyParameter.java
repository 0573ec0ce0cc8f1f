package com.zenlevex.otp.alg.base.params;

import com.zenlevex.otp.alg.base.CipherParameters;

public class KeyParameter
    implements CipherParameters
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
        this.key = new byte[keyLen];

        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }
    
    public byte[] getKey()
    {
        return key;
    }
}
