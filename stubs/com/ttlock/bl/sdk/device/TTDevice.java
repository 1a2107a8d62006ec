// Stand-in for the TTLock Android SDK class com.ttlock.bl.sdk.device.TTDevice (SDK not served): a device seen over BLE.
package com.ttlock.bl.sdk.device;

import android.bluetooth.BluetoothDevice;

public class TTDevice {

    public BluetoothDevice device;

    public String getAddress() {
        return device.getAddress();
    }
}
