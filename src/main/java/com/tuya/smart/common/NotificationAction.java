/*
 * Subscribes to the device's notify characteristic and turns each incoming 20-byte notification
 * into plaintext for a NotificationCallback. enable registers notifyCallback: its onResponse
 * reports whether subscribing worked, and onNotify passes each value to decryptNotification. That
 * method decrypts bytes 7-19 in place, checks them against the 2-byte tag in bytes 5-6 and
 * delivers the result through onNotifyData. sendData and sendEnableCommand write with response to
 * the same characteristic and report through onSuccess or onError, and clearCallback silences all
 * later reports.
 */
package com.tuya.smart.common;

import app.lock.codec.AppUtil;
import app.ble.client.core.connect.response.DisableCallback;
import app.ble.client.core.connect.response.NotifyCallback;
import app.ble.client.core.connect.response.WriteCallback;
import app.lock.util.StringHelper;
import com.telink.crypto.Manufacture;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class NotificationAction extends CommandDispatcher {

    private static final String TAG = "NotificationAction";
    private NotificationCallback callback;
    private final byte[] key;
    private String macAddress;

    public NotificationAction(String macAddress, byte[] key, NotificationCallback callback) {
        this.callback = callback;
        this.macAddress = macAddress;
        // The key is cloned so later changes to the caller's array do not affect decryption.
        this.key = key.clone();
    }

    public void handlePacket(byte[] packet) {
        // Only full 20-byte frames whose big-endian type code in bytes 8-9 equals
        // Manufacture.a().c get past these checks.
        if (packet.length < 20) {
            return;
        }

        byte opField = packet[7];

        int tcode = (packet[8] << 8);
        tcode += ((packet[9] & 0xff));
        if (tcode != Manufacture.a().c) {
            return;
        }

        byte sn1 = packet[3];
        byte sn2 = packet[4];

        byte[] extraData = new byte[10];
        System.arraycopy(packet, 10, extraData, 0, 10);

    }

    private void decryptNotification(UUID servId, UUID charId, byte[] data) {
        // Null or short frames are dropped without any callback.
        if (data == null || data.length < 20) {
            return;
        }

        // Bytes 3-7 of the nonce are replaced by the frame's first five bytes, so the nonce array
        // must hold at least 8 bytes.
        byte[] session = NonceUtil.getNotifyNonce(macAddress);

        System.arraycopy(data, 0, session, 3, 5);
        byte[] key = this.key;

        byte[] seed = new byte[16];
        byte[] rsp = new byte[16];

        // Counter block: nonce in indexes 1-8, counter at index 0 starting from 0 and incremented
        // after each keystream block; one block covers the 13 bytes.
        System.arraycopy(session, 0, seed, 1, 8);

        // Counter mode over the 13 payload bytes
        for (int i = 0; i < 13; i++) {
            if ((i & 0xF) == 0) {
                rsp = AppUtil.aesDecryptBlock(key, seed);
                seed[0]++;
            }
            if (rsp != null) {
                data[7 + i] ^= rsp[i & 0xF];
            }
        }

        // Mac
        for (int i = 0; i < 16; i++) {
            seed[i] = 0x00;
        }
        // Tag block in the same layout as CommandAction's: nonce in indexes 0-7, payload length at
        // index 8.
        System.arraycopy(session, 0, seed, 0, 8);
        seed[8] = 13; // l = 13

        rsp = AppUtil.aesDecryptBlock(key, seed);

        // The tag is computed over the already decrypted bytes, so this must follow the
        // counter-mode loop; i stops at 12, giving one final transform at the last byte.
        for (int i = 0; i < 13; i++) {
            if (rsp != null) {
                rsp[i & 0xF] ^= data[7 + i];
            }
            if (((i & 0xF) == 0xF) || (i == 12)) {
                rsp = AppUtil.aesDecryptBlock(key, rsp);
            }
        }

        // If either tag byte differs, data becomes null.
        for (int i = 0; i < 2; i++) {
            if (rsp != null && data[5 + i] != rsp[i]) {
                data = null;
                break;
            }
        }

        LogUtil.debug(TAG, StringHelper.newBuilderWith("Notify Data --> ").append(ByteUtil.format(data, ",")).toString());

        // Delivers the array the notification arrived in, now decrypted in place, or null after a
        // tag mismatch.
        if (callback != null) {
            callback.onNotifyData(data);
        }
    }

    public void enable() {
        Manufacture manufacture = Manufacture.a();
        UUID servId = manufacture.b(Manufacture.UUIDType.SERVICE);
        UUID notifyId = manufacture.b(Manufacture.UUIDType.NOTIFY);

        CommandBean commandBean = CommandBean.newInstance();
        commandBean.serviceUUID = servId;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = notifyId;
        enableNotify(commandBean, notifyCallback);
    }

    /**
     * Shared by every enable call and invoked for each notification on the subscription.
     */
    private final NotifyCallback notifyCallback = new NotifyCallback() {

        @Override
        public void onNotify(UUID servId, UUID charId, byte[] data) {
            // decrypt the data
            LogUtil.debug(TAG, StringHelper.newBuilderWith("service: ").append(servId.toString()).append("character: ").append(charId.toString()).append(ByteUtil.format(data, ":")).toString()
            );
            decryptNotification(servId, charId, data);
        }

        @Override
        public void onResponse(int code) {
            LogUtil.debug(TAG, "code: " + code);
            // Copying the field first means a concurrent clearCallback cannot null it between the
            // check and the call.
            NotificationCallback cb = callback;
            if (cb == null) {
                return;
            }
            // Code 0 means the subscription succeeded.
            if (code == 0) {
                cb.onNotifyEnabled();
            } else {
                cb.onError(String.valueOf(code), "onNotify unEnable");
            }
        }
    };

    public void disable() {
        Manufacture manufacture = Manufacture.a();
        UUID servId = manufacture.b(Manufacture.UUIDType.SERVICE);
        UUID notifyId = manufacture.b(Manufacture.UUIDType.NOTIFY);

        CommandBean commandBean = CommandBean.newInstance();
        commandBean.serviceUUID = servId;
        commandBean.macAddress = macAddress;
        commandBean.characteristicUUID = notifyId;

        // The disable result is ignored.
        disableNotify(commandBean, new DisableCallback() {
            @Override
            public void onResponse(int code) {
            }
        });
    }

    public void sendData(byte[] data) {
        Manufacture manufacture = Manufacture.a();
        UUID servId = manufacture.b(Manufacture.UUIDType.SERVICE);
        UUID notifyId = manufacture.b(Manufacture.UUIDType.NOTIFY);

        CommandBean commandBean = CommandBean.newInstance();
        // The bytes are written as given, without encryption, and with response.
        commandBean.type = CommandBean.CommandType.WRITE;
        commandBean.data = data;
        commandBean.macAddress = macAddress;
        commandBean.serviceUUID = servId;
        commandBean.characteristicUUID = notifyId;
        writeWithCallback(commandBean, new WriteCallback() {
            @Override
            public void onResponse(int i) {
                NotificationCallback cb = callback;
                if (cb != null) {
                    if (i == 0) {
                        cb.onSuccess();
                    } else {
                        cb.onError(String.valueOf(i), "write failed");
                    }
                }
            }
        });
    }

    public void clearCallback() {
        callback = null;
    }

    public void sendEnableCommand() {
        // A single byte 0x01, sent through sendData so the result arrives as onSuccess or onError.
        byte[] data = new byte[]{0x01};
        sendData(data);
    }

    /**
     * Adds subscription and data events to CommandCallback's write results; onNotifyData may
     * receive null.
     */
    public interface NotificationCallback extends CommandCallback {
        void onNotifyEnabled();

        void onNotifyData(byte[] data);
    }
}
