/*
 * System settings page. The auto-unlock, shake, sound and auto-login checkboxes write straight
 * into the current user's settings, while the security-verify box must pass an account password
 * check first. Theme changes happen in Activity_ChangeTheme, opened with request code 6666; a
 * RESULT_OK from it sets styleChanged, and finish then returns to a cleared home screen instead of
 * just closing. onResume refreshes the style label and the security box from the stored settings.
 */
package com.drasalin.elock.activity.main.sys;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.bluetooth.lock.LockControlHandler;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.account.SessionManager;
import app.dialog.EditTextDialog;
import com.elock.app.ui.main.setting.DialogListener;

import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 系统设置
 */
public class Activity_MenuSystemSetting extends MyBaseActivity {

    /**
     * Each box mirrors one flag of the current user. Only securityVerifyCheck is not saved
     * directly by its change listener.
     */
    public CheckBox
            autoUnlockCheck,    // 自动开锁
            shakeCheck,         // 摇一摇
            soundCheck,         //声音
            securityVerifyCheck, // 安全验证
            autoLoginCheck    // 自动登陆
            ;

    /**
     * Created on first use by verifyPassword and reused on later prompts.
     */
    public EditTextDialog passwordDialog;
    public TextView styleText;
    /**
     * Hidden in initData, so its row never shows on this page.
     */
    public View richStyleLayout;


