/*
 * Builds a 20-byte command frame from a CommandBuilder's values, seals it and writes it to the
 * device's command characteristic. buildPacket lays out the header and up to ten parameter bytes.
 * send passes that frame to sendCommand, which computes a 2-byte tag over bytes 5-19, stores it in
 * bytes 3-4, encrypts bytes 5-19 in place, then hands a CommandBean to the inherited write
 * methods. The write result goes to the stored CommandCallback unless clearCallback ran first, and
 * buildShortPacket returns only the unsealed 15-byte body.
 */
package com.tuya.smart.common;

import app.lock.codec.AppUtil;
import app.ble.client.core.connect.response.WriteCallback;
import app.lock.util.StringHelper;
import com.telink.crypto.Manufacture;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class CommandAction extends CommandDispatcher {

    private static final String TAG = "CommandAction";
    private final String macAddress;
    private final byte[] key;
    private CommandCallback callback;
    private final int typeCode;
    private final int sequence;
    private final byte[] extraData;
    private final byte flags;
    private final boolean encrypted;
    /**
     * Taken once per instance from SessionIdProvider, not from the builder; only its low 24 bits
     * reach the frame, and it also feeds the nonce in sendCommand.
     */
    private final int sessionId = SessionIdProvider.getInstance().getSessionId();

    /**
     * Maps builder values to fields: getDeviceId becomes sequence, getOpcode becomes flags, and
     * isWriteNoResponse becomes encrypted, which later picks the write type.
     */
    public CommandAction(CommandBuilder commandPacket) {
        macAddress = commandPacket.getMacAddress();
        key = commandPacket.getKey();
        callback = commandPacket.getCallback();
        encrypted = commandPacket.isWriteNoResponse();
        sequence = commandPacket.getDeviceId();
        flags = commandPacket.getOpcode();
        extraData = commandPacket.getParams();
        typeCode = commandPacket.getTypeCode();
    }

    private void sendCommand(byte[] packet) {
        // Logs the plaintext frame, before the tag and encryption are applied.
        LogUtil.debug(TAG, StringHelper.newBuilderWith("sendCommand#NoEncrypt: ").append(ByteUtil.format(packet, ":")).toString());

        byte[] stream = NonceUtil.getCommandNonce(macAddress, sessionId);
        byte[] key = this.key;
        // First tag block: eight nonce bytes, then the payload length 15 at index 8, then zeros.
        byte[] ctrlIvOpd = new byte[16];
        byte[] temp = new byte[16];
        System.arraycopy(stream, 0, ctrlIvOpd, 0, 8);
        ctrlIvOpd[8] = 15;
        byte[] ctrlIvOut = AppUtil.aesDecryptBlock(key, ctrlIvOpd);

        // Chains the 15 plaintext bytes at packet[5..19] into the block; since i only reaches 14,
        // the block is transformed once more, at the last byte.
        for (int i = 0; i < 15; i++) {
            if (ctrlIvOut != null) {
                ctrlIvOut[i & 0xF] ^= packet[i + 0x05];
            }
            if (((i & 0xF) == 0xF) || ((i == 14))) {
                ctrlIvOut = AppUtil.aesDecryptBlock(key, ctrlIvOut);
            }
        }

        // Store the 2-byte MAC at bytes 3-4
        for (int i = 0; i < 2; i++) {
            if (ctrlIvOut != null) {
                packet[i + 3] = ctrlIvOut[i];
            }
        }

        // Reuses the tag buffer as the counter block: zeroed, nonce copied into indexes 1-8,
        // counter at index 0 starting from 0.
        if (ctrlIvOut != null) {
            for (int i = 0; i < ctrlIvOut.length; i++) {
                ctrlIvOut[i] = 0;
            }
        }
        if (ctrlIvOut != null) {
            System.arraycopy(stream, 0, ctrlIvOut, 1, 8);
        }

        // Counter mode over the 15 payload bytes
        for (int i = 0; i < 15; i++) {
            // Only i == 0 fetches a keystream block, since 15 bytes fit in one block; the tag must
            // be taken before this loop because it covers the plaintext.
            if ((i & 0xF) == 0) {
                temp = AppUtil.aesDecryptBlock(key, ctrlIvOut);
                if (ctrlIvOut != null) {
                    ctrlIvOut[0] += 1;
                }
            }
            if (temp != null) {
                packet[i + 0x05] ^= temp[i & 0xF];
            }
        }
        Manufacture manufacture = Manufacture.a();
        UUID serviceUUID = manufacture.b(Manufacture.UUIDType.SERVICE);
        UUID cmdCharUUID = manufacture.b(Manufacture.UUIDType.COMMAND);

        CommandBean commandBean = CommandBean.newInstance();
        commandBean.data = packet;
        commandBean.serviceUUID = serviceUUID;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = cmdCharUUID;

        // The encrypted flag selects write-without-response; both paths map result code 0 to
        // onSuccess and any other code to onError with the code as text.
        if (encrypted) {
            writeNoResponseWithCallback(commandBean, new WriteCallback() {
                @Override
                public void onResponse(int i) {
                    // callback is read when the response arrives, so calling clearCallback
                    // beforehand suppresses the report.
                    if (callback != null) {
                        if (i == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(String.valueOf(i), "write failed");
                        }
                    }
                }
            });
        } else {
            writeWithCallback(commandBean, new WriteCallback() {
                @Override
                public void onResponse(int i) {
                    if (callback != null) {
                        if (i == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(String.valueOf(i), "write failed");
                        }
                    }
                }
            });
        }
    }

    public void send() {
        byte[] data = buildPacket();
        sendCommand(data);
    }

    /**
     * Layout: bytes 0-2 sessionId little-endian, 3-4 zero until sendCommand writes the tag, 5-6
     * sequence little-endian, 7 flags with the top two bits set, 8-9 typeCode big-endian, 10-19
     * parameters; e.g. sessionId 0x123456, flags 0x07, typeCode 0x0102 give 56 34 12 00 00 .. ..
     * C7 01 02.
     */
    public byte[] buildPacket() {
        byte[] packet = new byte[20];
        packet[0] = (byte) (sessionId & 0xff);
        packet[1] = (byte) ((sessionId >> 8) & 0xff);
        packet[2] = (byte) ((sessionId >> 16) & 0xff);
        packet[3] = 0;
        packet[4] = 0;
        packet[5] = (byte) (sequence & 0xff);
        packet[6] = (byte) ((sequence >> 8) & 0xff);
        packet[7] = (byte) ((flags & 0xff) | 0xc0);
        packet[8] = (byte) ((typeCode >> 8) & 0xff);
        packet[9] = (byte) (typeCode & 0xff);
        // extraData may be null; otherwise it must be at most 10 bytes, or arraycopy throws.
        if (extraData != null) {
            System.arraycopy(extraData, 0, packet, 10, extraData.length);
        }
        LogUtil.debug(TAG, ByteUtil.format(packet, ":"));
        return packet;
    }

    /**
     * Returns bytes 5-19 of buildPacket: the body without session bytes, tag or encryption.
     */
    public byte[] buildShortPacket() {
        byte[] packet = this.buildPacket();
        byte[] shortPacket = new byte[15];
        System.arraycopy(packet, 5, shortPacket, 0, 15);
        LogUtil.debug(TAG, ByteUtil.format(shortPacket, ":"));
        return shortPacket;
    }

    public void clearCallback() {
        callback = null;
    }
}
