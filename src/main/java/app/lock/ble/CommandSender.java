/*
 * Turns lock operations into framed commands and writes them to the shared BleGlobalState
 * connection. Most helpers pass their arguments to send, which packs them into a byte stream,
 * hands them to CommandPacket.putSecret for optional AES encryption, and writes
 * CommandPacket.build's frame; the type argument becomes the frame's protocol-type byte.
 * sendCommand instead serialises a LockSession to JSON as the frame data, while sendSession and
 * sendAck give the session to dispatchSession. proof adds a key number to a lock challenge for the
 * unlock and admin commands, and encodeTime is a separate text encoder.
 */
package app.lock.ble;

import android.text.TextUtils;
import android.util.Base64;

import app.lock.codec.AppUtil;
import lock.model.LockSession;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Sends lock commands to the connected TTLock-type lock. The type is the lock's protocol type,
 * the one its last reply carried; each command's reply comes back to CommandResponseTask.
 */
public final class CommandSender {

    public static void sendSession(LockSession session) {
        BleGlobalState.InstanceHolder.instance.dispatchSession(session);
    }

    // Acknowledges with the lock's normal-response command, 'T'
    public static void sendAck(int value) {
        // The ack carries no credentials, only the command and the number being acknowledged.
        LockSession session = new LockSession();
        session.command = 84;
        session.number = value;
        sendSession(session);
    }

    // A command carrying the lock's credentials, its data encrypted with the lock's AES key when there is one
    public static void sendCommand(int uid, String lockVersion, String adminPwd, String lockKey, int flagPos,
                                   byte[] aesKey, long timestamp, String extra, int command) {
        LockSession session = new LockSession();
        session.command = command;
        session.key = uid;
        session.text = lockVersion;
        session.keyToken = adminPwd;
        session.lockKey = lockKey;
        session.flag = flagPos;
        session.timestamp = timestamp;
        session.extra = extra;
        // The CommandPacket(LockSession) constructor makes the whole session, as UTF-8 JSON, the
        // plain data; putSecret then replaces it with its AES form, or keeps it and sets encrypt
        // type 0 when aesKey is null.
        CommandPacket packet = new CommandPacket(session);
        packet.putSecret(packet.data, aesKey);
        BleGlobalState.InstanceHolder.instance.write(packet.build());
    }

