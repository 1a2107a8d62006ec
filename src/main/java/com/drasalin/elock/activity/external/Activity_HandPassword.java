/*
 * Runs the gesture-pattern screen in one of three modes, picked in onResume. First-time setup
 * applies when setup is requested and no pattern is stored. Change mode applies when the intent
 * extra "param" is false. Verification applies when setup is requested but a pattern already
 * exists. Verification compares one drawn pattern with the stored one and goes home on a match.
 * Setup and change need the same pattern drawn twice: a match saves it with securityVerify set,
 * and a mismatch discards the first try.
 */
package com.drasalin.elock.activity.external;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.account.SessionManager;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import com.base.widgets.password.LocusPassWordView;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 手势密码界面
 */
public class Activity_HandPassword extends MyBaseActivity {

	public LocusPassWordView passwordView;
	public TextView titleText;
	@Override
	public void initView() {
		passwordView = (LocusPassWordView) findViewById(R.id.handPassword);
		titleText = (TextView) findViewById(R.id.textTitle);
		newTipText = (TextView) findViewById(R.id.textNewTip);
		passwordLoginText = (TextView) findViewById(R.id.passwordLogin);
	}

	@Override
	public void bindEvents() {
	}

	/**
	 * 是否为设置手势密码
	 */
	public boolean setupMode = true;
	@Override
	public void initData() {
		Intent intent = getIntent();
		// Defaults to true when the extra is absent, which leads to setup or verification
		// depending on the stored pattern.
		setupMode = intent.getBooleanExtra("param", true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setup requested with a blank stored pattern means none exists yet, so this is first-time
		// setup with the large red title.
		if (setupMode && "".equals(SessionManager.getCurrentUser().handPassword.trim())) {
			mode = 1;
			titleText.setText(R.string.resetHandPassword);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			titleText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
			passwordLoginText.setVisibility(View.VISIBLE);
			newTipText.setVisibility(View.GONE);
		} else if (!setupMode) {
			mode = 2;
			titleText.setText(R.string.newHandPassword);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			titleText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));

			passwordLoginText.setVisibility(View.GONE);
			newTipText.setVisibility(View.VISIBLE);
		} else {
			// Setup was requested but a pattern is already stored, so the screen only checks the
			// drawn pattern.
			mode = 3; // 验证手势密码
			titleText.setText(R.string.enterHandPassword);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleText.setTextColor(ImageFileUtils.getColor(R.color.baseWhite));

			passwordLoginText.setVisibility(View.VISIBLE);
			newTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * 手势密码底部密码登录文字
	 */
	public TextView passwordLoginText;
	@Override
	public void loadData() {
		// 重新登录
		passwordLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This text is visible only in modes 1 and 3, giving a way out of gesture entry.
				AppUtils.logout2();
			}
		});
		passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String pattern) {
				// mode is read when the gesture ends, so it reflects the most recent onResume.
				if (mode == 3) {
					// 验证通过进入主页
					if (pattern.equals(SessionManager.getCurrentUser().handPassword)) {
						AppUtils.gotoHomeClearing(Boolean.TRUE);
					} else {
						showToast(R.string.passwordError);
					}
				} else if (password == null) {
					// 第一次输入，再画一次确认
					password = pattern;
					newTipText.setVisibility(View.VISIBLE);
				} else if (password.equals(pattern)) {
					// Both draws matched: store the pattern, turn security verification on and
					// persist the user settings.
					SessionManager.getCurrentUser().handPassword = pattern;
					SessionManager.getCurrentUser().securityVerify = true;
					SessionManager.saveUserSettings();
					// First-time setup goes on to the home screen, while a change closes this
					// screen and returns to the one below it.
					if (mode == 1) {
						AppUtils.gotoHomeClearing(Boolean.TRUE);
					} else {
						finish();
					}
				} else {
					// 两次不一致，重新设置
					password = null;
					showToast(R.string.passwordError);
				}
			}
		});
	}

	/**
	 * 0=默认；1 = 设置手势密码（未设置过）；2 = 修改手势密码；3 = 输密码验证
	 */
	public int mode = 0;
	/**
	 * 用于第一次输入的密码
	 */
	public String password = null;
	/**
	 * 修改手势密码提示
	 */
	public TextView newTipText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_hand_password);
	}

}
