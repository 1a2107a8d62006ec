/*
 * Runs a Wi-Fi pairing screen with three panels: step one, the SSID and password form, and a
 * binding panel with spinning status icons and a circular progress gauge. Submitting the form asks
 * the Tuya SDK for an activator token for the current home. The request uses a WifiTokenCallback
 * that reports to activatorCallback, and when binding completes that WifiBindCallback writes back
 * into this activity's public fields. isBinding marks a pairing in progress: finish then asks for
 * confirmation, and onResume leaves the SSID alone. While isBusy is true, clicks and finish do
 * nothing.
 */
package com.drasalin.elock.activity.main.next.device.add;

import app.util.ActivityUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.DialogCallback;
import app.home.sdk.ActivatorHost;
import app.home.sdk.WifiTokenCallback;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import com.base.widgets.circleView.CircleProgress;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.ITuyaActivator;

public class Activity_AddDevice_WIFI extends MyBaseActivity {

    // Views
    public View stepOneView;
    /**
     * stepOneView, stepTwoView and bindView are the three panels; every navigation step shows one
     * of them and hides the other two.
     */
    public View stepTwoView;
    public View bindView;
    public View reBindButton;
    public View reBindLayout;

    public EditText ssidInput;
    public EditText passwordInput;
    public ImageView passwordToggle;
    public ImageView initDeviceImage;
    public ImageView foundDeviceImage;
    public CircleProgress progressView;
    public TextView progressText;
    /**
     * One rotation, created anew on each submit and shared by both status icons; WifiBindCallback
     * clears it when binding completes.
     */
    public Animation rotateAnimation;

