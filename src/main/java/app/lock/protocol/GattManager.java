/*
 * Owns the Bluetooth adapter and the single active GATT connection, and sends queued
 * ChunkedPayload commands to the lock's write characteristic. connect opens the link with a
 * GattEventCallback, which handles discovery, notification setup and reconnects, while closeGatt
 * tears handles down. enqueue, inherited from QueuedWorker, hands each payload to process on the
 * worker thread, which arms a per-command timeout on handler before writing. The scan listeners
 * share scanning and connectedAddresses with stopScan.
 */
package app.lock.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.lock.codec.AppUtil;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class GattManager extends QueuedWorker {

    // The lock's GATT service and its notify and write characteristics; blank until set
    public static String serviceUuid = "", notifyUuid = "", writeUuid = "";

    /**
     * Milliseconds from connectStartTime within which GattEventCallback may still reconnect.
     */
    public final Long connectTimeout = 10000L;

    public final LockResponseHandler client;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt gatt = null;

    public Long connectStartTime;
    /**
     * Addresses already passed to onDeviceFound during a scan; the scan listeners and stopScan
     * lock on this set.
     */
    public Set<String> connectedAddresses=new HashSet<>();

    public Handler handler=new GattMessageHandler(this);
    public boolean scanning=false;
    public BluetoothAdapter.LeScanCallback scanCallback=new LeScanListener(this);

    public int retryCount;
    public boolean notificationsEnabled;

    public Context context;

    /**
     * Returns false without connecting when Bluetooth is off or no device is returned for the
     * address; a retry count of 0 starts a new attempt and restarts the timeout clock, while
     * higher counts keep it.
     */
    public static boolean connect(GattManager gattManager, String str, int i) {
        if (!gattManager.isBluetoothEnabled()) {
            return false;
        }
        BluetoothDevice remoteDevice = gattManager.bluetoothAdapter.getRemoteDevice(str);
        if (remoteDevice == null) {
            gattManager.client.callback.onConnectFailed(0, str);
            return false;
        }
        gattManager.stopScan();
        gattManager.retryCount = i;
        // Cleared so that a disconnect before the descriptor write is reported as a failed
        // connect.
        gattManager.notificationsEnabled = false;
        if (i == 0) {
            gattManager.connectStartTime = System.currentTimeMillis();
        }
        // On API 26 and later the call asks for LE transport (2) with the LE 1M PHY (1);
        // autoConnect is false in both forms, so the attempt is a direct connect.
        gattManager.gatt = Build.VERSION.SDK_INT >= 26 ? remoteDevice.connectGatt(gattManager.context, false, new GattEventCallback(gattManager, (byte) 0), 2, 1) : remoteDevice.connectGatt(gattManager.context, false, new GattEventCallback(gattManager, (byte) 0));
        return true;
    }

    /**
     * Runs on the worker thread while it holds the worker's monitor, which lets worker.wait pause
     * between writes and lets enqueue add items meanwhile. Each chunk gets up to five write
     * attempts, with 100 ms before the very first and 80 ms before every other, and the first
     * chunk that never writes stops the loop. An empty chunk list, an exception, or an unwritten
     * chunk leaves written false and reports -3 for the command.
     */
    @Override
    public final void process(Object item) {
        ChunkedPayload chunkedPayload = (ChunkedPayload) item;
        List<byte[]> chunklist;
        boolean written = false;
        try {
            // The message's what is the command id; when it fires after timeout milliseconds,
            // GattMessageHandler reports -2 for that id.
            this.client.frameBuffer.client.gattManager.handler.sendEmptyMessageDelayed(chunkedPayload.commandId, chunkedPayload.timeout);
            chunklist = chunkedPayload.chunks;
            for (int i = 0; i < chunklist.size(); i++) {
                written = false;
                int attempt = 0;
                do {
                    if (!written) {
                        try {
                            if (!(i == 0 && attempt == 0)) {
                                if (this.worker != null) {
                                    this.worker.wait(80);
                                }
                            } else if (this.worker != null) {
                                this.worker.wait(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] chunk = chunklist.get(i);
                        AppUtil.bytesToHex(chunk);
                        BluetoothGatt currentGatt = this.gatt;
                        if (currentGatt != null) {
                            // A null service from getService throws here, which the outer catch
                            // turns into a -3 report.
                            BluetoothGattCharacteristic characteristic = currentGatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(writeUuid));
                            if (characteristic != null) {
                                characteristic.setValue(chunk);
                                written = this.gatt.writeCharacteristic(characteristic);
                            }
                        }
                    }
                    attempt++;
                    if (written) {
                        break;
                    }
                } while (attempt < 5);
                if (!written) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!written) {
            LockResponseHandler.notify(this.client, chunkedPayload.commandId, -3);
        }
    }

    public final boolean isBluetoothEnabled() {
        return this.bluetoothAdapter != null ? this.bluetoothAdapter.isEnabled() : false;
    }

    /**
     * The reported-address set is cleared on every call, so a later scan reports the same devices
     * again; true is returned only if Bluetooth was on and a scan was running.
     */
    public final boolean stopScan() {
        synchronized (this.connectedAddresses) {
            this.connectedAddresses.clear();
        }
        if (isBluetoothEnabled() && this.scanning) {
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
            return true;
        }
        return false;
    }

    public GattManager(LockResponseHandler lockResponseHandler, Context context) {
        this.client = lockResponseHandler;
        if (Build.VERSION.SDK_INT >= 21) {
            new ScanResultListener(this);
        }
        this.retryCount = 0;
        // Starts true; connect resets it before each attempt.
        this.notificationsEnabled = true;
        this.context = context;
        if (context != null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager != null) {
                this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            }
        }
    }

    /**
     * Cancels discovery, then for both the given handle and the stored gatt calls refresh by
     * reflection and then close, each in its own try so one failure does not skip the rest; the
     * stored field is nulled only after its close succeeds.
     */
    public static void closeGatt(GattManager gattManager, BluetoothGatt bluetoothGatt) {
        if (gattManager.bluetoothAdapter != null) {
            gattManager.bluetoothAdapter.cancelDiscovery();
        }
        try {
            try {
                Method method = bluetoothGatt.getClass().getMethod("refresh");
                if (method != null) {
                    method.invoke(bluetoothGatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothGatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (gattManager.gatt != null) {
                try {
                    Method method2 = gattManager.gatt.getClass().getMethod("refresh");
                    if (method2 != null) {
                        method2.invoke(gattManager.gatt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gattManager.gatt.close();
                gattManager.gatt = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static BluetoothGatt getGatt(GattManager gattManager) {
        return gattManager.gatt;
    }

    public static Handler getHandler(GattManager gattManager) {
        return gattManager.handler;
    }
}
