/*
 * Hands out one process-wide scanner, built on first use according to the Android version. API 21
 * or later gets the Lollipop scanner, and earlier versions get the legacy adapter scanner.
 * Subclasses supply start and stop, and they share the scanning flag and the two listener fields
 * held here.
 */
package scan;

import android.os.Build;

import app.lock.callback.IntResultCallback;

import java.util.UUID;

public abstract class LeScanner {

    public static LeScanner instance;
    public boolean scanning;
    public ScanListener callback;

    public IntResultCallback listener;

    public static UUID[] serviceUuids = new UUID[]{UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")};

    public static LeScanner getInstance() {

        if (instance != null) {
            return instance;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance = new LollipopLeScanner();
        } else {
            instance = new BluetoothLeScanner();
        }

        return instance;

    }


    public abstract void startScan(UUID[] uuids);

    public abstract void stopScan();


}
