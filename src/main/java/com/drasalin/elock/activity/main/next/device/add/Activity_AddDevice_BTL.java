/*
 * Runs one scan-and-bind session through two helpers. AddCallback receives LockControlHandler's
 * reports of found locks and of each Bluetooth step, and SetLockCallback passes the cloud's answer
 * to request 206 into the time sync. setScanning owns the scan flag and its 10 s timeout.
 * addDevice stops the scan and fills deviceInfo, and every later step reads eq_id, eq_address and
 * eq_timezone from that map. A failed step calls stop, which hides the loading view and
 * disconnects, and finish starts the finish screen only when deviceListState.needRefresh is true.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.account.DeviceUtils;
import app.base.helper.ActivityPresenter;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.device.ui.add.BtlAddDeviceCallback;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.util.ActivityUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Adds a Bluetooth lock: scan, pick a lock in setting mode, register it on the cloud (206), set
 * its time, bind the user as its admin (207), then name it on Activity_Add_Finish. A lock that
 * joins Wi-Fi goes on to Activity_AddDevice_BTL_WIFI instead.
 */
public class Activity_AddDevice_BTL extends MyBaseActivity {
    public static class DeviceListState {
        /**
         * finish reads this flag to decide whether to open Activity_Add_Finish and report success.
         * It starts false.
         */
        public boolean needRefresh;
    }

    public View progressBar;
    /**
     * Shows the found lock names in the order they were found. Each name is also a key of
     * foundDevices.
     */
    public ArrayAdapter<String> deviceAdapter;
    // BLE name -> address of the locks found by this scan
    public Map<String, String> foundDevices = new HashMap<>();
    // the lock named by a QR code ("device" extra), added as soon as it is found
    public String presetDevice;
    /**
     * addDevice fills this map, and eq_c_id is added after the 206 answer.
     */
    public Map<String, Object> deviceInfo = new HashMap<>();
    public DeviceListState deviceListState = new DeviceListState();
    public ActivityPresenter loadingDialog;
    /**
     * Gates onDeviceFound, so results that arrive after a stop are dropped.
     */
    public boolean scanning;
    public LockControlHandler activator = LockControlHandler.getInstance();
    /**
     * Created with the activity, so scanTimeout runs on the main thread.
     */
    public Handler handler = new Handler();

