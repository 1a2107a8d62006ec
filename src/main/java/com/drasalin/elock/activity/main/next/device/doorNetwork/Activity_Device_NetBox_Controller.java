/*
 * Screen for a door lock reached through a network box: it sends lock commands as device data
 * points and logs the data points the device reports back. initData finds the lock's info map by
 * the intent's "eq_id" extra, resolves the network device from "eq_network" and registers
 * devListener on the presenter's device; onDestroy unregisters it. Each command button builds a
 * string that starts with eq_id, adds a command from the lock protocol helpers, and publishes it
 * under its own numeric key, with failures shown through resultCallback. DeviceListener logs each
 * reported data point on the UI thread and calls presenter.getDevice() when the device's info,
 * status or network changes.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.base.util.ImageFileUtils;
import app.util.ActivityUtils;
import app.bluetooth.lock.LockControlHandler;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.lock.util.StringHelper;
import device.netbox.NetBoxDevice;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.smartlockbluetoothlib.service.OperationLock;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Activity_Device_NetBox_Controller extends MyBaseActivity {
    /**
     * Stays null when the info map has no "eq_network" entry, and is passed to the presenter as it
     * is.
     */
    public DeviceBean device;
    /**
     * Info entry for the lock, keyed by eq_id in SessionManager.deviceInfoMap; every command reads
     * eq_id and eq_c_id from it.
     */
    public Map<String, Object> deviceInfo;
    public TextView titleView;
    public LinearLayout logContainer;

    public EditText fingerInput;
    public EditText cardInput;
    public EditText passwordInput;

    /**
     * Holds the device whose publishDps sends every command, and the lock handler that the open
     * and set-time buttons use.
     */
    public NetBoxDevice presenter;

    @Override
    public void initData() {
        // Assigns deviceInfo and tests it in one step, so the intent must carry an "eq_id" that is
        // present in the map, or this dereferences null.
        if ((this.deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"))).get("eq_network") != null) {
            device = SessionManager.getDeviceBean2(deviceInfo.get("eq_network").toString());
        }
        DeviceUtils.isBindOneNetBox(deviceInfo);
        presenter = new NetBoxDevice(device);
        presenter.devListener = devListener;
        // Registration must be matched by the unregister call in onDestroy, which reads the same
        // presenter.
        presenter.tuyaDevice.registerDevListener(presenter.devListener);
    }

    @Override
    public void onDestroy() {
        // Removes the listener before the activity is torn down, so no more log lines are posted
        // to this activity's views.
        presenter.tuyaDevice.unRegisterDevListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Falls back to eq_id as the title when the lock has no usable name; titleView must
        // already be set by bindEvents.
        if (StringHelper.isMapValueEmpty(deviceInfo, "eq_name")) {
            titleView.setText(deviceInfo.get("eq_id").toString());
        } else {
            titleView.setText(deviceInfo.get("eq_name").toString());
        }
    }

    @Override
    public void initView() {
        this.logContainer = ((LinearLayout) findViewById(R.id.viewLL));

        this.fingerInput = ((EditText) findViewById(R.id.editFinger));
        this.cardInput = ((EditText) findViewById(R.id.editCard));
        this.passwordInput = ((EditText) findViewById(R.id.editPassword));
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);

        // The title view is looked up here and not in initView, and onResume writes to it.
        this.titleView = ((TextView) findViewById(R.id.textActionbarTitle));
        findViewById(R.id.btnBack).setOnClickListener(this.clickListener);
        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(this.clickListener);
    }

    @Override
    public void loadData() {
        // Every button, including the back and settings buttons from bindEvents, uses the one
        // clickListener, which picks the action by view id.
        findViewById(R.id.btnOpen).setOnClickListener(this.clickListener);
        findViewById(R.id.btnQuery).setOnClickListener(this.clickListener);
        findViewById(R.id.btnSetTime).setOnClickListener(this.clickListener);
        findViewById(R.id.btnDeleteFinger).setOnClickListener(this.clickListener);
        findViewById(R.id.btnDeleteCard).setOnClickListener(this.clickListener);
        findViewById(R.id.btnDeleteDynPassword).setOnClickListener(this.clickListener);
        findViewById(R.id.btnBLESignalStrength).setOnClickListener(this.clickListener);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBLESignalStrength: {
                    String eqId = deviceInfo.get("eq_id").toString();
                    // The payload is a one-key JSON object built by string concatenation, with
                    // eq_id as the value under key "113".
                    presenter.tuyaDevice.publishDps("{\"113\":\"" + eqId + "\"}", resultCallback);
                    break;
                }

                case R.id.btnBack:
                    finish();
                    break;

                case R.id.btnRight:
                    // Opens the screen that DeviceUtils maps to this device's type and passes the
                    // network device's id as "id".
                    startActivity(new Intent().putExtra("id", device.getDevId()), DeviceUtils.findDeviceType(device).target);
                    break;

                case R.id.btnDeleteCard: {
                    // An empty card field is passed as null to deleteCardCommand and not as an
                    // empty string.
                    String card = "".equals(cardInput.getText().toString()) ? null : cardInput.getText().toString();
                    String eqId = deviceInfo.get("eq_id").toString();
                    String cId = deviceInfo.get("eq_c_id").toString();
                    String command = eqId + LockControlHandler.manager.client.deleteCardCommand(cId, card).toString();
                    presenter.tuyaDevice.publishDps("{\"111\":\"" + command + "\"}", resultCallback);
                    break;
                }

                case R.id.btnDeleteDynPassword: {
                    // The field must hold a whole number in int range; the parsed value is widened
                    // to long for the command builder.
                    long passwordId = new Integer(passwordInput.getText().toString()).intValue();
                    String eqId = deviceInfo.get("eq_id").toString();
                    String cId = deviceInfo.get("eq_c_id").toString();
                    String command = eqId + LockControlHandler.manager.client.deleteDynPasswordCommand(cId, passwordId).toString();
                    presenter.tuyaDevice.publishDps("{\"112\":\"" + command + "\"}", resultCallback);
                    break;
                }

                case R.id.btnDeleteFinger: {
                    // Parsing is not guarded, so an empty or non-numeric field throws here before
                    // anything is published.
                    int fingerId = new Integer(fingerInput.getText().toString());
                    StringBuilder builder = new StringBuilder().append(deviceInfo.get("eq_id").toString());
                    String cId = deviceInfo.get("eq_c_id").toString();
                    LockResponseHandler handler = LockControlHandler.manager.client;
                    // Finger ids outside 0..255 send the device id alone
                    String command = builder.append(fingerId >= 0 && fingerId <= 255 ? handler.deleteFingerCommand(cId, fingerId).toString() : "")
                            .toString();
                    // With a finger id of 300, the range check fails and only eq_id is sent under
                    // key "110".
                    presenter.tuyaDevice.publishDps("{\"110\":\"" + command + "\"}", resultCallback);
                    break;
                }

                case R.id.btnOpen: {
                    StringBuilder builder = new StringBuilder().append(deviceInfo.get("eq_id").toString());
                    LockControlHandler lockHandler = presenter.manager;
                    String openCommand;
                    // All the command building below holds the lock on the presenter's handler,
                    // which getTime is called on.
                    synchronized (lockHandler) {
                        try {
                            String cId = deviceInfo.get("eq_c_id").toString();
                            // eq_key_type must be stored as an Integer. Any other type throws
                            // ClassCastException, which the catch below reports without
                            // sending a command.
                            if (!DeviceUtils.isAdmin(deviceInfo) && ((Integer) deviceInfo.get("eq_key_type")).intValue() != 1) {
                                // This branch also sends the key's validity dates and time slots
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                // Non-admin keys of a type other than 1 carry day limits and two
                                // daily time windows; the days must match the "yyyy-MM-dd HH:mm"
                                // pattern, so a day value without hours and minutes makes parse
                                // throw.
                                String startDay = deviceInfo.get("eq_start_day").toString();
                                String endDay = deviceInfo.get("eq_end_day").toString();
                                String startTime1 = deviceInfo.get("eq_start_time1").toString();
                                String endTime1 = deviceInfo.get("eq_end_time1").toString();
                                String startTime2 = deviceInfo.get("eq_start_time2").toString();
                                String endTime2 = deviceInfo.get("eq_end_time2").toString();
                                openCommand = LockControlHandler.manager.buildOpenCommand(cId,
                                        DeviceUtils.isLongOpenMode(deviceInfo.get("eq_id").toString()) ? OperationLock.LongOpen2
                                        : OperationLock.Open2, lockHandler.getTime(deviceInfo, new Date()), format.parse(startDay),
                                        format.parse(endDay), startTime1, endTime1, startTime2, endTime2);
                            } else {
                                // Admins and keys of type 1 open without limits, so all date and
                                // time window arguments are null; long-open mode still picks
                                // LongOpen over Open.
                                openCommand = LockControlHandler.manager.buildOpenCommand(cId,
                                        DeviceUtils.isLongOpenMode(deviceInfo.get("eq_id").toString()) ? OperationLock.LongOpen
                                        : OperationLock.Open, lockHandler.getTime(deviceInfo, new Date()), null, null, null, null, null,
                                        null);
                            }
                        } catch (Exception e) {
                            // Any failure while building, such as a missing map value or a bad
                            // date, shows a fail toast and returns with nothing published.
                            e.printStackTrace();
                            openCommand = "";
                            showToast(R.string.fail);
                            return;
                        }
                    }
                    String command = builder.append(openCommand).toString();
                    // The open command goes out under key "101", prefixed with eq_id like the
                    // other commands.
                    presenter.tuyaDevice.publishDps("{\"101\":\"" + command + "\"}", resultCallback);
                    break;
                }

                case R.id.btnQuery: {
                    String eqId = deviceInfo.get("eq_id").toString();
                    String cId = deviceInfo.get("eq_c_id").toString();
                    LockResponseHandler handler = LockControlHandler.manager.client;
                    // The payload is built from the protocol client and eq_c_id, then appended to
                    // eq_id as text under key "105".
                    ChunkedPayload payload = new ChunkedPayload(handler, 4);
                    ChunkedPayload.setEncodedPayload(payload, cId);
                    String command = eqId + payload.toString();
                    presenter.tuyaDevice.publishDps("{\"105\":\"" + command + "\"}", resultCallback);
                    break;
                }

                case R.id.btnSetTime: {
                    String eqId = deviceInfo.get("eq_id").toString();
                    LockControlHandler lockHandler = presenter.manager;
                    Date now = new Date();
                    String cId = deviceInfo.get("eq_c_id").toString();
                    // The time sent comes from the handler's getTime for this lock's info and the
                    // current moment, not from the raw clock.
                    Date lockTime = lockHandler.getTime(deviceInfo, now);
                    String command = eqId + LockControlHandler.manager.client.setTimeCommand(cId, lockTime).toString();
                    presenter.tuyaDevice.publishDps("{\"103\":\"" + command + "\"}", resultCallback);
                    break;
                }

                default:
                    break;
            }
        }
    };

    public IResultCallback resultCallback = new IResultCallback() {
        @Override
        public void onError(String code, String error) {
            // Errors from any publish are shown as the code and the message joined by a space;
            // success shows nothing.
            MyBaseApplication.instance2.showToastText(code + " " + error);
        }

        @Override
        public void onSuccess() {
        }
    };
    public IDevListener devListener = new DeviceListener(this);

    public static class DeviceListener implements IDevListener {
        /**
         * Static class with an explicit activity reference; the reference lets log tasks reach the
         * activity's presenter and log view.
         */
        public final Activity_Device_NetBox_Controller activity;
        /**
         * Shared by all log lines of this listener; only LogLineTask uses it, and that runs on the
         * UI thread.
         */
        public SimpleDateFormat dateFormat;

        public DeviceListener(Activity_Device_NetBox_Controller activity) {
            this.activity = activity;
            this.dateFormat = new SimpleDateFormat("HH:mm:ss SSS");
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            // Info, online status and network changes all just call presenter.getDevice(); removal
            // is ignored.
            this.activity.presenter.getDevice();
        }

        @Override
        public void onDpUpdate(String devId, String dpStr) {
            // Data point updates are posted to the UI thread, because the log adds views and views
            // may only be changed there.
            this.activity.runOnUiThread(new LogLineTask(this, dpStr));
        }

        @Override
        public void onRemoved(String devId) {
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            this.activity.presenter.getDevice();
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            this.activity.presenter.getDevice();
        }

        // Appends a timestamped data point line to the log view
        public static class LogLineTask implements Runnable {
            public final DeviceListener listener;
            public final String line;

            public LogLineTask(DeviceListener listener, String line) {
                this.listener = listener;
                this.line = line;
            }

            @Override
            public void run() {
                Activity_Device_NetBox_Controller activity = this.listener.activity;
                TextView tv = new TextView(activity.context);
                tv.setTextColor(ImageFileUtils.getColor(R.color.baseBlack));
                // Each line gets a time prefix such as "14:03:07 052" followed by the raw data
                // point text, and a new TextView is appended at the end.
                tv.setText(this.listener.dateFormat.format(System.currentTimeMillis()) + " " + this.line);
                this.listener.activity.logContainer.addView(tv);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init takes this layout, whose ids initView, bindEvents and loadData look up.
        init(this, R.layout.activity_device_net_box_controller);
    }
}
