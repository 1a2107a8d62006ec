/*
 * Lets a user request a password-reset email. On submit, the trimmed input must be an email
 * address; a loading indicator is then shown and a send request with code 103 runs on a new
 * thread. The shared ForgetPasswordCallback hides the indicator on network or API errors. On
 * result 103 it shows a sent message and closes the screen. Another button switches to the
 * phone-based reset screen instead.
 */
package com.drasalin.elock.activity.external;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.lock.util.StringHelper;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.util.Objects;

/**
 * 忘记密码
 */
public class Activity_ForgetPasswordEmail extends MyBaseActivity {

	@Override
	public void initData() {
	}

	public EditText usernameInput;
	@Override
	public void initView() {
		usernameInput = (EditText) findViewById(R.id.editUsername);
	}

	@Override
	public void bindEvents() {
		ActivityUtils.setStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.forgetPassword);
		findViewById(R.id.btnBack).setOnClickListener(this.clickListener);
	}

	@Override
	public void loadData() {
		findViewById(R.id.btnByPhone).setOnClickListener(this.clickListener);
		findViewById(R.id.btnSubmit).setOnClickListener(this.clickListener);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
			{
				finish();
				break;
			}
			case R.id.btnByPhone:
			{
				// The phone variant replaces this screen, so going back does not return here.
				startActivity(new Intent(), Activity_ForgetPasswordPhone.class);
				finish();
				break;
			}
			case R.id.btnSubmit:
			{
				// submit
				String username = StringHelper.getTrimmedText(usernameInput);
				// validate
				if (ActivityUtils.isEmail(username) == false){
					showToast(R.string.emailFormatError);
				}
				else{
					// Every request reports to the single callback field, whose onResult keys on
					// the request code passed below.
					final ForgetPasswordCallback syncRequestCallback = callback;
					pageHelper.showLoading("");
					// Throws NullPointerException here if no NetworkManager instance exists,
					// before the static request factory is used.
					Objects.requireNonNull(NetworkManager.getInstance());
					// run the request on a background thread
					new Thread(NetworkManager.requestFactory.createSendSmsRequest(syncRequestCallback, 103, "cpasswd", username, "")).start();
				}
				break;
			}
			default:
			{
				break;
			}
			}
		}
	};

	/**
	 * 忘记密码请求回调
	 */
	public ForgetPasswordCallback callback = new ForgetPasswordCallback();
	public class ForgetPasswordCallback extends ApiResultHandler{

		/**
		 * Both error paths defer to the base handler and then clear the loading indicator, leaving
		 * the page open for another try.
		 */
		@Override
		public void showNetworkError(int toastValue) {
			super.showNetworkError(toastValue);
			pageHelper.hideLoading();
		}

		@Override
		public void handleError(int errorType, String errorMessage) {
			super.handleError(errorType, errorMessage);
			pageHelper.hideLoading();
		}

		@Override
		public void onResult(int requestCode, Object resultObject){
			// hide
			pageHelper.hideLoading();

			// Only 103, the code this screen sends, closes the page. Other codes only hide the
			// loading indicator.
			switch (requestCode) {
			case 103:
			{
				showToast(R.string.emailSend);
				finish();
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_forget_password_email);
	}
}
