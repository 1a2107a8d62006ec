/*
 * Shows the password records stored for one lock and runs lock password operations over Bluetooth
 * from a bottom settings dialog. Dialog buttons post numbered messages to handler, which stores
 * the chosen operation in operationType and calls connectDevice. DeviceConnectionListener receives
 * scan matches and, once connected, queries NetworkManager through DeviceOperationCallback. When
 * the lock is ready it sends the command chosen by operationType. Result callbacks write records
 * through DeviceUtils and reload the list shown by RecordAdapter. A message -1 posted three
 * seconds after a scan starts ends the attempt unless a matching device cancels it first.
 */
package com.drasalin.elock.activity.main.next.device;

import app.util.ActivityUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.lock.protocol.ChunkedPayload;
import app.ble.gatt.LockCommander;
import app.lock.protocol.LockResponseHandler;
import app.lock.util.StringHelper;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.model.lock.LockConfig;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.model.data.TimedRecord;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

public class Activity_DynPasswordRecord extends MyBaseActivity{
    public static final int NO_OP = 0;

    /**
     * The pattern is the app's date string, a space, then AppUtils' time format. The adapter uses
     * it for each row's time and, for count 7, for the deadline.
     */
    public SimpleDateFormat timeFormat= new SimpleDateFormat(getAppString(R.string.timeFormat1)+" "+AppUtils.getTimeFormat());

    /**
     * Replaced rather than edited whenever records are reloaded from DeviceUtils. The adapter
     * reads this field on every call, so a newly assigned list appears after notifyDataSetChanged.
     */
    public LinkedList<TimedRecord> records = new LinkedList<>();
    public RecordAdapter recordAdapter;
    /**
     * Set by handler before each connection. onDeviceReady reads it to choose the command, and
     * onDeleteResult reads it to choose how a success is recorded. Values: 1 and 2 are the two
     * delete buttons, 3 the entered-value deletion, 4 a long-pressed record, 5 reset.
     */
    public int operationType;
    /**
     * Row position saved on long press. Operation 4 reads the record at this index both when
     * sending the command and when marking the row after deletion.
     */
    public int selectedIndex;

    /**
     * Map from SessionManager for the eq_id extra. Its eq_id entry keys the stored records and is
     * compared against found and ready devices.
     */
    public Map<String, Object> deviceInfo;
    /**
     * Its records flags and codes decide which dialog buttons show, whether the settings button
     * shows, and whether a stored address is tried without waiting for the scan.
     */
    public LockConfig device;

    /*
     * 按钮监听
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back closes the page; the right action-bar button opens the settings dialog.
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;

                case R.id.btnRight:
                    // The dialog is built once on the first tap and reused, so its button
                    // visibility is fixed from device at that moment.
                    if (settingDialog == null) {
                        settingDialog = new PasswordSettingDialog(context);
                    }
                    settingDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A single listener instance serves every connection attempt, so its connecting flag and value
     * persist from one operation to the next.
     */
    public LockControlHandler bleManager = LockControlHandler.getInstance();
    public DeviceConnectionListener connectionListener = new DeviceConnectionListener();
    public DeviceOperationCallback operationCallback = new DeviceOperationCallback();

    @Override
    public void loadData() {
    }

    // 密码设置对话框
    public PasswordSettingDialog settingDialog;

    /**
     * 密码设置对话框
     */
    public class PasswordSettingDialog extends Dialog implements View.OnClickListener {

        public View sendButton,deleteButton,resetButton,deleteOnceButton,deleteDynButton;

