/*
 * Receives a found ExtendedBluetoothDevice, or a LockError through the inherited onError.
 */
package app.lock.callback;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;

public interface DeviceCallback extends LockErrorCallback {
    void onDeviceFound(ExtendedBluetoothDevice device);
}
