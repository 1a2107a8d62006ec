/*
 * Drives the Bluetooth door-lock screen for one device, whose data map is looked up by the
 * intent's "eq_id". Taps on unlock, lock or normal-open set unlockMode and call
 * toggleConnection(true), which starts a scan and a timeout message on the handler. BleCallback
 * then runs a chain of lock callbacks: connect, optional time sync and battery query for admins,
 * open or timed key, unlock result, record upload. Each step writes into sendState and is pushed
 * to DeviceOpenDialog. Gateway mute mode (unlockMode 2) uses NetBoxCallback instead and falls back
 * to sendTuyaUnlock when the gateway can't be reached.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lock.util.StringHelper;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.ble.gatt.LockCommander;
import app.ble.model.ResponseRecord;
import app.data.local.prefs.LockStatePrefs;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.account.UnlockRecordPoller;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.device.model.UsageRecord;
import app.model.lock.LockConfig;
import app.dialog.DeviceOpenDialog;
import app.dialog.DialogCallback;
import app.model.data.ReminderRecord;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import com.alibaba.fastjson.JSON;
import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.next.device.Activity_WarningRecord;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox_Controller;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 门锁使用界面（蓝牙）
 *
 *
 */
public class BT_Activity_Device_Common extends MyBaseActivity
{
    //一些目标界面
    private static final int REQUEST_PERMISSIONS = 9999;
    /**
     * onActivityResult checks for this request code and restarts the scan when the result is
     * RESULT_OK.
     */
    private static final int REQUEST_OPEN_BLUETOOTH = 9998;
    //标题栏
    public TextView titleText;
    //布局控件
    public View coverView;
    /**
     * Shown only when onResume finds a gateway DeviceBean for the device's "eq_network" value.
     */
    public TextView textConnectNetBox;
    public ImageView normalOpenCheckBox;
    public ImageView gunBoxMuteCheckBox;
    public LinearLayout adminBoxLayout;
    /**
     * Its Integer tag holds the seconds left in the post-unlock countdown. initView sets it to 0,
     * the click handlers ignore taps while it is above 0, and finish() returns it to the caller.
     */
    public View unlockButton;
    public View openView, openCloseView, unlockUpView, unlockDownView;
    public TextView unlockTipText, leftTimeText;
    public View menu1Button, menu2Button, menu3Button, menu4Button, menu5Button, menu6Button, menu7Button,
    menu8Button, menu9Button;
    //锁信息
    public TextView lastDateText, lastBatteryText;
    //消息处理
    public static final int NONE = 0;
    /**
     * Message "what" codes for the handler: CONNECT_TIMEOUT ends a scan that found nothing, and
     * COUNT_DOWN is one tick of the post-unlock countdown.
     */
    private static final int CONNECT_TIMEOUT = -1, COUNT_DOWN = 1;
    /**
     * Runs on the main thread, so the countdown and the timeout both touch views directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case COUNT_DOWN:
                    // Each tick takes one off the tag. onUnlockResult sets 6 and sends the first
                    // tick at once, so the tag reads 5 immediately and then 4, 3, 2, 1, 0 at 1.1 s
                    // intervals. The tick at about 6.6 s takes it to -1, and that branch resets
                    // the tag and clears the text.
                    unlockButton.setTag((int) unlockButton.getTag() - 1);
                    final int leftTime = (int) unlockButton.getTag();
                    if(leftTime >= 0){
                        leftTimeText.setText("" + leftTime);
                        // With the example above, the open dialog closes at 3 seconds left, about
                        // 2.2 s after the unlock succeeded.
                        if(leftTime == 3)
                            dialog.dismiss();
                        // A tick is re-posted for every value down to and including 0, which is
                        // why one extra tick is needed to reach the reset branch.
                        handler.sendEmptyMessageDelayed(COUNT_DOWN, 1100);
                    }else{
                        unlockButton.setTag(0);
                        leftTimeText.setText("");
                        handler.removeMessages(COUNT_DOWN);
                    }
                    break;
                // The scan found no matching lock within 5 s (Bluetooth) or 3 s (gateway). The
                // scan is stopped and the link dropped before the fallback or the error message
                // runs.
                case CONNECT_TIMEOUT:
                    toggleConnection(false);
                    lockControl.disconnect();
                    if(unlockMode == 2)
                        sendTuyaUnlock();
                    else
                        showMessage(R.string.deviceNotFind);
                    break;
            }
        }
    };
    //按钮事件
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            int id = v.getId();
            // busy is true from the moment BleCallback takes a lock until a final result or a
            // failure. During that span every tap, including back, is ignored, so the exchange
            // can't be cut off halfway.
            if (bleCallback.busy) {return;}

            if(id == R.id.btnBack){
                finish();
            } else if (id == R.id.btnRight){
                // Each navigation branch stops the scan and drops the lock link before leaving.
                // Request code 8888 is matched in onActivityResult so a device deleted in settings
                // also closes this screen.
                toggleConnection(false);
                lockControl.disconnect();
                startActivityForResult2(new Intent().putExtra("eq_id",
                                deviceData.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class,
                        8888);
            } else if(id == R.id.textConnectNetBox){
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_Device_NetBox_Controller.class);
            } else if(id == R.id.checkBoxNormalOpen){
                // No new command is allowed until the countdown tag is back to 0.
                if ((int) unlockButton.getTag() > 0) {return;}
                // A second tap during a running scan or a connect attempt is dropped. This keeps
                // toggleConnection from restarting the scan and its timeout.
                if(bleCallback.connecting || handler.hasMessages(CONNECT_TIMEOUT)){return;}
                // Normal-open is still mode 0. Only normalOpenFlag differs, and openLockWithMode
                // receives it later in the chain.
                unlockMode = 0;
                normalOpenFlag = true;
                toggleConnection(true);
            } else if(id == R.id.checkBoxGunBoxMute){
                if ((int) unlockButton.getTag() > 0) {return;}
                // For the gateway path, netBoxCallback.connected is the "scan running" flag set by
                // toggleConnection, so it serves the same guard role as bleCallback.connecting.
                if(netBoxCallback.connected || handler.hasMessages(CONNECT_TIMEOUT)){return;}
                unlockMode = 2;
                toggleConnection(true);
            } else if(id == R.id.btnUnlock || id == R.id.imgUnlockUp){
                if ((int) unlockButton.getTag() > 0) {return;}
                if(bleCallback.connecting || handler.hasMessages(CONNECT_TIMEOUT)){return;}
                unlockMode = 0;
                normalOpenFlag = false;
                toggleConnection(true);
            }else if(id == R.id.imgUnlockDown){
                if ((int) unlockButton.getTag() > 0) {return;}
                if(bleCallback.connecting || handler.hasMessages(CONNECT_TIMEOUT)){return;}
                // Mode 1 makes the chain call addTimedKey instead of openLockWithMode.
                // onUnlockResult then saves the lock state as false and plays no sound.
                unlockMode = 1;
                normalOpenFlag = false;
                toggleConnection(true);
            }else if(id == R.id.btnMenu1){//发送开锁钥匙
                // As with the other menu entries below, the scan is stopped and the link dropped
                // before the child screen is started with this screen's intent.
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_SendKey.class);
            }else if(id == R.id.btnMenu2){//发送密码
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_SendPassword.class);
            }else if(id == R.id.btnMenu3){//用户和钥匙记录
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_UserKey.class);
            }else if(id == R.id.btnMenu4){//临时密码记录
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_DynPasswordRecord.class);
            }else if(id == R.id.btnMenu5){//开关锁记录
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_UnlockRecord.class);
            }else if(id == R.id.btnMenu7){//指纹解锁
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), BT_Activity_Device_Finger.class);
            }else if(id == R.id.btnMenu8){//IC卡解锁
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), BT_Activity_Device_Card.class);
            }else if(id == R.id.btnMenu9){//报警记录
                toggleConnection(false);
                lockControl.disconnect();
                startActivity(getIntent(), Activity_WarningRecord.class);
            }
        }
    };
    //常规属性
    public LockConfig deviceProfile;
    /**
     * Looked up in onCreate from SessionManager.deviceInfoMap. Every step reads keys from it, such
     * as "eq_id", "eq_name", "eq_c_id", "eq_address" and "eq_timezone".
     */
    public Map<String, Object>deviceData;//传入的设备参数
    /**
     * Replaced by the value syncLockKeyTime returns during an admin connection, and shown as the
     * step-two text once the time sync succeeds.
     */
    public Date openTime = new Date();//锁的开锁时间
    /**
     * Holds the display text returned by DeviceUtils.recordBattery during the admin details step.
     */
    public String valueText = "";
    /**
     * Reloaded by refreshStatusInfo after each finished exchange, so the last-open date and
     * battery lines stay current.
     */
    public ReminderRecord statusInfo;
    /**
     * Set in onResume from either the gateway id or the cloud device id, whichever the device data
     * carries.
     */
    public DeviceBean deviceBean;
    // 0: 蓝牙开锁, 1: 蓝牙关锁, 2: 网关静音
    public int unlockMode = 0;
    public boolean normalOpenFlag = false;
    /**
     * A new instance is made in BleCallback.onDeviceFound for each connection. Step fields are set
     * to 1 when done and to 0 when skipped or reset.
     */
    public DeviceOpenDialog.DeviceOpenState sendState;
    public DeviceOpenDialog dialog;
    /**
     * A process-wide singleton shared with the other device screens, which is why this screen
     * disconnects it before handing control to them.
     */
    public LockControlHandler lockControl = LockControlHandler.getInstance();
    public BleCallback bleCallback = new BleCallback();
    public NetBoxCallback netBoxCallback = new NetBoxCallback();

