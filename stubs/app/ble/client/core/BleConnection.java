// Stand-in for the BLE client that the Tuya SDK bundles (a renamed BluetoothKit, under the package names its
// internals in com.tuya.smart.common use). No mesh device is in range here: it keeps the characteristics whose
// notifications are on and the last value written to each, and answers every request with 0 (done).
package app.ble.client.core;

import app.ble.client.core.connect.response.DisableCallback;
import app.ble.client.core.connect.response.IndicateCallback;
import app.ble.client.core.connect.response.NotifyCallback;
import app.ble.client.core.connect.response.WriteCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleConnection {
    // mac/service/characteristic -> its notification listener, its last written value
    final Map<String, NotifyCallback> notifying = new HashMap<>();
    final Map<String, byte[]> written = new HashMap<>();

    public void enableNotify(String mac, UUID service, UUID character, NotifyCallback callback) {
        notifying.put(mac + "/" + service + "/" + character, callback);
        callback.onResponse(0);
    }

    public void enableIndicate(String mac, UUID service, UUID character, IndicateCallback callback) {
        enableNotify(mac, service, character, callback);
    }

    public void disableNotify(String mac, UUID service, UUID character, DisableCallback callback) {
        notifying.remove(mac + "/" + service + "/" + character);
        callback.onResponse(0);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, WriteCallback callback) {
        written.put(mac + "/" + service + "/" + character, value.clone());
        callback.onResponse(0);
    }

    public void writeNoResponse(String mac, UUID service, UUID character, byte[] value, WriteCallback callback) {
        written.put(mac + "/" + service + "/" + character, value.clone());
        if (callback != null) {
            callback.onResponse(0);
        }
    }
}