    // Fields
    public boolean passwordVisible = false;
    /**
     * Checked first in onClick and finish; while true, neither the buttons nor back navigation
     * have any effect.
     */
    public boolean isBusy;
    /**
     * True from submit until WifiBindCallback reports completion or the user confirms cancelling
     * in the dialog.
     */
    public boolean isBinding;
    /**
     * Stopped and destroyed in finish when set; null is skipped there.
     */
    public ITuyaActivator activator;
    public ConfirmDialog cancelDialog;
    /**
     * Gauge position, advanced 0.2 per progressHandler tick and pinned to the gauge maximum by
     * resetProgress.
     */
    public float progressValue = 0;       // current value

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBusy) return;
            switch (view.getId()) {
                // Both toolbar back buttons go through the overridden finish, so a running bind
                // asks for confirmation instead of closing.
                case R.id.btnBack:
                case R.id.btnBack2:
                    finish();
                    break;

                // Step 1
                case R.id.btnNext1:
                    stepOneView.setVisibility(View.GONE);
                    stepTwoView.setVisibility(View.VISIBLE);
                    bindView.setVisibility(View.GONE);
                    break;

                case R.id.btnSubmit:
                    stepOneView.setVisibility(View.GONE);
                    stepTwoView.setVisibility(View.GONE);
                    bindView.setVisibility(View.VISIBLE);

                    // A full turn about the view's centre, once per second at constant speed,
                    // repeating until cleared.
                    rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(1000);   //设置动画持续周期
                    rotateAnimation.setInterpolator(new LinearInterpolator());   //设置插入器，匀速
                    rotateAnimation.setRepeatMode(Animation.RESTART);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    initDeviceImage.setImageResource(R.drawable.jiazai);
                    initDeviceImage.startAnimation(rotateAnimation);
                    foundDeviceImage.setImageResource(R.drawable.jiazai);
                    foundDeviceImage.startAnimation(rotateAnimation);

                    // Set before the token request, so a back press during pairing opens the
                    // cancel dialog and onResume keeps the submitted SSID.
                    isBinding = true;
                    isBusy = false;
                    reBindLayout.setVisibility(View.GONE);
                    String ssid = ssidInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    // WifiBindCallback.onBindComplete hides this loading indicator.
                    pageHelper.showLoading("");
                    // A current home must be set; its id scopes the activator token request.
                    HomeBean bean = SessionManager.getCurrentHome();
                    // WifiTokenCallback gets the token reply along with the SSID, password and
                    // activatorCallback; completion reaches this screen through activatorCallback.
                    TuyaHomeSdk.getActivatorInstance().getActivatorToken(bean.getHomeId(), new WifiTokenCallback(ssid, password, activatorCallback));
                    break;

                // Returns to the credential form so the user can edit and submit again.
                case R.id.reBind:
                    stepOneView.setVisibility(View.GONE);
                    stepTwoView.setVisibility(View.VISIBLE);
                    bindView.setVisibility(View.GONE);
                    break;

                case R.id.imgSeePassword:
                    passwordVisible = !passwordVisible;
                    // Plain TYPE_CLASS_TEXT shows the characters; adding
                    // TYPE_TEXT_VARIATION_PASSWORD masks them again.
                    if (passwordVisible) {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordToggle.setImageResource(R.drawable.icon_mima_xianshi);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordToggle.setImageResource(R.drawable.icon_mima_buxianshi);
                    }
                    AppUtils.focusEditText(passwordInput);
                    break;

                case R.id.imgSelectWifi:
                    // Opens the system Wi-Fi settings; on return, onResume re-reads the current
                    // SSID unless a bind is running.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick adds 0.2 and schedules the next in 200 ms, so one unit per second: with
            // max 100 the gauge goes from 0 to full in about 100 s, or 500 ticks.
            progressValue += 0.2f;
            if (progressValue <= progressView.getMaxValue()) {
                progressText.setText((int) progressValue + "");
                progressView.setValue(progressValue, 200);
                sendEmptyMessageDelayed(0, 200);
            } else {
                // Past the maximum, ticking stops and the gauge is pinned at full.
                resetProgress();
            }
        }
    };

    /**
     * Passed to WifiTokenCallback on submit; it holds this activity and updates its views and
     * isBinding when binding finishes.
     */
    public ActivatorHost activatorCallback = new WifiBindCallback(this);

    @Override
    public void initData() {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The gauge's height is the screen width minus 260 pixels, floored at 160: a 1080 px
        // display gives 820, and a 400 px one gives 140, which is raised to 160.
        int width = display.getWidth() - 260;
        if (width < 160) width = 160;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
        progressView.setLayoutParams(layoutParams);
        progressView.setMaxValue(100);

        stepOneView.setVisibility(View.VISIBLE);
        stepTwoView.setVisibility(View.GONE);
        bindView.setVisibility(View.GONE);

        // The lamp image's drawable must be an AnimationDrawable or the cast fails; it is started
        // here and left running.
        ImageView imgLamp = (ImageView) this.findViewById(R.id.imgLamp);
        AnimationDrawable animationDrawable = (AnimationDrawable) imgLamp.getDrawable();
        animationDrawable.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isBinding) {
            // 获取当前的WiFi
            try {
                // Any failure reading the SSID is logged and ignored; a null result also leaves
                // the field unchanged.
                String wifiSSID = WiFiUtil.getCurrentSSID(context);
                if (wifiSSID != null) {
                    ssidInput.setText(wifiSSID);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        if (isBusy) return;

        if (isBinding) {
            // Built once, then reused on later back presses.
            if (cancelDialog == null) {
                cancelDialog = new ConfirmDialog(context, new DialogCallback() {
                    @Override
                    public void onConfirm(Integer code, Object obj) {
                        // isBinding is cleared first so that this second finish call takes the
                        // closing branch instead of showing the dialog again.
                        isBinding = false;
                        Activity_AddDevice_WIFI.this.finish();
                    }

                    @Override
                    public void onCancel(Integer code) {
                    }
                });
            }
            cancelDialog.showWithTitleId(R.string.cancelBind, null);
        } else {
            // Cancels pending progress ticks before closing, then releases the activator if one
            // was set.
            resetProgress();
            if (activator != null) {
                activator.stop();
                activator.onDestroy();
            }
            super.finish();
        }
    }

    @Override
    public void initView() {
        ssidInput = findViewById(R.id.editCurrentWifi);
        passwordInput = findViewById(R.id.editCurrentWifiPassword);
        passwordToggle = findViewById(R.id.imgSeePassword);
        stepOneView = findViewById(R.id.viewStep1);
        stepTwoView = findViewById(R.id.viewStep2);
        bindView = findViewById(R.id.viewBind);
        initDeviceImage = findViewById(R.id.imgInitDevice);
        foundDeviceImage = findViewById(R.id.imgFoundDevice);
        reBindButton = findViewById(R.id.reBind);
        progressView = findViewById(R.id.circleProgress);
        progressText = findViewById(R.id.textProgress);
        reBindLayout = findViewById(R.id.viewReBind);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);

        TextView actionTitle = findViewById(R.id.textActionbarTitle);
        actionTitle.setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        TextView btnTitle = findViewById(R.id.textBack);
        btnTitle.setText(R.string.cancel);

        TextView actionTitle2 = findViewById(R.id.textActionbarTitle2);
        actionTitle2.setText(R.string.addDevice);
        findViewById(R.id.btnBack2).setOnClickListener(clickListener);
        TextView btnTitle2 = findViewById(R.id.textBack2);
        btnTitle2.setText(R.string.cancel);
        actionTitle2.setTextColor(ImageFileUtils.getColor(R.color.baseWhite));
        btnTitle2.setTextColor(ImageFileUtils.getColor(R.color.baseWhite));
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnSubmit).setOnClickListener(clickListener);
        findViewById(R.id.btnNext1).setOnClickListener(clickListener);
        findViewById(R.id.imgSelectWifi).setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(clickListener);
        reBindButton.setOnClickListener(clickListener);
    }

    public void resetProgress() {
        // Drops pending ticks so progressHandler stops advancing, then animates the gauge to its
        // maximum over 500 ms.
        progressHandler.removeCallbacksAndMessages(null);
        progressValue = progressView.getMaxValue();
        progressText.setText((int) progressValue + "");
        progressView.setValue(progressValue, 500);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_device_add_wifi);
    }
}
