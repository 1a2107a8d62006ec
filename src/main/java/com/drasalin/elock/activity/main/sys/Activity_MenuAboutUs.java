package com.drasalin.elock.activity.main.sys;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 关于我们
 */
public class Activity_MenuAboutUs extends MyBaseActivity {


    //=============================================================================================
    //【+++】【 UI 】
    //=============================================================================================
    @Override
    public void initView() {

    }


    //=============================================================================================
    //【+++】【 Init 】
    //=============================================================================================
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_about_us);
    }


    //=============================================================================================
    //【+++】【 Menu click listener 】
    //=============================================================================================
    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id check makes the listener act only for the back button.
            if (view.getId() == R.id.btnBack) {
                finish();
            }
        }
    };


    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.aboutUs);
        findViewById(R.id.btnBack).setOnClickListener(backListener);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initData() {
        TextView textVersion = (TextView) findViewById(R.id.app_version);
        // A fixed version text is shown as written; it is not read from the package info.
        String versionName = "2013251424";
        StringBuilder s = new StringBuilder();
        // The line is built from the localized version label, then " : ", then versionName.
        s.append(getString(R.string.version)).append(" : ").append(versionName);
        textVersion.setText(s.toString());

        ((TextView)findViewById(R.id.app_copyRight)).setText(getString(R.string.copyRight)+" Contoso Ltd");
        ((TextView)findViewById(R.id.app_right)).setText(getString(R.string.right));
    }



}
