// Stand-in for the notify response of the BLE client that the Tuya SDK bundles (see BleConnection): the answer
// to enabling, then each value notified.
package app.ble.client.core.connect.response;

import java.util.UUID;

public interface NotifyCallback {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
