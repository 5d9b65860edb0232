/*
 * Stateless byte helpers: an 8-bit additive checksum and a hex dump.
 */
package com.sunmi.dock.sdk.utils;

/**
 * Byte helpers for DockKernel's frames.
 */
public class DataUtil {

    /**
     * 校验和: the low byte of the sum of data[0 .. len-1]
     */
    public static byte sumCheck(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
        }
        // Signed bytes add with their sign, but the cast keeps the low 8 bits, which equal the
        // unsigned sum mod 256. For example, 0x52+0x53+1+3+1+2+3 = 175 gives 0xAF.
        return (byte) sum;
    }

    /**
     * Two upper-case hex digits a byte, no separators.
     */
    public static String ByteArrToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X formats a negative byte as its unsigned value, so (byte) 0xAF gives AF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
