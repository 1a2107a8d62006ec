/*
 * Drives a screen for a Bluetooth parking lock. It looks up a device record by the "eq_id" intent
 * extra, shows raise and lower buttons, and routes every lock action through the message handler
 * inside BtConnectCallback. Clicks post messages to that handler, which starts a scan, binds the
 * lock manager to the device address, and sends open or close commands once a write result sets
 * the callback's connected flag. Lock replies arrive on Bluetooth callbacks, move to the UI
 * thread, update the shared connected flag and pendingAction, and log the action through
 * NetworkManager. A bottom sheet offers rename, share and delete, whose server replies reach
 * DeviceOpCallback keyed by request codes 210, 214 and 220.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.dialog.ConfirmDialog;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.dialog.ShareKeyDialog;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * 停车场锁
 */
public class BT_Activity_Device_Park extends MyBaseActivity {
    /**
     * Device record taken from SessionManager.deviceInfoMap in onCreate, read for eq_id,
     * eq_address, eq_name, eq_biz_id and eq_c_id, and changed in place when a rename succeeds;
     * onCreate closes the screen before init when no record is found.
     */
    public Map<String, Object> deviceInfo;
    /**
     * Set only when the share option is chosen; onResult code 220 and onActivityResult 7777
     * dereference it, so they rely on that dialog having been opened first.
     */
    public ShareKeyDialog shareDialog;
    /**
     * Singleton lock controller; the screen disconnects it before opening another screen and in
     * finish.
     */
    public LockControlHandler bluetoothManager = LockControlHandler.getInstance();

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    BT_Activity_Device_Park.this.finish();
                    break;
                case R.id.btnRight:
                    // The sheet gets a null callback; its buttons act on this activity directly.
                    BT_Activity_Device_Park.MoreSettingDialog dlg = new BT_Activity_Device_Park.MoreSettingDialog(BT_Activity_Device_Park.this.context, null);
                    dlg.show();
                    return;
                case R.id.btnMenu1:
                    // Each menu entry drops the Bluetooth link first, then opens the target
                    // screen, passing along this activity's own intent.
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                    BT_Activity_Device_Park.this.startActivity(BT_Activity_Device_Park.this.getIntent(), Activity_SendKey.class);
                    return;
                case R.id.btnMenu2:
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                    BT_Activity_Device_Park.this.startActivity(BT_Activity_Device_Park.this.getIntent(), Activity_UserKey.class);
                    return;
                case R.id.btnMenu3:
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                    BT_Activity_Device_Park.this.startActivity(BT_Activity_Device_Park.this.getIntent(), Activity_UnlockRecord.class);
                    return;
                case R.id.btnPackUp:
                    // Pack-up maps to ACTION_CLOSE and pack-down to ACTION_OPEN; while not
                    // connected, either button only starts a connection, so the user must press
                    // again once the link is up.
                    if (bluetoothCallback.connected) {
                        bluetoothCallback.messageHandler.sendEmptyMessage(bluetoothCallback.ACTION_CLOSE);
                        return;
                    }
                    bluetoothCallback.messageHandler.sendEmptyMessage(bluetoothCallback.BT_CONNECTING);
                    return;
                case R.id.btnPackDown:
                    if (bluetoothCallback.connected) {
                        bluetoothCallback.messageHandler.sendEmptyMessage(bluetoothCallback.ACTION_OPEN);
                        return;
                    }
                    bluetoothCallback.messageHandler.sendEmptyMessage(bluetoothCallback.BT_CONNECTING);
                    return;
                case R.id.viewDisconnect:
                    // Tapping the disconnected banner reconnects; while connected it does nothing.
                    if (!bluetoothCallback.connected) {
                        bluetoothCallback.messageHandler.sendEmptyMessage(bluetoothCallback.BT_CONNECTING);
                        return;
                    }
                    return;
                default:
                    break;
            }
        }
    };

    /**
     * Receives server replies for the delete, rename, share and unlock-record requests made on
     * this screen.
     */
    public DeviceOpCallback deviceCallback = new DeviceOpCallback();
    public ImageView packUpButton;
    public ImageView packDownButton;
    public TextView titleView;
    public TextView tipText;
    public View disconnectView;
    public View adminBox;
    public View menuView;
    /**
     * Command awaiting a lock reply: 0 none, 1 open (pack down), 2 close (pack up); onLockResult
     * reads it to choose the record type, then resets it to 0.
     */
    public int pendingAction = 0;
    /**
     * 蓝牙连接状态，回调
     */
    public BtConnectCallback bluetoothCallback = new BtConnectCallback();

    public static final int ZERO_CODE = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the eq_id extra matches no record, the screen returns RESULT_OK (-1) with
        // deviceNotFount=true and closes before init, so no view method runs with a null
        // deviceInfo.
        if ((deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"))) == null) {
            setResult(-1, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        init(this, R.layout.activity_device_lock_park);
    }

    @Override
    public void finish() {
        // Drops the link before closing so the singleton manager does not stay connected for a
        // screen that is gone.
        bluetoothManager.disconnect();

        super.finish();
    }

    // 蓝牙连接状态回调
    public class BtConnectCallback extends LockCallback {
        /**
         * Set true only by onWriteResult for this device; cleared by the connect-failure,
         * read-result, command-sent and disconnect callbacks. The click listener, handler and
         * updateLockState all branch on it.
         */
        public boolean connected = false;
        final int BT_CONNECTING = 1;
        final int BT_OPENLOCK = 3;
        final int BT_CONNECT_ACTION = 6;

        final int ACTION_OPEN = 4;
        final int ACTION_CLOSE = 5;

        /**
         * Timeout code; its negative value differs from every action code above.
         */
        final int HANDLER_TIMEOUT = -11;

        /**
         * Created in a field initializer, so the no-argument Handler binds to the looper of the
         * thread constructing the activity, and all connection steps are queued through it.
         */
        public Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        return;
                    // Fires 6 s after an open or close command unless a callback removed it first,
                    // and only hides the spinner; the connected flag is left unchanged.
                    case HANDLER_TIMEOUT:
                        removeMessages(HANDLER_TIMEOUT);
                        BT_Activity_Device_Park.this.pageHelper.hideLoading();
                        return;
                    case BT_CONNECTING:
                        // When the scan starts, the stored address and id are passed straight to
                        // onDeviceFound without waiting for a scan hit, which schedules
                        // BT_CONNECT_ACTION 50 ms later; when startScan returns false, no spinner
                        // is shown.
                        if (BT_Activity_Device_Park.this.bluetoothManager.startScan(BT_Activity_Device_Park.this, BT_Activity_Device_Park.this.bluetoothCallback)) {
                            BT_Activity_Device_Park.this.bluetoothCallback.onDeviceFound(BT_Activity_Device_Park.this.deviceInfo.get("eq_address").toString(), BT_Activity_Device_Park.this.deviceInfo.get("eq_id").toString());
                            BT_Activity_Device_Park.this.pageHelper.showLoading(BT_Activity_Device_Park.this.getString(R.string.connecting) + " . . . ");
                        }
                        return;
                    case BT_CONNECT_ACTION:
                        // message.obj holds the device address that onDeviceFound put there.
                        BT_Activity_Device_Park.this.bluetoothManager.setCallback(message.obj.toString(), BT_Activity_Device_Park.this.bluetoothCallback);
                        return;
                    case BT_OPENLOCK:
                        // Gives up on the link and reports the device as not found.
                        BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                        BT_Activity_Device_Park.this.pageHelper.hideLoading();
                        BT_Activity_Device_Park.this.showMessage(R.string.deviceNotFind2);
                        return;
                    case ACTION_OPEN:
                        // The handler checks the flag again, so a queued action against a dropped
                        // link becomes a reconnect instead of a command.
                        if (connected) {
                            // The intent is recorded before sending so onLockResult can log it as
                            // type 1; the 6000 ms timeout hides the spinner if no reply arrives.
                            BT_Activity_Device_Park.this.pendingAction = 1;
                            BT_Activity_Device_Park.this.pageHelper.showLoading(BT_Activity_Device_Park.this.getString(R.string.opening) + " . . . ");
                            sendEmptyMessageDelayed(HANDLER_TIMEOUT, 6000L);
                            BT_Activity_Device_Park.this.bluetoothManager.openLock(BT_Activity_Device_Park.this.deviceInfo);
                            return;
                        }
                        sendEmptyMessage(BT_CONNECTING);
                        return;

                    case ACTION_CLOSE:
                        if (connected) {
                            // The close path records pendingAction 2 and sends addTimedKey with
                            // the device record, under the same 6000 ms timeout.
                            BT_Activity_Device_Park.this.pendingAction = 2;
                            BT_Activity_Device_Park.this.pageHelper.showLoading(BT_Activity_Device_Park.this.getString(R.string.closing) + " . . . ");
                            sendEmptyMessageDelayed(HANDLER_TIMEOUT, 6000L);
                            BT_Activity_Device_Park.this.bluetoothManager.addTimedKey(BT_Activity_Device_Park.this.deviceInfo);
                            return;
                        }
                        sendEmptyMessage(BT_CONNECTING);
                        return;
                }
            }
        };

        public BtConnectCallback() {
        }

        @Override
        public void onLockStatus(int status) {

        }

        @Override
        public void onLockResult(int result) {
            // Result 0 is success: fingerprints are queried by eq_c_id, and an unlock record of
            // type 1 or 2 is posted with request code 211 according to pendingAction, with none
            // posted when it is 0. Code 211 falls to the default branch of
            // DeviceOpCallback.onResult. Any non-zero result drops the link and shows the error
            // for that code.
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (0 == result) {
                        BT_Activity_Device_Park.this.bluetoothManager.queryFingerprints(BT_Activity_Device_Park.this.deviceInfo.get("eq_c_id").toString());
                        if (1 == pendingAction) {
                            NetworkManager.getInstance().addUnlockRecord(BT_Activity_Device_Park.this.deviceCallback, 211, deviceInfo.get("eq_id").toString(), new Date().getTime(), 1);
                        } else if (2 == pendingAction) {
                            NetworkManager.getInstance().addUnlockRecord(BT_Activity_Device_Park.this.deviceCallback, 211, deviceInfo.get("eq_id").toString(), new Date().getTime(), 2);
                        }

                        // Cleared so a later success reply is not logged as the same action again.
                        BT_Activity_Device_Park.this.pendingAction = 0;
                        return;
                    }
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                    BtConnectCallback.this.showErrorMessage(result);
                }
            });
        }

        @Override
        public void onConnectFailed(int errorCode, String errorMessage) {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed connect clears the flag, cancels any pending timeout and switches
                    // the buttons to the gray, disconnected look.
                    BtConnectCallback.this.connected = false;
                    BtConnectCallback.this.messageHandler.removeMessages(HANDLER_TIMEOUT);

                    BT_Activity_Device_Park.this.showMessage(R.string.connectOnFail);
                    BT_Activity_Device_Park.this.pageHelper.hideLoading();
                    BT_Activity_Device_Park.this.updateLockState();
                }
            });
        }

        @Override
        public void onDeviceFound(String deviceAddr, final String deviceId) {

            // The id check ignores hits for other locks; a matching hit cancels any queued
            // BT_OPENLOCK message and schedules binding to the address 50 ms later on the handler.
            synchronized (BT_Activity_Device_Park.this) {
                BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringHelper.mapValueEquals(deviceInfo, "eq_id", deviceId)) {
                            BtConnectCallback.this.messageHandler.removeMessages(BT_OPENLOCK);
                            Message message = new Message();
                            message.what = BT_CONNECT_ACTION;
                            message.obj = deviceAddr;
                            BtConnectCallback.this.messageHandler.sendMessageDelayed(message, 50L);
                        }
                    }
                });
            }

        }

        @Override
        public void onWriteResult(final String result, final String deviceId) {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_Park.this.pageHelper.hideLoading();
                    // A write result from another lock disconnects instead of marking this one
                    // connected; for the matching lock, admins also have the key time synced.
                    if (StringHelper.mapValueEquals(deviceInfo, "eq_id", deviceId)) {
                        BtConnectCallback.this.connected = true;
                        BT_Activity_Device_Park.this.updateLockState();
                        if (DeviceUtils.isAdmin(BT_Activity_Device_Park.this.deviceInfo)) {
                            BT_Activity_Device_Park.this.bluetoothManager.syncLockKeyTime(BT_Activity_Device_Park.this.deviceInfo);
                        }

                        return;
                    }
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                }
            });
        }

        @Override
        public void onReadResult(final String result, String deviceId) {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A read result ends the session here: the flag is cleared, the timeout
                    // cancelled and the screen switched to its disconnected look.
                    BtConnectCallback.this.connected = false;
                    BtConnectCallback.this.messageHandler.removeMessages(HANDLER_TIMEOUT);
                    BT_Activity_Device_Park.this.pageHelper.hideLoading();
                    BT_Activity_Device_Park.this.updateLockState();
                }
            });
        }

        @Override
        public void onDisconnected() {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the flag and disconnects the manager before showing the generic
                    // error; the button images are left as they were.
                    BtConnectCallback.this.connected = false;
                    BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                    BT_Activity_Device_Park.this.showMessage(R.string.unknownError);
                }
            });
        }

        @Override
        public void onCommandSent(String deviceAddr, String deviceId) {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A sent command is treated as the end of the link: a disconnect notice is
                    // shown and the buttons turn gray.
                    BtConnectCallback.this.connected = false;
                    BtConnectCallback.this.messageHandler.removeMessages(HANDLER_TIMEOUT);
                    BT_Activity_Device_Park.this.showMessage(R.string.disconnect);
                    BT_Activity_Device_Park.this.pageHelper.hideLoading();
                    BT_Activity_Device_Park.this.updateLockState();
                }
            });
        }

        @Override
        public void onQueryLockDetails(int result, final String name, final Float battery, String info, Integer value) {
            super.onQueryLockDetails(result, name, battery, info, value);
            // The result is copied to a final for the runnable; non-zero disconnects and shows the
            // error, while zero refreshes the state and stores the battery level on deviceInfo
            // through DeviceUtils.
            final int result2 = result;
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BT_Activity_Device_Park.this.pageHelper.hideLoading();
                    if (result2 != 0) {
                        BT_Activity_Device_Park.this.bluetoothManager.disconnect();
                        BtConnectCallback.this.showErrorMessage(result2);
                        return;
                    }
                    BT_Activity_Device_Park.this.updateLockState();
                    DeviceUtils.recordBattery(BT_Activity_Device_Park.this.deviceInfo, battery);
                }
            });
        }
    }

    /**
     * The network-failure and error paths hide the spinner that each request showed; success is
     * dispatched on the UI thread by request code.
     */
    public class DeviceOpCallback extends ApiResultHandler {
        public DeviceOpCallback() {
        }

        @Override
        public void showNetworkError(int code) {
            super.showNetworkError(code);
            BT_Activity_Device_Park.this.pageHelper.hideLoading();
        }

        @Override
        public void handleError(int code, String message) {
            super.handleError(code, message);
            BT_Activity_Device_Park.this.pageHelper.hideLoading();
            // Only rename (214) errors get an extra failure toast.
            if (code == 214) {
                BT_Activity_Device_Park.this.showMessage(R.string.fail);
            }
        }

        @Override
        public void onResult(final int code, final Object data) {
            BT_Activity_Device_Park.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 210 is delete, 214 rename and 220 share; any other code, including the 211
                    // unlock records, is ignored.
                    switch (code) {
                        default:
                            return;
                        case 210: //删除
                            BT_Activity_Device_Park.this.pageHelper.hideLoading();
                            BT_Activity_Device_Park.this.finish();
                            return;
                        case 214: //重命名
                            BT_Activity_Device_Park.this.pageHelper.hideLoading();
                            // data is the new name; it is written into deviceInfo before
                            // updateTitle reads it.
                            BT_Activity_Device_Park.this.deviceInfo.put("eq_name", data.toString());
                            BT_Activity_Device_Park.this.updateTitle();
                            return;
                        case 220:
                            BT_Activity_Device_Park.this.pageHelper.hideLoading();
                            // Assumes shareDialog is the one opened by the share option that sent
                            // this request.
                            BT_Activity_Device_Park.this.shareDialog.dismiss();
                            BT_Activity_Device_Park.this.showMessage(R.string.success);
                            return;
                    }
                }
            });
        }
    }

    @Override
    public void initView() {
        TextView leftTime = (TextView) findViewById(R.id.leftTime);
        // These fields must be set before updateLockState runs, since it dereferences them without
        // checks.
        this.tipText = ((TextView) findViewById(R.id.textTip));
        this.adminBox = findViewById(R.id.viewAdminBox);
        this.packUpButton = ((ImageView) findViewById(R.id.btnPackUp));
        this.packDownButton = ((ImageView) findViewById(R.id.btnPackDown));
        this.disconnectView = findViewById(R.id.viewDisconnect);
        this.menuView = findViewById(R.id.viewBtn);
    }

    @Override
    public void loadData() {

        // Menu entries, both pack buttons and the disconnect banner share the one clickListener,
        // which dispatches on view id.
        findViewById(R.id.btnMenu1).setOnClickListener(this.clickListener);
        findViewById(R.id.btnMenu2).setOnClickListener(this.clickListener);
        findViewById(R.id.btnMenu3).setOnClickListener(this.clickListener);

        this.packUpButton.setOnClickListener(this.clickListener);
        this.packDownButton.setOnClickListener(this.clickListener);
        this.disconnectView.setOnClickListener(this.clickListener);
    }

    public class MoreSettingDialog extends Dialog implements View.OnClickListener {
        public View renameView;
        public View shareView;

        public MoreSettingDialog(Context context, DialogCallback callback) {
            super(context, R.style.LoadingDialog);
            // Inflates the shared more-settings sheet and hides the password, reset and share
            // entries, leaving rename, delete and cancel.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_setting_device, null);
            this.renameView = dialogView.findViewById(R.id.btnRename);
            this.shareView = dialogView.findViewById(R.id.btnShare);
            dialogView.findViewById(R.id.changePassword).setVisibility(View.GONE);
            dialogView.findViewById(R.id.resetDynPassword).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btnResetDevice).setVisibility(View.GONE);
            this.shareView.setVisibility(View.GONE);
            this.renameView.setOnClickListener(this);
            this.shareView.setOnClickListener(this);
            dialogView.findViewById(R.id.btnDelete).setOnClickListener(this);
            dialogView.findViewById(R.id.btnCancel).setOnClickListener(this);
            // Share is shown again only for non-admin users whose record has eq_isShareable equal
            // to "1".
            if ((!DeviceUtils.isAdmin(BT_Activity_Device_Park.this.deviceInfo)) && (StringHelper.mapValueEquals(BT_Activity_Device_Park.this.deviceInfo, "eq_isShareable", "1"))) {
                this.shareView.setVisibility(View.VISIBLE);
            }
            getWindow().getAttributes().windowAnimations = R.style.animation;
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setContentView(dialogView);
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 80 is Gravity.BOTTOM, so
            // the sheet spans the full width along the bottom edge.
            localLayoutParams.width = -1;
            localLayoutParams.height = -2;
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(localLayoutParams);
            getWindow().setGravity(80);
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void onClick(View clickView) {
            switch(clickView.getId()){
                case R.id.btnCancel:{
                    // Each option closes the sheet first; the dismiss override only forwards to
                    // super.
                    super.dismiss();
                    break;
                }
                case R.id.btnDelete:
                {
                    super.dismiss();
                    DialogCallback callback = new DialogCallback()
                    {
                        @Override
                        public void onCancel(Integer which)
                        {
                        }

                        @Override
                        public void onConfirm(Integer which, Object result)
                        {
                            // eq_biz_id is parsed into an Integer, so a non-numeric value throws
                            // NumberFormatException here. Admins pass the list in the last
                            // argument and others in the one before it; both use code 210, whose
                            // success finishes the screen.
                            String bizId = BT_Activity_Device_Park.this.deviceInfo.get("eq_biz_id").toString();
                            BT_Activity_Device_Park.this.pageHelper.showLoading("");
                            ArrayList<Integer> list = new ArrayList<>();
                            list.add(new Integer(bizId));
                            if (DeviceUtils.isAdmin(BT_Activity_Device_Park.this.deviceInfo)) {
                                NetworkManager.getInstance().removeDevice(BT_Activity_Device_Park.this.deviceCallback, 210, null, list);
                            } else {
                                NetworkManager.getInstance().removeDevice(BT_Activity_Device_Park.this.deviceCallback, 210, list, null);
                            }
                        }
                    };
                    new ConfirmDialog(BT_Activity_Device_Park.this.context, callback).showWithTitle(BT_Activity_Device_Park.this.getString(R.string.delete), null);
                    break;
                }
                case R.id.btnRename:{
                    super.dismiss();
                    DialogCallback callback = new DialogCallback()
                    {
                        @Override
                        public void onCancel(Integer which)
                        {
                        }

                        @Override
                        public void onConfirm(Integer which, Object result)
                        {
                            // The trimmed name goes to renameDevice for admins and to renameKey
                            // for others, both with code 214, whose success stores the name and
                            // refreshes the title.
                            String newName = ((String)result).trim();
                            if (DeviceUtils.isAdmin(BT_Activity_Device_Park.this.deviceInfo))
                            {
                                String deviceId = BT_Activity_Device_Park.this.deviceInfo.get("eq_id").toString();
                                BT_Activity_Device_Park.this.pageHelper.showLoading("");
                                NetworkManager.getInstance().renameDevice(BT_Activity_Device_Park.this.deviceCallback, 214, deviceId, newName);
                                return;
                            }
                            String deviceId = BT_Activity_Device_Park.this.deviceInfo.get("eq_id").toString();
                            BT_Activity_Device_Park.this.pageHelper.showLoading("");
                            NetworkManager.getInstance().renameKey(BT_Activity_Device_Park.this.deviceCallback, 214, deviceId, newName);
                        }
                    };

                    EditTextDialog dialog = new EditTextDialog(BT_Activity_Device_Park.this.context, callback);
                    // Pre-fills the current name and focuses the input; the keyboard is requested
                    // after a 300 ms delay.
                    dialog.setInput(BT_Activity_Device_Park.this.deviceInfo.get("eq_name").toString(), "");

                    AppUtils.focusEditText(dialog.inputView);
                    AppUtils.showKeyboardDelayed(BT_Activity_Device_Park.this.context, 300);
                    dialog.showWithTitle(BT_Activity_Device_Park.this.getString(R.string.rename), null);
                    break;
                }
                case R.id.btnShare:
                {
                    super.dismiss();
                    DialogCallback callback = new DialogCallback()
                    {
                        @Override
                        public void onCancel(Integer which)
                        {
                        }

                        @Override
                        public void onConfirm(Integer which, Object result)
                        {
                            // result is a String array of country code then phone; the + sign is
                            // stripped from the code, e.g. "+86" becomes "86". An empty phone only
                            // closes the dialog, with no request sent.
                            String[] values = (String[])result;
                            String code = values[0].trim();
                            code = code.replace("+", "");
                            String phone = values[1].trim();
                            if (ActivityUtils.isEmpty(phone))
                                BT_Activity_Device_Park.this.shareDialog.dismiss();
                            else {
                                String bizId = BT_Activity_Device_Park.this.deviceInfo.get("eq_biz_id").toString();
                                BT_Activity_Device_Park.this.pageHelper.showLoading("");
                                NetworkManager.getInstance().shareDevice(BT_Activity_Device_Park.this.deviceCallback, 220, phone, code, bizId);
                            }
                        }
                    };
                    // Kept in a field so onActivityResult 7777 can fill in the country code and
                    // onResult 220 can close it.
                    BT_Activity_Device_Park.this.shareDialog = new ShareKeyDialog(BT_Activity_Device_Park.this, callback);
                    BT_Activity_Device_Park.this.shareDialog.showWithTitle(BT_Activity_Device_Park.this.getString(R.string.shareTo), null);
                    break;
                }
                default:
                    break;
            }
        }
    }
    public final void updateTitle()
    {
        // Falls back to eq_id when eq_name is empty; titleView is assigned in bindEvents, so this
        // must not run before it.
        if (StringHelper.isMapValueEmpty(this.deviceInfo, "eq_name")) {
            this.titleView.setText(this.deviceInfo.get("eq_id").toString());
            return;
        }
        this.titleView.setText(this.deviceInfo.get("eq_name").toString());
    }


    /**
     * 绑定事件
     */
    @Override
    public void bindEvents() {

        // Colors the status bar, sets the title and hooks back and settings buttons to the shared
        // listener.
        ActivityUtils.setStatusBarColor(this, R.color.app_style);

        titleView = (TextView) findViewById(R.id.textActionbarTitle);

        findViewById(R.id.btnBack).setOnClickListener(this.clickListener);
        //显示设备的名字
        updateTitle();

        /* 更多*/
        ImageView imageAddDevice = (ImageView) findViewById(R.id.imgRight);
        imageAddDevice.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(this.clickListener);

    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {

        // 8 is View.GONE and 0 is View.VISIBLE; the admin box shows only when the user's userType
        // is not 2 and DeviceUtils.isAdmin holds, e.g. userType 1 with admin rights gives 0.
        int n = 8;
        View view = this.adminBox;
        if (2 != SessionManager.getCurrentUser().userType) {
            if (DeviceUtils.isAdmin(this.deviceInfo)) {
                n = 0;
            }
        }
        view.setVisibility(n);


        updateLockState();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent paramIntent) {
        super.onActivityResult(requestCode, responseCode, paramIntent);
        // With RESULT_OK (-1) the condition reduces to requestCode != 9998, and any other response
        // code is ignored; 7777 returns a country number for the share dialog, and 8888 either
        // finishes on DELETE or refreshes the title.
        if (((requestCode != 9998) || (-1 != responseCode)) && (responseCode == -1)) {
            switch (requestCode) {
                default:
                    return;
                case 7777:
                    this.shareDialog.countryText.setText(paramIntent.getStringExtra("countryNumber"));
                    return;
                case 8888:
                    if (paramIntent.getBooleanExtra("DELETE", false)) {

                        finish();

                        return;
                    }
                    updateTitle();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {

                // 0 is PERMISSION_GRANTED; the loop returns at the first permission not granted.
                if (grantResults[i] != 0) {
                    return;
                }
            }
        }
    }

    public final void updateLockState() {
        // Connected hides the tip and banner, shows the menu and uses blue icons, while
        // disconnected does the reverse with gray icons; INVISIBLE keeps each view's layout space.
        if (bluetoothCallback.connected) {
            tipText.setVisibility(View.INVISIBLE);

            disconnectView.setVisibility(View.INVISIBLE);
            menuView.setVisibility(View.VISIBLE);

            packUpButton.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.lock_status_blue));
            packDownButton.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.unlock_status_blue));
        } else {
            tipText.setVisibility(View.VISIBLE);
            disconnectView.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.INVISIBLE);

            packUpButton.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.lock_status_gray));
            packDownButton.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.unlock_status_gray));
        }

    }


}
