/*
 * Holds bytesSent, which starts at -1 and feeds reportProgress's time estimate, plus a 4-byte
 * scratch array.
 */
package app.ble.gatt;

public final class TransferStats {
    public long bytesSent;
    public byte[] scratch;

    public TransferStats(BleConnectionManager manager) {
        super();
        this.bytesSent = -1L;
        this.scratch = new byte[4];
    }
}
