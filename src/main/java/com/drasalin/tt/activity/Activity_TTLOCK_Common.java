/*
 * Runs a lock's control screen: the unlock button starts a Bluetooth scan session, and a scanned
 * device whose name (and MAC, when the lock has one) matches the selected lock triggers an unlock
 * command. setLoading(true) shows a spinning cover, clears the seen-address set and installs a
 * device callback on the shared CallbackManager. The handler's -1 message tears that session down,
 * and its 0 message decodes the stored lock data and then sends or queues the command. Menu
 * buttons and finish post -1 first, so a running session ends before navigation. initView must run
 * before initData and loadData, which use the views it finds.
 */
package com.drasalin.tt.activity;

import app.util.ActivityUtils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import app.lock.codec.AppUtil;
import app.lock.ble.BleGlobalState;
import app.lock.ble.BleScanner;
import app.lock.ble.CallbackManager;
import app.lock.ble.LockCommandHandler;
import app.lock.callback.DeviceCallback;
import app.lock.callback.TripleIntCallback;
import lock.model.LockInfo;
import util.JsonUtil;
import app.bluetooth.lock.LockControlHandler;
import app.model.lock.LockConfig;
import app.account.SessionManager;
import app.main.feature.sendkey.model.SubDeviceBean;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockData;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 设备操作界面 
 * */
public class Activity_TTLOCK_Common extends MyBaseActivity
{
    public static final int DEFAULT_STATE = 0 ;

    /**
     * Looked up in initData from SessionManager.subDeviceMap by the "id" intent extra; its name,
     * mac and lockData drive both the scan filter and the unlock command.
     */
    public SubDeviceBean device ;

    /* ui */
    public View unlockButton ;
    /**
     * Spinning overlay that setLoading shows with loadingAnimation while a scan session is active
     * and hides otherwise.
     */
    public View coverView ;
    public LinearLayout adminBox ;
    public View menuButton1;
    public View menuButton2;
    public View menuButton3;
    public View menuButton4;
    public View menuButton5;
    public View menuButton6;
    public View menuButton7;
    public View menuButton8;
    public Animation loadingAnimation ;

