/*
 * Lets the user pick how to add a lock: by QR code, through the Bluetooth add flow, or through the
 * TTLock add flow. Both add flows run under request code 8888, and an OK result from either is
 * passed back to this screen's caller with the same data before it closes. A scanned code arrives
 * under 6666, is Base64-decoded and parsed as JSON, and its deviceName starts the Bluetooth flow
 * under 8888, so that path ends the same way.
 */
package com.drasalin.elock.activity.main.next.device.add;

import app.util.ActivityUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.lock.LockControlHandler;
import app.base.codec.Base64Utils;
import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.tt.activity.add.Activity_AddLock;
import com.metalwareplus.elock.R;

/**
 * 选择锁的型号
 */
public class Activity_Add_ModelSelect extends MyBaseActivity {
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;

                case R.id.btnQrScan:
                    // The scanner opens only when requestCameraPermission returns true; 7777 is
                    // the request code given for the permission request.
                    if (AppUtils.requestCameraPermission(Activity_Add_ModelSelect.this, 7777)) {
                        startActivityForResult2(new Intent(), Activity_QrScan.class, 6666);
                    }
                    break;

                case R.id.btnBtlScan:
                    startActivityForResult2(new Intent(), Activity_AddDevice_BTL.class, 8888);
                    break;

                case R.id.btnBtlScanTTLock:
                    startActivityForResult2(new Intent(), Activity_AddLock.class, 8888);
                    break;
            }
        }
    };

    @Override
    public void initData() {
        // Stops any lock scan still running before this screen is used.
        LockControlHandler.getInstance().stopScan();

        View ttLockBtn = findViewById(R.id.btnBtlScanTTLock);
        ttLockBtn.setVisibility(View.VISIBLE);

        View myLockBtn = findViewById(R.id.btnBtlScan);
        myLockBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void initView() {

    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView title = findViewById(R.id.textActionbarTitle);
        title.setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        findViewById(R.id.btnQrScan).setOnClickListener(clickListener);
        findViewById(R.id.btnBtlScan).setOnClickListener(clickListener);
        findViewById(R.id.btnBtlScanTTLock).setOnClickListener(clickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and this screen stays open.
        if (requestCode == 8888) {          // Add finished
            switch (resultCode) {
                case Activity.RESULT_OK:
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
            }
        } else if (requestCode == 6666) {        // QR Scan
            // A missing intent or result, bad Base64 or bad JSON throws; the exception is caught
            // and logged below, and nothing is launched.
            try {
                Bundle bundle = data.getExtras();
                String qrCode = bundle.getString("result");
                byte[] decode = Base64Utils.decode(qrCode);
                com.alibaba.fastjson.JSONObject res = com.alibaba.fastjson.JSON.parseObject(new String(decode));
                res.toJSONString();
                // A code without deviceName is ignored.
                if (res.containsKey("deviceName")) {
                    String deviceName = res.getString("deviceName");
                    Intent intent = new Intent();
                    intent.putExtra("device", deviceName);
                    startActivityForResult2(intent, Activity_AddDevice_BTL.class, 8888);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_add_model_select);
    }
}
