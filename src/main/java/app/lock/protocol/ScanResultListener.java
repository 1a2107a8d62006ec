/*
 * Reports devices from the API 21 ScanCallback to the client while GattManager.scanning is set,
 * with the same once-per-address rule as LeScanListener: the address is added to
 * connectedAddresses under its lock, and nameless devices are skipped without being recorded.
 */
package app.lock.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class ScanResultListener extends ScanCallback {
    public final GattManager owner;

    public ScanResultListener(GattManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onScanResult(int i, ScanResult scanResult) {
        if (this.owner.scanning) {
            synchronized (this.owner.connectedAddresses) {
                BluetoothDevice device = scanResult.getDevice();
                if (!this.owner.connectedAddresses.contains(device.getAddress())) {
                    if (device.getName() != null) {
                        this.owner.connectedAddresses.add(device.getAddress());
                        this.owner.client.callback.onDeviceFound(device.getAddress(),
                                device.getName());
                    }
                }
            }
        }
    }

    /**
     * Failures only reach the base class; no client callback is made.
     */
    @Override
    public final void onScanFailed(int i) {
        super.onScanFailed(i);
    }
}
