/*
 * Shows the technical support page. onCreate passes the layout to the base activity's init, and
 * the overridden hooks set the status bar color, the action bar title and the back button.
 * initView and loadData have nothing to set up on this page.
 */
package com.drasalin.elock.activity.main.sys;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 技术支持
 */
public class Activity_CS extends MyBaseActivity {


    //=============================================================================================
    //【+++】【 UI 】
    //=============================================================================================
    @Override
    public void initView() {

    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        // The title comes from the support string resource.
        textActionbarTitle.setText(R.string.support);
        findViewById(R.id.btnBack).setOnClickListener(backListener);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initData() {

        // The version field is filled with a fixed value here; nothing is read from the package
        // info.
        TextView textVersion = (TextView) findViewById(R.id.app_version);
        String result = "";
        textVersion.setText(result);

    }


    //=============================================================================================
    //【+++】【 Init 】
    //=============================================================================================
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_cs);
    }


    //=============================================================================================
    //【+++】【 Menu click listener 】
    //=============================================================================================
    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id check makes the listener act only for the back button, even if it is attached
            // to other views.
            if (view.getId() == R.id.btnBack) {
                finish();
            }
        }
    };



}
