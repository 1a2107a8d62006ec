// Stand-in for the TTLock Android SDK class com.ttlock.bl.sdk.api.ExtendedBluetoothDevice (SDK not served):
// a scanned or connected lock with what its advertisement and replies told about it.
package com.ttlock.bl.sdk.api;

import android.bluetooth.BluetoothDevice;

import com.ttlock.bl.sdk.device.TTDevice;

public class ExtendedBluetoothDevice extends TTDevice {

    public int rssi;
    public byte[] scanRecord;
    public int disconnectStatus;
    public int groupId;
    public int orgId;
    public int remoteUnlockSwitch;
    public int parkStatus;
    public int batteryCapacity;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this(device);
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public void setRemoteUnlockSwitch(int remoteUnlockSwitch) {
        this.remoteUnlockSwitch = remoteUnlockSwitch;
    }

    public void setParkStatus(int parkStatus) {
        this.parkStatus = parkStatus;
    }

    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }
}
