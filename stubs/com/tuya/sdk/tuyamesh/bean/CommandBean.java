// Stand-in for the Tuya SDK's internal com.tuya.sdk.tuyamesh.bean.CommandBean: one BLE request to a mesh device.
package com.tuya.sdk.tuyamesh.bean;

import java.util.UUID;

public class CommandBean {
    public enum CommandType { WRITE }

    public CommandType type;
    public String macAddress;
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public byte[] data;

    public static CommandBean newInstance() {
        return new CommandBean();
    }
}