    /**
     * Static so the anonymous Runnables in the callbacks can push the current sendState into the
     * dialog through the activity reference.
     */
    public static void applyDialogState(BT_Activity_Device_Common activity){
        activity.dialog.applyState(activity.sendState);
    }

    /* 自定义方法 */
    public void sendTuyaUnlock(){
        // The loading indicator is shown first. Every path that posts no cloud command hides it
        // again at the end of the method, after showing why nothing was sent.
        pageHelper.showLoading("");
        if (deviceData.get("eq_tuya_device_id") != null) {
            DeviceBean deviceBean = SessionManager.getDeviceBean2(deviceData.get("eq_tuya_device_id").toString());
            if (deviceBean != null) {
                ITuyaDevice mDevice = TuyaHomeSdk.newDeviceInstance(deviceBean.getDevId());
                JSON.toJSONString(deviceBean);
                String pid = deviceBean.getDevId();
                String uuid = deviceBean.getUuid();
                String product = deviceBean.getProductId();
                boolean state = deviceBean.getIsOnline();//是否在线
                // The command is published only when the cloud reports the device online.
                // Otherwise the user sees the offline message.
                if (state) {
                    mDevice.publishDps("{\"105\":false}", new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {
                            showMessage(R.string.fail);
                            pageHelper.hideLoading();
                        }

                        @Override
                        public void onSuccess() {
                            showMessage(R.string.success);
                            pageHelper.hideLoading();
                        }
                    });
                    // Returning here leaves the loading indicator up. The IResultCallback hides it
                    // when the cloud answers with success or error.
                    return;
                } else {
                    showMessage(R.string.deviceOffline);
                }
            } else {
                showMessage(R.string.deviceHasReseted);
            }
        } else {
            showMessage(R.string.deviceHasReseted);
        }
        pageHelper.hideLoading();
    }

    /**
     * Called whenever a connection ends. tickState becomes 1 only when the unlock step (step
     * three) succeeded.
     */
    public void  resetSendState(){
        sendState.tickState = sendState.stepThreeResult == 1 ? 1 : 0;
        // Any step field still at -1 is normalised to 0 before the dialog is redrawn.
        if(sendState.stepZeroResult == -1)
            sendState.stepZeroResult = 0;
        if(sendState.stepOneResult == -1)
            sendState.stepOneResult = 0;
        if(sendState.stepTwoResult == -1)
            sendState.stepTwoResult = 0;
        if(sendState.stepTwoOneResult == -1)
            sendState.stepTwoOneResult = 0;
        if(sendState.stepThreeResult == -1)
            sendState.stepThreeResult = 0;
        // The confirm button was disabled in onDeviceFound for the length of the exchange, so it
        // is enabled again here.
        dialog.setConfirmEnabled(true);
        dialog.applyState(sendState);
        // Refreshes the last-open and battery lines from stored data after the exchange ends.
        refreshStatusInfo();
    }

    /**
     * Both branches share one CONNECT_TIMEOUT message, so the timeout is cleared first and, when
     * enabled, armed again. Passing false stops any scan, because the && skips startScan and the
     * flag becomes false.
     */
    public final void toggleConnection(boolean enabled){
        if(unlockMode == 2){
            // The flag ends up true only when enabled is true and startScan reports that scanning
            // began.
            netBoxCallback.connected = enabled && lockControl.startScan(this, netBoxCallback);
            handler.removeMessages(CONNECT_TIMEOUT);
            if(netBoxCallback.connected){
                handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 3000);
                pageHelper.showLoading("");
                // When the profile has the address feature and an address is stored, the callback
                // is given that address at once. This skips waiting for a scan hit. The flag was
                // set just above, so the guard in onDeviceFound lets it through.
                if(deviceProfile.records.contains(DeviceUtils.addressFeature) &&
                        deviceData.get("eq_address") != null)
                    netBoxCallback.onDeviceFound(
                            deviceData.get("eq_address").toString(),
                            deviceData.get("eq_id").toString()
                    );
            }else{
                pageHelper.hideLoading();
            }
        }else{
            // Same pattern as the gateway branch, with a 5 s timeout and the spinning cover view
            // in place of the loading dialog.
            bleCallback.connecting = enabled && lockControl.startScan(this, bleCallback);
            handler.removeMessages(CONNECT_TIMEOUT);
            if(bleCallback.connecting){
                handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 5000);
                coverView.setVisibility(View.VISIBLE);
                // The rotation animation is loaded once and reused for later scans.
                if(progressAnimation == null){
                    progressAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar);
                    LinearInterpolator interpolator = new LinearInterpolator();
                    progressAnimation.setInterpolator(interpolator);
                }
                coverView.startAnimation(progressAnimation);
                if(deviceProfile.records.contains(DeviceUtils.addressFeature) &&
                        deviceData.get("eq_address") != null)
                    bleCallback.onDeviceFound(
                            deviceData.get("eq_address").toString(),
                            deviceData.get("eq_id").toString()
                    );
            }else {
                coverView.setVisibility(View.GONE);
                coverView.clearAnimation();
            }
        }
    }

    public Animation progressAnimation;

    /**
     * Reads the stored last-unlock info for this eq_id. Non-admins never see the date or battery
     * lines. For admins, each line shows only when its value exists, with the battery text taken
     * from statusInfo.memo.
     */
    public final void refreshStatusInfo(){
        statusInfo = DeviceUtils.getUnlockInfo(deviceData.get("eq_id").toString());
        if(DeviceUtils.isAdmin(deviceData)){
            if(statusInfo.time != null){
                lastDateText.setVisibility(View.VISIBLE);
                lastDateText.setText(((getString(R.string.lastOpenDate) + ": " +
                        dateFormat.format(statusInfo.time))));
            }else{
                lastDateText.setVisibility(View.GONE);
            }
            if(!ActivityUtils.isEmpty(statusInfo.memo)){//预留剩余电量显示区域
                lastBatteryText.setVisibility(View.VISIBLE);
                lastBatteryText.setText((getString(R.string.battery) + ": " +
                        statusInfo.memo));
            }else{
                lastBatteryText.setVisibility(View.GONE);
            }
        }else{
            lastDateText.setVisibility(View.GONE);
            lastBatteryText.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish(){
        // The remaining countdown seconds and the device id go back to the calling screen together
        // with RESULT_OK.
        if(unlockButton.getTag() != null){
            setResult(RESULT_OK, new Intent()
                    .putExtra("time", (int) unlockButton.getTag())
                    .putExtra("device", deviceData.get("eq_id").toString()));
        }
        // A pending timeout means a scan is still running, so it is stopped before the screen
        // closes.
        if(handler.hasMessages(CONNECT_TIMEOUT))
            toggleConnection(false);
        super.finish();
    }

    //实现方法
    @Override
    public void initData() {
        // The dialog's confirm and cancel callbacks do nothing. The dialog is driven only through
        // applyState calls from the lock callbacks.
        dialog = new DeviceOpenDialog(context, new DialogCallback() {
            @Override
            public void onConfirm(Integer requestCode, Object data) {

            }

            @Override
            public void onCancel(Integer requestCode) {

            }
        });
        refreshStatusInfo();
        // unlockMode is still 0 here, so this takes the Bluetooth branch. It makes sure no scan or
        // cover animation is running when the screen opens.
        toggleConnection(false);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        titleText = findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(
                ImageFileUtils.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(clickListener);
    }

    /**
     * Picks exactly one admin submenu layout from the profile's feature records. The checks run in
     * order: protocol 3 with the gun-box feature comes first. Card plus finger or extra plus key
     * gives the finger_pasword_card menu, and card alone gives the "finger" menu. Card with finger
     * or extra but no key gives common_finger, and none of the four features gives the ble menu.
     * Anything else gets the common menu.
     */
    @Override
    public void initView() {
        //基本元素
        unlockTipText = findViewById(R.id.textUnlockTip);
        unlockUpView = findViewById(R.id.imgUnlockUp);
        unlockDownView = findViewById(R.id.imgUnlockDown);
        unlockButton = findViewById(R.id.btnUnlock);
        unlockButton.setTag(0);
        openView = findViewById(R.id.viewOpen);
        openCloseView = findViewById(R.id.viewOpenClose);
        coverView = findViewById(R.id.imgCover);
        textConnectNetBox = findViewById(R.id.textConnectNetBox);
        normalOpenCheckBox = findViewById(R.id.checkBoxNormalOpen);
        gunBoxMuteCheckBox = findViewById(R.id.checkBoxGunBoxMute);
        adminBoxLayout = findViewById(R.id.viewAdminBox);
        //加入一个子布局
        if(deviceProfile.protocol == 3 &&
                deviceProfile.records.contains(DeviceUtils.gunBoxFeature))
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_common_safe_box, null));
        else if(deviceProfile.records.contains(DeviceUtils.cardFeature) && (
                deviceProfile.records.contains(DeviceUtils.fingerFeature) || deviceProfile.records.contains(DeviceUtils.extraFeature))
                && deviceProfile.records.contains(DeviceUtils.keyFeature))
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_finger_pasword_card, null));
        else if(deviceProfile.records.contains(DeviceUtils.cardFeature) &&
                !deviceProfile.records.contains(DeviceUtils.keyFeature) &&
                !deviceProfile.records.contains(DeviceUtils.fingerFeature) &&
                !deviceProfile.records.contains(DeviceUtils.extraFeature))
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_finger, null));
        else if(deviceProfile.records.contains(DeviceUtils.cardFeature) &&
                !deviceProfile.records.contains(DeviceUtils.keyFeature) &&
                (deviceProfile.records.contains(DeviceUtils.fingerFeature) || deviceProfile.records.contains(DeviceUtils.extraFeature)))
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_common_finger, null));
        else if(!deviceProfile.records.contains(DeviceUtils.cardFeature) &&
                !deviceProfile.records.contains(DeviceUtils.keyFeature) &&
                !deviceProfile.records.contains(DeviceUtils.fingerFeature) &&
                !deviceProfile.records.contains(DeviceUtils.extraFeature))
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_common_ble, null));
        else
            adminBoxLayout.addView(View.inflate(context,
                    R.layout.activity_device_common_menu_common, null));
        //控制显示区域
        if(deviceProfile.records.contains(DeviceUtils.openCloseFeature)){
            // Locks with the open/close feature show the up and down controls in place of the
            // single open view and its tip.
            openCloseView.setVisibility(View.VISIBLE);
            openView.setVisibility(View.GONE);
            unlockTipText.setVisibility(View.GONE);
        }else{
            openCloseView.setVisibility(View.GONE);
            openView.setVisibility(View.VISIBLE);
            unlockTipText.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.vieNormalOpen).setVisibility(
                deviceProfile.records.contains(DeviceUtils.normalOpenFeature) ? View.VISIBLE : View.GONE);
        findViewById(R.id.vieGunBoxMute).setVisibility(
                deviceProfile.records.contains(DeviceUtils.gunBoxFeature) ? View.VISIBLE : View.GONE);
        // Non-admins never see the management menu at all.
        adminBoxLayout.setVisibility(DeviceUtils.isAdmin(deviceData) ? View.VISIBLE : View.GONE);
        // Menu buttons are looked up inside the chosen submenu, so ones that layout lacks stay
        // null. loadData null-checks them for that reason.
        menu1Button = adminBoxLayout.findViewById(R.id.btnMenu1);
        menu2Button = adminBoxLayout.findViewById(R.id.btnMenu2);
        menu3Button = adminBoxLayout.findViewById(R.id.btnMenu3);
        menu4Button = adminBoxLayout.findViewById(R.id.btnMenu4);
        menu5Button = adminBoxLayout.findViewById(R.id.btnMenu5);
        menu6Button = adminBoxLayout.findViewById(R.id.btnMenu6);
        menu7Button = adminBoxLayout.findViewById(R.id.btnMenu7);
        menu8Button = adminBoxLayout.findViewById(R.id.btnMenu8);
        menu9Button = adminBoxLayout.findViewById(R.id.btnMenu9);
        leftTimeText = adminBoxLayout.findViewById(R.id.leftTime);
        lastDateText = findViewById(R.id.textLastDate);
        lastBatteryText = findViewById(R.id.textLastBattery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is keyed by the "eq_id" passed in the intent.
        deviceData = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if(deviceData == null){
            // When the device is gone, the caller gets RESULT_OK with the "deviceNotFount" flag.
            // finish2 is used because the overridden finish() reads unlockButton, which does not
            // exist yet at this point.
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        // deviceData and deviceProfile are assigned before init(...) is called. initView, initData
        // and toggleConnection all read them and would fail on null.
        deviceProfile = DeviceUtils.findDeviceType(deviceData);
        init(this, R.layout.activity_device_lock_common);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Falls back to the device id as the title when "eq_name" is empty.
        titleText.setText((StringHelper.isMapValueEmpty(deviceData, "eq_name") ?
                deviceData.get("eq_id") :
                deviceData.get("eq_name")).toString());
        if(deviceData.get("eq_network") != null){
            deviceBean = SessionManager.getDeviceBean2(deviceData.get("eq_network").toString());
            textConnectNetBox.setVisibility(deviceBean == null ? View.GONE : View.VISIBLE);
        }else {
            if (deviceData.get("eq_tuya_pid") != null) {
                // Only devices without "eq_network" but with a "eq_tuya_pid" get a cloud
                // DeviceBean. This branch does not change the gateway link's visibility.
                deviceBean = SessionManager.getDeviceBean2(deviceData.get("eq_tuya_device_id").toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // After the user turns Bluetooth on, the scan restarts for whatever unlockMode was last
        // chosen.
        if(RESULT_OK == resultCode && requestCode == REQUEST_OPEN_BLUETOOTH)//返回蓝牙打开
            toggleConnection(true);
        else if(resultCode == RESULT_OK && requestCode == 8888 && data.getBooleanExtra("DELETE", false))
            finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_PERMISSIONS:
                boolean accessGranted = true;
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        accessGranted = false;
                        break;
                    };
                }
                if (accessGranted) {
                    toggleConnection(true);
                }
                break;
        }
    }

    @Override
    public void loadData() {
        // Listeners are attached after the views exist. Menu buttons missing from the chosen
        // submenu are skipped through the null checks.
        unlockButton.setOnClickListener(clickListener);
        textConnectNetBox.setOnClickListener(clickListener);
        unlockUpView.setOnClickListener(clickListener);
        unlockDownView.setOnClickListener(clickListener);
        normalOpenCheckBox.setOnClickListener(clickListener);
        gunBoxMuteCheckBox.setOnClickListener(clickListener);
        if(menu1Button != null) menu1Button.setOnClickListener(clickListener);
        if(menu2Button != null) menu2Button.setOnClickListener(clickListener);
        if(menu3Button != null) menu3Button.setOnClickListener(clickListener);
        if(menu4Button != null) menu4Button.setOnClickListener(clickListener);
        if(menu5Button != null) menu5Button.setOnClickListener(clickListener);
        if(menu6Button != null) menu6Button.setOnClickListener(clickListener);
        if(menu7Button != null) menu7Button.setOnClickListener(clickListener);
        if(menu8Button != null) menu8Button.setOnClickListener(clickListener);
        if(menu9Button != null) menu9Button.setOnClickListener(clickListener);
        textConnectNetBox.setOnClickListener(clickListener);
    }

    //回调属性
    public class NetBoxCallback extends LockCallback{
        public boolean connected = false;
        public boolean busy = false;

        @Override
        public void onDeviceFound(final String address, String deviceId) {
            // The check and the clear run under the activity lock, so only the first matching
            // report wins. This holds whether the report comes from the scan or from the direct
            // call in toggleConnection.
            synchronized (BT_Activity_Device_Common.this){
                if(!(connected && deviceId.equals(deviceData.get("eq_id").toString())
                        && !busy)) return;
                connected = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // connected is already false here, so this call just cancels the timeout and
                    // stops scanning before the connect begins.
                    toggleConnection(false);
                    pageHelper.showLoading("");
                    lockControl.setCallback(address, netBoxCallback);
                }
            });
        }

        @Override
        public void onConnectFailed(int errCode, String errName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    // A failed gateway connection is retried through the cloud command.
                    sendTuyaUnlock();
                }
            });
        }

        @Override
        public void onDisconnected(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lockControl.disconnect();
                    showMessage(R.string.unknownError);
                }
            });
        }

        @Override
        public void onWriteResult(String characterId, final String deviceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A write result from any other device makes the link drop without sending
                    // anything.
                    if(!StringHelper.mapValueEquals(deviceData, "eq_id", deviceId)) {
                        lockControl.disconnect();
                        return;
                    }
                    // 向网关发送指令 35，参数为控制器编号加 "00"
                    LockCommander commander = LockControlHandler.manager;
                    // The payload is the controller id with "00" appended, for example "A1"
                    // becomes "A100".
                    String controllerId = deviceData.get("eq_c_id").toString();
                    LockResponseHandler client = commander.client;
                    ChunkedPayload command = StringHelper.createAdapterWrapper(client, client, 35);
                    ChunkedPayload.setEncodedPayload(command, controllerId + "00");
                    // The command goes into the GATT manager's queue instead of being written
                    // directly, so it follows any writes already pending.
                    client.gattManager.enqueue(command);
                }
            });
        }

        @Override
        public void onReadResult(final String deviceId, String characterId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Either completion callback ends the gateway exchange the same way: busy is
                    // cleared and the loading indicator hidden.
                    busy = false;
                    pageHelper.hideLoading();
                }
            });
        }

        @Override
        public void onCommandSent(final String deviceId, String characterId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    pageHelper.hideLoading();
                }
            });
        }

        @Override
        public void onNetBoxResult(final int opCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The link is dropped before the result is shown. Only opCode 0 counts as
                    // success.
                    lockControl.disconnect();
                    showMessage(opCode == 0 ?
                            R.string.success : R.string.fail);
                }
            });
        }
    }

    /**
     * Handles the Bluetooth lock path for modes 0 and 1. records collects the unlock history read
     * after a successful open, for upload in onRecordUploaded.
     */
    public class BleCallback extends LockCallback{
        public boolean connecting = false;
        public boolean busy = false;
        /**
         * Parses the record timestamps the lock sends, which carry two-digit fields for year,
         * month, day, hour and minute.
         */
        public final SimpleDateFormat recordFormat = new SimpleDateFormat("yyMMddHHmm");
        public List<UsageRecord>records = new ArrayList<>();

        @Override
        public void onDeviceFound(final String address, String deviceId) {
            // Same one-winner guard as the gateway callback, keyed on the connecting flag and this
            // device's eq_id.
            synchronized (BT_Activity_Device_Common.this){
                if(!(connecting && deviceId.equals(deviceData.get("eq_id").toString())
                        && !busy)) return;
                connecting = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleConnection(false);
                    // A fresh state per connection, with step zero (device found) already marked
                    // done.
                    sendState = new DeviceOpenDialog.DeviceOpenState();
                    sendState.stepZeroResult = 1;

                    busy = true;
                    dialog.setConfirmEnabled(false);
                    // Admins get dialog stage 1, which includes the time and battery steps. Other
                    // users get stage 0.
                    if(DeviceUtils.isAdmin(deviceData))
                        dialog.currentStage = 1;
                    else
                        dialog.currentStage = 0;
                    dialog.setStepZeroText(deviceData.get("eq_name") != null
                            ? deviceData.get("eq_name").toString() : deviceData.get("eq_id").toString());
                    applyDialogState(BT_Activity_Device_Common.this);
                    // Connects to the found address. From here on the lock drives the flow through
                    // the callbacks below.
                    lockControl.setCallback(address, bleCallback);
                }
            });
        }

        @Override
        public void onConnectFailed(int errCode, String errName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    // Every failure or end path clears busy and calls resetSendState, so the click
                    // guard opens again and the dialog is redrawn.
                    resetSendState();
                    showMessage(R.string.connectOnFail);
                }
            });
        }

        @Override
        public void onDisconnected(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    resetSendState();
                    lockControl.disconnect();
                    showMessage(R.string.unknownError);
                }
            });
        }

        @Override
        public void onWriteResult(String characterId, final String deviceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!StringHelper.mapValueEquals(deviceData, "eq_id", deviceId)) {
                        lockControl.disconnect();
                        return;
                    }
                    // Step one (connected and writable) is done. The next action depends on the
                    // role and the mode.
                    sendState.stepOneResult = 1;
                    applyDialogState(BT_Activity_Device_Common.this);
                    // Admins sync the lock's time first, and onSendTimeResult continues the chain.
                    // Other users go straight to opening (mode 0) or adding a timed key (mode 1).
                    if(DeviceUtils.isAdmin(deviceData))
                        openTime = lockControl.syncLockKeyTime(deviceData);
                    else if(unlockMode == 0)
                        lockControl.openLockWithMode(deviceData, normalOpenFlag);
                    else
                        lockControl.addTimedKey(deviceData);
                }
            });
        }

        @Override
        public void onReadResult(final String deviceId, String characterId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finished read or a sent command is treated as the end of the exchange.
                    busy = false;
                    resetSendState();
                }
            });
        }

        @Override
        public void onCommandSent(final String deviceId, String characterId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    resetSendState();
                }
            });
        }

        @Override
        public void onSendTimeResult(final int opCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Time sync succeeded: show the time and continue with the lock details query.
                    if(opCode == 0 &&
                            DeviceUtils.isAdmin(deviceData)){
                        dialog.setStepTwoText(dateFormat.format(openTime));
                        sendState.stepTwoResult = 1;
                        applyDialogState(BT_Activity_Device_Common.this);
                        lockControl.queryFingerprints(deviceData.get("eq_c_id").toString());
                    }else if(opCode == -2){
                        sendState.stepTwoResult = 0;
                        applyDialogState(BT_Activity_Device_Common.this);
                        lockControl.queryFingerprints(deviceData.get("eq_c_id").toString());
                    }else {
                        lockControl.disconnect();
                        showErrorMessage(opCode);
                    }
                }
            });
        }

        @Override
        public void onQueryLockDetails(final int opCode, String lockName, final Float battery, String bleVersion, Integer state){
            // super runs on the callback thread before the UI work is posted.
            super.onQueryLockDetails(opCode, lockName, battery, bleVersion, state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(opCode == 0 &&
                            DeviceUtils.isAdmin(deviceData)){
                        // Stores the reported battery for this device and gets back the text shown
                        // as step 2.1.
                        valueText = DeviceUtils.recordBattery(deviceData, battery);
                        dialog.setStepTwoOneText(valueText);
                        sendState.stepTwoOneResult = 1;
                        applyDialogState(BT_Activity_Device_Common.this);
                        // In both accepted cases the chain ends with the mode's action: opening,
                        // with the normal-open flag, or adding a timed key.
                        if(unlockMode == 0)
                            lockControl.openLockWithMode(deviceData, normalOpenFlag);
                        else
                            lockControl.addTimedKey(deviceData);
                    }else if(opCode == -2){
                        sendState.stepTwoOneResult = 0;
                        applyDialogState(BT_Activity_Device_Common.this);
                        if(unlockMode == 0)
                            lockControl.openLockWithMode(deviceData, normalOpenFlag);
                        else
                            lockControl.addTimedKey(deviceData);
                    }else {
                        lockControl.disconnect();
                        showErrorMessage(opCode);
                    }
                }
            });
        }

        @Override
        public void onQueryUnlockRecord(final int opCode, final List<ResponseRecord> remarks){
            super.onQueryUnlockRecord(opCode, remarks);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Codes 0 and 1 both mean records were returned. Each batch is converted
                        // and appended, then queryRecords asks the lock for more, so records
                        // builds up across batches.
                        if(opCode == 0 ||
                                opCode == 1){
                            if(remarks != null){
                                UsageRecord record;
                                for(ResponseRecord remark : remarks){
                                    record = new UsageRecord();
                                    record.total = null;
                                    record.amount = null;
                                    record.count = 2;
                                    record.status = remark.level;
                                    record.label = remark.name;
                                    // The remark's address field holds the time text. It is parsed
                                    // in the lock's "eq_timezone" and converted to the phone's
                                    // default zone before being stored as epoch milliseconds.
                                    record.timestamp = ActivityUtils.convertTimeZone(
                                            recordFormat.parse(remark.address),
                                            deviceData.get("eq_timezone").toString(),
                                            TimeZone.getDefault().getID())
                                            .getTime();
                                    records.add(record);
                                }
                                lockControl.queryRecords(deviceData.get("eq_c_id").toString());
                            }
                        }else{
                            lockControl.disconnect();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // A parse or conversion failure throws away everything collected so far
                        // and drops the link, so nothing partial is uploaded.
                        records.clear();
                        lockControl.disconnect();
                    }
                }
            });
        }

        @Override
        public void onUnlockResult(final int opCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(opCode == 0){
                        // Step three (unlock) succeeded. records is emptied so this session's
                        // history starts fresh before the lock state query.
                        sendState.stepThreeResult = 1;
                        applyDialogState(BT_Activity_Device_Common.this);
                        records.clear();
                        lockControl.queryLockState(deviceData.get("eq_c_id").toString());
                        // The connect sound plays only for open (mode 0) and only if the user
                        // enabled sound. Vibration depends only on its own setting.
                        if(unlockMode == 0 &&
                                SessionManager.getCurrentUser().soundEnabled){
                            DeviceUtils.playConnectSound(context);
                        }
                        if(SessionManager.getCurrentUser().vibrateEnabled){
                            DeviceUtils.vibrate2(context);
                        }
                        // Starts the roughly six-second countdown that blocks new commands. See
                        // the handler for the tick sequence.
                        unlockButton.setTag(6);
                        handler.sendEmptyMessage(COUNT_DOWN);

                        // The lock is saved as open for every mode except 1, so lock commands
                        // store false.
                        LockStatePrefs.saveLockState(
                                deviceData.get("eq_id").toString(),
                                unlockMode != 1);
                        UnlockRecordPoller.instance.scheduleNextPoll();
                    }else{
                        lockControl.disconnect();
                        showErrorMessage(opCode);
                    }
                }
            });
        }

        @Override
        public void onRecordUploaded(final int opCode){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The link is dropped first. The collected records are sent to the server as
                    // JSON only when this final step succeeded and at least one record was
                    // gathered.
                    lockControl.disconnect();
                    if(opCode == 0 &&
                            !records.isEmpty())
                        NetworkManager.getInstance().sendRequest(new ApiResultHandler(),
                                212,
                                deviceData.get("eq_id").toString(),
                                NetworkManager.getInstance().toJson(records));
                }
            });
        }
    }
}
