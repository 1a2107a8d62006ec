/*
 * Shows the settings of one lock, found by the eq_id intent extra in SessionManager.deviceInfoMap,
 * and shows or hides each row from the user's admin role and the feature flags in
 * lockInfo.records. Server-only actions such as rename, share, delete and binding a net box call
 * NetworkManager directly, and deviceCallback turns each result into UI changes by request code.
 * Lock actions instead post a numbered message to uiHandler, which keeps it in pendingAction and
 * starts a BLE scan; bleCallback connects when the scan reports this eq_id, the pending command
 * goes to the lock, and the matching result callback reports the outcome, stores it or chains a
 * server request. A message with what -1, sent 3000 ms after a scan starts, ends a scan that found
 * nothing. Leaving through finish() returns a DELETE extra telling the caller whether the device
 * was removed.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.dialog.NumberRangeFilter;
import app.dialog.PasswordDialog;
import app.dialog.ShareKeyDialog;
import app.dialog.TextPickerDialog;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.lock.util.StringHelper;
import app.model.lock.LockConfig;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * pendingAction, newPassword and shareDialog hold only the latest request: each new click or
 * handler message overwrites them, and the BLE and server callbacks read whatever value is current
 * when they run.
 */
public class BT_Activity_Device_MoreSettings extends MyBaseActivity {

    public TextView textActionbarTitle, type, nameText, networkText, dateText, time0Text, time1Text, time2Text, timezoneText, textGbSensetive;
    public ImageView imgLock;
    public View btnRename, btnLongOpen, btnDelete, changePassword, resetDynPassword, btnShare, viewTimeBox, btnResetDevice, btnNetwork, btnOTA, btnLockDirection, btnGbWarning, btnGbSensetive, btnGbPush;

    /**
     * Record of this lock keyed by eq_* names; several methods call toString on eq_id, eq_name,
     * eq_biz_id and eq_c_id directly, so those keys must be present when their action is used.
     */
    public Map<String, Object> deviceData;
    /**
     * Net boxes offered by the network picker; null until initData fills it, and both
     * refreshNetworkName and the btnNetwork click check for null before use.
     */
    public List<DeviceBean> networkDevices;
    /**
     * Both formats only render the key validity window in initData: dateFormat takes its pattern
     * from a string resource and timeFormat from AppUtils, so the display layout is independent of
     * the fixed patterns used for parsing.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1));
    public SimpleDateFormat timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat());
    /**
     * Feature record from DeviceUtils.findDeviceType: its records collection is tested with
     * contains to decide which rows appear and how long a password must be, and its count value is
     * used as the lock image resource id.
     */
    public LockConfig lockInfo;
    /**
     * Reported to the caller by finish(); set true only in onResult for request code 210 on
     * deviceCallback, which only deleteDevice sends.
     */
    public boolean deviceDeleted = false;
    public SwitchButton sbGbWarning, sbGbPush;
    /**
     * Labels in level order: index 0, 1 and 2 match the stored GbSensitive value, the sensitivity
     * picker position and the level sent to the lock.
     */
    public String[] sensitivityLabels;
    /**
     * Built on the first sensitivity click and reused afterwards, so its callback is registered
     * once.
     */
    public TextPickerDialog textPickerDialog;

