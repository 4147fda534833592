/*
 * Turns bytes into an uppercase hex string and reverses a hex string pair by pair, which switches
 * its byte order.
 */
package org.peldevo.utils;

public class ByteArrayToHexHepler {
    /**
     * 字节数组转为大写十六进制字符串，每字节两位
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // The mask makes -1 print as FF rather than FFFFFFFF.
            result.append(String.format("%02X", b & 0xff));
        }
        return result.toString();
    }

    /**
     * 按字节（两位）倒序排列十六进制字符串
     */
    public static String flipHexStr(String hex) {
        StringBuilder result = new StringBuilder();
        // Walks back over two-character pairs, so A1B2C3 becomes C3B2A1. For odd lengths the first
        // character is dropped: ABC gives BC.
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            result.append(hex, i, i + 2);
        }
        return result.toString();
    }
}
