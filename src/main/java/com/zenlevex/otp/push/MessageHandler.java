package com.zenlevex.otp.push;

public class MessageHandler {
    // Frame layout: 0x55 0x66 | 2-byte big-endian length | payload | 0x66 0x55
    public static void getSendByte(String reqStr, byte[] retByte) {
        int reqStrLen = reqStr.length();
        short msgLen = (short)reqStrLen;

        int headSize = 4;
        // Frame size is the payload plus 4 header bytes and 2 trailer bytes: "ok" gives 8 bytes,
        // 55 66 00 02 6F 6B 66 55.
        int allSize = headSize + reqStrLen + 2;
        byte[] allBuf = new byte[allSize];

        byte[] reqStrBuf = reqStr.getBytes();

        allBuf[0] = 0x55;
        allBuf[1] = 0x66;

        allBuf[2] = (byte) (msgLen >> 8);
        allBuf[3] = (byte)(msgLen & 0xff);

        System.arraycopy(reqStrBuf, 0, allBuf, headSize, reqStrLen);

        allBuf[headSize+reqStrLen] = 0x66;
        allBuf[headSize+reqStrLen+1] = 0x55;

        // retByte must hold at least allSize bytes, or arraycopy throws.
        System.arraycopy(allBuf, 0, retByte, 0, allSize);
    }
}
