/*
 * Sets up and tears down the Bluetooth LE state shared in the BleGlobalState singleton. startScan
 * registers an adapter state receiver once, fetches the adapter and installs a Handler. stopScan
 * stops scanning, cancels timers and handler work, closes GATT, unregisters the receiver and drops
 * pending request callbacks.
 */
package app.lock.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import scan.LeScanner;
import util.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public final class BleScanner {
    public LockCommander scanHelper = new LockCommander();

    public void startScan(Context context) {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        // The receiverRegistered guard runs registration and adapter lookup only on the first call
        // after construction or after stopScan; a null context skips that block.
        if (context != null && !state.receiverRegistered) {
            state.context = context;
            context.registerReceiver(state.bluetoothStateReceiver,
                    new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            state.receiverRegistered = true;
            DebugLog.logDebug("startScan callde by user", true);
            if (state.bluetoothManager == null) {
                state.bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            }
            state.bluetoothAdapter = state.bluetoothManager.getAdapter();
        }
        // This handler is replaced on every call and bound to the calling thread's Looper, which
        // that thread must have; connect posts its timeout on it.
        state.handler = new Handler();
        DebugLog.logDebug("bluetooth is prepared", true);
    }

    public void stopScan() {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        DebugLog.logDebug("mScanner:" + state.scanner, true);
        DebugLog.logDebug("mScanning:" + state.scanning, true);
        state.scanEnabled = false;
        LeScanner scanner = state.scanner;
        // Stop failures are only printed, so the rest of the teardown still runs.
        if (scanner != null && state.scanning) {
            state.scanning = false;
            try {
                scanner.stopScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Handler handler = state.handler;
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, including a
            // connect timeout posted here.
            handler.removeCallbacksAndMessages(null);
        }
        TimerTask scanTimerTask = state.scanTimerTask;
        if (scanTimerTask != null) {
            scanTimerTask.cancel();
        }
        BleGlobalState.scanStopped = true;
        state.scanTimerTask = null;
        Timer timer = state.scanTimer;
        if (timer != null) {
            timer.cancel();
            state.scanTimer.purge();
        }
        state.scanTimer = null;
        state.disconnectGatt();
        state.closeGatt();
        Context context = state.context;
        // Context and flag are cleared together so the next startScan registers the receiver
        // again.
        if (context != null && state.receiverRegistered) {
            context.unregisterReceiver(state.bluetoothStateReceiver);
            state.context = null;
            state.receiverRegistered = false;
        }
        // Pending request callbacks are dropped without any error being reported to them.
        CallbackManager.getInstance().callbacks.clear();
    }

    private BleScanner() {
    }

    public static class InstanceHolder {
        public static final BleScanner instance = new BleScanner();
    }
}
