/*
 * Handles android.bluetooth.le scan results for a BleConnectionManager the same way as
 * LeScanListener. While the owner is scanning, each named device is reported to the owner's
 * listener once, and the check and insert run under the seenAddresses lock. Scan failures are
 * passed only to the ScanCallback superclass.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

public final class ScanResultListener extends ScanCallback {
    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // 如果没开始扫描，返回
        if (!this.owner.scanning) {
            return;
        }
        synchronized (this.owner.seenAddresses) {
            BluetoothDevice device = result.getDevice();
            // 如果已经存在该Address
            if (this.owner.seenAddresses.contains(device.getAddress())) {
                return;
            }

            // Unnamed devices stay out of the set, so a name that arrives later in this scan is
            // reported.
            if (device.getName() != null) {
                // 将该地址加入 set
                this.owner.seenAddresses.add(device.getAddress());
                ((BT_Activity_OTA.BleCallback) this.owner.listener).onDeviceFound(device.getAddress(), device.getName());
            }
        }
    }

    public ScanResultListener(BleConnectionManager manager) {
        super();
        this.owner = manager;
    }

    public final BleConnectionManager owner;
}
