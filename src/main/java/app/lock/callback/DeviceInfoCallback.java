/*
 * Receives a DeviceInfo model for the lock, or a LockError instead.
 */
package app.lock.callback;

import lock.model.DeviceInfo;

public interface DeviceInfoCallback extends LockErrorCallback {
    void onDeviceInfo(DeviceInfo info);
}