    /**
     * Routes clicks by view id; the unlock button only opens a scan session, and ids without a
     * branch, such as btnMenu6 to btnMenu8, do nothing.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int viewId = v.getId() ;
            if (viewId == R.id.btnBack)
            {
                finish();
            }
            else if (viewId == R.id.btnUnlock)
            {
                setLoading(true);
            }
            else if (viewId == R.id.btnMenu1)
            {
                // Posting -1 ends any scan session before leaving; this activity's own intent is
                // passed on, and the shown target activities read the same "id" extra from it.
                handler.sendEmptyMessage(-1);
                startActivity(getIntent(), Activity_TTLOCK_SendKey.class);
            }
            else if (viewId == R.id.btnMenu5)
            {
                handler.sendEmptyMessage(-1);
                startActivity(getIntent(), Activity_TTLOCK_UnlockRecord.class);
            }
            else if (viewId == R.id.btnMenu2)
            {
                handler.sendEmptyMessage(-1);
                startActivity(getIntent(), Activity_TTLOCK_SendPassword.class);
            }
            else if (viewId == R.id.btnMenu3)
            {
                handler.sendEmptyMessage(-1);
                startActivity(getIntent(), Activity_TTLOCK_UserKey.class);
            }
            else if (viewId == R.id.btnMenu4)
            {
                handler.sendEmptyMessage(-1);
                startActivity(getIntent(), Activity_TTLOCK_DynPasswordRecord.class);
            }
        }

    };

    /* 开锁是否处理中 */
    public boolean loading = false;
    /* ble */
    public Set<String> scannedAddresses = new HashSet<>() ;
    /**
     * Serialises onDeviceFound callbacks so the check-then-add on scannedAddresses runs for one
     * device at a time.
     */
    public ReentrantLock bluetoothLock = new ReentrantLock();
    /* 处理机 */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // -1 ends a scan session and 0 performs the unlock; the device callback posts them in
            // that order.
            switch (msg.what)
            {
                // 停止蓝牙
                case -1:
                    setLoading(false);
                    // Dropping the device callback stops onDeviceFound from posting more unlocks;
                    // updateScanState follows the change, as it does after setLoading installs a
                    // callback.
                    CallbackManager.InstanceHolder.instance.deviceCallback = null;
                    BleGlobalState.InstanceHolder.instance.updateScanState();
                    break;
                // 开锁
                case 0:
                    // The dialog stays up until the callback's onError or onTriple dismisses it.
                    pageHelper.showLoading(getAppString(R.string.opening));
                    BleScanner scanner = BleScanner.InstanceHolder.instance;
                    String lockData = device.lockData;
                    String mac = device.mac;
                    TripleIntCallback callback = new TripleIntCallback()
                    {
                        public void onError(LockError error)
                        {
                            MyBaseApplication.instance2.showToastText(error.getDescription());
                            pageHelper.dismiss();
                        }

                        public void onTriple(int uid, int unlockTime, int lockTime)
                        {
                            showToast(R.string.success);
                            pageHelper.dismiss();
                        }
                    };
                    // The stored lockData is decoded with the MAC; an empty or null result fails
                    // through the callback with DATA_FORMAT_ERROR, which toasts and dismisses the
                    // dialog.
                    String lockDataJson = AppUtil.decodeLockData(lockData, mac);
                    if (TextUtils.isEmpty(lockDataJson))
                    {
                        callback.onError(LockError.DATA_FORMAT_ERROR);
                    }
                    else if (!CallbackManager.InstanceHolder.instance.addCallback(4, callback))
                    {
                        // Reached only when addCallback(4, callback) returns false; a true result
                        // sends nothing from this message.
                        LockData data = JsonUtil.fromJsonClass(lockDataJson, LockData.class);
                        LockCommandHandler commandHandler = LockCommandHandler.InstanceHolder.instance;
                        // A live connection gets the type-3 command at once; otherwise a LockInfo
                        // with status 3 is parked as the pending request and a connection to the
                        // MAC is started.
                        if (commandHandler.isConnected(mac))
                        {
                            scanner.scanHelper.sendByType(3, data);
                        }
                        else
                        {
                            LockInfo info = new LockInfo();
                            info.lockData = data;
                            info.status = 3;
                            commandHandler.pendingRequest = info;
                            commandHandler.connect(mac);
                        }
                    }
                    break;
            }

        }
    };

    @Override
    public void initData()
    {
        /* 获取设备 */
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        LockConfig config = device.config;
        // The management menu is visible only for devices flagged admin.
        adminBox.setVisibility(device.admin ? View.VISIBLE : View.GONE);
        /* 加载图 */
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar);
        // Linear interpolation gives the loading animation a constant speed; setLoading builds the
        // same animation itself if this field is still null.
        LinearInterpolator lir = new LinearInterpolator();
        loadingAnimation.setInterpolator(lir);
        /* 蓝牙 */
        BleScanner.InstanceHolder.instance.startScan(getApplicationContext());
        /* 关闭 */
        setLoading(false);
    }

    public final void setLoading(boolean loading)
    {
        // loading==true && this.loading==true
        if (loading && this.loading)
            return;
        // A start request takes effect only if checkBluetoothEnabled returns true; otherwise show
        // is false and the cover is hidden, so loading=true with Bluetooth off ends in the same
        // state as loading=false.
        boolean show = loading ? LockControlHandler.getInstance().checkBluetoothEnabled(this) : false;
        this.loading = show;
        // Clearing queued -1 messages keeps an earlier stop request from cancelling a session that
        // starts here.
        handler.removeMessages(-1);
        if (show)
        {
            coverView.setVisibility(View.VISIBLE);
            // Loading
            if (loadingAnimation == null)
            {
                loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar);
                LinearInterpolator lir = new LinearInterpolator();
                loadingAnimation.setInterpolator(lir);
            }
            coverView.startAnimation(loadingAnimation);
            // 清除缓存
            scannedAddresses.clear();
            // 蓝牙扫描[加锁]
            CallbackManager.InstanceHolder.instance.deviceCallback = new DeviceCallback()
            {
                @Override public void onError(LockError error) { }

                @Override
                public void onDeviceFound(ExtendedBluetoothDevice device)
                {
                    // 加锁
                    bluetoothLock.lock();
                    // Each failed check breaks straight to the unlock below, so the lock is
                    // released on every path. The address set is cleared at each start, so an
                    // address that carries the lock's name is examined only once per session.
                    do
                    {
                        // 已处理
                        if (scannedAddresses.contains(device.getDevice().getAddress()))
                            break;
                        // 比较名称
                        if (device.getDevice().getName() == null || !device.getDevice().getName().equals(Activity_TTLOCK_Common.this.device.name))
                            break;
                        // 添加到已处理
                        scannedAddresses.add(device.getDevice().getAddress());
                        // 比较mac
                        String mac = Activity_TTLOCK_Common.this.device.mac;
                        // A lock without a stored MAC is matched on name alone; with one, the
                        // address must equal it.
                        if (mac != null && !mac.equals(device.getDevice().getAddress()))
                            break;
                        // Stop is posted ahead of unlock so the callback is removed and loading
                        // cleared before the command runs.
                        handler.sendEmptyMessage(-1);
                        handler.sendEmptyMessage(0);
                    }
                    while (false);
                    bluetoothLock.unlock();
                }
            };
            BleGlobalState.InstanceHolder.instance.updateScanState();
        }
        else
        {
            coverView.setVisibility(View.GONE);
            coverView.clearAnimation();
        }
    }

    @Override
    public void onDestroy()
    {
        // 关闭扫描
        BleScanner.InstanceHolder.instance.stopScan();
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // Posts a stop so the shared callback is released; the message is handled later on the
        // handler's thread, after this call returns.
        handler.sendEmptyMessage(-1);
        super.finish();
    }

    @Override
    public void initView()
    {
        unlockButton = findViewById(R.id.btnUnlock);
        coverView = findViewById(R.id.imgCover);
        // 加载
        adminBox = (LinearLayout) findViewById(R.id.viewAdminBox);
        // The menu layout is inflated into adminBox and the eight buttons are looked up inside it;
        // any id the layout lacks gives null, which loadData checks.
        adminBox.addView(View.inflate(context, R.layout.tt_activity_device_common_menu_common, null));
        menuButton1 = adminBox.findViewById(R.id.btnMenu1);
        menuButton2 = adminBox.findViewById(R.id.btnMenu2);
        menuButton3 = adminBox.findViewById(R.id.btnMenu3);
        menuButton4 = adminBox.findViewById(R.id.btnMenu4);
        menuButton5 = adminBox.findViewById(R.id.btnMenu5);
        menuButton6 = adminBox.findViewById(R.id.btnMenu6);
        menuButton7 = adminBox.findViewById(R.id.btnMenu7);
        menuButton8 = adminBox.findViewById(R.id.btnMenu8);
    }

    @Override
    public void bindEvents()
    {
        // 设置状态栏颜色
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        // 返回
        findViewById(R.id.btnBack).setOnClickListener(menuClickListener);
    }

    @Override
    public void loadData()
    {
        // 开锁
        unlockButton.setOnClickListener(menuClickListener);
        // 菜单
        if (menuButton1 != null)
            menuButton1.setOnClickListener(menuClickListener);
        if (menuButton2 != null)
            menuButton2.setOnClickListener(menuClickListener);
        if (menuButton3 != null)
            menuButton3.setOnClickListener(menuClickListener);
        if (menuButton4 != null)
            menuButton4.setOnClickListener(menuClickListener);
        if (menuButton5 != null)
            menuButton5.setOnClickListener(menuClickListener);
        if (menuButton6 != null)
            menuButton6.setOnClickListener(menuClickListener);
        if (menuButton7 != null)
            menuButton7.setOnClickListener(menuClickListener);
        if (menuButton8 != null)
            menuButton8.setOnClickListener(menuClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init(this, R.layout.tt_activity_common);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9999 restarts the scan, and only when every permission in it was
        // granted.
        if (requestCode == 9999)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                // Any denial returns without scanning; an empty result array, as when the request
                // is interrupted, passes the loop and starts a session.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // 开启扫描
            setLoading(true);
        }
    }

}