        public PasswordSettingDialog(Context ctx) {
            super(ctx, R.style.LoadingDialog);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View mainView = inflater.inflate(R.layout.dialog_dyn_password_setting, null);
            deleteOnceButton = mainView.findViewById(R.id.btnDeletePasswordOnce);
            deleteButton = mainView.findViewById(R.id.btnDeletePassword);
            deleteDynButton = mainView.findViewById(R.id.btnDeleteDynPassword);
            resetButton = mainView.findViewById(R.id.btnResetPassword);
            sendButton = mainView.findViewById(R.id.sendDynPassword);

            deleteOnceButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            deleteDynButton.setOnClickListener(this);
            resetButton.setOnClickListener(this);
            sendButton.setOnClickListener(this);

            // The branches are exclusive and tested in order: the admin flag wins over the dynamic
            // flag, which wins over the code match. When none matches, the buttons keep the
            // layout's visibility; initData hides the settings button in that case using the same
            // three tests.
            if (device.records.contains(DeviceUtils.ADMIN_FLAG)) {
                deleteOnceButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteDynButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            } else if (device.records.contains(DeviceUtils.DYN_FLAG)) {
                deleteOnceButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                deleteDynButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            } else if (Arrays.binarySearch(device.codes, "MWEL01")>0) {
                deleteOnceButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                deleteDynButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
            }
            mainView.findViewById(R.id.btnCancel).setOnClickListener(this);

            // Full width, content height, bottom gravity and no decor padding make the dialog sit
            // as a sheet along the bottom edge.
            getWindow().getAttributes().windowAnimations = R.style.animation;
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setContentView(mainView);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(layoutParams);
            getWindow().setGravity(Gravity.BOTTOM);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each action button posts its message number to handler and closes the dialog.
                // The handler maps 2, 1, 3 and 5 to operations.
                case R.id.btnDeletePasswordOnce:
                    handler.sendEmptyMessage(2);
                    super.dismiss();
                    break;

                case R.id.btnDeletePassword:
                    handler.sendEmptyMessage(1);
                    super.dismiss();
                    break;

                case R.id.btnDeleteDynPassword:
                    handler.sendEmptyMessage(3);
                    super.dismiss();
                    break;

                case R.id.btnResetPassword:
                    handler.sendEmptyMessage(5);
                    super.dismiss();
                    break;
                // Clears any pending connection attempt and drops the link, then opens
                // Activity_SendPassword with this activity's intent and closes this page.
                case R.id.sendDynPassword:
                    connectDevice(false);
                    bleManager.disconnect();

                    startActivity(getIntent(),Activity_SendPassword.class);
                    finish();
                    break;

                case R.id.btnCancel:
                    super.dismiss();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

    /**
     * Binds each record as a row showing name, time and a type label taken from count. A long
     * press starts deleting that record when the device has the dynamic flag.
     */
    public class RecordAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

        public Integer textColor;
        public LayoutInflater inflater;

        public RecordAdapter() {
            inflater = LayoutInflater.from(Activity_DynPasswordRecord.this);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates its views once and keeps them in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (view == null) {
                view = inflater.inflate(R.layout.activity_password_record_adapter, null);
                holder = new ViewHolder();
                holder.passwordText = (TextView) view.findViewById(R.id.textPassword);
                holder.typeText = (TextView) view.findViewById(R.id.textType);
                holder.timeText = (TextView) view.findViewById(R.id.textTime);
                view.setTag(holder);
                view.setOnLongClickListener(this);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Refreshed on every bind because recycled views move between positions; onLongClick
            // reads it.
            holder.position = position;
            TimedRecord record = records.get(position);

            // The first bound row's default color is cached so that a reused row that was red gets
            // its normal color back.
            if (textColor == null) {
                textColor = holder.passwordText.getCurrentTextColor();
            }
            // Red marks rows named DELETED, and records with type 1, which onDeleteResult sets
            // after a long-press deletion.
            if (("DELETED".equals(record.name)) || (record.type == 1)) {
                holder.passwordText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
            } else {
                holder.passwordText.setTextColor(textColor);
            }
            holder.passwordText.setText(record.name);
            holder.timeText.setText(timeFormat.format(record.time));
            // count picks the label. For counts 2, 3 and 4, index is divided down: index 4320
            // shows 72 with count 2 (4320/60) and 3 with count 3 (4320/60/24). Counts outside 1 to
            // 7 get the limit label.
            switch (record.count) {
                case 1:
                    holder.typeText.setText(String.format(getString(R.string.time1), record.index.intValue()));
                    break;

                case 2:
                    holder.typeText.setText(String.format(getString(R.string.time2), record.index/60));
                    break;

                case 3:
                    holder.typeText.setText(String.format(getString(R.string.time3), record.index/60/24));
                    break;

                case 4:
                    holder.typeText.setText(String.format(getString(R.string.time4), record.index/60/24/30));
                    break;

                case 7:
                    // Count 7 shows the deadline, formatted like the row time, instead of a
                    // duration.
                    holder.typeText.setText(timeFormat.format(record.deadline));
                    break;

                case 5:
                    holder.typeText.setText(getString(R.string.oncePassword));
                    break;

                case 6:
                    holder.typeText.setText(getString(R.string.permanentPassword));
                    break;
                default:
                    holder.typeText.setText(getString(R.string.limitPassword));
                    break;
            }
            view.setOnClickListener(this);
            return view;
        }

        public final class ViewHolder {
            public int position;
            public TextView passwordText, typeText, timeText;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View v) {
            // Only devices with the dynamic flag allow this. DELETED rows are skipped because
            // operation 4 parses the row name as an integer.
            if (!device.records.contains(DeviceUtils.DYN_FLAG)) {
                return false;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if ("DELETED".equals(records.get(holder.position).name)) {
                return false;
            }
            selectedIndex = holder.position;
            // Returns false on every path, so the long press is not reported as consumed.
            handler.sendEmptyMessage(4);
            return false;
        }
    }

    public View emptyTip;

    /*
     * 事件处理
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    operationType = 2;
                    connectDevice(true);
                    break;

                case 1:
                    operationType = 1;
                    connectDevice(true);
                    break;

                case 5:
                    operationType = 5;
                    connectDevice(true);
                    break;

                case 4:
                    operationType = 4;
                    connectDevice(true);
                    break;

                // -1 is the timeout posted by connectDevice three seconds after a scan starts. It
                // clears connecting, hides loading, drops the link and reports the lock as not
                // found.
                case -1:
                    connectDevice(false);
                    bleManager.disconnect();
                    showToast(R.string.deviceNotFind);
                    break;
                case 3:
                    // Code 3 asks for a number first. The operation starts only once a non-empty
                    // value is confirmed; cancelling does nothing.
                    EditTextDialog inputDialog = new EditTextDialog(context, new DialogCallback() {
                        @Override
                        public void onConfirm(Integer identify, Object time) {
                            // The entered text is parsed as a Long only when isEmpty returns false for
                            // it. Text that is not a number makes new Long throw
                            // NumberFormatException.
                            if (!ActivityUtils.isEmpty(time.toString())) {
                                connectionListener.value = new Long(time.toString());
                                operationType = 3;
                                connectDevice(true);
                            }
                        }
                        @Override
                        public void onCancel(Integer identify) {
                        }
                    });
                    // The dialog opens blank, and the keyboard is shown 300 ms after the input is
                    // focused.
                    inputDialog.setInput("", "");
                    inputDialog.show();
                    AppUtils.focusEditText(inputDialog.inputView);
                    AppUtils.showKeyboardDelayed(context, 300);
                    break;
            }
        }
    };

    /**
     * 蓝牙连接及锁操作回调
     */
    public class DeviceConnectionListener extends LockCallback {

        /**
         * True only between a started scan and the first matching device, so onDeviceFound acts
         * once per attempt.
         */
        public boolean connecting = false;
        /**
         * Number typed for message 3; operation 3 sends it.
         */
        public long value = 0;

        @Override
        public void onDeviceFound(final String name, String value) {
            // Locked on the activity so checking and clearing connecting happen together, and two
            // simultaneous reports cannot both pass.
            synchronized (Activity_DynPasswordRecord.this) {
                if (connecting) {
                    // value is the reported id; only a device whose id equals the stored eq_id is
                    // used. connectDevice also calls this method directly, passing the stored
                    // address as name.
                    if (value.equals(deviceInfo.get("eq_id").toString())) {
                        connecting = false;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // 连接设备
                                handler.removeMessages(-1);
                                // removeMessages(-1) has already cancelled the three-second
                                // timeout; setCallback then connects to name with this same
                                // listener.
                                pageHelper.showLoading(getString(R.string.connecting) + " . . . ");
                                bleManager.setCallback(name, connectionListener);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            // Any disconnect reported here ends the attempt with an unknown-error toast.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bleManager.disconnect();
                    pageHelper.hideLoading();
                    showToast(R.string.unknownError);
                }
            });
        }

        @Override
        public void onConnectFailed(int errorMsg, String info) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(R.string.connectOnFail);
                    pageHelper.hideLoading();
                }
            });
        }

