/*
 * Finds nearby locks over BLE and adds the chosen one. initData starts the scanner, and
 * setScanning attaches deviceCallback through CallbackManager, so that found locks are appended,
 * once per address, to devices and to deviceAdapter together. Tapping a row calls initLock, which
 * stops the listing, stores the lock in device and registers addCallback for code 2. When the lock
 * hands over its LockData, AddCallback.onPair uploads it with the lock's name and address (request
 * 219). onResult then opens Activity_Add_Finish and closes this page, while any error only hides
 * the loading view.
 */
package com.drasalin.tt.activity.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth.lock.LockControlHandler;
import app.lock.ble.BleGlobalState;
import app.lock.ble.BleScanner;
import app.lock.ble.CallbackManager;
import app.lock.ble.LockCommandHandler;
import app.lock.callback.DeviceCallback;
import app.lock.callback.StringIntCallback;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.util.ActivityUtils;

import com.drasalin.elock.activity.main.next.device.add.Activity_Add_Finish;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a TTLock-type lock: scan, init the chosen lock over BLE (request code 2), upload it to the
 * cloud (TT_ADD_LOCK), then name it on Activity_Add_Finish.
 */
public class Activity_AddLock extends MyBaseActivity {
    public View progressBar;
    public ArrayAdapter<String> deviceAdapter;
    /**
     * Kept index-for-index with deviceAdapter: both are appended together on the UI thread and
     * cleared together in setScanning. The row click depends on this to map a position to a lock.
     */
    public List<ExtendedBluetoothDevice> devices = new ArrayList<>();
    /**
     * True only while deviceCallback is attached; btnScan restarts the listing only when this is
     * false.
     */
    public boolean scanning;
    // the lock being added
    public ExtendedBluetoothDevice device;
    public AddCallback addCallback = new AddCallback();

    public DeviceCallback deviceCallback = new DeviceCallback() {
        @Override
        public void onError(LockError error) {
        }

        @Override
        public void onDeviceFound(final ExtendedBluetoothDevice found) {
            // Both the check and the append run on the UI thread, so the two lists cannot drift
            // apart.
            runOnUiThread(new Runnable() {
                public void run() {
                    for (ExtendedBluetoothDevice d : devices) {
                        // The same lock seen again, matched by address, is not listed twice.
                        if (d.getAddress().equals(found.getAddress())) return;
                    }
                    devices.add(found);
                    deviceAdapter.add(found.getName());
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_add_btl);
    }

    @Override
    public void initView() {
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.viewStep2).setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.listDevice);
        listView.setVisibility(View.VISIBLE);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works because devices and the adapter share indexes.
                initLock(devices.get(position));
            }
        });
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // The scanner is started once here and stopped in onDestroy; setScanning only attaches or
        // detaches the callback.
        BleScanner.InstanceHolder.instance.startScan(getApplicationContext());
        setScanning(true);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting clears the rows already found before new ones arrive.
                if (!scanning) setScanning(true);
            }
        });
    }

    // The scan runs while CallbackManager holds the scan callback.
    public void setScanning(boolean state) {
        if (state) {
            // When the Bluetooth check returns false, state becomes false: the lists are still
            // cleared, but no callback is attached and the progress bar hides.
            state = LockControlHandler.getInstance().checkBluetoothEnabled(this);
            devices.clear();
            deviceAdapter.clear();
        }
        scanning = state;
        CallbackManager.InstanceHolder.instance.deviceCallback = state ? deviceCallback : null;
        BleGlobalState.InstanceHolder.instance.updateScanState();
        // INVISIBLE, unlike GONE, keeps the bar's space so the layout does not jump.
        progressBar.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    // Once the lock is connected, request code 2 inits it and onPair gets its LockData.
    public void initLock(ExtendedBluetoothDevice lock) {
        // The listing stops so the rows cannot change while the chosen lock is being set up.
        setScanning(false);
        device = lock;
        pageHelper.showLoading(getAppString(R.string.initDevice) + ". . .");
        // A connection is made only when addCallback returns false.
        if (!CallbackManager.InstanceHolder.instance.addCallback(2, addCallback)) {
            LockCommandHandler.InstanceHolder.instance.connect(lock.getAddress());
        }
    }

    public class AddCallback extends ApiResultHandler implements StringIntCallback {
        @Override
        public void onPair(String json, int specialValue) {
            // json is the LockData the lock gave; device's name and MAC address go with it.
            NetworkManager.getInstance().addTTLock(this, 219, json, device.getName(), device.getAddress());
        }

        @Override
        public void onError(final LockError error) {
            runOnUiThread(new Runnable() {
                public void run() {
                    pageHelper.hideLoading();
                    MyBaseApplication.instance2.showToastText(error.getDescription());
                }
            });
        }

        // {lockId, keyId}: the lock is named next, by its lockId
        @Override
        public void onResult(int code, final Object data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    pageHelper.hideLoading();
                    // data is read as an int array whose first element is passed on as "id"; the
                    // lock's BLE name goes as "eq_id".
                    Intent intent = new Intent().putExtra("isTTLOCK", true).putExtra("id", ((int[]) data)[0]).putExtra("eq_id", device.getName());
                    startActivity(intent, Activity_Add_Finish.class);
                    // The caller gets state "success" before this page closes.
                    setResult(RESULT_OK, new Intent().putExtra("state", "success"));
                    finish();
                }
            });
        }

        @Override
        public void showNetworkError(int code) {
            super.showNetworkError(code);
            pageHelper.hideLoading();
        }

        @Override
        public void handleError(int code, String msg) {
            super.handleError(code, msg);
            pageHelper.hideLoading();
        }
    }

    @Override
    public void onDestroy() {
        // stops the scan and drops the lock's connection
        setScanning(false);
        BleScanner.InstanceHolder.instance.stopScan();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning restarts only when request 9999 comes back with its first permission granted
        // (0).
        if (requestCode == 9999 && grantResults.length > 0 && grantResults[0] == 0) setScanning(true);
    }
}
