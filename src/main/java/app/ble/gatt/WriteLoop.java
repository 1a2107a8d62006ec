/*
 * Background loop that sends the image in BleConnectionManager.buffer to the lock as 18-byte
 * packets. Each pass sleeps 10 ms. Then, while running and sendEnabled hold, it makes up to four
 * locked tries whenever pendingCount is positive: build the packet for the current packetIndex and
 * readOffset and, if writePending is set, write it without response. When packetIndex reaches
 * totalLength or a write throws, running becomes false, a final report is posted and the activity
 * is marked as updating. Progress is also reported after about every 500 ms of counted sleep.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

import app.lock.codec.AppUtil;

public final class WriteLoop implements Runnable {
    @Override
    public void run() {
        // running must already be true when the thread starts, or run returns at once; the only
        // exit is that return.
        while(true) {
            if(this.manager.running) {
                try {
                    // Only sleep time is counted, not time spent writing, so the 500 ms report
                    // interval is approximate.
                    this.totalElapsedMs += 10;
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int retryCount = 0;

                // Ends after four locked tries, or as soon as running or sendEnabled becomes
                // false. While pendingCount is 0 it only sleeps retryDelay and counts no try.
                while(retryCount < 4 & this.manager.running && this.manager.sendEnabled) {
                    if(this.manager.pendingCount > 0) {
                        this.manager.lock.lock();

                        // Checked again under the lock because stopTimer or an earlier try may
                        // have cleared running.
                        if(this.manager.running) {
                                long nowPacketIndex = this.manager.progress.packetIndex; // 获取当前的packetIndex
                                sendBlock: {
                                    // Past the last packet: the transfer stops instead of sending.
                                    if(nowPacketIndex >= this.manager.progress.totalLength) {
                                        this.manager.running = false;
                                        break sendBlock;
                                    }


                                this.manager.lastPacket = new byte[18];
                                byte[] packet = this.manager.lastPacket;
                                // 加上前2位packetIndex标识
                                packet[0] = (byte)((int)(nowPacketIndex & 255L));
                                packet[1] = (byte)((int)(nowPacketIndex >> 8));

                                // 拷贝到数据帧
                                System.arraycopy(this.manager.buffer, (int) this.manager.progress.readOffset, packet, 2, 16);

                                try {
                                    // Nothing is written until writePending is set, but the built
                                    // packet still stays in lastPacket.
                                    if(this.manager.writePending) {
                                        byte[] data = this.manager.lastPacket;
                                        new StringBuilder("写入:").append(AppUtil.bytesToHex(data));
                                        boolean written = false;
                                        BluetoothGatt gatt = this.manager.gatt;
                                        if(gatt != null) {
                                            BluetoothGattService service = gatt.getService(BleConnectionManager.serviceUuid);
                                            if(service != null) {
                                                BluetoothGattCharacteristic characteristic =
                                                        service.getCharacteristic(BleConnectionManager.notifyCharUuid);
                                                if(characteristic != null) {
                                                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                                    characteristic.setValue(data);
                                                    written = this.manager.gatt.writeCharacteristic(characteristic);
                                                }
                                            }
                                        }
                                        // A rejected write leaves writePending set, so the next
                                        // try rebuilds and resends the packet for the same index.
                                        if(written) {
                                            this.manager.writePending = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception during the write ends the transfer.
                                    this.manager.running = false;
                                }

                            }

                            // Runs both when the last packet has been passed and when a write
                            // threw. The listener must be a BT_Activity_OTA.BleCallback.
                            if(!this.manager.running){
                                this.manager.reportProgress();
                                BT_Activity_OTA.BleCallback listener = (BT_Activity_OTA.BleCallback) manager.listener;
                                listener.activity.updating = true;
                            }
                        }

                        this.manager.lock.unlock();
                        ++retryCount;
                        // retryDelay only counts down toward 2 here and never goes below it.
                        if(this.manager.retryDelay > 2) {
                            --this.manager.retryDelay;
                        }
                    }

                    try {
                        // This sleep also counts toward the 500 ms report interval.
                        this.totalElapsedMs += this.manager.retryDelay;  // 已经过的ms
                        Thread.sleep((long)this.manager.retryDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The modulo keeps the surplus, for example 507 becomes 7, so later reports stay
                // about 500 ms apart.
                if(this.totalElapsedMs >= 500) {
                    this.totalElapsedMs %= 500;
                    this.manager.reportProgress();
                    continue;
                }
                continue;
            }

            return;
        }
    }

    public WriteLoop(BleConnectionManager manager) {
        super();
        this.manager = manager;
        this.totalElapsedMs = 0;
    }

    public final BleConnectionManager manager;
    /**
     * Milliseconds of counted sleep since the last periodic report.
     */
    public int totalElapsedMs;

}
