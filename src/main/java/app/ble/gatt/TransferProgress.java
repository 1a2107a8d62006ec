/*
 * Mutable counters for one image transfer, shared through BleConnectionManager. WriteLoop reads
 * offset, index and total, ProgressTimerTask advances elapsedMs, and reportProgress turns them
 * into rates.
 */
package app.ble.gatt;

public final class TransferProgress {
    public final BleConnectionManager manager;
    public long readOffset;   //已读偏移量
    public long packetIndex;  //已发送的packet数量
    public long totalLength;  //packet总数量
    public int elapsedMs;     //已经过的ms

    public TransferProgress(BleConnectionManager manager) {
        super();
        this.manager = manager;
        this.readOffset = 0L;
        this.packetIndex = 0L;
        this.totalLength = 0L;
        this.elapsedMs = 0;
    }
}