        @Override
        public void onConnectResult(final int errorMsg) {

            // Code 0 means connected. The query goes to NetworkManager tagged INPUT_PASSWORDS, and
            // DeviceOperationCallback.onResult passes the returned list to bleManager. Any other
            // code shows the error and drops the link.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (errorMsg == 0) {
                        NetworkManager.getInstance().sendQueryCommand(operationCallback, DeviceOperationCallback.INPUT_PASSWORDS, deviceInfo);
                    } else {
                        showErrorMessage(errorMsg);
                        bleManager.disconnect();
                    }
                }
            });
        }

        @Override
        public void onDeviceReady(final String name, final String value) {

            // The ready device's id must match eq_id again; a mismatch drops the link without
            // sending a command. Each operation shows a loading message, which onCommandSent or
            // onWriteFailed hides.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!StringHelper.mapValueEquals(deviceInfo, "eq_id", value)) {
                        bleManager.disconnect();
                        return;
                    }
                    if (operationType == 1) {
                        pageHelper.showLoading(getString(R.string.setting) + " . . . ");
                        LockCommander responseHandler = LockControlHandler.manager;
                        // 生成12位随机数字密码
                        Random random = new SecureRandom();
                        StringBuffer buffer = new StringBuffer();
                        // Each of the 12 characters is drawn from the ten digits with
                        // SecureRandom, and the fresh value is set as a never-expiring password.
                        for (int i = 0; i < 12; i++) {
                            buffer.append("0123456789".charAt(random.nextInt(10)));
                        }
                        responseHandler.setNeverExpirePassword(buffer.toString());
                    } else if(operationType == 2) {
                        pageHelper.showLoading(getString(R.string.setting) + " . . . ");
                        LockCommander commander = LockControlHandler.manager;
                        // The payload is built on the commander's client with the values shown,
                        // given a 4000 ms timeout and a fixed frame, then queued directly on the
                        // client's GATT queue instead of going through bleManager.
                        ChunkedPayload payload = StringHelper.createAdapterWrapper(commander.client, commander.client, 65283);
                        payload.timeout = 4000L;
                        ChunkedPayload.setPlainPayload(payload, LockResponseHandler.buildFrame("050600000000"));
                        commander.client.gattManager.enqueue(payload);
                    } else if(operationType == 3) {
                        pageHelper.showLoading(getString(R.string.setting) + " . . . ");
                        // Sends the number entered in the input dialog.
                        bleManager.queryDetailsTime(deviceInfo, DeviceConnectionListener.this.value);
                    }else if(operationType == 4) {
                        pageHelper.showLoading(getString(R.string.setting) + " . . . ");
                        TimedRecord record = records.get(selectedIndex);
                        // The selected row's name is parsed as an integer; a non-numeric name
                        // throws NumberFormatException.
                        bleManager.queryDetailsTime(deviceInfo, new Integer(record.name).intValue());
                    }else if(operationType == 5) {
                        pageHelper.showLoading(getString(R.string.setting) + " . . . ");
                        bleManager.syncLockKeyTime(deviceInfo);
                    }
                }
            });
        }

        @Override
        public void onCommandSent(String name, String value) {

            // Whether a write succeeds or fails, only the loading message is hidden; outcomes
            // arrive in the result callbacks below.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pageHelper.hideLoading();
                }
            });
        }

        @Override
        public void onWriteFailed(String name, String value) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pageHelper.hideLoading();
                }
            });
        }

        @Override
        public void onDisconnectResult(final int errorMsg) {

            // Success drops the link and asks NetworkManager to delete under DELETE_PASSWORDS;
            // onResult then stores an empty list and reloads the page.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bleManager.disconnect();
                    if (errorMsg == 0) {
                        NetworkManager.getInstance().sendDeleteCommand(operationCallback, DeviceOperationCallback.DELETE_PASSWORDS, deviceInfo);
                    } else {
                        showErrorMessage(errorMsg);
                    }
                }
            });
        }

        @Override
        public void onSetPermanentResult(int errorMsg) {
            // On success a row named DELETED with count 6 is appended, shown red with the
            // permanent label. records is then reloaded from storage so the adapter shows the
            // stored list.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bleManager.disconnect();
                    if (errorMsg == 0) {
                        TimedRecord record = new TimedRecord();
                        record.time = System.currentTimeMillis();
                        record.name = "DELETED";
                        record.count = 6;
                        record.content = "";
                        DeviceUtils.appendPasswordRecord(deviceInfo.get("eq_id").toString(), record);
                        records = DeviceUtils.getPasswordRecords(deviceInfo.get("eq_id").toString());
                        recordAdapter.notifyDataSetChanged();
                        emptyTip.setVisibility(View.GONE);
                    } else {
                        showErrorMessage(errorMsg);
                    }
                }
            });
        }

        @Override
        public void onDeleteResult(final int errorMsg) {

            // Operation 4 marks the long-pressed record with type 1, turning it red, and saves the
            // whole list. Other operations append a DELETED row with count 5, the one-time label.
            // Both paths reload records and hide the empty tip, since the list now has at least
            // one row.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bleManager.disconnect();
                    if (errorMsg == 0) {
                        if (operationType == 4) {
                            TimedRecord record = records.get(selectedIndex);
                            record.type = 1;
                            DeviceUtils.savePasswordRecords(deviceInfo.get("eq_id").toString(), records);
                        } else {
                            TimedRecord record = new TimedRecord();
                            record.time = System.currentTimeMillis();
                            record.name = "DELETED";
                            record.count = 5;
                            record.content = "";
                            DeviceUtils.appendPasswordRecord(deviceInfo.get("eq_id").toString(), record);
                        }
                        records = DeviceUtils.getPasswordRecords(deviceInfo.get("eq_id").toString());
                        recordAdapter.notifyDataSetChanged();
                        emptyTip.setVisibility(View.GONE);
                    } else {
                        showErrorMessage(errorMsg);
                    }
                }
            });
        }

        @Override
        public void onClearResult(final int errorMsg) {

            // Success is handled like the non-long-press branch of onDeleteResult.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bleManager.disconnect();
                    if (errorMsg == 0) {
                        TimedRecord record = new TimedRecord();
                        record.time = System.currentTimeMillis();
                        record.name = "DELETED";
                        record.count = 5;
                        record.content = "";
                        DeviceUtils.appendPasswordRecord(deviceInfo.get("eq_id").toString(), record);
                        records = DeviceUtils.getPasswordRecords(deviceInfo.get("eq_id").toString());
                        recordAdapter.notifyDataSetChanged();
                        emptyTip.setVisibility(View.GONE);
                    } else {
                        showErrorMessage(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * 删除密码命令返回回调
     */
    public class DeviceOperationCallback extends ApiResultHandler {

        /**
         * Request codes passed to NetworkManager and handed back as code, so each callback can
         * tell which request finished.
         */
        public static final int INPUT_PASSWORDS = 208;
        public static final int DELETE_PASSWORDS = 209;

        @Override
        public void showNetworkError(final int code) {
            // Both failure paths hide loading and show a failure toast. For the two request codes
            // they also drop the Bluetooth link; other codes only toast.
            super.showNetworkError(code);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pageHelper.hideLoading();
                    showToast(R.string.fail);
                    switch (code) {
                        case DELETE_PASSWORDS:
                            bleManager.disconnect();
                            break;
                        case INPUT_PASSWORDS:
                            bleManager.disconnect();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void handleError(final int code, String devid) {
            super.handleError(code, devid);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pageHelper.hideLoading();
                    showToast(R.string.fail);
                    switch (code) {
                        case DELETE_PASSWORDS:
                            bleManager.disconnect();
                            break;
                        case INPUT_PASSWORDS:
                            bleManager.disconnect();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onResult(final int code, final Object data) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // INPUT_PASSWORDS casts the returned data to ArrayList and hands it to
                    // bleManager for this device. DELETE_PASSWORDS stores an empty list for the
                    // device and rebuilds the page through initData, which also creates a new
                    // adapter.
                    switch (code) {
                        case DELETE_PASSWORDS:
                            pageHelper.hideLoading();
                            showToast(R.string.success);
                            DeviceUtils.savePasswordRecords(deviceInfo.get("eq_id").toString(), new LinkedList<TimedRecord>());
                            initData();
                            break;

                        case INPUT_PASSWORDS:
                            ArrayList codeMap = (ArrayList) data;
                            bleManager.setFingerprintsOrCards(deviceInfo, codeMap);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing device map ends the page with RESULT_OK and the deviceNotFount extra. It
        // returns before device and the views are set, since every other step reads deviceInfo.
        deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if(deviceInfo == null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        device = DeviceUtils.findDeviceType(deviceInfo);
        init(this, R.layout.activity_password_record);
    }

    @Override
    public void initView() {
        // 记录数据
        recordList = (ListView) findViewById(R.id.recordList);
        // 空数据提示
        emptyTip = findViewById(R.id.tip);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        titleView = (TextView) findViewById(R.id.textActionbarTitle);
        // The title shows eq_name, or eq_id when the name is empty.
        if(StringHelper.isMapValueEmpty(deviceInfo, "eq_name"))
            titleView.setText(deviceInfo.get("eq_id").toString());
        else
            titleView.setText(deviceInfo.get("eq_name").toString());

        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        ImageView setting = (ImageView) findViewById(R.id.imgRight);
        setting.setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(clickListener);
    }

    @Override
    public void initData() {

        // Loads the stored records for eq_id and attaches a fresh adapter. This also runs again
        // after a server-side deletion.
        records = DeviceUtils.getPasswordRecords(deviceInfo.get("eq_id").toString());
        recordAdapter = new RecordAdapter();
        recordList.setAdapter(recordAdapter);

        // The empty tip is set here from the loaded list, and hidden again when a delete, clear or
        // permanent-password result adds a row.
        if (records.isEmpty()) {
            emptyTip.setVisibility(View.VISIBLE);
        } else {
            emptyTip.setVisibility(View.GONE);
        }

        // Uses the same three tests as the dialog's branches. INVISIBLE keeps the button's space
        // in the action bar, and an invisible view takes no taps.
        if (device.records.contains(DeviceUtils.ADMIN_FLAG)
                || device.records.contains(DeviceUtils.DYN_FLAG)
                ||Arrays.binarySearch(device.codes, "MWEL01")>0) {
            findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
        }

    }

    public TextView titleView;
    public ListView recordList;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9998 (Bluetooth switched on) retries the connection once it returns RESULT_OK.
        if (requestCode == 9998) {
            if (Activity.RESULT_OK == resultCode) {
                connectDevice(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The connection is retried only when every requested permission was granted. An empty
        // result array leaves flag true, so that also retries.
        if (requestCode == 9999) {
            boolean flag = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                connectDevice(true);
            }
        }
    }

    /**
     * With connect false, or when startScan returns false, connecting is cleared, the timeout
     * removed and loading hidden. Otherwise a new 3000 ms timeout -1 is posted and loading shown.
     * For devices with the BLE flag and a stored eq_address, onDeviceFound is then called
     * directly, so the connection starts without waiting for the scan.
     */
    public final void connectDevice(final boolean connect) {

        boolean tt = connect;
        if (connect) {
            tt = bleManager.startScan(Activity_DynPasswordRecord.this, connectionListener);
        }

        // Set before the direct onDeviceFound call below, which proceeds only while this is true.
        connectionListener.connecting = tt;
        // Clearing any earlier timeout first leaves at most one pending -1.
        handler.removeMessages(-1);
        if (!tt) {
            pageHelper.hideLoading();
        } else {
            handler.sendEmptyMessageDelayed(-1, 3000L);
            pageHelper.showLoading(getString(R.string.connecting) + " . . . ");
            if (device.records.contains(DeviceUtils.BLE_FLAG)) {
                if (deviceInfo.get("eq_address") != null) {
                    connectionListener.onDeviceFound(deviceInfo.get("eq_address").toString(), deviceInfo.get("eq_id").toString());
                }
            }
        }
    }
}
