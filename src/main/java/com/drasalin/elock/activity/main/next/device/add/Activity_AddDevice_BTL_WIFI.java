/*
 * Walks the user through adding a Bluetooth lock that also joins Wi-Fi through the Tuya SDK. The
 * user enters an SSID and password, and the app fetches an activator token for the current home.
 * It then scans for the lock whose MAC equals the eq_id extra and sends the Wi-Fi data over the
 * GATT command queue. Next it polls the Tuya cloud by token until the device appears, registers
 * the lock with the server, and continues with admin binding, time sync and fingerprint or card
 * sync as callbacks arrive. The shared state is deviceParams, pairInfo, the binding and scanning
 * flags, and Handler messages 0 to 3; server requests are tagged 206 to 209, and an error on any
 * of them disconnects.
 */
package com.drasalin.elock.activity.main.next.device.add;

import app.util.ActivityUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.gatt.LockCommander;
import app.lock.codec.AppUtil;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.GattManager;
import app.lock.protocol.LockResponseHandler;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.model.lock.LockConfig;
import app.dialog.ConfirmDialog;
import app.dialog.DialogCallback;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.lock.util.StringHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.base.widgets.circleView.CircleProgress;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Activity_AddDevice_BTL_WIFI extends MyBaseActivity {
    /**
     * Read from the form on submit, then packed into the Wi-Fi JSON sent to the lock.
     */
    public String ssid;
    public String wifiPassword;
    public EditText wifiNameEdit;
    public EditText wifiPasswordEdit;
    public ImageView passwordToggle;
    public ProgressBar progressBar;
    /**
     * Current step as set by showStep; onResume prefills the Wi-Fi fields only at step 1.
     */
    public int step;
    public View stepTwoView;
    /**
     * Tuya activator token; it is sent to the lock in full, and characters 2 to 9 are used to poll
     * the cloud device list.
     */
    public String token;
    public ImageView foundDeviceImage;
    public ImageView initDeviceImage;
    /**
     * True from a ready setup until the cloud reports the device or polling times out; while true,
     * finish asks for confirmation instead of closing.
     */
    public boolean binding;
    public Animation rotateAnimation;
    public CircleProgress circleProgress;
    public TextView progressText;
    public View bindView;
    public View reBindView;
    /**
     * Created lazily by finish for the cancel prompt and dismissed when the cloud finds the
     * device.
     */
    public ConfirmDialog loadingDialog;
    /**
     * Collects eq_id, eq_address, eq_timezone, eq_tuya_device_id, eq_tuya_pid, eq_c_id and eq_type
     * as the flow advances; the same map is passed to server and lock calls.
     */
    public Map<String, Object> deviceParams = null;
    public boolean passwordVisible = false;

    /**
     * When non-blank, these override the detected SSID and fill the password in onResume.
     */
    public String presetSsid = "";
    public String presetPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_add_btl);
    }

    @Override
    public void initView() {
        wifiNameEdit = (EditText) findViewById(R.id.editCurrentWifi);
        wifiPasswordEdit = (EditText) findViewById(R.id.editCurrentWifiPassword);
        passwordToggle = (ImageView) findViewById(R.id.imgSeePassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        stepTwoView = findViewById(R.id.viewStep2);
        bindView = findViewById(R.id.viewBind);
        initDeviceImage = (ImageView) findViewById(R.id.imgInitDevice);
        foundDeviceImage = (ImageView) findViewById(R.id.imgFoundDevice);
        circleProgress = (CircleProgress) findViewById(R.id.circleProgress);
        progressText = (TextView) findViewById(R.id.textProgress);
        reBindView = findViewById(R.id.viewReBind);
    }

    @Override
    public void bindEvents() {
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.textBack)).setText(R.string.cancel);

        // The second action bar gets the same title and a cancel button; both back buttons go
        // through finish, so the binding confirmation applies to either.
        TextView wifiTitle = (TextView) findViewById(R.id.textActionbarTitle2);
        wifiTitle.setText(R.string.addDevice);
        findViewById(R.id.btnBack2).setOnClickListener(clickListener);
        TextView backText = (TextView) findViewById(R.id.textBack2);
        backText.setText(R.string.cancel);

        wifiTitle.setTextColor(ImageFileUtils.getColor(R.color.baseWhite));
        backText.setTextColor(ImageFileUtils.getColor(R.color.baseWhite));
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnScan).setOnClickListener(clickListener);
        findViewById(R.id.imgSelectWifi).setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(clickListener);
        findViewById(R.id.btnSubmit).setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
        // Keeps the password field in the default font; without this the password input type would
        // show a monospace font.
        wifiPasswordEdit.setTypeface(Typeface.DEFAULT);

        WindowManager wm1 = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Sizes the progress circle from screen width, for example 1080 − 260 = 820 px tall, with
        // a floor of 160 px on narrow screens.
        int circleHeight = wm1.getDefaultDisplay().getWidth() - 260;
        if (circleHeight < 160) {
            circleHeight = 160;
        }
        // -1 is MATCH_PARENT, so the circle spans the full width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, circleHeight);
        circleProgress.setLayoutParams(params);
        // The maximum of 100 lets the progress text read as a whole number from 0 to 100.
        circleProgress.setMaxValue(100.0f);

        deviceParams = new HashMap<>();
        // eq_id is the MAC that onDeviceFound must match, and finish2 later returns it to the
        // caller.
        deviceParams.put("eq_id", this.getIntent().getStringExtra("eq_id"));
        showStep(1);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgSelectWifi:
                    // Opens the system Wi-Fi settings; on return, onResume refreshes the SSID
                    // while still at step 1.
                    startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    return;
                case R.id.btnBack2:
                case R.id.btnBack:
                    finish();
                    return;
                case R.id.btnScan:
                    // Taps are ignored while a scan is already running.
                    if (!scanning) {
                        setScanning(true);
                        return;
                    }
                    return;
                case R.id.imgSeePassword:
                    passwordVisible = !passwordVisible;
                    if (passwordVisible) {
                        // Input type 1 is plain text, so the password is shown.
                        wifiPasswordEdit.setInputType(1);
                        wifiPasswordEdit.setTypeface(Typeface.DEFAULT);
                        passwordToggle.setImageResource(R.drawable.icon_mima_xianshi);
                    } else {
                        // Input type 129 is text with the password variation (1 | 128), so the
                        // password is masked.
                        wifiPasswordEdit.setInputType(129);
                        wifiPasswordEdit.setTypeface(Typeface.DEFAULT);
                        passwordToggle.setImageResource(R.drawable.icon_mima_buxianshi);
                    }
                    AppUtils.focusEditText(wifiPasswordEdit);
                    return;
                case R.id.btnSubmit:
                    ssid = wifiNameEdit.getText().toString();
                    wifiPassword = wifiPasswordEdit.getText().toString();
                    // Bad input is ignored without a message: an empty SSID, or a password shorter
                    // than 8 characters such as "1234567", stops here.
                    if("".equals(ssid) || "".equals(wifiPassword) || wifiPassword.length()<8)    return;
                    pageHelper.showLoading("");
                    // The token is bound to the current home; on success, step 2 starts the
                    // Bluetooth scan, and on failure the form stays on screen.
                    TuyaHomeSdk.getActivatorInstance().getActivatorToken(SessionManager.getCurrentHome().getHomeId(), new ITuyaActivatorGetToken() {
                        @Override
                        public void onSuccess(String s) {
                            token = s;
                            showStep(2);
                            pageHelper.hideLoading();
                        }
                        @Override
                        public void onFailure(String s, String s1) {
                            showToast(R.string.fail);
                            pageHelper.hideLoading();
                        }
                    });
                    return;
                default:
            }
        }
    };

    /**
     * Message 0 is the scan timeout posted by setScanning.
     */
    public static final int NONE = 0;
    public boolean scanning = false;
    /**
     * Messages: 0 ends a scan, 1 advances the progress circle, 2 sends pairing command 49, and 3
     * polls the Tuya cloud for the configured device.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NONE:
                    // Fires 10 s after a scan started without a match, so the scan stops and any
                    // partial connection is dropped.
                    setScanning(false);
                    activator.disconnect();
                    return;
                case 1:
                    // Adds 0.2 every 200 ms, so filling 0 to 100 takes about 100 s unless
                    // something resets it first.
                    progressValue = progressValue + 0.2f;
                    // Once past the maximum, resetProgress pins the circle at full and stops
                    // further ticks.
                    if (progressValue > circleProgress.getMaxValue()) {
                        resetProgress();
                        return;
                    }
                    progressText.setText((int) progressValue + "");
                    circleProgress.setValue(progressValue, 200);
                    sendEmptyMessageDelayed(1, 200);
                    return;
                case 2:
                    LockResponseHandler client = LockControlHandler.manager.client;
                    // Sent 3 s after a successful pair result, with an empty payload.
                    ChunkedPayload command = new ChunkedPayload(client, 49);
                    ChunkedPayload.setEncodedPayload(command, "");
                    client.gattManager.enqueue(command);
                    return;
                case 3:
                    // Polls run while retryCount is 0 to 8, at about 5, 10, … 45 s after setup;
                    // the message at about 50 s sees 9 and times out.
                    if (listener.retryCount > 8) {
                        resetProgress();
                        reBindView.setVisibility(View.VISIBLE);
                        binding = false;
                        initDeviceImage.clearAnimation();
                        initDeviceImage.setImageResource(R.drawable.jiazweiwancheng);
                        foundDeviceImage.clearAnimation();
                        foundDeviceImage.setImageResource(R.drawable.jiazweiwancheng);
                        activator.disconnect();
                        showToast(R.string.timeOut);
                        return;
                    }
                    // 查询设备列表
                    HashMap<String, Object> params = new HashMap<>();
                    // Uses the 8 characters at indexes 2 to 9 of the token, so the token must be
                    // at least 10 characters long.
                    params.put("token", token.substring(2, 10));
                    TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.list.token", "1.0", params, JSONArray.class, tuyaCallback);
                    listener.retryCount++;
                    // Reschedules itself; tuyaCallback and finish2 stop the chain with
                    // removeMessages(3).
                    sendEmptyMessageDelayed(3, 5000);
                    return;
                default:
            }
        }
    };

    /**
     * A single instance serves both the scan and the device session started in onDeviceFound.
     */
    public ActivatorCallback listener = new ActivatorCallback();
    public class ActivatorCallback extends LockCallback {
        /**
         * Set once the admin bind (flag 207) succeeds; finish2 uses it to choose between the
         * finish screen and returning to the form.
         */
        public boolean connected = false;
        /**
         * Number of cloud polls since the Wi-Fi data was sent, reset in onStartSetup.
         */
        public int retryCount;
        public ActivatorCallback() {}

        @Override
        public void onBindComplete(int option) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // pairInfo comes from tuyaCallback; if its records include fingerprint or
                    // unlock-record features, the server list is fetched (208), otherwise the
                    // session ends.
                    if(pairInfo.records.contains(DeviceUtils.fingerFeature) || pairInfo.records.contains(DeviceUtils.unlockRecordType)){
                        NetworkManager.getInstance().sendQueryCommand(sdkCallback, 208, deviceParams);
                        return;
                    }else{
                        activator.disconnect();
                    }
                }
            });
        }
        @Override
        public void onCommandResult(int result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Result 0 moves to the server delete request 209; any other code is shown as
                    // an error and the session ends.
                    if (result == 0) {
                        NetworkManager.getInstance().sendDeleteCommand(sdkCallback, 209, deviceParams);
                        return;
                    }
                    ActivatorCallback.this.showErrorMessage(result);
                    activator.disconnect();
                }
            });
        }
        @Override
        public void onConnectResult(int result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result == 0) {
                        // Result 0 binds this user as admin (207), using the address and timezone
                        // stored in onDeviceFound.
                        NetworkManager.getInstance().bindAdmin(sdkCallback, 207, deviceParams.get("eq_id").toString(), deviceParams.get("eq_address").toString(), deviceParams.get("eq_timezone").toString());
                        return;
                    }
                    ActivatorCallback.this.showErrorMessage(result);
                    activator.disconnect();
                }
            });
        }
        @Override
        public void onConnectFailed(int result, String address) {
            runOnUiThread(new Runnable() {
                public void run() {
                    pageHelper.hideLoading();
                    showToast(R.string.connectOnFail);
                    // A failed connection returns to the Wi-Fi form so the user can submit again.
                    showStep(1);
                }
            });
        }
        @Override
        public void onDeviceFound(String deviceName, String mac) {
            // Only a device whose MAC equals eq_id counts, and only while a scan is active; a
            // missing eq_id makes every comparison fail.
            if (!scanning || ActivityUtils.isBlank(mac) || !mac.equals(deviceParams.get("eq_id"))) return;
            setScanning(false);
            // The advertised device name is stored as eq_address and used to open the session
            // below.
            deviceParams.put("eq_address", deviceName);
            deviceParams.put("eq_timezone", TimeZone.getDefault().getID());
            pageHelper.showLoading("");
            // Starts the session with this device; its outcome arrives through the callbacks of
            // listener.
            activator.setCallback(deviceName, listener);
        }
        @Override
        public void onStartSetup(int result, boolean ready) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Ready means the lock accepts Wi-Fi setup: switch to the binding view, start
                    // the animations and progress, send the Wi-Fi data and begin polling.
                    if (ready) {
                        stepTwoView.setVisibility(View.GONE);
                        bindView.setVisibility(View.VISIBLE);
                        // Mode 1 is RELATIVE_TO_SELF, so both pivots are the image centre; mode 1
                        // below is RESTART and a count of -1 repeats forever.
                        rotateAnimation = new RotateAnimation(0.0f, 359.0f, 1, 0.5f, 1, 0.5f);
                        rotateAnimation.setDuration(1000);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setRepeatMode(1);
                        rotateAnimation.setRepeatCount(-1);
                        initDeviceImage.setImageResource(R.drawable.jiazai);
                        initDeviceImage.startAnimation(rotateAnimation);
                        foundDeviceImage.setImageResource(R.drawable.jiazai);
                        foundDeviceImage.startAnimation(rotateAnimation);
                        binding = true;
                        reBindView.setVisibility(View.GONE);
                        pageHelper.showLoading("");
                        // Progress starts again at 0, and message 1 begins the 200 ms ticks.
                        progressValue = 0.0f;
                        circleProgress.setValue(progressValue, 0);
                        handler.sendEmptyMessage(1);
                        JSONObject wifiData = new JSONObject();
                        // Short keys: s is the SSID, p the password, t the activator token.
                        wifiData.put("s", ssid);
                        wifiData.put("p", wifiPassword);
                        wifiData.put("t", token);
                        wifiData.toJSONString();
                        LockCommander lockDevice = LockControlHandler.manager;
                        String payload = wifiData.toJSONString();
                        LockResponseHandler client = lockDevice.client;
                        // Command 50 carries the Wi-Fi configuration.
                        ChunkedPayload command = StringHelper.createAdapterWrapper(client, client, 50);
                        // the Wi-Fi data is sent zero-prefixed and null-terminated
                        ChunkedPayload.setEncodedPayload(command, AppUtil.bytesToHex(("00000" + payload + "\0").getBytes()));
                        client.gattManager.enqueue(command);
                        // Polling restarts from zero, with the first cloud query 5 s after the
                        // data is queued.
                        retryCount = 0;
                        handler.sendEmptyMessageDelayed(3, 5000);
                        return;
                    }
                    // The lock is not in setup mode, so the user is told and the session ends.
                    showToast(R.string.btlDeviceNotInSetting);
                    activator.disconnect();
                }
            });
        }
        @Override
        public void onPairResult(int result, boolean success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        // Delayed 3 s before command 49 is sent through message 2.
                        handler.sendEmptyMessageDelayed(2, 3000);
                        return;
                    }
                    showToast(R.string.btlDeviceNotInSetting);
                    activator.disconnect();
                }
            });
        }
        @Override
        public void onPairConfirm(int result, boolean success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        LockResponseHandler client = LockControlHandler.manager.client;
                        // A confirmed pair is followed by command 48 with an empty payload.
                        ChunkedPayload command = new ChunkedPayload(client, 48);
                        ChunkedPayload.setEncodedPayload(command, "");
                        client.gattManager.enqueue(command);
                        return;
                    }
                    showToast(R.string.btlDeviceNotInSetting);
                    activator.disconnect();
                }
            });
        }
        @Override
        public void onReadResult(String stringType, String stringData) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Both this and onCommandSent end the flow through finish2, which picks the
                    // next screen from connected and pairInfo.
                    pageHelper.hideLoading();
                    finish2();
                }
            });
        }
        @Override
        public void onCommandSent(String address, String command) {
            runOnUiThread(new Runnable() {
                public void run() {
                    pageHelper.hideLoading();
                    finish2();
                }
            });
        }
        @Override
        public void onWriteResult(String commandType, String value) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // After a write, the lock's cards are queried.
                    activator.queryCards();
                }
            });
        }
    };

    /**
     * Shared lock handler used for scanning, the device session, lock commands and disconnecting.
     */
    public LockControlHandler activator = LockControlHandler.getInstance();

    /**
     * Current progress value, from 0 to the circle's maximum of 100.
     */
    public float progressValue = 0.0f;

    public SdkCallback sdkCallback = new SdkCallback();
    /**
     * Handles server replies by flag: 206 registers the lock, 207 binds the admin, 208 returns
     * fingerprints or cards, and 209 is the delete request.
     */
    public class SdkCallback extends ApiResultHandler {
        @Override
        public void onResult(int flag, Object data) {
            Activity_AddDevice_BTL_WIFI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (flag) {
                        case 206:
                            // The server's reply to the lock registration is stored as eq_c_id
                            // before the lock time is synced.
                            deviceParams.put("eq_c_id", data);
                            activator.syncLockTime(deviceParams);
                            return;
                        case 207:
                            listener.connected = true;
                            deviceParams.put("eq_type", "admin");
                            // pairInfo.flags picks the follow-up: 1 saves fingerprints, clears
                            // password records and opens the lock; 2 ends the session; any other
                            // value waits for further callbacks.
                            if(pairInfo.flags == 1){
                                DeviceUtils.saveFingerprints(deviceParams, null);
                                DeviceUtils.clearPasswordRecords(deviceParams);
                                activator.openLock(deviceParams);
                            } else if (pairInfo.flags == 2) {
                                activator.disconnect();
                            } else {
                                return;
                            }
                            return;
                        case 208:
                            // The server data is expected to be a list, which is pushed to the
                            // lock.
                            activator.setFingerprintsOrCards(deviceParams, (ArrayList) data);
                            return;
                        case 209:
                            // Delete done: the session ends here.
                            activator.disconnect();
                            return;
                        default:
                            return;
                    }
                }
            });
        }

        @Override
        public void handleError(int flag, String data) {
            // The base handler runs first, then the session is dropped for any of the four flags.
            super.handleError(flag, data);
            Activity_AddDevice_BTL_WIFI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (flag) {
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                            activator.disconnect();
                            break;
                    }
                }
            });
        }

        @Override
        public void showNetworkError(int flag) {
            // A network failure on any step from 206 to 209 also drops the session.
            super.showNetworkError(flag);
            Activity_AddDevice_BTL_WIFI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (flag) {
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                            activator.disconnect();
                            break;
                    }
                }
            });
        }
    }

    //tuya网络请求--回调--查询同步设备列表鲁
    public LockConfig pairInfo;
    /**
     * Only the first entry of the list is checked; an empty list or an entry without an id leaves
     * polling to continue.
     */
    public ITuyaDataCallback tuyaCallback = new ITuyaDataCallback() {
        @Override
        public void onSuccess(Object obj) {
            JSONArray result = (JSONArray) obj;
            if (result.size() > 0) {
                JSONObject deviceObj = result.getJSONObject(0);
                String eq_tuya_device_id = "";
                String eq_tuya_pid = "";
                if (deviceObj.get("id") != null) eq_tuya_device_id = deviceObj.getString("id");
                if (deviceObj.get("productId") != null) eq_tuya_pid = deviceObj.getString("productId");
                if (eq_tuya_device_id.length() > 0) {
                    // The device is in the cloud, so polling stops before the lock registration
                    // begins.
                    handler.removeMessages(3);
                    // -1 is RESULT_OK, so the caller sees success even if later steps fail.
                    setResult(-1);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    foundDeviceImage.clearAnimation();
                    foundDeviceImage.setImageResource(R.drawable.jiazwancheng);
                    initDeviceImage.clearAnimation();
                    initDeviceImage.setImageResource(R.drawable.jiazwancheng);
                    binding = false;
                    resetProgress();
                    deviceParams.put("eq_tuya_device_id", eq_tuya_device_id);
                    deviceParams.put("eq_tuya_pid", eq_tuya_pid);
                    // Device details are derived from the Tuya id and product id; an empty codes
                    // array means no further lock setup, so the session ends and finish2 closes
                    // the screen.
                    pairInfo = DeviceUtils.findDeviceType(deviceParams);
                    if(pairInfo.codes.length == 0){
                        activator.disconnect();
                        return;
                    }
                    pageHelper.showLoading(getAppString(R.string.initDevice) + ". . .");
                    NetworkManager.getInstance();
                    // the add-device request runs on its own thread
                    new Thread(NetworkManager.requestFactory.createSetLockRequest(sdkCallback, 206, deviceParams.get("eq_id").toString(), deviceParams.get("eq_address").toString(), deviceParams.get("eq_timezone").toString(), deviceParams.get("eq_tuya_device_id"), deviceParams.get("eq_tuya_pid"))).start();
                    return;
                }
                return;
            }
            return;
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
        }
    };

    /**
     * Starts or stops the scan and keeps the scanning flag, the 10 s timeout and the spinner in
     * step.
     */
    public final void setScanning(boolean state) {
        if (state) {
            // drop commands still waiting from an earlier connection
            GattManager queue = LockControlHandler.manager.client.gattManager;
            synchronized (queue.queue) {
                queue.queue.clear();
            }
            // Becomes false if the scan could not start, so no timeout is armed and the spinner
            // stays hidden.
            state = activator.startScan(this, listener);
        }
        scanning = state;
        // Clearing a pending timeout first means each new start gets a full 10 s window.
        handler.removeMessages(NONE);
        if (state) {
            handler.sendEmptyMessageDelayed(NONE, 10000);
        }
        progressBar.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (step == 1) {
            try {
                String wname = WiFiUtil.getCurrentSSID(context);
                // A null SSID leaves the fields as they are; any exception from the Wi-Fi lookup
                // is only printed.
                if (wname != null) {
                    wifiNameEdit.setText(ActivityUtils.isBlank(presetSsid) ? wname : presetSsid);
                    if (!ActivityUtils.isBlank(presetPassword)) {
                        wifiPasswordEdit.setText(presetPassword);
                    }
                }
            } catch (Exception _e) {
                _e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        // While binding, the confirm dialog is shown; confirming clears binding and calls finish
        // again, which then closes the screen.
        if (binding) {
            if (loadingDialog == null) {
                loadingDialog = new ConfirmDialog(context, new DialogCallback() {
                    @Override
                    public void onConfirm(Integer flag, Object data) {
                        binding = false;
                        finish();
                    }

                    @Override
                    public void onCancel(Integer flag) {
                    }
                });
            }
            loadingDialog.showWithTitleId(R.string.cancelBind, null);
            return;
        }
        // Stops the progress ticks and any scan before closing.
        resetProgress();
        setScanning(false);
        super.finish();
    }

    @Override
    public void finish2() {
        // Drops a pending pairing command and any cloud poll so neither runs after this point.
        handler.removeMessages(2);
        handler.removeMessages(3);
        if (binding) {
            resetProgress();
            setScanning(false);
        }
        // After a successful admin bind, opens the finish screen and returns the device id as
        // RESULT_OK.
        if (listener.connected) {
            Intent intent = new Intent();
            intent.putExtra("eq_id", deviceParams.get("eq_id").toString());
            startActivity(intent, Activity_Add_Finish.class);
            intent.putExtra("device", deviceParams.get("eq_id").toString());
            setResult(-1, intent);
        } else {
            // A device with no codes closes the screen; otherwise, including when pairInfo is
            // still null, the form is shown again for another attempt.
            if(pairInfo != null && pairInfo.codes.length == 0){
                super.finish2();
            }else{
                showStep(1);
            }
            return;
        }
        super.finish2();
    }

    @Override
    public void onDestroy() {
        // Removes every pending message so no tick, poll or timeout runs after destroy.
        handler.removeCallbacksAndMessages(null);
        activator.disconnect();
        super.onDestroy();
    }

    /**
     * Stops the ticks and fills the circle to the maximum with a 500 ms animation.
     */
    public void resetProgress() {
        handler.removeMessages(1);
        progressValue = circleProgress.getMaxValue();
        progressText.setText((int) progressValue + "");
        circleProgress.setValue(progressValue, 500);
    }

    /**
     * Step 1 shows the Wi-Fi form; step 2 hides both the form and the binding view and starts
     * scanning, and onStartSetup later shows the binding view.
     */
    public void showStep(int step) {
        this.step = step;
        if (step == 1) {
            stepTwoView.setVisibility(View.VISIBLE);
            bindView.setVisibility(View.GONE);
        } else if (step == 2) {
            stepTwoView.setVisibility(View.GONE);
            bindView.setVisibility(View.GONE);
            setScanning(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {
                // 0 is PERMISSION_GRANTED; one denial aborts, while an empty result array falls
                // through and starts the scan.
                if (grantResults[i] != 0) return;
            }
            setScanning(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK; only that result for request 9998 restarts the scan.
        if (requestCode == 9998 && -1 == resultCode) {
            setScanning(true);
        }
    }
}
