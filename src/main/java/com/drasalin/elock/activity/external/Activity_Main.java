/*
 * Acts as a splash screen. 1.5 seconds after initData, a logged-in user with autoLogin is routed
 * to gotoHandPassword when securityVerify is set, or to gotoHomeClearing otherwise. Every other
 * user goes through logout2.
 */
package com.drasalin.elock.activity.external;

import android.os.Bundle;

import app.account.SessionManager;

import app.base.util.AppUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_Main extends MyBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.init(this, R.layout.activity_main);
    }

    @Override
    public void bindEvents() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void initData() {
        // 1.5s 后进入程序界面
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, not the UI thread. This check skips
                // routing if the activity is already finishing before the delay ends.
                if (!Activity_Main.this.isFinishing()) {
                    if (SessionManager.isLoggedIn() && SessionManager.getCurrentUser().autoLogin) {
                        if (SessionManager.getCurrentUser().securityVerify) {
                            // 已设置手势密码-跳转到输入手势页面
                            AppUtils.gotoHandPassword();
                        } else {
                            // 未设置，直接进入主页
                            AppUtils.gotoHomeClearing(Boolean.TRUE);
                        }
                    } else {
                        AppUtils.logout2();
                    }
                }
            }
        }, 1500L);
    }
}
