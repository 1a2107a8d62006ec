package app.lock.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.lock.api.LockApi;
import app.lock.callback.DeviceCallback;
import app.lock.callback.EmptyCallback;
import lock.model.LockSession;
import scan.LeScanner;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State of the link to a TTLock-type lock: the scan that feeds CallbackManager.deviceCallback, the
 * one GATT connection, and the write path of the command frames. Once the lock's notifications are
 * on, the pending request goes out through LockCommandHandler.dispatchCommand.
 */
public final class BleGlobalState {

    // The lock's GATT service and its write and notify characteristics; blank until set
    public static String serviceUuid = "", writeUuid = "", notifyUuid = "";

    // 0 disconnected, 1 connecting, 2 ready
    public static int connectionState;
    public static boolean scanStopped;

    public Context context;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    public Handler handler;
    public final Lock connectLock = new ReentrantLock();
    public int connectCount;
    public long connectStartTime;
    public String connectedAddress;
    public ExtendedBluetoothDevice extendedDevice;
    public LeScanner scanner;
    public boolean scanning;
    public boolean scanEnabled;
    public Timer scanTimer;
    public TimerTask scanTimerTask;
    public boolean receiverRegistered;

    // A lock that is not ready 10 s after connect fails the pending request
    public final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            disconnectGatt();
            closeGatt();
            notifyError(LockError.LOCK_OPERATE_FAILED);
        }
    };

    // Bluetooth switched off drops the link; switched on resumes a wanted scan
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
                scanning = false;
                closeGatt();
            } else {
                updateScanState();
            }
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == 0 && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean ready = connectionState == 2;
                closeGatt();
                if (!ready) {
                    handler.removeCallbacks(connectTimeoutTask);
                    notifyError(LockError.LOCK_OPERATE_FAILED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = characteristic(notifyUuid);
            if (status == 0 && characteristic != null && !characteristic.getDescriptors().isEmpty()) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != 0)
                return;
            connectionState = 2;
            handler.removeCallbacks(connectTimeoutTask);
            if (CallbackManager.getInstance().callbacks.size() > 0)
                LockCommandHandler.InstanceHolder.instance.dispatchCommand(extendedDevice);
        }
    };

    private BluetoothGattCharacteristic characteristic(String uuid) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    // The connection error goes to LockCommandHandler, which retries once before telling the callback
    public void notifyError(LockError error) {
        EmptyCallback listener = CallbackManager.getInstance().listener;
        if (listener != null && CallbackManager.getInstance().callbacks.size() > 0)
            listener.onError(error);
    }

    /**
     * Scans while CallbackManager holds a scan callback and stops when it is cleared; every device
     * found goes to the callback set at that moment.
     */
    public void updateScanState() {
        scanEnabled = CallbackManager.getInstance().deviceCallback != null;
        if (scanEnabled && !scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanner = LeScanner.getInstance();
            scanner.callback = new LockApi.DeviceFoundHandler() {
                @Override
                public void onDeviceFound(ExtendedBluetoothDevice device) {
                    DeviceCallback callback = CallbackManager.getInstance().deviceCallback;
                    if (callback != null)
                        callback.onDeviceFound(device);
                }
            };
            scanning = true;
            scanStopped = false;
            scanner.startScan(LeScanner.serviceUuids);
        } else if (!scanEnabled && scanning) {
            scanning = false;
            scanner.stopScan();
        }
    }

    public boolean dispatchSession(LockSession session) {
        return write(new CommandPacket(session).build());
    }

    // Writes a frame to the lock in pieces of at most 20 bytes; false without a ready link or when a write is refused
    public boolean write(byte[] frame) {
        BluetoothGattCharacteristic characteristic = characteristic(writeUuid);
        if (connectionState != 2 || characteristic == null)
            return false;
        for (int i = 0; i < frame.length; i += 20) {
            characteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
            if (!bluetoothGatt.writeCharacteristic(characteristic))
                return false;
        }
        return true;
    }

    public void disconnectGatt() {
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    public void closeGatt() {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        bluetoothGatt = null;
        connectionState = 0;
    }

    private BleGlobalState() {
    }

    public static class InstanceHolder {
        public static final BleGlobalState instance = new BleGlobalState();
    }
}
