/*
 * Callback contract for Bluetooth lock events: failed connects, found devices, read and write
 * results, disconnects and sent commands.
 */
package app.ble.gatt;

public interface BleCallback {

    void onConnectFailed(int code, String message);

    void onDeviceFound(String address, String name);

    void onReadResult(String name, String value);

    void onWriteResult(String name, String value);

    void onDisconnected();

    void onCommandSent(String first, String second);

}
