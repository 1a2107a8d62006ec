package app.lock.ble;

import lock.model.LockSession;
import util.JsonUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One command frame to a TTLock-type lock: 7F 5A, lock type, command, 2-byte data length (high
 * byte first), the data, and the XOR of all bytes before it. A session travels as its JSON text.
 */
public final class CommandPacket {
    public int lockType;
    public int command;
    public byte[] data = new byte[0];

    public CommandPacket(int lockType) {
        this.lockType = lockType;
    }

    public CommandPacket(LockSession session) {
        this(session.lockType);
        this.command = session.command;
        this.data = JsonUtil.toJson(session).getBytes(StandardCharsets.UTF_8);
    }

    // The secret goes in AES-encrypted with the key, or as it is when there is no key
    public void putSecret(byte[] secret, byte[] key) {
        data = secret;
        if (key == null)
            return;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            data = cipher.doFinal(secret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] build() {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 0x7F;
        frame[1] = 0x5A;
        frame[2] = (byte) lockType;
        frame[3] = (byte) command;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        return frame;
    }
}
