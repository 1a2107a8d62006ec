// Stand-in for the write response of the BLE client that the Tuya SDK bundles (see BleConnection).
package app.ble.client.core.connect.response;

public interface WriteCallback {
    void onResponse(int code);
}
