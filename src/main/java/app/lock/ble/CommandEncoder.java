package app.lock.ble;

import app.lock.codec.AppUtil;
import lock.model.LockSession;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the commands that follow a lock's reply, in the reply's protocol type, and reads the
 * lists a lock replies with.
 */
public final class CommandEncoder {

    public static void sendUnlockGroup(CommandPacket reply, short group, String name, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 18, key, group, name);
    }

    public static void queryAdminCode(CommandPacket reply) {
        CommandSender.send(reply.getSubCommand(), 101, BleGlobalState.sessionKey);
    }

    // Initialises the lock's passcodes, count of them at a time
    public static void sendWithCount(int type, byte[] key, int count) {
        CommandSender.send(type, 49, key, (byte) count);
    }

    // One piece of the session data, from sequence * chunkSize
    public static void sendDataChunk(CommandPacket reply, byte[] data, short sequence, int chunkSize, int chunkCount) {
        byte[] chunk = Arrays.copyOfRange(data, Math.min(data.length, sequence * chunkSize), Math.min(data.length, (sequence + 1) * chunkSize));
        CommandSender.send(reply.getSubCommand(), 6, BleGlobalState.sessionKey, (byte) 7, sequence, (short) chunkCount, chunk);
    }

    public static void sendRemoteUnlockSwitch(CommandPacket reply, byte op, byte value, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 98, key, op, value);
    }

    public static void sendSwitchConfig(CommandPacket reply, byte op, byte value, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 89, key, op, value);
    }

    public static void sendTimedType(CommandPacket reply, byte op, byte value, byte[] start, byte[] time, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 99, key, op, value, start, time);
    }

    public static void sendControlCommand(CommandPacket reply, byte op, byte value, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 54, key, op, value);
    }

    public static void sendNbConfig(LockSession session) {
        CommandSender.send(session.lockType, 18, BleGlobalState.sessionKey, session.getMessage());
    }

    public static void sendSessionData(CommandPacket reply, LockSession session) {
        CommandSender.send(reply.getSubCommand(), 6, BleGlobalState.sessionKey, (byte) 2, session.getMessage());
    }

    // Passage modes and hotel settings (102): op 1 list from position, 2 set one, 3 set a hotel value
    public static void sendPassageModeQuery(CommandPacket reply, byte position, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 102, key, (byte) 1, position);
    }

    public static void sendPassageModeConfig(CommandPacket reply, LockSession session, byte value) {
        CommandSender.send(reply.getSubCommand(), 102, BleGlobalState.sessionKey, (byte) 2, value, session.getMessage());
    }

    public static void sendHotelConfig(CommandPacket reply, LockSession session, byte value) {
        CommandSender.send(reply.getSubCommand(), 102, BleGlobalState.sessionKey, (byte) 3, value, session.getMessage());
    }

    public static void sendLiftConfig(CommandPacket reply, LockSession session) {
        CommandSender.send(reply.getSubCommand(), 100, BleGlobalState.sessionKey, (byte) 1, session.getMessage());
    }

    public static void sendHotelStep(CommandPacket reply, int op, int step, byte[] key) {
        CommandSender.send(reply.getSubCommand(), 100, key, (byte) op, (byte) step);
    }

    public static short parseShort(byte[] data) {
        return (short) (data[0] << 8 | data[1] & 0xFF);
    }

    /**
     * A page of operation records: the 2-byte sequence of the next page (0 or -16 at the end), then
     * records of 11 bytes: type, uid (4 bytes) and the time (year - 2000, month, day, hour, minute,
     * second) in the lock's zone. Each record joins the list as {recordType, uid, lockDate}.
     */
    public static short parseRecords(List<Object> records, byte[] page, long timezoneOffset) {
        for (int i = 2; i + 11 <= page.length; i += 11) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.clear();
            c.set(page[i + 5] + 2000, page[i + 6] - 1, page[i + 7], page[i + 8], page[i + 9], page[i + 10]);
            Map<String, Object> record = new HashMap<>();
            record.put("recordType", page[i]);
            record.put("uid", AppUtil.bytesToUnsignedInt(Arrays.copyOfRange(page, i + 1, i + 5)));
            record.put("lockDate", c.getTimeInMillis() - timezoneOffset);
            records.add(record);
        }
        return parseShort(page);
    }
}
