// Stand-in for the notify-off response of the BLE client that the Tuya SDK bundles (see BleConnection).
package app.ble.client.core.connect.response;

public interface DisableCallback {
    void onResponse(int code);
}
