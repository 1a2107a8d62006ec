/*
 * Lets the user choose one of two app styles, shows a check mark on the chosen one, and saves the
 * choice to the current user's settings at once. initData applies the stored style, and that first
 * call records it as originalStyle. Each later choice sets the activity result to RESULT_OK if it
 * differs from that original and to RESULT_CANCELED if it matches, so the calling page learns
 * whether the style actually changed.
 */
package com.drasalin.elock.activity.main.sys;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.account.SessionManager;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 切换主题
 */
public class Activity_ChangeTheme extends MyBaseActivity {

    /**
     * Zero means originalStyle has not been recorded yet. applyStyle never stores zero, because
     * any unknown style becomes style 1.
     */
    public static final int DEFAULT_STYLE = 0;

    /**
     * These are the check-mark views for the two styles; after applyStyle exactly one of them is
     * visible.
     */
    public View
            style1View,
            style2View
            ;


    /*..............................................................................................
     *【UI】【初始化界面】
     *..............................................................................................*/
    @Override
    public void initView() {
        style1View = findViewById(R.id.viewYesStyle1);
        style2View = findViewById(R.id.viewYesStyle2);

    }

    @Override
    public void bindEvents() {
        // StatusBar
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        // ActionBar
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.appStyleChange);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);

    }


    @Override
    public void loadData() {
        // Menu Buttons
        findViewById(R.id.btnStyle1).setOnClickListener(clickListener);
        findViewById(R.id.btnStyle2).setOnClickListener(clickListener);

    }

    @Override
    public void initData() {
        applyStyle(SessionManager.getCurrentUser().style);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_change_theme);
    }


    /*..............................................................................................
     *【UI】【Click】
     *..............................................................................................*/
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Each case ends in break, so a tap triggers only its own action.
                case R.id.btnBack: {
                    finish();
                }
                break;
                case R.id.btnStyle1:{
                    applyStyle(1);

                }
                break;
                case R.id.btnStyle2:{
                    applyStyle(2);

                }
                break;
            }

        }
    };


    /*..............................................................................................
     *【实现】【切换主题】
     *..............................................................................................*/
    public int originalStyle = DEFAULT_STYLE;

    /**
     * Hides both marks, shows the chosen one and saves it. Example: stored style 2 sets
     * originalStyle to 2; tapping style 1 saves 1 and sets RESULT_OK; tapping style 2 again saves
     * 2 and sets RESULT_CANCELED.
     */
    public final void applyStyle(int style) {
        style1View.setVisibility(View.INVISIBLE);
        style2View.setVisibility(View.INVISIBLE);

        switch (style) {
            case 1:{
                style1View.setVisibility(View.VISIBLE);

            }
            break;
            case 2:{
                style2View.setVisibility(View.VISIBLE);

            }
            break;
            // Any other value, including 0, falls back to style 1 and is saved as 1.
            default:{
                style1View.setVisibility(View.VISIBLE);
                style = 1;

            }
        }

        // The choice is saved on every call, even when it equals the current style.
        SessionManager.getCurrentUser().style = style;
        SessionManager.saveUserSettings();

        // Flag
        if (originalStyle == DEFAULT_STYLE) {
            originalStyle = style;
        } else {
            setResult(originalStyle == style ? RESULT_CANCELED : RESULT_OK);
        }

    }



}