    /**
     * Sends a command; its data are the values in order: a byte, short, int or long as 1, 2, 4 or 8
     * bytes, high byte first; a text as its length byte and its UTF-8 bytes; bytes as they are; null
     * as nothing. They go AES-encrypted with the key when there is one.
     */
    public static void send(int type, int command, byte[] key, Object... values) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object value : values) {
            // Each value is matched by runtime type, so a boxed Long that is null, or any unlisted
            // type, matches no branch and adds no bytes.
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                    : value instanceof byte[] ? (byte[]) value
                    : value instanceof Byte ? new byte[]{(Byte) value}
                    : value instanceof Short ? ByteBuffer.allocate(2).putShort((Short) value).array()
                    : value instanceof Integer ? AppUtil.intToBytes((Integer) value)
                    : value instanceof Long ? ByteBuffer.allocate(8).putLong((Long) value).array() : new byte[0];
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a text of 300 UTF-8
            // bytes gets the length byte 44 (300 - 256).
            if (value instanceof String)
                data.write(bytes.length);
            data.write(bytes, 0, bytes.length);
        }
        // With no values the data is empty and the frame is the 14-byte header plus checksum.
        CommandPacket packet = new CommandPacket(type);
        packet.command = command;
        packet.putSecret(data.toByteArray(), key);
        BleGlobalState.InstanceHolder.instance.write(packet.build());
    }

    // Proves the key: the lock's challenge plus the key's number
    static byte[] proof(byte[] challenge, String number) {
        // The challenge is read as an unsigned 32-bit number; an empty or null number counts as 0,
        // and a non-numeric one makes Long.valueOf throw NumberFormatException. For challenge
        // bytes worth 1000 and number "25", AppUtil.addToBytes gets 1000 and 25.
        return AppUtil.addToBytes(AppUtil.bytesToUnsignedInt(challenge), TextUtils.isEmpty(number) ? 0 : Long.valueOf(number));
    }

    // Unlocks ('G') once the lock has answered the check with its challenge
    public static void sendUnlock(int type, String number, byte[] challenge) {
        // Sent unencrypted, with the phone's time in whole seconds after the proof, e.g. 1234567
        // ms gives 1234.
        send(type, 71, null, proof(challenge, number), (int) (System.currentTimeMillis() / 1000));
    }

    public static void sendUnlockRequest(int type, String number, byte[] challenge, byte[] key, int lockId) {
        send(type, 71, key, proof(challenge, number), lockId);
    }

    public static void sendAdminInit(int type, String number, byte[] challenge, byte[] key, int lockId, long timezoneOffset) {
        // Data: the proof, the 4-byte lock id, then the 8-byte zone offset.
        send(type, 76, key, proof(challenge, number), lockId, timezoneOffset);
    }

    public static void sendCheckUser(int type, String number, byte[] challenge, byte[] key) {
        send(type, 48, key, proof(challenge, number));
    }

    public static void sendRandomData(int type, String text, String number, byte[] key) {
        send(type, 86, key, text, number);
    }

    public static void sendStep(int type, byte step, byte[] key) {
        send(type, 0x90, key, step);
    }

    public static void sendFlag(int type) {
        // No key and no values: an empty, plain frame of the given type.
        send(type, 1, null);
    }

    public static void sendSimple(int type) {
        send(type, 87, null);
    }

    public static void sendApiRequest(int type) {
        send(type, 82, null);
    }

    public static void sendText(int type, String text, byte[] key) {
        send(type, 83, key, text);
    }

    public static void sendUnlockCode(int type, String code, byte[] key) {
        send(type, 68, key, code);
    }

    public static void sendResetCommand(int type, String code, byte[] key) {
        send(type, 0xFF, key, code);
    }

    public static void sendTimeValue(int type, long time, long timezoneOffset, byte[] key) {
        // Two longs give 16 bytes: the time, then the zone offset.
        send(type, 67, key, time, timezoneOffset);
    }

    public static void sendRecordRequest(int type, short sequence, byte[] key) {
        // The sequence is the 2-byte page position; CommandEncoder.parseRecords returns the next
        // page's sequence from each reply, to be passed back here.
        send(type, 37, key, sequence);
    }

    public static void sendPairShort(int type, short value, byte[] key) {
        send(type, 4, key, value);
    }

    public static void sendOperationType(int type, int operation, byte[] key) {
        send(type, 20, key, (byte) operation);
    }

    // Passcodes (3): op 2 add, 3 delete, 5 change, 6 restore
    public static void sendPasscodeConfig(int type, byte op, byte mode, String keyboardPwd, String newPasscode, long start, long end,
                                          byte[] key, long timezoneOffset) {
        // Op, mode, two length-prefixed texts, start and end as 8 bytes each, then the zone
        // offset; sendPasscodeChange sends the same without the offset.
        send(type, 3, key, op, mode, keyboardPwd, newPasscode, start, end, timezoneOffset);
    }

    public static void sendPasscodeChange(int type, byte op, byte mode, String keyboardPwd, String newPasscode, long start, long end, byte[] key) {
        send(type, 3, key, op, mode, keyboardPwd, newPasscode, start, end);
    }

    public static void sendOpWithId(int type, byte op, byte mode, int id, String keyboardPwd, String newPasscode, long start, long end,
                                    byte[] key, long timezoneOffset) {
        // Same as sendPasscodeConfig but with a 4-byte id between the mode and the first text.
        send(type, 3, key, op, mode, id, keyboardPwd, newPasscode, start, end, timezoneOffset);
    }

    public static void sendPasscodeDelete(int type, short number, byte[] key) {
        // Three data bytes: op 3, then the number high byte first.
        send(type, 3, key, (byte) 3, number);
    }

    public static void sendPasscodeClear(int type, byte[] key) {
        send(type, 2, key);
    }

    public static void sendPasscodeSearch(int type, short position, byte[] key) {
        send(type, 7, key, position);
    }

    public static void sendPasscodeQuery(int type, byte[] key) {
        send(type, 50, key);
    }

    // IC cards (5): op 1 list, 2 add, 3 change the period, 4 delete, 5 clear
    public static void sendCardSearch(int type, short position, byte[] key) {
        send(type, 5, key, (byte) 1, position);
    }

    public static void sendCardModeCommand(int type, byte[] key) {
        // Op 2 with no card number, unlike sendOpNoId, whose op 2 carries the card and its period.
        send(type, 5, key, (byte) 2);
    }

    public static void sendOpNoId(int type, String cardNo, long start, long end, byte[] key, long timezoneOffset) {
        send(type, 5, key, (byte) 2, cardNo, start, end, timezoneOffset);
    }

    public static void sendLongOp(int type, String cardNo, long start, long end, byte[] key, long timezoneOffset) {
        send(type, 5, key, (byte) 3, cardNo, start, end, timezoneOffset);
    }

    public static void sendDeleteCard(int type, String cardNo, byte[] key) {
        send(type, 5, key, (byte) 4, cardNo);
    }

    public static void sendClearCards(int type, byte[] key) {
        send(type, 5, key, (byte) 5);
    }

    // Fingerprints (6): op 2 add, 3 change the period, 4 delete, 5 clear, 6 list, 7 template data
    public static void sendFingerprintQuery(int type, byte[] key) {
        send(type, 6, key, (byte) 2);
    }

    public static void sendPasscodeOp(int type, Long number, long start, long end, byte[] key, long timezoneOffset) {
        // The number is a boxed Long; when null it adds nothing and the start follows op 2
        // directly.
        send(type, 6, key, (byte) 2, number, start, end, timezoneOffset);
    }

    public static void sendFingerprintOp(int type, long number, long start, long end, byte[] key, long timezoneOffset) {
        send(type, 6, key, (byte) 3, number, start, end, timezoneOffset);
    }

    public static void sendFingerprintDelete(int type, long number, byte[] key) {
        // The fingerprint number goes as 8 bytes after op 4.
        send(type, 6, key, (byte) 4, number);
    }

    public static void sendFingerprintClear(int type, byte[] key) {
        send(type, 6, key, (byte) 5);
    }

    public static void sendFingerprintResult(int type, short position, byte[] key) {
        send(type, 6, key, (byte) 6, position);
    }

    public static void sendFingerprintModeCommand(int type, byte[] key) {
        send(type, 6, key, (byte) 7);
    }

    public static void sendDataTransfer(int type, byte[] data, byte[] key) {
        // Op 7 followed by the bytes as given, with no length prefix, so the frame's data length
        // alone marks their end.
        send(type, 6, key, (byte) 7, data);
    }

    // The JSON as Base64, each byte XORed with the digits of the time, as AppUtil.decodeLockData reads data under a key
    public static String encodeTime(String json, long time) {
        // The key is the decimal digits of the time, so 123 gives the key "123" and a minus sign
        // joins the key for a negative time.
        byte[] data = json.getBytes(StandardCharsets.UTF_8), key = String.valueOf(time).getBytes(StandardCharsets.UTF_8);
        // Byte i takes key byte i mod the key length: "{}" under 123 becomes 0x7B^0x31=0x4A and
        // 0x7D^0x32=0x4F.
        for (int i = 0; i < data.length; i++)
            data[i] ^= key[i % key.length];
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
