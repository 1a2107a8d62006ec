// Stand-in for the Tuya SDK's internal com.tuya.smart.common.ReadWriteParams: one mesh parameter read or write.
package com.tuya.smart.common;

public class ReadWriteParams {
    private final int deviceId;
    private final int paramId;
    private final String macAddress;
    private final byte[] key;
    private final int sessionId;
    private final boolean writeNoResponse;

    public ReadWriteParams(int deviceId, int paramId, String macAddress, byte[] key, int sessionId, boolean writeNoResponse) {
        this.deviceId = deviceId;
        this.paramId = paramId;
        this.macAddress = macAddress;
        this.key = key;
        this.sessionId = sessionId;
        this.writeNoResponse = writeNoResponse;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getParamId() {
        return paramId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte[] getKey() {
        return key;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isWriteNoResponse() {
        return writeNoResponse;
    }
}
