package com.zenlevex.otp.push;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MessageHandler {
    // Frame layout: 0x55 0x66 | 2-byte big-endian length | payload | 0x66 0x55
    public static void getSendByte(String reqStr, byte[] retByte) {
        byte[] reqStrBuf = reqStr.getBytes(StandardCharsets.UTF_8);
        int reqStrLen = reqStrBuf.length;
        short msgLen = (short)reqStrLen;

        int headSize = 4;
        // Frame size is the payload's UTF-8 bytes plus 4 header bytes and 2 trailer bytes: "ok"
        // gives 8 bytes, 55 66 00 02 6F 6B 66 55.
        int allSize = headSize + reqStrLen + 2;
        byte[] allBuf = new byte[allSize];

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

    /** Reads one whole frame, header to trailer, however many reads it arrives in. */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[4];
        data.readFully(head);
        int len = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        byte[] frame = Arrays.copyOf(head, len + 6);
        data.readFully(frame, 4, len + 2);
        return frame;
    }
}
