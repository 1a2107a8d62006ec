// Stand-in for the Tuya SDK's internal com.tuya.smart.common.ByteUtil: bytes as hex pairs between separators.
package com.tuya.smart.common;

public class ByteUtil {
    public static String format(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : separator).append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
