/*
 * Phone sign-up page. The user picks a country code, enters a phone number, requests an SMS code,
 * then registers with the code and a password. A separate button opens the terms page in another
 * activity. Requests are tagged 103 for the code and 104 for registration, and both replies arrive
 * at the same callback. That callback hides the loading overlay on every outcome and closes the
 * page after a successful registration. The country code shown in the header is also what both
 * requests send, without its plus sign.
 */
package com.drasalin.elock.activity.external;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.SessionManager;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.net.api.UserSession;
import app.lock.util.StringHelper;

import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 手机注册：短信验证码（类型 register）+ 密码
 */
public class Activity_RegisterPhone extends MyBaseActivity {

	@Override
	public void initData() {
		// The tag records whether the password is hidden. Setting it to false and toggling once
		// starts the field masked with the matching icon.
		passwordInput.setTag(false);
		togglePasswordVisibility();
		String countryNumber = "+" + SessionManager.defaultCountryCode;
		countryNumberView.setText(countryNumber);
		// The map is keyed by the code with its leading plus. A missing entry for the default code
		// would make trim throw.
		countryNameView.setText(SessionManager.getCountryCodeMap().get(countryNumber).trim());
	}

	public EditText usernameInput;
	public EditText codeInput;
	public EditText passwordInput;
	public ImageView passwordToggle;
	public TextView countryNameView;
	public TextView countryNumberView;
	@Override
	public void initView() {
		usernameInput = (EditText) findViewById(R.id.editUsername);
		codeInput = (EditText) findViewById(R.id.editCode);
		passwordInput = (EditText) findViewById(R.id.editPassword);
		passwordToggle = (ImageView) findViewById(R.id.btnSeePassword);
		countryNameView = (TextView) findViewById(R.id.textAreaName);
		countryNumberView = (TextView) findViewById(R.id.textAreaNum);
	}

	@Override
	public void bindEvents() {
		ActivityUtils.setStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.register_la);
		findViewById(R.id.btnBack).setOnClickListener(this.clickListener);
	}

	@Override
	public void loadData() {
		findViewById(R.id.btnSendCode).setOnClickListener(this.clickListener);
		findViewById(R.id.btnSubmit).setOnClickListener(this.clickListener);
		findViewById(R.id.btnProtocol).setOnClickListener(this.clickListener);
		passwordToggle.setOnClickListener(this.clickListener);
		countryNameView.setOnClickListener(this.clickListener);
	}

	public void togglePasswordVisibility() {
		// A true tag means the text is hidden, so this shows it with the closed-eye icon and
		// stores false. A false tag masks it again.
		boolean masked = (Boolean) passwordInput.getTag();
		passwordToggle.setImageResource(masked ? R.drawable.icon_invisible : R.drawable.icon_visible);
		passwordInput.setTransformationMethod(masked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		passwordInput.setTag(!masked);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Strips the plus from the displayed code, so "+44" is sent as "44" in both the code
			// request and registration.
			String countryNumber = countryNumberView.getText().toString().replace("+", "").trim();
			String username = StringHelper.getTrimmedText(usernameInput);
			String code = StringHelper.getTrimmedText(codeInput);
			String password = StringHelper.getTrimmedText(passwordInput);
			switch (v.getId()) {
			case R.id.btnBack:
			{
				finish();
				break;
			}
			case R.id.btnProtocol:
			{
				// 注册协议：云端的条款页
				Intent intent = new Intent();
				// The terms path is joined to the session's base URL, or to a built-in server
				// address when the session has none. The base is expected to end with a slash.
				intent.putExtra("url", (UserSession.instance.baseUrl == null ? "http://www.lockserver.example:8080/" : UserSession.instance.baseUrl) + "btl-1.0v/terms.html");
				startActivity(intent, Activity_RegistrationProtocol.class);
				break;
			}
			case R.id.btnSeePassword:
			{
				togglePasswordVisibility();
				AppUtils.focusEditText(passwordInput);
				break;
			}
			case R.id.textAreaName:
			{
				// Request code 12 links this call to onActivityResult, which copies the chosen
				// country into both text views.
				startActivityForResult2(new Intent(), Activity_Country.class, 12);
				break;
			}
			case R.id.btnSendCode:
			{
				if (ActivityUtils.isValidPhone(username) == false) {
					showToast(R.string.phoneNumberFormatError);
				}
				else {
					pageHelper.showLoading("");
					NetworkManager.getInstance();
					// Type "register" asks for a sign-up SMS code for this number and country
					// code. The request object runs on its own thread and reports to callback with
					// id 103.
					new Thread(NetworkManager.requestFactory.createSendSmsRequest(callback, 103, "register", username, countryNumber)).start();
				}
				break;
			}
			case R.id.btnSubmit:
			{
				// Validation order is phone, then code, then password, and only the first failing
				// check is reported.
				if (ActivityUtils.isValidPhone(username) == false) {
					showToast(R.string.phoneNumberFormatError);
				}
				else if (ActivityUtils.isEmpty(code)) {
					showToast(R.string.verifyCodeEmpty);
				}
				else if (ActivityUtils.isValidPassword(password) == false) {
					showToast(R.string.passwordFormatError);
				}
				else {
					AppUtils.hideKeyboard(Activity_RegisterPhone.this);
					pageHelper.showLoading("");
					// Reply id 104 makes onResult show the success toast and finish the page.
					NetworkManager.getInstance().register(callback, 104, countryNumber, username, code, password);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择国家页面返回
		if (requestCode == 12 && resultCode == RESULT_OK) {
			// The returned number is shown as is, and onClick removes any plus from it before
			// sending.
			countryNameView.setText(data.getStringExtra("countryName"));
			countryNumberView.setText(data.getStringExtra("countryNumber"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 103 验证码已发送，104 注册成功：回到登录页
	 */
	public RegisterCallback callback = new RegisterCallback();
	/**
	 * Each override does the base handling and then hides the loading overlay, so success, server
	 * error and network failure all clear it.
	 */
	public class RegisterCallback extends ApiResultHandler{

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
			pageHelper.hideLoading();
			// Any id other than 103 is taken as the registration reply.
			if (requestCode == 103) {
				showToast(R.string.smsSend);
			}
			else {
				showToast(R.string.registerSuccess);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_register_phone);
	}
}
