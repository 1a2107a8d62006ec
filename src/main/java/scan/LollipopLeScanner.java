/*
 * Starts and stops a BLE scan through the platform LE scanner, keeping only advertisers of the
 * given service UUIDs. Each hit is passed on as an ExtendedBluetoothDevice.
 */
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import app.lock.api.LockApi;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scanner for API 21 and above, filtering by service UUID. callback must be a
 * LockApi.DeviceFoundHandler.
 */
public class LollipopLeScanner extends LeScanner {

    /**
     * Each result is wrapped with its RSSI and the raw advertisement bytes, or with null when
     * there is no scan record.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ((LockApi.DeviceFoundHandler) callback).onDeviceFound(new ExtendedBluetoothDevice(result.getDevice(),
                    result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes()));
        }
    };

    @Override
    public void startScan(UUID[] uuids) {
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per service UUID.
        for (UUID uuid : uuids)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        // Uses default settings. The same scanCallback instance is passed here and to stopScan,
        // which is how the platform matches the scan to stop.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // While the adapter is off, nothing is stopped.
        if (adapter.isEnabled())
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }
}
