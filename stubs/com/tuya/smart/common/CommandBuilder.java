// Stand-in for the Tuya SDK's internal com.tuya.smart.common.CommandBuilder: the parts of one mesh command.
package com.tuya.smart.common;

public class CommandBuilder {
    private byte[] params;
    private int deviceId;
    private byte opcode;
    private String macAddress;
    private byte[] key;
    private boolean writeNoResponse;
    private int typeCode;
    private CommandDispatcher.CommandCallback callback;

    public CommandBuilder setParams(byte[] params) {
        this.params = params;
        return this;
    }

    public CommandBuilder setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public CommandBuilder setOpcode(byte opcode) {
        this.opcode = opcode;
        return this;
    }

    public CommandBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public CommandBuilder setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public CommandBuilder setWriteNoResponse(boolean writeNoResponse) {
        this.writeNoResponse = writeNoResponse;
        return this;
    }

    public CommandBuilder setTypeCode(int typeCode) {
        this.typeCode = typeCode;
        return this;
    }

    public CommandBuilder setCallback(CommandDispatcher.CommandCallback callback) {
        this.callback = callback;
        return this;
    }

    public CommandAction build() {
        return new CommandAction(this);
    }

    public byte[] getParams() {
        return params;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public byte getOpcode() {
        return opcode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte[] getKey() {
        return key;
    }

    public boolean isWriteNoResponse() {
        return writeNoResponse;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public CommandDispatcher.CommandCallback getCallback() {
        return callback;
    }
}
