package app.lock.ble;

import lock.model.LockSession;

/**
 * Sends lock commands to the connected TTLock-type lock.
 */
public final class CommandSender {

    public static void sendSession(LockSession session) {
        BleGlobalState.InstanceHolder.instance.dispatchSession(session);
    }

    // Acknowledges with the lock's normal-response command, 'T'
    public static void sendAck(int value) {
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
        CommandPacket packet = new CommandPacket(session);
        packet.putSecret(packet.data, aesKey);
        BleGlobalState.InstanceHolder.instance.write(packet.build());
    }
}
