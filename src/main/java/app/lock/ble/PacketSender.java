package app.lock.ble;

/**
 * Sends a piece of a lock's init data (73) with its position.
 */
public final class PacketSender {

    public static void sendPacket(int type, byte[] piece, int position, byte[] key) {
        CommandSender.send(type, 73, key, (short) position, piece);
    }
}
