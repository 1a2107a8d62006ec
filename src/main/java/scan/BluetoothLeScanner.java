/*
 * Scans through the older adapter API and wraps each result as an extended device for the handler
 * held in the inherited callback field. startScan and stopScan register and remove this same
 * object as the scan callback, so the stop call matches the earlier start.
 */
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.api.LockApi;
import util.DebugLog;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

import java.util.UUID;

public class BluetoothLeScanner extends LeScanner implements BluetoothAdapter.LeScanCallback {

    public final BluetoothAdapter adapter;

    public BluetoothLeScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void startScan(UUID[] uuids) {
        DebugLog.logDebug(this.toString(), true);
        adapter.startLeScan(uuids, this);
    }

    @Override
    public void stopScan() {
        try {
            // Stopping is skipped when Bluetooth is off, and any adapter exception is printed, not
            // thrown.
            if (adapter.isEnabled()) {
                DebugLog.logDebug(BluetoothLeScanner.this.toString(), true);
                adapter.stopLeScan(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * callback must already hold a LockApi.DeviceFoundHandler, or the cast fails for each result.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ((LockApi.DeviceFoundHandler) callback).onDeviceFound(new ExtendedBluetoothDevice(device, rssi, scanRecord));
    }
}