    // A scan window lasts 10 s.
    public Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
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
                // The item text is the BLE name, which addDevice uses to find the address.
                addDevice(deviceAdapter.getItem(position));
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
        // The base page helper under another name, used for every loading view in this class.
        loadingDialog = pageHelper;
        // Null without a QR code. name.equals(null) is false, so in that case nothing is added
        // automatically.
        presetDevice = getIntent().getStringExtra("device");
        setScanning(true);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a scan does nothing, so the list is never cleared while a scan is
                // running.
                if (!scanning) setScanning(true);
            }
        });
    }

    public void setScanning(boolean state) {
        if (state) {
            // Clearing before startScan makes the list show only locks found by this scan.
            foundDevices.clear();
            deviceAdapter.clear();
            // startScan's answer replaces state. If the scan cannot start, scanning stays false,
            // no timeout is posted and the progress bar is hidden.
            state = activator.startScan(this, listener);
        } else {
            activator.stopScan();
        }
        scanning = state;
        // Any earlier timeout is removed so that only one 10 s window runs. A start at 0 s and a
        // restart at 4 s end at 14 s.
        handler.removeCallbacks(scanTimeout);
        if (state) handler.postDelayed(scanTimeout, 10000);
        progressBar.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    // eq_id is the lock's BLE name, eq_address its BLE address.
    public void addDevice(String name) {
        // Stops the scan and clears scanning, so later finds are ignored.
        setScanning(false);
        deviceInfo.put("eq_id", name);
        deviceInfo.put("eq_address", foundDevices.get(name));
        // The phone's current zone id is sent with the lock and stored with it.
        deviceInfo.put("eq_timezone", TimeZone.getDefault().getID());
        // When findDeviceType returns a type whose protocol is 3, the lock is handed to
        // Activity_AddDevice_BTL_WIFI with only eq_id, and this screen closes.
        if (DeviceUtils.findDeviceType(deviceInfo).protocol == 3) {
            startActivity(new Intent().putExtra("eq_id", name), Activity_AddDevice_BTL_WIFI.class);
            finish();
            return;
        }
        loadingDialog.showLoading(getAppString(R.string.initDevice) + ". . .");
        // Gives LockControlHandler the lock's address and this listener. The steps handled here
        // then arrive through AddCallback, starting with onWriteResult.
        activator.setCallback(foundDevices.get(name), listener);
    }

    public AddCallback listener = new AddCallback();
    public class AddCallback extends LockCallback {
        @Override
        public void onDeviceFound(final String address, final String name) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Duplicates are dropped by name, so the first address seen for a name is
                    // kept.
                    if (!scanning || foundDevices.containsKey(name)) return;
                    foundDevices.put(name, address);
                    deviceAdapter.add(name);
                    if (name.equals(presetDevice)) addDevice(name);
                }
            });
        }

        // Notifications are on: the lock is asked whether it is in setting mode.
        @Override
        public void onWriteResult(String address, String name) {
            activator.queryCards();
        }

        @Override
        public void onStartSetup(final int result, final boolean ready) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (ready) {
                        NetworkManager.getInstance();
                        // Request 206 runs on its own thread, and its answer reaches
                        // setLockCallback. The last two arguments are null.
                        new Thread(NetworkManager.requestFactory.createSetLockRequest(setLockCallback, 206, deviceInfo.get("eq_id").toString(), deviceInfo.get("eq_address").toString(), deviceInfo.get("eq_timezone").toString(), null, null)).start();
                        return;
                    }
                    showToast(R.string.btlDeviceNotInSetting);
                    stop();
                }
            });
        }

        // the lock took its time: the user becomes its admin
        @Override
        public void onConnectResult(final int result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // 0 is the success case. Any other value goes to showErrorMessage and ends the
                    // session.
                    if (result == 0) {
                        // BtlAddDeviceCallback handles the answer to request 207.
                        NetworkManager.getInstance().bindAdmin(new BtlAddDeviceCallback(Activity_AddDevice_BTL.this), 207, deviceInfo.get("eq_id").toString(), deviceInfo.get("eq_address").toString(), deviceInfo.get("eq_timezone").toString());
                        return;
                    }
                    showErrorMessage(result);
                    stop();
                }
            });
        }

        @Override
        public void onConnectFailed(int result, String address) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A failed connection hides the loading view but does not call stop.
                    loadingDialog.hideLoading();
                    showToast(R.string.connectOnFail);
                }
            });
        }

        // the lock went away
        @Override
        public void onReadResult(String address, String name) {
            loadingDialog.hideLoading();
        }
    }

    // 206: the cloud gives the lock's control id, which the time command carries
    public SetLockCallback setLockCallback = new SetLockCallback();
    public class SetLockCallback extends ApiResultHandler {
        @Override
        public void onResult(int code, final Object data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // data is stored unchanged as eq_c_id, and syncLockTime then reads it from
                    // deviceInfo together with the address and zone.
                    deviceInfo.put("eq_c_id", data);
                    activator.syncLockTime(deviceInfo);
                }
            });
        }

        @Override
        public void handleError(int code, String msg) {
            super.handleError(code, msg);
            // A cloud failure ends the session after super has reported it.
            stop();
        }

        @Override
        public void showNetworkError(int code) {
            super.showNetworkError(code);
            stop();
        }
    }

    // A failed step ends the lock session.
    public void stop() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Posting to the UI thread lets stop be called from any callback thread.
                loadingDialog.hideLoading();
                activator.disconnect();
            }
        });
    }

    // Once bound, the lock is named on the finish screen, and the caller gets the lock's id.
    @Override
    public void finish() {
        if (deviceListState.needRefresh) {
            // The finish screen gets eq_id, and the caller gets it as "device" together with state
            // "success".
            String eqId = deviceInfo.get("eq_id").toString();
            startActivity(new Intent().putExtra("eq_id", eqId), Activity_Add_Finish.class);
            setResult(RESULT_OK, new Intent().putExtra("device", eqId).putExtra("state", "success"));
        }
        // Stops the scan and removes the pending timeout, so it cannot fire after the screen
        // closes.
        setScanning(false);
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Disconnects in case a lock session is still open when the activity is destroyed.
        activator.disconnect();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 9999, a first grant result of 0 (PackageManager.PERMISSION_GRANTED)
        // restarts the scan.
        if (requestCode == 9999 && grantResults.length > 0 && grantResults[0] == 0) setScanning(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9998 with RESULT_OK restarts the scan.
        if (requestCode == 9998 && resultCode == RESULT_OK) setScanning(true);
    }
}
