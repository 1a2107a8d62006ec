// Stand-in for the Tuya SDK's internal com.tuya.smart.common.NonceUtil: the 8-byte nonces of the mesh's packet
// encryption, from the device's MAC address (its last four bytes, lowest first) and the session id.
package com.tuya.smart.common;

public class NonceUtil {
    public static byte[] getCommandNonce(String macAddress, int sessionId) {
        byte[] nonce = macBytes(macAddress);
        nonce[4] = 1;
        nonce[5] = (byte) sessionId;
        nonce[6] = (byte) (sessionId >> 8);
        nonce[7] = (byte) (sessionId >> 16);
        return nonce;
    }

    // bytes 3..7 are filled from the notification itself
    public static byte[] getNotifyNonce(String macAddress) {
        return macBytes(macAddress);
    }

    private static byte[] macBytes(String macAddress) {
        String[] parts = macAddress.split(":");
        byte[] nonce = new byte[8];
        for (int i = 0; i < 4; i++) {
            nonce[i] = (byte) Integer.parseInt(parts[parts.length - 1 - i], 16);
        }
        return nonce;
    }
}
