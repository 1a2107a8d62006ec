package app.ble.gatt;

/**
 * Scan and link events of the firmware-update connection; each defaults to doing nothing.
 */
public interface LockListener {

    default void onDeviceFound(String address, String name) {}

    default void onDeviceReady(String address, String name) {}

    default void onConnectFailed(int code, String address) {}

    default void onDeviceLost(String address, String name) {}

    default void onReconnect(String address, String name) {}
}
