/*
 * Builds parameter read and write commands for one device and either sends them or returns their
 * 15-byte bodies. Each method fills a CommandBuilder with a 3-byte parameter prefix, the device
 * id, the BLE_GATT_OP_CTRL_D7 opcode and paramId as type code. read and write also supply address,
 * key, write mode and callback, then call send on the built action; the build methods omit those
 * and call buildShortPacket.
 */
package com.tuya.smart.common;

import com.telink.crypto.Opcode;

public class ReadWriteAction extends CommandDispatcher {
    private int deviceId;
    private int paramId;
    private String macAddress;
    private byte[] data;
    private final boolean needResponse;
    /**
     * Only its low 16 bits go into the parameter prefix; the frame's own session bytes come from
     * CommandAction's SessionIdProvider value, so the two can differ.
     */
    private int sessionId;

    /**
     * The key is stored in data, and isWriteNoResponse in needResponse, which is forwarded
     * unchanged to setWriteNoResponse.
     */
    public ReadWriteAction(ReadWriteParams read) {
        deviceId = read.getDeviceId();
        paramId = read.getParamId();
        macAddress = read.getMacAddress();
        data = read.getKey();
        sessionId = read.getSessionId();
        needResponse = read.isWriteNoResponse();
    }

    public void read(CommandCallback callback) {
        CommandBuilder commandPacket = new CommandBuilder();
        // read uses first byte 0x01 and write 0x00, followed by sessionId little-endian; sessionId
        // 0x1234 gives 01 34 12, which lands in frame bytes 10-12.
        byte[] routingPrefix = new byte[]{0x01,
                (byte) (sessionId & 0xFF),
                (byte) ((sessionId >> 8) & 0xFF)};
        commandPacket.setParams(routingPrefix).setDeviceId(deviceId).setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue()).setMacAddress(macAddress).setKey(data).setWriteNoResponse(needResponse).setTypeCode(paramId).setCallback(callback).build().send();
    }

    public byte[] buildReadPacket() {
        CommandBuilder commandPacket = new CommandBuilder();
        byte[] routingPrefix = new byte[]{0x01,
                (byte) (sessionId & 0xFF),
                (byte) ((sessionId >> 8) & 0xFF)};
        // No address, key or callback is needed, because only the unsealed body is returned.
        return commandPacket.setParams(routingPrefix).setDeviceId(deviceId).setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue()).setTypeCode(paramId).build().buildShortPacket();
    }

    public void write(CommandCallback callback) {
        CommandBuilder commandPacket = new CommandBuilder();
        byte[] routingPrefix = new byte[]{0x00,
                (byte) (sessionId & 0xFF),
                (byte) ((sessionId >> 8) & 0xFF)};
        commandPacket.setParams(routingPrefix).setDeviceId(deviceId).setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue()).setMacAddress(macAddress).setKey(data).setWriteNoResponse(needResponse).setTypeCode(paramId).setCallback(callback).build().send();
    }

    public byte[] buildWritePacket() {
        CommandBuilder commandPacket = new CommandBuilder();
        byte[] routingPrefix = new byte[]{0x00,
                (byte) (sessionId & 0xFF),
                (byte) ((sessionId >> 8) & 0xFF)};
        return commandPacket.setParams(routingPrefix).setDeviceId(deviceId).setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue()).setTypeCode(paramId).build().buildShortPacket();
    }

}
