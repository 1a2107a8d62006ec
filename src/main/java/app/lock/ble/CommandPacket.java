package app.lock.ble;

import app.lock.codec.AppUtil;
import lock.model.LockSession;
import lock.model.ProtocolVersion;
import util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One command frame of a TTLock-type lock: 7F 5A, the lock's version (protocol type, sub version,
 * scene, 2-byte group id, 2-byte org id), command, encrypt type, 2-byte data length (high byte
 * first), the data, and the XOR of all bytes before it. The protocol type decides how the data is
 * read: plain for 2, 3, 6 and 7, AES with the session key for 4, 5 and 8.
 */
public final class CommandPacket {
    public int lockType;
    public int command;
    public int encryptType;
    public byte[] data = new byte[0];
    public byte[] groupIdBytes = new byte[2];
    public byte[] orgIdBytes = new byte[2];
    // the frame as received
    public byte[] frame;

    public CommandPacket(int lockType) {
        this.lockType = lockType;
    }

    public CommandPacket(LockSession session) {
        this(session.lockType);
        this.command = session.command;
        this.data = JsonUtil.toJson(session).getBytes(StandardCharsets.UTF_8);
    }

    // Reads a frame from the lock; isValid tells whether it is whole
    public CommandPacket(byte[] frame) {
        this.frame = frame;
        if (frame.length < 14)
            return;
        lockType = frame[2];
        groupIdBytes = Arrays.copyOfRange(frame, 5, 7);
        orgIdBytes = Arrays.copyOfRange(frame, 7, 9);
        command = frame[9];
        encryptType = frame[10];
        data = Arrays.copyOfRange(frame, 13, Math.min(frame.length - 1, 13 + ((frame[11] & 0xFF) << 8 | frame[12] & 0xFF)));
    }

    public boolean isValid() {
        if (frame.length < 14 || frame[0] != 0x7F || frame[1] != 0x5A || data.length != frame.length - 14)
            return false;
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum ^= frame[i];
        return sum == frame[frame.length - 1];
    }

    public byte getCommand() {
        return (byte) command;
    }

    public int getSubCommand() {
        return lockType;
    }

    public byte getKeyByte() {
        return (byte) encryptType;
    }

    // The lock's version as LockData.lockVersion keeps it
    public String getVersion() {
        return JsonUtil.toJson(new ProtocolVersion(frame[2], frame[3], frame[4], AppUtil.bytesToShort(groupIdBytes), AppUtil.bytesToShort(orgIdBytes)));
    }

    public byte[] getPayload() {
        return data;
    }

    // The data decrypted with the key; null when it does not decrypt
    public byte[] getPayloadWithKey(byte[] key) {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    // The secret goes in AES-encrypted with the key, or as it is when there is no key
    public void putSecret(byte[] secret, byte[] key) {
        encryptType = key == null ? 0 : 1;
        data = key == null ? secret : aes(Cipher.ENCRYPT_MODE, key, secret);
    }

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] build() {
        byte[] frame = new byte[data.length + 14];
        frame[0] = 0x7F;
        frame[1] = 0x5A;
        frame[2] = (byte) lockType;
        System.arraycopy(groupIdBytes, 0, frame, 5, 2);
        System.arraycopy(orgIdBytes, 0, frame, 7, 2);
        frame[9] = (byte) command;
        frame[10] = (byte) encryptType;
        frame[11] = (byte) (data.length >> 8);
        frame[12] = (byte) data.length;
        System.arraycopy(data, 0, frame, 13, data.length);
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        return frame;
    }
}