    /**
     * Every exit through this method, including the back button and a finished delete, sets
     * RESULT_OK with DELETE equal to deviceDeleted, replacing any result set earlier.
     */
    @Override
    public void finish() {

        Intent intent = new Intent();
        intent.putExtra("DELETE", deviceDeleted);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Hooks each clickable row and both switches to the single shared listener, which dispatches
     * on the view id.
     */
    @Override
    public void loadData() {

        btnRename.setOnClickListener(listener);
        changePassword.setOnClickListener(listener);
        btnShare.setOnClickListener(listener);
        resetDynPassword.setOnClickListener(listener);
        btnResetDevice.setOnClickListener(listener);
        findViewById(R.id.btnDelete).setOnClickListener(listener);
        this.btnNetwork.setOnClickListener(this.listener);
        this.btnOTA.setOnClickListener(this.listener);
        this.btnLockDirection.setOnClickListener(this.listener);
        this.sbGbWarning.setOnClickListener(this.listener);
        this.sbGbPush.setOnClickListener(this.listener);
        this.btnGbSensetive.setOnClickListener(this.listener);
    }

    /**
     * Reads the view fields assigned in initView, so those must be set first; it fills the header,
     * picks visible rows from role and feature records, shows the validity window for time-limited
     * keys and collects the home's net boxes.
     */
    @Override
    public void initData() {
        // Label order must stay low, middle, high, because applySettings indexes this array by the
        // stored level.
        sensitivityLabels = new String[]{getAppString(R.string.gbsensetiveLow), getAppString(R.string.gbsensetiveMiddle), getAppString(R.string.gbsensetiveHeight)};
        // Each optional row starts hidden here; the branches below turn on only what the role and
        // feature records allow, so a row enabled by neither stays hidden.
        btnRename.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);
        btnLongOpen.setVisibility(View.GONE);
        changePassword.setVisibility(View.GONE);
        resetDynPassword.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        viewTimeBox.setVisibility(View.GONE);
        btnResetDevice.setVisibility(View.GONE);
        timezoneText.setVisibility(View.GONE);
        btnOTA.setVisibility(View.GONE);
        btnLockDirection.setVisibility(View.GONE);
        btnGbWarning.setVisibility(View.GONE);
        btnGbSensetive.setVisibility(View.GONE);
        btnGbPush.setVisibility(View.GONE);
        nameText.setTextColor(ImageFileUtils.getColor(R.color.baseBlack));
        type.setTextColor(ImageFileUtils.getColor(R.color.baseBlack));
        StringHelper.setMapValueText(deviceData, "eq_id", nameText);
        // lockInfo.count is passed as a drawable resource id, so it must hold a valid resource for
        // this lock type.
        imgLock.setImageResource(lockInfo.count);

        // Admin branch: each optional row follows one feature flag, except resetDynPassword, which
        // appears for either fingerFeature or DYN_FLAG, and changePassword, which appears for
        // either password feature.
        if (DeviceUtils.isAdmin(deviceData)) { //管理员
            if (lockInfo.records.contains(DeviceUtils.fingerFeature) || lockInfo.records.contains(DeviceUtils.DYN_FLAG)) {
                resetDynPassword.setVisibility(View.VISIBLE);
            } else {
                resetDynPassword.setVisibility(View.GONE);
            }
            // A lock with resetDeviceFeature swaps the delete row for the reset row, so its admin
            // removes it through the lock as action 3 rather than a plain server delete.
            if (lockInfo.records.contains(DeviceUtils.resetDeviceFeature)) {
                btnResetDevice.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
            } else {
                btnResetDevice.setVisibility(View.GONE);
            }

            // The same two features later fix the length the change-password dialog accepts: six
            // characters for passwordFeature, five for password5Feature.
            if (lockInfo.records.contains(DeviceUtils.password5Feature) || lockInfo.records.contains(DeviceUtils.passwordFeature)) {
                changePassword.setVisibility(View.VISIBLE);
            } else {
                changePassword.setVisibility(View.GONE);
            }

            if (lockInfo.records.contains(DeviceUtils.otaFeature)) {
                btnOTA.setVisibility(View.VISIBLE);
            } else {
                btnOTA.setVisibility(View.GONE);
            }

            if (lockInfo.records.contains(DeviceUtils.lockDirectionFeature)) {
                btnLockDirection.setVisibility(View.VISIBLE);
            } else {
                btnLockDirection.setVisibility(View.GONE);
            }

            if (lockInfo.records.contains(DeviceUtils.gbWarningFeature)) {
                btnGbWarning.setVisibility(View.VISIBLE);
            } else {
                btnGbWarning.setVisibility(View.GONE);
            }

            if (lockInfo.records.contains(DeviceUtils.gbSensitiveFeature)) {
                btnGbSensetive.setVisibility(View.VISIBLE);
            } else {
                btnGbSensetive.setVisibility(View.GONE);
            }

            if (lockInfo.records.contains(DeviceUtils.gbPushFeature)) {
                btnGbPush.setVisibility(View.VISIBLE);
            } else {
                btnGbPush.setVisibility(View.GONE);
            }

            type.setText(R.string.admin);
            type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
            // With null no setting is saved; the call only loads the stored GbPush, GbWarning and
            // GbSensitive values into the switches and the sensitivity label.
            applySettings(null);
        } else {
            // Key-holder branch: sharing is offered only when eq_isShareable equals "1", and the
            // type line is built from key type and frozen state instead of the admin label.
            if (StringHelper.mapValueEquals(deviceData, "eq_isShareable", "1")) {
                btnShare.setVisibility(View.VISIBLE);
            }
            String tips = "";
            // eq_key_type is cast and unboxed directly, so it must be a non-null Integer: 1 adds
            // the notLimit text, 0 adds the timeLimit text and shows the window, and any other
            // value adds no key-type text.
            if (((Integer) deviceData.get("eq_key_type")).intValue() == 1) {
                tips = StringHelper.newBuilderWith(tips).append(getString(R.string.notLimit)).toString();
            } else if (((Integer) deviceData.get("eq_key_type")).intValue() == 0) {
                tips = StringHelper.newBuilderWith(tips).append(getString(R.string.timeLimit)).toString();
                viewTimeBox.setVisibility(View.VISIBLE);
                try {
                    // The timezone line appears only when eq_timezone is set; otherwise it stays
                    // hidden from the defaults above.
                    if (deviceData.get("eq_timezone") != null) {
                        timezoneText.setVisibility(View.VISIBLE);
                        timezoneText.setText(deviceData.get("eq_timezone").toString());
                    }
                    // Seconds are appended before parsing to fit these patterns, ":00" to start
                    // values and ":59" to end values; for example a start time "08:30" parses as
                    // 08:30:00 and an end time "17:45" as 17:45:59, so the range covers the whole
                    // last minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                    Date startDay = sdf.parse(deviceData.get("eq_start_day").toString() + ":00");
                    Date endDay = sdf.parse(deviceData.get("eq_end_day").toString() + ":59");
                    Date startTime1 = sdf2.parse(deviceData.get("eq_start_time1").toString() + ":00");
                    Date startTime2 = sdf2.parse(deviceData.get("eq_start_time2").toString() + ":00");
                    Date endTime1 = sdf2.parse(deviceData.get("eq_end_time1").toString() + ":59");
                    Date endTime2 = sdf2.parse(deviceData.get("eq_end_time2").toString() + ":59");

                    dateText.setText(dateFormat.format(startDay) + " " + timeFormat.format(startDay) + " - " + dateFormat.format(endDay) + " " + timeFormat.format(endDay));
                    // time0 reuses the whole-range start and end but keeps only their time of day,
                    // while time1 and time2 show the two daily windows.
                    String time0 = timeFormat.format(startDay) + " - " + timeFormat.format(endDay);
                    String time1 = timeFormat.format(startTime1) + " - " + timeFormat.format(endTime1);
                    String time2 = timeFormat.format(startTime2) + " - " + timeFormat.format(endTime2);
                    time0Text.setText(time0);
                    time1Text.setText(time1);
                    time2Text.setText(time2);

                    viewTimeBox.setVisibility(View.VISIBLE);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
            // A frozen key appends the block text in brackets and turns name and type red; for a
            // time-limited frozen key tips becomes the timeLimit text, then " [ ", the block text
            // and " ]".
            if ("freeze".equals(deviceData.get("eq_state"))) {
                tips = StringHelper.buildTwo(tips, " [ ").append(getString(R.string.block)).append(" ]").toString();
                nameText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
                type.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
            }
            type.setText(tips);
            type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
        }
        // networkDevices holds the net boxes of the Tuya home. If any step throws, networkDevices
        // stays null.
        try {
            // Only devices whose type entry has a non-null target are kept as net boxes, and the
            // network label is filled only when the whole list was built without an exception.
            HomeBean home = SessionManager.getCurrentHome();
            this.networkDevices = new ArrayList<>();
            for (DeviceBean bean : TuyaHomeSdk.getDataInstance().getHomeDeviceList(home.getHomeId()))
                if (DeviceUtils.findDeviceType(bean).target != null) networkDevices.add(bean);
            refreshNetworkName();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Only the admin binds the lock to a net box.
        btnNetwork.setVisibility(DeviceUtils.isAdmin(deviceData) ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the view fields used elsewhere; initData, loadData and the BLE callbacks use them
     * without null checks.
     */
    @Override
    public void initView() {
        type = (TextView) findViewById(R.id.type);
        nameText = (TextView) findViewById(R.id.name);
        TextView electricity = (TextView) findViewById(R.id.electricity);
        imgLock = (ImageView) findViewById(R.id.imgLock);
        TextView valid = (TextView) findViewById(R.id.valid);
        btnRename = findViewById(R.id.btnRename);
        btnLongOpen = findViewById(R.id.btnLongOpen);
        CheckBox checkboxLongOpen = (CheckBox) findViewById(R.id.checkboxLongOpen);
        btnDelete = findViewById(R.id.btnDelete);
        changePassword = findViewById(R.id.changePassword);
        resetDynPassword = findViewById(R.id.resetDynPassword);
        btnShare = findViewById(R.id.btnShare);
        viewTimeBox = findViewById(R.id.viewTimeBox);
        btnResetDevice = findViewById(R.id.btnResetDevice);
        dateText = (TextView) findViewById(R.id.textDate);
        time0Text = (TextView) findViewById(R.id.textTime0);
        time1Text = (TextView) findViewById(R.id.textTime1);
        time2Text = (TextView) findViewById(R.id.textTime2);
        timezoneText = (TextView) findViewById(R.id.textTimezone);
        networkText = (TextView) findViewById(R.id.textNetwork);
        btnNetwork = findViewById(R.id.btnNetwork);
        btnOTA = findViewById(R.id.btnOTA);
        btnLockDirection = findViewById(R.id.btnLockDirection);
        btnGbWarning = findViewById(R.id.btnGbWarning);
        btnGbSensetive = findViewById(R.id.btnGbSensetive);
        btnGbPush = findViewById(R.id.btnGbPush);
        // Both switches are cast to SwitchButton, so the layout must use that view type for these
        // ids.
        sbGbWarning = (SwitchButton) findViewById(R.id.sbGbWarning);
        sbGbPush = (SwitchButton) findViewById(R.id.sbGbPush);
        textGbSensetive = (TextView) findViewById(R.id.textGbSensetive);
    }

    /**
     * textActionbarTitle is assigned only here, and updateTitle writes into it from onResume and
     * after a rename.
     */
    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(listener);
    }

    /**
     * Persists the setting that matches a successful lock action, then reloads all three settings
     * for this lock and updates the switches and label; codes other than 6 to 12 save nothing. For
     * example, pendingAction 11 saves GbSensitive "1" and the reload shows sensitivityLabels[1].
     */
    public void applySettings(Integer paramObject) {
        if (paramObject != null) {
            switch (paramObject.intValue()) {
                case 10:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbSensitive", "0");
                    break;
                case 11:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbSensitive", "1");
                    break;
                case 12:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbSensitive", "2");
                    break;
                case 6:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbPush", "true");
                    break;
                case 7:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbPush", "false");
                    break;
                case 8:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbWarning", "true");
                    break;
                case 9:
                    SessionManager.saveLockSetting(deviceData.get("eq_id").toString(), "GbWarning", "false");
                    break;
            }
        }
        String GbPushValue = SessionManager.getLockSetting(deviceData.get("eq_id").toString(), "GbPush");
        String GbWarningValue = SessionManager.getLockSetting(deviceData.get("eq_id").toString(), "GbWarning");
        String GbSensitive = SessionManager.getLockSetting(deviceData.get("eq_id").toString(), "GbSensitive");

        // An empty stored value counts as the default: both switches checked and sensitivity level
        // 0. Any text other than "true" (ignoring case) gives false, a non-numeric sensitivity
        // throws NumberFormatException, and a level outside 0 to 2 fails the array lookup below.
        sbGbPush.setChecked(new Boolean(("".equals(GbPushValue)) ? "true" : GbPushValue).booleanValue());
        sbGbWarning.setChecked(new Boolean(("".equals(GbWarningValue)) ? "true" : GbWarningValue).booleanValue());
        this.sensitivityIndex = new Integer(("".equals(GbSensitive)) ? "0" : GbSensitive).intValue();
        textGbSensetive.setText(sensitivityLabels[this.sensitivityIndex]);
    }

    /**
     * Shows eq_name when it is non-empty and falls back to eq_id; it runs in onResume and again
     * after request 214 stores a new eq_name.
     */
    public void updateTitle() {
        if (StringHelper.isMapValueEmpty(this.deviceData, "eq_name")) {
            this.textActionbarTitle.setText(this.deviceData.get("eq_id").toString());
        } else {
            this.textActionbarTitle.setText(this.deviceData.get("eq_name").toString());
        }
    }

    /**
     * Finds the net box whose device id equals eq_network by a linear search and shows its name;
     * with no eq_network, no device list or no match the label is set to an empty string. It runs
     * after the list is built and after a successful bind.
     */
    public void refreshNetworkName() {
        String networkName = "";
        if (this.deviceData.get("eq_network") != null && this.networkDevices != null) {
            for (DeviceBean deviceBean : this.networkDevices) {
                if (StringHelper.mapValueEquals(this.deviceData, "eq_network", deviceBean.getDevId())) {
                    networkName = deviceBean.getName();
                    break;
                }
            }
        }
        this.networkText.setText(networkName);
    }

    /**
     * Receives the BLE layer's callbacks for this screen; each handler moves its work to the UI
     * thread with runOnUiThread before touching views or bleManager, and every new action reaches
     * the lock again through uiHandler and a fresh scan.
     */
    public class BleConnectCallback
            extends LockCallback {
        /**
         * True only while a scan started by setScanning(true) is waiting for this lock;
         * onDeviceFound clears it on the first match so later scan reports do not reconnect, and
         * setScanning(false) clears it on stop or timeout.
         */
        public boolean connecting = false;

        /**
         * A failed connection leaves the scanning state, which cancels the -1 timeout and hides
         * the loading view, then shows connectOnFail.
         */
        @Override
        public void onConnectFailed(int paramInt, String paramString) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.setScanning(false);
                    BT_Activity_Device_MoreSettings.this.showToast(R.string.connectOnFail);
                }
            });
        }

        /**
         * Result 0 continues with the server removal through deleteDevice (request 210), whose
         * success sets deviceDeleted and closes the screen; any other result is passed to
         * showErrorMessage.
         */
        @Override
        public void onDeleteResult(final int result) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        DeviceCommandCallback.deleteDevice(BT_Activity_Device_MoreSettings.this.deviceCallback);
                        return;
                    }
                    showErrorMessage(result);
                }
            });
        }

        /**
         * Called with an address and a device id, both from the scan and directly from setScanning
         * when the address is already stored. Only a match on eq_id while connecting is true
         * connects: it cancels the scan timeout, shows the connecting text and hands the address
         * and bleCallback to bleManager.setCallback.
         */
        @Override
        public void onDeviceFound(final String paramString1, final String paramString2) {
            for (; ; ) {
                synchronized (BT_Activity_Device_MoreSettings.this) {
                    if (this.connecting) {
                        // The id is compared as text with eq_id, so the reported id must match the
                        // stored value exactly.
                        boolean bool = paramString2.equals(BT_Activity_Device_MoreSettings.this.deviceData.get("eq_id").toString());
                        if (bool) {
                            // Clearing the flag while holding the activity's monitor lets only the
                            // first matching report connect, even when the scan and setScanning
                            // report the lock close together.
                            this.connecting = false;
                            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BT_Activity_Device_MoreSettings.this.uiHandler.removeMessages(-1);
                                    BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.connecting) + " . . . ");
                                    BT_Activity_Device_MoreSettings.this.bleManager.setCallback(paramString1, BT_Activity_Device_MoreSettings.this.bleCallback);
                                }
                            });
                        }
                    }
                    return;
                }
            }
        }

        /**
         * dirId 1 shows the left success text and 2 the right; other dirId values with result 0
         * show nothing. Failures pass 0 to showErrorMessage rather than the lock's code, as
         * onSetAlarm, onSetPush and onSetSensitive also do.
         */
        @Override
        public void onDirectionResult(final int result, final int dirId) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        if (dirId == 1) {
                            BT_Activity_Device_MoreSettings.this.showToast(R.string.setDirectionLeftSuccess);
                        } else if (dirId == 2) {
                            BT_Activity_Device_MoreSettings.this.showToast(R.string.setDirectionRightSuccess);
                        }
                    } else {
                        showErrorMessage(0);
                    }
                }
            });
        }

        /**
         * Only leaves the scanning state, which hides the loading view and cancels the -1 timeout.
         */
        @Override
        public void onCommandSent(String s, String mac) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.setScanning(false);
                }
            });
        }

        /**
         * A dropped link is reported as unknownError after bleManager is told to disconnect as
         * well.
         */
        @Override
        public void onDisconnected() {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    BT_Activity_Device_MoreSettings.this.showToast(R.string.unknownError);
                }
            });
        }

        /**
         * Result 0 asks the server for data with request 208 while the link stays open, and
         * onResult 208 passes the returned list to setFingerprintsOrCards on the lock; a failure
         * shows the error and disconnects.
         */
        @Override
        public void onQueryResult(final int result) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.DeviceCommandCallback localDeviceCallback = BT_Activity_Device_MoreSettings.this.deviceCallback;
                        NetworkManager.getInstance().sendQueryCommand(localDeviceCallback, 208, localDeviceCallback.owner().deviceData);
                    } else {
                        showErrorMessage(result);
                        BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    }
                }
            });
        }

        /**
         * Like onCommandSent, this only leaves the scanning state.
         */
        @Override
        public void onReadResult(String s, String mac) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.setScanning(false);
                }
            });
        }

        /**
         * super runs first; on success applySettings stores GbWarning from the current
         * pendingAction (8 saves "true", 9 saves "false") and redraws the switch from storage.
         */
        @Override
        public void onSetAlarm(final int result, Boolean state) {
            super.onSetAlarm(result, state);
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.this.applySettings(BT_Activity_Device_MoreSettings.this.pendingAction);
                    } else {
                        showErrorMessage(0);
                    }
                }
            });
        }

        /**
         * Same flow as onSetAlarm for GbPush: pendingAction 6 stores "true" and 7 stores "false"
         * once the lock confirms.
         */
        @Override
        public void onSetPush(final int result, Boolean state) {
            super.onSetPush(result, state);
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.this.applySettings(BT_Activity_Device_MoreSettings.this.pendingAction);
                    } else {
                        showErrorMessage(0);
                    }
                }
            });
        }

        /**
         * Result for lock writes with no setting to store; 0 shows the success text, anything else
         * goes to showErrorMessage with the lock's code.
         */
        @Override
        public void onSetResult(final int result) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.this.showToast(R.string.success);
                    } else {
                        showErrorMessage(result);
                    }
                }
            });
        }

        /**
         * pendingAction 10, 11 or 12 is stored as GbSensitive 0, 1 or 2 after the lock confirms,
         * and the label is read back from storage.
         */
        @Override
        public void onSetSensitive(final int result, Integer level) {
            super.onSetSensitive(result, level);
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.this.applySettings(BT_Activity_Device_MoreSettings.this.pendingAction);
                    } else {
                        showErrorMessage(0);
                    }
                }
            });
        }

        /**
         * Result 0 disconnects and sends sendDeleteCommand with request 209; onResult 209 then
         * clears the saved password records for this eq_id.
         */
        @Override
        public void onVerifyResult(final int result) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                    if (result == 0) {
                        BT_Activity_Device_MoreSettings.DeviceCommandCallback localDeviceCallback = BT_Activity_Device_MoreSettings.this.deviceCallback;
                        NetworkManager.getInstance().sendDeleteCommand(localDeviceCallback, 209, localDeviceCallback.owner().deviceData);
                        return;
                    }
                    showErrorMessage(result);
                }
            });
        }

        // Once the lock is connected, runs the action that was requested from the UI.
        @Override
        public void onWriteResult(String s, final String deviceId) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A connection reported for another device id is dropped without running the
                    // pending action.
                    boolean bool = StringHelper.mapValueEquals(BT_Activity_Device_MoreSettings.this.deviceData, "eq_id", deviceId);
                    if (!bool) {
                        BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                        return;
                    }
                    // Each branch shows the setting text and issues one lock command for
                    // pendingAction; a value with no branch, such as the initial 0, does nothing
                    // here.
                    if (BT_Activity_Device_MoreSettings.this.pendingAction == 2) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Action 2 sends eq_c_id followed directly by newPassword as one encoded
                        // payload on the handler's GATT queue; for example eq_c_id "A1" and
                        // password "12345" become the text "A112345" before encoding.
                        String lockId = BT_Activity_Device_MoreSettings.this.deviceData.get("eq_c_id").toString();
                        String password = BT_Activity_Device_MoreSettings.this.newPassword;
                        LockResponseHandler handler = LockControlHandler.manager.client;
                        ChunkedPayload payload = StringHelper.createAdapterWrapper(handler, handler, 5);
                        ChunkedPayload.setEncodedPayload(payload, lockId + password);
                        handler.gattManager.enqueue(payload);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 1) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Action 1 comes from the resetDynPassword confirmation and syncs the key
                        // time from deviceData.
                        BT_Activity_Device_MoreSettings.this.bleManager.syncLockKeyTime(BT_Activity_Device_MoreSettings.this.deviceData);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 3) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Action 3 comes from the reset-device confirmation and sends only
                        // eq_c_id, with its own timeout value set on the payload before it is
                        // queued.
                        String lockId = BT_Activity_Device_MoreSettings.this.deviceData.get("eq_c_id").toString();
                        LockResponseHandler handler = LockControlHandler.manager.client;
                        ChunkedPayload payload = new ChunkedPayload(handler, 20);
                        ChunkedPayload.setEncodedPayload(payload, lockId);
                        payload.timeout = 10000L;
                        handler.gattManager.enqueue(payload);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 4) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Actions 4 and 5 come from the lock-direction dialog (confirm and cancel)
                        // and pass mode 1 or 2 to setLockTimeMode.
                        BT_Activity_Device_MoreSettings.this.bleManager.setLockTimeMode(BT_Activity_Device_MoreSettings.this.deviceData, 1);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 5) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        BT_Activity_Device_MoreSettings.this.bleManager.setLockTimeMode(BT_Activity_Device_MoreSettings.this.deviceData, 2);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 8) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Actions 8 and 9 turn the alarm on or off; the matching GbWarning value
                        // is saved later in onSetAlarm.
                        BT_Activity_Device_MoreSettings.this.bleManager.setAlarm(BT_Activity_Device_MoreSettings.this.deviceData, true);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 9) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        BT_Activity_Device_MoreSettings.this.bleManager.setAlarm(BT_Activity_Device_MoreSettings.this.deviceData, false);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 6) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Actions 6 and 7 turn push on or off, saved later in onSetPush.
                        BT_Activity_Device_MoreSettings.this.bleManager.setPush(BT_Activity_Device_MoreSettings.this.deviceData, true);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 7) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        BT_Activity_Device_MoreSettings.this.bleManager.setPush(BT_Activity_Device_MoreSettings.this.deviceData, false);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 10) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        // Actions 10 to 12 send levels 0 to 2, the picker position chosen in the
                        // sensitivity dialog.
                        BT_Activity_Device_MoreSettings.this.bleManager.setSensitive(BT_Activity_Device_MoreSettings.this.deviceData, 0);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 11) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        BT_Activity_Device_MoreSettings.this.bleManager.setSensitive(BT_Activity_Device_MoreSettings.this.deviceData, 1);
                    } else if (BT_Activity_Device_MoreSettings.this.pendingAction == 12) {
                        BT_Activity_Device_MoreSettings.this.pageHelper.showLoading(BT_Activity_Device_MoreSettings.this.getString(R.string.setting) + " . . . ");
                        BT_Activity_Device_MoreSettings.this.bleManager.setSensitive(BT_Activity_Device_MoreSettings.this.deviceData, 2);
                    }
                }
            });
        }
    }

    /**
     * Single server-result handler for this screen's requests; the code passed with each
     * NetworkManager call comes back as code and picks the branch: 208 query, 209 delete command,
     * 210 device removal, 214 rename, 220 share.
     */
    public class DeviceCommandCallback
            extends ApiResultHandler {

        /**
         * Gives the static deleteDevice and the dialog callbacks a reference to the enclosing
         * activity.
         */
        private BT_Activity_Device_MoreSettings owner() {
            return BT_Activity_Device_MoreSettings.this;
        }

        /**
         * Each failure hides the loading view and shows fail; for requests 208 and 209 the BLE
         * link is also disconnected.
         */
        @Override
        public void handleError(final int code, String msg) {
            super.handleError(code, msg);
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                    BT_Activity_Device_MoreSettings.this.showToast(R.string.fail);
                    switch (code) {
                        case 209:
                        case 208:
                            BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                            break;
                    }
                }
            });
        }

        /**
         * 208 leaves the loading view up because the list goes straight to the lock; 210 sets
         * deviceDeleted before finish so the caller's DELETE extra is true; 220 relies on
         * shareDialog having been created by the share click that sent the request.
         */
        @Override
        public void onResult(final int code, final Object json) {
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 208:
                            // json must be an ArrayList for this code; it is passed on unchanged
                            // to the lock.
                            ArrayList fingerTransferInfos = (ArrayList) json;
                            BT_Activity_Device_MoreSettings.this.bleManager.setFingerprintsOrCards(BT_Activity_Device_MoreSettings.this.deviceData, fingerTransferInfos);
                            break;
                        case 209:
                            BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                            BT_Activity_Device_MoreSettings.this.showToast(R.string.success);
                            // After the lock-side delete command succeeds, the locally saved
                            // password records for this eq_id are replaced with an empty list.
                            DeviceUtils.savePasswordRecords(BT_Activity_Device_MoreSettings.this.deviceData.get("eq_id").toString(), new LinkedList<>());
                            break;
                        case 210:
                            BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                            BT_Activity_Device_MoreSettings.this.deviceDeleted = true;
                            BT_Activity_Device_MoreSettings.this.finish();
                            break;
                        default:
                            break;
                        case 214:
                            BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                            // The result's text becomes the new eq_name, then the title is redrawn
                            // from it.
                            BT_Activity_Device_MoreSettings.this.deviceData.put("eq_name", json.toString());
                            BT_Activity_Device_MoreSettings.this.updateTitle();
                            break;
                        case 220:
                            BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                            BT_Activity_Device_MoreSettings.this.shareDialog.dismiss();
                            BT_Activity_Device_MoreSettings.this.showToast(R.string.success);
                            break;
                    }
                }
            });
        }

        /**
         * Same handling as handleError, for network-level failures.
         */
        @Override
        public void showNetworkError(final int code) {
            super.showNetworkError(code);
            BT_Activity_Device_MoreSettings.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_MoreSettings.this.pageHelper.hideLoading();
                    BT_Activity_Device_MoreSettings.this.showToast(R.string.fail);
                    switch (code) {
                        case 209:
                        case 208:
                            BT_Activity_Device_MoreSettings.this.bleManager.disconnect();
                            break;
                    }
                }
            });
        }


        /**
         * Sends one server removal (request 210) for eq_biz_id, which must parse as an integer or
         * the Integer constructor throws before any request; an admin's id goes in the fourth
         * argument and a key holder's in the third.
         */
        public static void deleteDevice(DeviceCommandCallback callback) {
            callback.owner().pageHelper.showLoading("");
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(new Integer(callback.owner().deviceData.get("eq_biz_id").toString()));
            if (DeviceUtils.isAdmin(callback.owner().deviceData)) {
                NetworkManager.getInstance().removeDevice(callback, 210, null, ids);
            } else {
                NetworkManager.getInstance().removeDevice(callback, 210, ids, null);
            }
        }
    }

    /**
     * Current sensitivity level as loaded by applySettings; it indexes sensitivityLabels and sets
     * the picker's starting position.
     */
    public int sensitivityIndex = 0;
    // Action requested from the UI, run once the lock is connected.
    public int pendingAction;

    /**
     * A start counts only if bleManager.startScan returns true; otherwise val becomes false and
     * the stop path hides the loading view. Either way connecting takes the final value and any
     * pending -1 timeout is removed, so at most one is queued.
     */
    public final void setScanning(boolean val) {
        if (val) {
            val = bleManager.startScan(this, bleCallback);
        }
        bleCallback.connecting = val;
        uiHandler.removeMessages(-1);
        if (val) {
            // The new -1 message fires after 3000 ms unless onDeviceFound or a stop removes it
            // first, and then shows deviceNotFind.
            uiHandler.sendEmptyMessageDelayed(-1, 3000);
            pageHelper.showLoading(getString(R.string.scanning) + ". . .");
            // A lock with bleFeature and a known eq_address is reported as found at once with the
            // stored address, without waiting for a scan result.
            if (lockInfo.records.contains(DeviceUtils.bleFeature) && this.deviceData.get("eq_address") != null) {
                bleCallback.onDeviceFound(this.deviceData.get("eq_address").toString(), this.deviceData.get("eq_id").toString());
            }
        } else {
            pageHelper.hideLoading();
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, which Android runs on
     * the main thread, so messages are handled on the UI thread. Every what other than -1 becomes
     * pendingAction and starts a scan; -1 is the scan timeout.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    // The action is stored before scanning because onWriteResult reads
                    // pendingAction once the lock connects.
                    pendingAction = msg.what;
                    setScanning(true);
                    break;
                case -1:
                    setScanning(false);
                    // On timeout the scan state is cleared and any partial connection dropped
                    // before deviceNotFind is shown.
                    bleManager.disconnect();
                    showToast(R.string.deviceNotFind);
                    break;
            }
        }
    };

    /**
     * One listener for every clickable row, dispatched by view id; server actions call
     * NetworkManager directly, while lock actions only post an action number to uiHandler after
     * their dialog is confirmed.
     */
    public View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.changePassword:
                    PasswordDialog passwordDialog = new PasswordDialog(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {
                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            final String oldPassword = (String) obj2;
                            // The text is checked against the lock's password feature:
                            // passwordFeature needs exactly 6 characters and password5Feature
                            // exactly 5; accepted text is kept in newPassword for action 2.
                            if (BT_Activity_Device_MoreSettings.this.lockInfo.records.contains(DeviceUtils.passwordFeature) && oldPassword.length() != 6) {
                                showToast(R.string.enter6bitPassword);
                                return;
                            }
                            if (BT_Activity_Device_MoreSettings.this.lockInfo.records.contains(DeviceUtils.password5Feature) && oldPassword.length() != 5) {
                                showToast(R.string.enter5bitPassword);
                                return;
                            }
                            newPassword = oldPassword;
                            uiHandler.sendEmptyMessage(2);
                        }
                    });
                    // Five-digit locks get the dialog's NumberRangeFilter plus a LengthFilter of
                    // maxLength; setFilters replaces any filters the input had.
                    if (lockInfo.records.contains(DeviceUtils.password5Feature)) {
                        passwordDialog.lengthHint.setVisibility(View.VISIBLE);
                        passwordDialog.maxLength = 5;
                        EditText input = passwordDialog.passwordInput;
                        InputFilter[] filters = new InputFilter[2];
                        filters[0] = new NumberRangeFilter(passwordDialog);
                        filters[1] = new InputFilter.LengthFilter(passwordDialog.maxLength);
                        input.setFilters(filters);
                        // only the first five digit boxes stay visible
                        int index = 0;
                        while (index < passwordDialog.digitViews.size()) {
                            // If the dialog holds six digit views, positions 0 to 4 compare 1 to 5
                            // after the pre-increment and stay visible, while position 5 compares
                            // 6 and is hidden.
                            passwordDialog.digitViews.get(index).setVisibility(++index > 5 ? View.GONE : View.VISIBLE);
                        }
                    }
                    passwordDialog.show();
                    AppUtils.focusEditText(passwordDialog.passwordInput);
                    AppUtils.showKeyboardDelayed(context, 300);
                    return;
                case R.id.resetDynPassword:
                    new ConfirmDialog(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {
                        }


                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            uiHandler.sendEmptyMessage(1);
                        }
                    }).showWithTitle(getString(R.string.resetDynPassword) + "?", null);
                    return;
                case R.id.btnNetwork:
                    // Binding needs at least one net box; an empty or null list shows
                    // addNetBoxFirst instead.
                    if (networkDevices != null && !networkDevices.isEmpty()) {
                        TextPickerDialog networkPicker = new TextPickerDialog(context, new DialogCallback() {
                            @Override
                            public void onCancel(Integer obj) {

                            }

                            @Override
                            public void onConfirm(Integer obj1, Object obj2) {
                                // obj2 is the picked position, used as an index into
                                // networkDevices to get the chosen device id.
                                final String device = networkDevices.get((Integer) obj2).getDevId();
                                NetworkManager.getInstance().bindNetwork(new ApiResultHandler() {
                                    @Override
                                    public void showNetworkError(int code) {
                                        super.showNetworkError(code);
                                    }

                                    @Override
                                    public void handleError(int code, String msg) {
                                        super.handleError(code, msg);
                                    }

                                    @Override
                                    public void onResult(int code, Object data) {
                                        // Only success updates eq_network; errors go to the base
                                        // handler alone, so the label keeps the previous net box.
                                        deviceData.put("eq_network", device);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                refreshNetworkName();
                                            }
                                        });
                                    }
                                }, 210, deviceData.get("eq_id").toString(), device);
                            }
                        });
                        int size = networkDevices.size();
                        String[] names = new String[size];
                        for (int index = 0; index < networkDevices.size(); index++) {
                            names[index] = networkDevices.get(index).getName();
                        }
                        NumberPicker picker = networkPicker.numberPicker;
                        // The picker range must match the names array: for three net boxes the
                        // maximum is 2 and three names are displayed.
                        picker.setMaxValue(size - 1);
                        networkPicker.numberPicker.setDisplayedValues(names);
                        networkPicker.show();
                        return;
                    }
                    showToast(R.string.addNetBoxFirst);
                    return;
                case R.id.btnOTA:
                    startActivity(getIntent(), BT_Activity_OTA.class);
                    return;
                case R.id.btnLockDirection:
                    new ConfirmDialog2(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {
                            uiHandler.sendEmptyMessage(5);
                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            uiHandler.sendEmptyMessage(4);
                        }

                    }).showMessage(R.string.chooseLockDirection, null);
                    return;
                case R.id.sbGbWarning:
                    // A checked warning switch requests action 9 (alarm off) and an unchecked one
                    // action 8 (alarm on); the stored value changes only after the lock confirms
                    // in onSetAlarm.
                    uiHandler.sendEmptyMessage(sbGbWarning.isChecked() ? 9 : 8);
                    return;
                case R.id.btnGbSensetive:
                    if (textPickerDialog == null) {
                        textPickerDialog = new TextPickerDialog(context, new DialogCallback() {
                            @Override
                            public void onCancel(Integer obj) {

                            }

                            @Override
                            public void onConfirm(Integer tag, Object obj2) {
                                String obj = obj2.toString();
                                // The picked value is read back as text and parsed, so a
                                // non-numeric value throws; positions 0, 1 and 2 map to actions
                                // 10, 11 and 12, and any other number is ignored.
                                Integer num = new Integer(obj);
                                if (num.intValue() == 0) {
                                    uiHandler.sendEmptyMessage(10);
                                } else if (num.intValue() == 1) {
                                    uiHandler.sendEmptyMessage(11);
                                } else if (num.intValue() == 2) {
                                    uiHandler.sendEmptyMessage(12);
                                }
                            }
                        });
                    }
                    // Range and labels are set on each open, and the picker starts at the stored
                    // sensitivityIndex.
                    textPickerDialog.numberPicker.setMaxValue(sensitivityLabels.length - 1);
                    textPickerDialog.numberPicker.setDisplayedValues(sensitivityLabels);
                    textPickerDialog.showWithTitleAndValue("", null, sensitivityIndex);
                    return;
                case R.id.sbGbPush:
                    // Same mapping as the warning switch for push: checked requests 7 (off),
                    // unchecked 6 (on), saved in onSetPush.
                    uiHandler.sendEmptyMessage(sbGbPush.isChecked() ? 7 : 6);
                    return;
                case R.id.btnRename:
                    EditTextDialog renameDialog = new EditTextDialog(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {
                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            // The trimmed name goes out as request 214, through renameDevice for
                            // an admin and renameKey for a key holder; onResult 214 updates the
                            // title.
                            String obj = ((String) obj2).trim();
                            deviceCallback.owner().pageHelper.showLoading("");
                            if (DeviceUtils.isAdmin(deviceCallback.owner().deviceData)) {
                                NetworkManager.getInstance().renameDevice(deviceCallback, 214, deviceCallback.owner().deviceData.get("eq_id").toString(), obj);
                            } else {
                                NetworkManager.getInstance().renameKey(deviceCallback, 214, deviceCallback.owner().deviceData.get("eq_id").toString(), obj);
                            }
                        }
                    });
                    // eq_name must be present, since its toString fills the input.
                    renameDialog.setInput(deviceData.get("eq_name").toString(), "");
                    renameDialog.showWithTitle(getString(R.string.rename), null);
                    AppUtils.focusEditText(renameDialog.inputView);
                    AppUtils.showKeyboardDelayed(context, 300);
                    return;
                case R.id.btnDelete:
                    new ConfirmDialog(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {
                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            // Plain delete skips the lock and removes the device on the server
                            // only.
                            DeviceCommandCallback.deleteDevice(deviceCallback);
                        }
                    }).showWithTitle(getString(R.string.delete), null);
                    return;
                case R.id.btnResetDevice:
                    new ConfirmDialog(context, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {

                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            // Reset is a lock action (3), sent only after a scan finds and
                            // connects to the lock.
                            uiHandler.sendEmptyMessage(3);
                        }
                    }).showWithTitle(getString(R.string.delete), null);
                    return;
                case R.id.btnShare:
                    shareDialog = new ShareKeyDialog(BT_Activity_Device_MoreSettings.this, new DialogCallback() {
                        @Override
                        public void onCancel(Integer obj) {

                        }

                        @Override
                        public void onConfirm(Integer obj1, Object obj2) {
                            String[] param = (String[]) obj2;
                            // The account loses surrounding spaces and every "+" sign; an empty
                            // user closes the dialog without a request.
                            String account = param[0].trim().replace("+", "");
                            String user = param[1].trim();
                            boolean invalid = ActivityUtils.isEmpty(user);
                            if (invalid) {
                                shareDialog.dismiss();
                                return;
                            }
                            deviceCallback.owner().pageHelper.showLoading("");
                            // Request 220 carries the user, the cleaned account and eq_biz_id;
                            // onResult 220 dismisses this dialog.
                            NetworkManager.getInstance().shareDevice(deviceCallback, 220, user, account, deviceCallback.owner().deviceData.get("eq_biz_id").toString());
                        }

                    });
                    shareDialog.showWithTitle(getString(R.string.shareTo), null);
                    return;
                case R.id.btnBack:
                    // finish() sets the DELETE result before closing; the fall-through into
                    // default only breaks.
                    finish();
                default:
                    break;
            }

        }
    };

    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // 9998 with RESULT_OK (-1) starts the scan. 7777 fills the share dialog's country text, so
        // shareDialog must already exist.
        if ((paramInt1 == 9998) && (-1 == paramInt2)) {
            setScanning(true);
        } else if ((paramInt2 == -1) && (paramInt1 == 7777)) {
            this.shareDialog.countryText.setText(paramIntent.getStringExtra("countryNumber"));
        }
    }

    /**
     * The lock is looked up by the eq_id extra; without a record the screen returns deviceNotFount
     * and leaves before lockInfo is set or init runs.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.deviceData = ((Map) SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id")));
        if (this.deviceData == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        // lockInfo is assigned before init(...); initData, setScanning and the password dialog
        // read lockInfo.records without a null check.
        this.lockInfo = DeviceUtils.findDeviceType(this.deviceData);
        init(this, R.layout.activity_device_more_settings);
    }


    /**
     * For request 9999 the scan starts only when every result is 0, Android's granted value; one
     * denial returns without scanning, and empty arrays start the scan.
     */
    @Override
    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
        if (paramInt == 9999) {
            paramInt = 0;
            while (paramInt < paramArrayOfString.length) {
                if (paramArrayOfInt[paramInt] != 0) {
                    return;
                }
                paramInt += 1;
            }
            setScanning(true);
        }
    }

    /**
     * The title is redrawn from deviceData each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    /**
     * Created on each share click; onResult 220 and the 7777 activity result both use it, so both
     * depend on that click having happened.
     */
    public ShareKeyDialog shareDialog;

    /**
     * Text entered in the change-password dialog, read by action 2 in onWriteResult.
     */
    public String newPassword = "";
    /**
     * Shared lock controller from LockControlHandler.getInstance; scanning, connecting, commands
     * and disconnects all go through it.
     */
    public LockControlHandler bleManager = LockControlHandler.getInstance();
    /**
     * The one callback object passed to startScan and setCallback; its connecting flag carries
     * scan state between setScanning and onDeviceFound.
     */
    public BleConnectCallback bleCallback = new BleConnectCallback();
    /**
     * Shared by every server request this screen sends through deviceCallback; results are told
     * apart by request code.
     */
    public BT_Activity_Device_MoreSettings.DeviceCommandCallback deviceCallback = new BT_Activity_Device_MoreSettings.DeviceCommandCallback();
}
