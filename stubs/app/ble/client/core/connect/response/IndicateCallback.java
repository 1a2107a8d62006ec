// Stand-in for the indicate response of the BLE client that the Tuya SDK bundles (see BleConnection).
package app.ble.client.core.connect.response;

public interface IndicateCallback extends NotifyCallback {
}
