/*
 * Account settings page. The auto-login checkbox writes straight into the current user's settings,
 * and the menu buttons log out, open the password reset page or open the message list. Logging out
 * first sends a server request, and the local session is cleared only in that request's success
 * callback.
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
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.account.SessionManager;

import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 个人设置
 */
public class Activity_MenuAccountingSetting extends MyBaseActivity {

    /**
     * Mirrors the current user's autoLogin flag.
     */
    public CheckBox
            autoLoginCheck    // 自动登陆
            ;


    /*..............................................................................................
     *【UI】【初始化界面】
     *..............................................................................................*/
    @Override
    public void initView() {

        autoLoginCheck = (CheckBox) findViewById(R.id.checkboxAutoLogin);

    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.account);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);

    }

    @Override
    public void loadData() {

        // 注销
        findViewById(R.id.btnLogOut).setOnClickListener(clickListener);

        findViewById(R.id.btnResetPassword).setOnClickListener(clickListener);
        findViewById(R.id.btnMessage).setOnClickListener(clickListener);

        // 自动登陆
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean b) {
                // Each toggle is saved immediately, with no confirm step.
                SessionManager.getCurrentUser().autoLogin = b;
                SessionManager.saveUserSettings();
            }
        });


    }

    @Override
    public void initData() {

        // Shows the stored auto-login flag when the page opens.
        autoLoginCheck.setChecked(SessionManager.getCurrentUser().autoLogin);


    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_account);
    }


    /*..............................................................................................
     *【UI】【系统设置菜单点击】
     *..............................................................................................*/
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Each case ends in break, so only the tapped button acts.
                case R.id.btnBack: {
                    finish();
                }
                break;
                case R.id.btnLogOut:
                    // Request 202 goes through the shared NetworkManager. Only onResult logs out;
                    // network errors and server errors fall through to the base handler, and the
                    // session stays in place.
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
                    // Uses the base activity's startActivity helper, which takes an intent and a
                    // target class.
                    startActivity(new Intent(), Activity_ResetPassword.class);
                    break;
                case R.id.btnMessage: {
                    startActivity(new Intent(), Activity_MsgList.class);
                }
                break;

            }
        }
    };


}
