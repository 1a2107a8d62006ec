/*
 * Signs a user in with email and password. initData masks the password field and pre-fills the
 * email stored on the current session user if it is a valid address. On submit, the email and then
 * the password are validated, a loading indicator is shown, the typed email is kept in a field and
 * a request with code 201 is sent. LoginEmailCallback turns the returned account into a session
 * login and goes home. Other buttons clear the email, toggle password visibility, or open the
 * phone login, registration and reset screens.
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

import app.account.SessionManager;
import app.account.model.AccountBean;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.lock.util.StringHelper;

import app.base.util.AppUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;

/**
 * 邮箱登录
 */
public class Activity_LoginEmail extends MyBaseActivity {

	@Override
	public void initData() {
		// Seeding the tag with false and toggling once leaves the field masked with its tag set to
		// true, the state that later clicks expect.
		this.passwordInput.setTag(false);
		this.togglePasswordVisibility();
		String email = SessionManager.currentUser.email;
		if (ActivityUtils.isEmail(email))
			usernameInput.setText(email);
	}

	public EditText usernameInput;
	public EditText passwordInput;
	public ImageView passwordToggle;
	@Override
	public void initView() {
		usernameInput = (EditText) findViewById(R.id.editUsername);
		passwordInput = (EditText) findViewById(R.id.editPassword);
		passwordToggle = (ImageView) findViewById(R.id.btnSeePassword);
	}

	@Override
	public void bindEvents() {

	}

	@Override
	public void loadData() {
		// 初始化控件事件
		findViewById(R.id.btnLoginByPhone).setOnClickListener(this.clickListener);
		findViewById(R.id.btnClean).setOnClickListener(this.clickListener);
		findViewById(R.id.btnSubmit).setOnClickListener(this.clickListener);
		findViewById(R.id.btnRegByEmail).setOnClickListener(this.clickListener);
		findViewById(R.id.btnForgetByEmail).setOnClickListener(this.clickListener);
		this.passwordToggle.setOnClickListener(clickListener);
	}

	/**
	 * The password field's tag holds a Boolean that is true while the text is masked. When it is
	 * true, the text is shown in plain form with the invisible icon and the tag becomes false;
	 * when false, the text is masked with the visible icon and the tag becomes true. The tag must
	 * be set before the first call, or the unboxing throws.
	 */
	public void togglePasswordVisibility() {
		Boolean bool = (Boolean) this.passwordInput.getTag();
		if (bool.booleanValue()) {
			passwordToggle.setImageResource(R.drawable.icon_invisible);
			passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			this.passwordInput.setTag(Boolean.valueOf(false));
		} else {
			passwordToggle.setImageResource(R.drawable.icon_visible);
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			this.passwordInput.setTag(Boolean.valueOf(true));
		}
	}



	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLoginByPhone:
			{
				// Phone login replaces this screen rather than opening on top of it.
				startActivity(new Intent(), Activity_LoginPhone.class);
				finish();
				break;
			}
			case R.id.btnClean:
			{
				// Clears only the email; the password is left as typed.
				usernameInput.setText("");
				break;
			}
			case R.id.btnSeePassword:
			{
				togglePasswordVisibility();
				// Keeps the cursor in the password field after the toggle.
				AppUtils.focusEditText(passwordInput);
				break;
			}
			case R.id.btnSubmit:
			{
				// check input
				String username = StringHelper.getTrimmedText(usernameInput);
				String password = StringHelper.getTrimmedText(passwordInput);
				// The email is checked first, so when both email and password are bad, only the
				// email error is shown.
				if (ActivityUtils.isEmail(username) == false) {
					showToast(R.string.emailFormatError);
				}
				else if (ActivityUtils.isPasswordValid(password) == false) {
					showToast(R.string.passwordFormatError);
				}
				else {
					// go
					AppUtils.hideKeyboard(Activity_LoginEmail.this);
					pageHelper.showLoading("");

					final LoginEmailCallback syncRequestCallback2 = callback;
					pageHelper.showLoading("");

					// Kept here because onResult overwrites the returned account's username and
					// account with this value.
					email = username; // 记录登录邮箱账号
					// The outcome of request 201 arrives on the shared callback, which hides the
					// loading indicator on errors.
					NetworkManager.getInstance().sendRequest(syncRequestCallback2, 201,
							"1", username, password);

				}
				break;
			}
			case R.id.btnRegByEmail:
			{
				// Registration and reset open on top of this screen, so going back returns here.
				startActivity(new Intent(), Activity_RegisterEmail.class);
				break;
			}
			case R.id.btnForgetByEmail:
			{
				startActivity(new Intent(), Activity_ForgetPasswordEmail.class);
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
	 * 登录回调
	 */
	public LoginEmailCallback callback = new LoginEmailCallback();
	public String email;
	public class LoginEmailCallback extends ApiResultHandler{

		/**
		 * Error paths only clear the loading indicator, so the user stays on this screen and can
		 * submit again.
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
			// Treats the result as an AccountBean. Its username and account are replaced with the
			// typed email, and its country code and password are blanked before the session login.
			AccountBean rb = (AccountBean) resultObject;
			rb.username = rb.account = email;
			rb.countryCode = "";
			rb.password = "";
			// Both outcomes run the same steps, so a session login error still hides the indicator
			// and goes to the home screen.
			SessionManager.login(rb, new ILoginCallback() {
				@Override
				public void onError(String code, String error) {
					pageHelper.hideLoading();
					AppUtils.gotoHomeClearing(true);
				}

				@Override
				public void onSuccess(User info) {
					pageHelper.hideLoading();
					AppUtils.gotoHomeClearing(true);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_login_email);
	}
}
