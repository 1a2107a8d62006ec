/*
 * Keeps a static handler instance and a shared BleConnectionManager; disconnectDevice always stops
 * scanning, then drops the GATT link only when one exists and the Bluetooth adapter is switched
 * on.
 */
package app.bluetooth.lock;

import android.os.Handler;

import app.ble.gatt.BleConnectionManager;

public class LockConnectHandler extends Handler {

    public static LockConnectHandler instance;
    public static BleConnectionManager connector;

    public final String tag = LockConnectHandler.class.getName();

    public void disconnectDevice() {
        connector.stopScan();
        if (connector.gatt != null) {
            if (connector.bluetoothAdapter.isEnabled()) { // 蓝牙开关打开
                connector.gatt.disconnect();
            }
        }
    }
}
