package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.ble.BleGlobalState;
import app.lock.ble.CallbackManager;

import com.metalwareplus.elock.R;

import org.robolectric.RuntimeEnvironment;

import ttlocksim.TTLockDevice;

/** The TTLock-type locks of the tests: a stand-in lock on Robolectric's Bluetooth, and the way from home to a lock's page. */
public final class TTLocks {
    private TTLocks() {
    }

    /** The adapter on, the location permission granted, the lock advertising and its GATT answering. */
    public static void install(TTLockDevice lock) {
        // a new process: no receiver, link or pending request of an earlier run
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        state.receiverRegistered = false;
        state.scanning = false;
        state.closeGatt();
        CallbackManager.getInstance().callbacks.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(lock.mac);
        shadowOf(device).setName(lock.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(lock.service());
            shadowOf(gatt).setGattCallback(lock.link(gatt, shadowOf(gatt).getGattCallback()));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(lock.advertisement(device));
    }

    /** Taps the open-door button of the home row that shows the name; returns the screen reached. */
    public static Activity open(Activity home, String name) {
        AppRunner.homeRow(home, name).findViewById(R.id.btnOpenDoor).performClick();
        return AppRunner.follow(home);
    }
}
