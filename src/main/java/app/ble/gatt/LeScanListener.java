/*
 * Handles BluetoothAdapter.LeScanCallback results for a BleConnectionManager and reports each
 * named device once per scan to the owner's listener. Results are dropped while the owner is not
 * scanning. The address check and insert both run under the seenAddresses lock, so two callbacks
 * cannot report the same address twice.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

public final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // 如果没开始扫描，返回
        if (!this.owner.scanning) {
            return;
        }
        synchronized (this.owner.seenAddresses) {
            // 如果已经存在该Address
            if (this.owner.seenAddresses.contains(device.getAddress())) {
                return;
            }

            // Unnamed devices are not recorded, so they are reported once their name comes.
            if (device.getName() != null) {
                // 将该地址加入 set
                this.owner.seenAddresses.add(device.getAddress());
                ((BT_Activity_OTA.BleCallback) this.owner.listener).onDeviceFound(device.getAddress(), device.getName());
            }
        }
    }

    public LeScanListener(BleConnectionManager manager) {
        this.owner = manager;
    }

    /**
     * The manager whose scanning flag, address set and listener this callback uses.
     */
    public final BleConnectionManager owner;
}
