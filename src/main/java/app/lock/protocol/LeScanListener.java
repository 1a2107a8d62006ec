/*
 * Reports devices from the BluetoothAdapter.LeScanCallback scan to the client callback while
 * GattManager.scanning is set. Each address is reported once until stopScan clears
 * connectedAddresses; a device with a null name is not recorded, so a later result for it that
 * carries a name can still be reported.
 */
package app.lock.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    public final GattManager owner;

    public LeScanListener(GattManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bArr) {
        if (owner.scanning) {
            synchronized (owner.connectedAddresses) {
                if (!owner.connectedAddresses.contains(bluetoothDevice.getAddress())) {
                    if (bluetoothDevice.getName() != null) {
                        owner.connectedAddresses.add(bluetoothDevice.getAddress());
                        owner.client.callback.onDeviceFound(bluetoothDevice.getAddress(),
                                bluetoothDevice.getName());
                    }
                }
            }
        }
    }
}
