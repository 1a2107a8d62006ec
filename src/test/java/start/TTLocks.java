package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.ble.BleGlobalState;
import app.lock.ble.CallbackManager;

import com.metalwareplus.elock.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        ListView list = home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
                row.findViewById(R.id.btnOpenDoor).performClick();
        }
        return AppRunner.follow(home);
    }

    /** The list's row at the position, laid out as the screen shows it. */
    public static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of the toast shown last (the app's toasts carry their own view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }
}
