package app.lock.api;

import scan.ScanListener;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

/**
 * Listener types of the TTLock-type lock scan.
 */
public class LockApi {

    public interface DeviceFoundHandler extends ScanListener {
        void onDeviceFound(ExtendedBluetoothDevice device);
    }
}