    /*..............................................................................................
     *【UI】【初始化界面】
     *..............................................................................................*/
    @Override
    public void initView() {

        autoUnlockCheck = (CheckBox) findViewById(R.id.checkboxAutoUnlock);
        shakeCheck = (CheckBox) findViewById(R.id.checkboxShake);
        soundCheck = (CheckBox) findViewById(R.id.checkboxSound);
        securityVerifyCheck = (CheckBox) findViewById(R.id.checkboxSecurityVerify);
        styleText = (TextView) findViewById(R.id.textStyle);
        richStyleLayout = findViewById(R.id.layRichStyle);
        autoLoginCheck = (CheckBox) findViewById(R.id.checkboxAutoLogin);

    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.system);
        findViewById(R.id.btnBack).setOnClickListener(menuClickListener);

    }

    @Override
    public void loadData() {
        // 点选项
        autoUnlockCheck.setOnCheckedChangeListener(checkedChangeListener);
        shakeCheck.setOnCheckedChangeListener(checkedChangeListener);
        soundCheck.setOnCheckedChangeListener(checkedChangeListener);
        securityVerifyCheck.setOnCheckedChangeListener(checkedChangeListener);
        // The security box has both listeners. The shared change listener ignores its id, so only
        // the click path through verifyPassword can store it.
        securityVerifyCheck.setOnClickListener(menuClickListener);

        // 点菜单
        findViewById(R.id.btnStyleChange).setOnClickListener(menuClickListener);
        findViewById(R.id.btnLogOut).setOnClickListener(menuClickListener);

        findViewById(R.id.btnResetPassword).setOnClickListener(menuClickListener);

        // 自动登陆
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean b) {
                SessionManager.getCurrentUser().autoLogin = b;
                SessionManager.saveUserSettings();
            }
        });

    }

    @Override
    public void initData() {
        // Stops the LockControlHandler scan when the page starts.
        LockControlHandler.getInstance().stopScan();

        autoUnlockCheck.setChecked(SessionManager.getCurrentUser().autoUnlock);
        shakeCheck.setChecked(SessionManager.getCurrentUser().vibrateEnabled);
        soundCheck.setChecked(SessionManager.getCurrentUser().soundEnabled);

        // Sets the security box from the stored flag rather than from the change listener.
        refreshSecurityCheck();

        richStyleLayout.setVisibility(View.GONE);

        autoLoginCheck.setChecked(SessionManager.getCurrentUser().autoLogin);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_setting);
    }


    /*..............................................................................................
     *【UI】【系统设置菜单点击】
     *..............................................................................................*/
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack: {
                    finish();
                }
                break;
                case R.id.checkboxSecurityVerify: {
                    verifyPassword();
                }
                break;

                case R.id.btnStyleChange: {
                    // The request code 6666 is matched in onActivityResult to detect a style
                    // change.
                    startActivityForResult2(new Intent(), Activity_ChangeTheme.class, 6666);
                }
                break;
                case R.id.btnLogOut:
                    // Same logout flow as the account page: request 202 is sent, and the local
                    // logout runs only on success.
                    NetworkManager.getInstance().request(new ApiResultHandler() {
                        public void onResult(int what, Object obj) {
                            AppUtils.logout2();

                        }

                        @Override
                        public void showNetworkError(int what) {
                            super.showNetworkError(what);

                        }

                        @Override
                        public void handleError(int what, String message) {
                            super.handleError(what, message);

                        }

                    }, 202);
                    break;
                case R.id.btnResetPassword:
                    startActivity(new Intent(), Activity_ResetPassword.class);
                    break;
            }
        }
    };

    /**
     * Maps the three plain checkboxes to their user flags and saves. Any other id returns before
     * saving, including the security box and the programmatic changes made by
     * refreshSecurityCheck.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean b) {
            int id = checkBox.getId();
            if (id == R.id.checkboxAutoUnlock) {
                SessionManager.getCurrentUser().autoUnlock = b;
            } else if (id == R.id.checkboxShake) {
                SessionManager.getCurrentUser().vibrateEnabled = b;
            } else if (id == R.id.checkboxSound) {
                SessionManager.getCurrentUser().soundEnabled = b;
            } else {
                return;
            }
            SessionManager.saveUserSettings();
        }
    };


    /*..............................................................................................
     *【安全验证】
     *..............................................................................................*/
    public boolean passwordVerified = false;
    /**
     * Passed to the password check request; its success path sets passwordVerified and calls
     * verifyPassword again.
     */
    public PasswordCallback verifyCallback = new PasswordCallback();

    /**
     * Works in two steps. The first call only shows the password dialog. After verifyCallback
     * succeeds, it is called again and applies the box. Example: ticking the box opens the dialog;
     * once the password is accepted, the box is still ticked, so it is reset to the stored flag
     * and the hand password page opens with param false. Unticking later saves false at once,
     * because passwordVerified stays true for the life of the page.
     */
    public void verifyPassword() {
        if (!passwordVerified) {
            if (passwordDialog == null) {
                passwordDialog = new EditTextDialog(context, new DialogListener(this));
                passwordDialog.inputView.setText("");
                passwordDialog.inputView.setHint("");
                // 密码输入 (TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD)
                passwordDialog.inputView.setInputType(129);
            }
            // The input is cleared on every showing, so an earlier entry is not prefilled.
            passwordDialog.inputView.setText("");
            passwordDialog.showWithTitle(getString(R.string.enterAccountPassword), null);
            AppUtils.focusEditText(passwordDialog.inputView);
            // The keyboard is shown after a 300 ms delay.
            AppUtils.showKeyboardDelayed(context, 300);
            return;
        }
        // Turning the setting on does not store it here. The box goes back to the stored value,
        // and the hand password page is left to enable it; onResume then shows the result.
        if (securityVerifyCheck.isChecked()) {
            refreshSecurityCheck();
            Intent i = new Intent();
            i.putExtra("param", false);
            startActivity(i, Activity_HandPassword.class);
        } else {
            SessionManager.getCurrentUser().securityVerify = securityVerifyCheck.isChecked();
            SessionManager.saveUserSettings();
        }
    }

    /**
     * Handles the password check. Both error paths show their message as needed, reset the box to
     * the stored flag and hide the loading indicator. Success marks the page verified and runs
     * verifyPassword again. Each branch switches to the UI thread because it touches views.
     */
    public class PasswordCallback extends ApiResultHandler {
        @Override
        public void showNetworkError(final int what) {
            super.showNetworkError(what);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset check state
                    refreshSecurityCheck();
                    pageHelper.dismissLoading();
                }
            });
        }

        @Override
        public void handleError(int what, String message) {
            super.handleError(what, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show toast
                    showToast(R.string.passwordError);
                    // Reset check state
                    refreshSecurityCheck();
                    pageHelper.dismissLoading();
                }
            });
        }

        @Override
        public void onResult(int what, Object obj) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    passwordVerified = true;
                    pageHelper.dismissLoading();
                    // Confirm Settings
                    verifyPassword();
                }
            });
        }
    }


    /*..............................................................................................
     *【换肤】
     *..............................................................................................*/
    public boolean styleChanged = false;

    /**
     * Once a new style has been chosen, leaving the page goes to a cleared home screen instead of
     * a plain finish.
     */
    @Override
    public void finish() {
        if (styleChanged) {
            AppUtils.gotoHomeClearing(Boolean.FALSE);
        } else {
            super.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the theme page marks a change; RESULT_CANCELED means the user
        // returned to the original style.
        if (requestCode == 6666 && resultCode == RESULT_OK) {
            styleChanged = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Style 1 shows the style1 label, and any other stored value shows style2.
        styleText.setText(1 == SessionManager.getCurrentUser().style ?
                R.string.style1 : R.string.style2);
        // and a gesture password set on the hand password page
        refreshSecurityCheck();
    }


    /*..............................................................................................
     *【实现】【刷新】
     *..............................................................................................*/
    public void refreshSecurityCheck() {
        // This fires checkedChangeListener, which ignores this id, so refreshing never writes the
        // setting back.
        securityVerifyCheck.setChecked(SessionManager.getCurrentUser().securityVerify);
    }


}
