/*
 * Owns one Bluetooth LE link to a lock. It holds the adapter, lets its scan listeners report each
 * named device once, opens a GATT connection and writes raw packets to the service's write
 * characteristic. It also holds the shared state of a block transfer: a 256 KiB image buffer, the
 * progress and stats objects, a lock, and the running, sendEnabled, writePending and pendingCount
 * flags. WriteLoop reads these flags and ProgressTimerTask advances the elapsed time. connect
 * stops any scan before connecting, and releaseGatt stops the timer and closes both GATT handles.
 * Progress and failures go to the listener, cast to BT_Activity_OTA.BleCallback.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

import app.lock.codec.AppUtil;
import device.ota.OtaStatusUpdater;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleConnectionManager {

    /**
     * Service and characteristic UUIDs that write() and WriteLoop look up on the connected GATT.
     */
    public static final UUID serviceUuid;
    public static final UUID writeCharUuid;
    public static final UUID notifyCharUuid;

    static {
        serviceUuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
        writeCharUuid = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
        notifyCharUuid = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    }
    public static BleConnectionManager instance;
    public LockListener listener;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt gatt;
    public BluetoothManager bluetoothManager;
    public Context context;
    /**
     * Image data that WriteLoop cuts into 16-byte payloads starting at progress.readOffset; its
     * size is fixed at construction.
     */
    public final byte[] buffer;
    /**
     * True while a transfer is active. stopTimer and WriteLoop clear it, and WriteLoop returns
     * once it sees it false at the top of a pass.
     */
    public boolean running;
    /**
     * Sleep in ms between WriteLoop passes. It starts at 2, and WriteLoop only lowers it while it
     * is above 2.
     */
    public int retryDelay;
    /**
     * WriteLoop builds and sends packets only while this is positive; prepareTransfer resets it to
     * 0.
     */
    public int pendingCount;
    /**
     * WriteLoop writes a packet only while this is true, and clears it once a write is accepted.
     */
    public boolean writePending;
    public Timer timer;
    public TimerTask timerTask;
    public boolean sendEnabled;
    /**
     * Held by WriteLoop while it builds and writes each packet.
     */
    public final Lock lock;
    /**
     * The most recently built 18-byte packet: two index bytes, then 16 data bytes.
     */
    public byte[] lastPacket;
    public TransferProgress progress;
    public TransferStats stats;
    public final Long scanTimeoutMs;
    /**
     * Set to the current time only when connect is called with mode 0.
     */
    public Long connectStartTime;
    public int connectMode;
    public int state;
    /**
     * Both scan listeners drop results while this is false; stopScan clears it.
     */
    public boolean scanning;
    public BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Addresses already reported during this scan. Access is synchronized on the set itself, and
     * stopScan empties it.
     */
    public Set<String> seenAddresses;

    /**
     * Posts transfer rate and estimate to the UI thread, but only after a whole second has
     * elapsed. For example, readOffset 32000 after 4 s gives 8000 bytes/s. Any exception,
     * including a listener that is not a BleCallback, is swallowed so the write loop keeps going.
     */
    public final void reportProgress() {
        try {
            TransferProgress progress = this.progress;
            // Example: elapsedMs 3999 gives 0 seconds, so nothing is posted yet.
            int seconds = progress.elapsedMs / 1000;
            if(seconds > 0) {
                long readOffset = progress.readOffset;
                int bytesPerSecond = (int) (readOffset / seconds);
                // Elapsed seconds scaled by bytesSent*4 over readOffset. For example, bytesSent
                // 16000, readOffset 32000 and 4 s give 64000/32000*4 = 8 s.
                float estimatedSeconds = (float) (this.stats.bytesSent * 4L) / readOffset * seconds;
                BT_Activity_OTA.BleCallback otaListener = (BT_Activity_OTA.BleCallback) this.listener;
                otaListener.activity.runOnUiThread(new OtaStatusUpdater(otaListener, seconds, (int) estimatedSeconds,
                        readOffset, bytesPerSecond));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * False when no adapter was obtained at construction; otherwise the adapter's enabled state.
     */
    public final boolean isBluetoothEnabled() {
        boolean enabled = false;
        if(this.bluetoothAdapter != null) {
            enabled = this.bluetoothAdapter.isEnabled();
        }

        return enabled;
    }

    /**
     * Empties the seen set even when Bluetooth is off, so the next scan reports every device
     * again. Returns true only when a scan was running and was stopped.
     */
    public final boolean stopScan() {
        synchronized(this.seenAddresses) {
            this.seenAddresses.clear();
        }

        if(!this.isBluetoothEnabled()) {
            return false;
        }

        if(this.scanning) {
            // Cleared before stopLeScan so that late callbacks in the listeners return early.
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
            return true;
        }

        return false;
    }

    // Closes the given GATT and the manager's own GATT, clearing each one's cache through the hidden refresh()
    public static void releaseGatt(BleConnectionManager manager, BluetoothGatt gatt) {
        // stopTimer also clears running, which ends WriteLoop at its next check.
        manager.stopTimer();
        BluetoothAdapter adapter = manager.bluetoothAdapter;
        if(adapter != null) {
            adapter.cancelDiscovery();
        }

        try {
            // refresh() comes before close(). refresh is found by reflection, and any failure,
            // including its absence, is only logged.
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if(refresh != null) {
                    refresh.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception here, including one from a null gatt argument, is printed, and the
            // manager's own GATT is still handled below.
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            BluetoothGatt ownGatt = manager.gatt;
            if(ownGatt != null) {
                try {
                    Method refresh = manager.gatt.getClass().getMethod("refresh");
                    if(refresh != null) {
                        refresh.invoke(manager.gatt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ownGatt.close();
                // Reached only when close succeeds; an exception from close leaves manager.gatt
                // set.
                manager.gatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when Bluetooth is off or no device object comes back. Otherwise it stops
     * scanning, records the mode and starts an asynchronous GATT connection with autoConnect
     * false, whose events go to a GattEventCallback bound to this manager. A true result only
     * means the attempt began.
     */
    public final boolean connect(String address, int mode) {
        if(!this.isBluetoothEnabled()) {
            return false;
        }

        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if(device == null) {
            ((BT_Activity_OTA.BleCallback) this.listener).onConnectFailed(0, address);
            return false;
        }

        this.stopScan();
        this.connectMode = mode;
        if(mode == 0) {
            this.connectStartTime = System.currentTimeMillis();
        }

        // transport LE, PHY 1M
        this.gatt = Build.VERSION.SDK_INT >= 26
                ? device.connectGatt(this.context, false, new GattEventCallback(this), 2, 1)
                : device.connectGatt(this.context, false, new GattEventCallback(this));
        return true;
    }

    /**
     * Writes data to the write characteristic without waiting for a response. Returns false when
     * there is no GATT, the service or characteristic is missing, or writeCharacteristic rejects
     * the request. A true result only means the write was started.
     */
    public final boolean write(byte[] data) {
        boolean written = false;

        new StringBuilder("写入:").append(AppUtil.bytesToHex(data));

        if(this.gatt != null) {
            BluetoothGattService service = this.gatt.getService(serviceUuid);
            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharUuid);
                if(characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    characteristic.setValue(data);
                    if(this.gatt.writeCharacteristic(characteristic)) {
                        written = true;
                    }
                }
            }
        }

        return written;
    }

    // A new image is sent only as the lock asks for its blocks, so no block is pending yet
    public final void prepareTransfer() {
        this.writePending = false;
        this.pendingCount = 0;
    }

    /**
     * Cancels and purges the Timer but keeps the object, then drops the task and clears running;
     * it works even when neither was ever set.
     */
    public final void stopTimer() {
        if(this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }

        if(this.timerTask != null) {
            this.timerTask.cancel();
        }

        this.timerTask = null;
        this.running = false;
    }

    /**
     * Builds the shared transfer state and the scan listener, then takes the adapter from the
     * system Bluetooth service. If that service is null, the adapter stays null and
     * isBluetoothEnabled reports false.
     */
    public BleConnectionManager(Context context) {
        this.gatt = null;
        this.buffer = new byte[262144];
        this.retryDelay = 2;
        this.timer = null;
        this.timerTask = null;
        this.lock = new ReentrantLock();
        this.lastPacket = new byte[18];
        this.progress = new TransferProgress(this);
        this.stats = new TransferStats(this);
        this.scanTimeoutMs = 10000L;
        this.connectMode = 0;
        this.seenAddresses = new HashSet<>();
        this.scanCallback = new LeScanListener(this);
        if(Build.VERSION.SDK_INT >= 21) {
            new ScanResultListener(this);
        }

        this.context = context;

        // 获取BluetoothManager
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothManager = manager;
        if(manager != null) {
            this.bluetoothAdapter = manager.getAdapter();
        }
    }
}
