/*
 * Signs a user in with a country code, phone number and password. initView finds the inputs,
 * loadData sends every button to one shared click listener, and initData fills in the phone and
 * country from the stored session user. Submitting checks the input, shows a loading indicator and
 * passes the shared PhoneLoginTask to the network manager as request 201. That task fills in the
 * returned account's contact fields, hands the account to the session login and then calls
 * gotoHomeClearing. The country picker reports back through onActivityResult with request code 12.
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
import app.account.model.AccountBean;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;

import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;

public class Activity_LoginPhone extends MyBaseActivity {

    public EditText usernameEdit;
    public EditText passwordEdit;

    public ImageView passwordToggleIcon;
    public TextView countryNameView;
    public TextView countryNumberView;

    /**
     * One handler is reused for every submit. Its phoneNumber and countryCode fields are
     * overwritten before each request, so onResult can put them onto the returned account.
     */
    public Activity_LoginPhone.PhoneLoginTask loginTask = new Activity_LoginPhone.PhoneLoginTask();

    /**
     * Dispatches on view id, so each view wired in loadData needs one of the ids checked here; any
     * other id does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnLoginByEmail) {
                // 跳转到邮箱登录页面
                Activity_LoginPhone.this.startActivity(new Intent(), Activity_LoginEmail.class);
                Activity_LoginPhone.this.finish();
            } else if (id == R.id.btnClean) {
                // 清除用户名
                usernameEdit.setText("");
            } else if (id == R.id.btnSeePassword) {
                // 显示或隐藏密码
                Activity_LoginPhone.this.togglePasswordVisibility();
                AppUtils.focusEditText(Activity_LoginPhone.this.passwordEdit);
            } else if (id == R.id.textAreaName) {
                // 跳转到国家选择页面
                Activity_LoginPhone.this.startActivityForResult2(new Intent(), Activity_Country.class, 12);
            } else if (id == R.id.btnForgetByPhone) {
                // 跳转到忘记密码页面
                Activity_LoginPhone.this.startActivity(new Intent(), Activity_ForgetPasswordPhone.class);
            } else if (id == R.id.btnRegByPhone) {
                // 跳转到注册页面
                Activity_LoginPhone.this.startActivity(new Intent(), Activity_RegisterPhone.class);
            } else if (id == R.id.btnSubmit) {
                // 登录
                // 验证输入
                String countryNumber = countryNumberView.getText().toString().replace("+", "").trim();
                // countryNumber above drops the leading "+" and surrounding spaces, so a label of
                // "+44" is sent and stored as "44".
                String phoneNumber = StringHelper.getTrimmedText(usernameEdit);
                String password = StringHelper.getTrimmedText(passwordEdit);
                // The phone is checked before the password, so each tap shows at most one error
                // toast, and the phone error comes first.
                if (!ActivityUtils.isValidPhone(phoneNumber)) {
                    Activity_LoginPhone.this.showToast(R.string.phoneNumberFormatError);
                } else if (!ActivityUtils.isValidPassword(password)) {
                    Activity_LoginPhone.this.showToast(R.string.passwordFormatError);
                } else {
                    AppUtils.hideKeyboard(Activity_LoginPhone.this);
                    Activity_LoginPhone.this.pageHelper.showLoading("");
                    // The phone and code must be set on the shared task before sendRequest,
                    // because onResult reads them when the reply arrives.
                    PhoneLoginTask task = Activity_LoginPhone.this.loginTask;
                    Activity_LoginPhone.this.pageHelper.showLoading("");
                    task.phoneNumber = phoneNumber;
                    task.countryCode = countryNumber;
                    // The arguments go in the order country code, phone, password. The reply
                    // reaches task.onResult, showNetworkError or handleError, and each of these
                    // hides the loading indicator shown above.
                    NetworkManager.getInstance().sendRequest(task, 201, countryNumber, phoneNumber, password);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.init(this, R.layout.activity_login_phone);
    }

    @Override
    public void bindEvents() {

    }

    @Override
    public void initView() {
        usernameEdit = (EditText) findViewById(R.id.editUsername);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        passwordToggleIcon = (ImageView) findViewById(R.id.btnSeePassword);
        countryNameView = (TextView) findViewById(R.id.textAreaName);
        countryNumberView = (TextView) findViewById(R.id.textAreaNum);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnLoginByEmail).setOnClickListener(clickListener);
        findViewById(R.id.btnClean).setOnClickListener(clickListener);
        findViewById(R.id.btnSubmit).setOnClickListener(clickListener);
        findViewById(R.id.btnForgetByPhone).setOnClickListener(clickListener);
        findViewById(R.id.btnRegByPhone).setOnClickListener(clickListener);
        passwordToggleIcon.setOnClickListener(clickListener);
        countryNameView.setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
        // The tag starts at FALSE, so the toggle below flips it to TRUE and the password is masked
        // with the visible icon on first display.
        passwordEdit.setTag(Boolean.FALSE);
        togglePasswordVisibility();

        String currentNumberString = SessionManager.currentUser.phone;
        if (ActivityUtils.isValidPhone(currentNumberString)) {
            usernameEdit.setText(currentNumberString);
        }

        // Country names are keyed by "+" plus the code, such as "+44". When the stored user's code
        // has no entry, the default code is looked up instead, and both labels come from whichever
        // key was used.
        String countryNumber = StringHelper.newBuilderWith("+").append(SessionManager.currentUser.countryCode).toString();
        String countryName = (String) SessionManager.getCountryCodeMap().get(countryNumber);
        if (countryName == null) {
            countryNumber = StringHelper.newBuilderWith("+").append(SessionManager.defaultCountryCode).toString();
            countryName = (String) SessionManager.getCountryCodeMap().get(countryNumber);
        }

        this.countryNumberView.setText(countryNumber);
        this.countryNameView.setText(countryName.trim());
    }

    /**
     * The tag records the current state, with TRUE meaning masked. A TRUE tag switches to plain
     * text with the invisible icon and becomes FALSE; otherwise the text is masked with the
     * visible icon and the tag becomes TRUE.
     */
    public void togglePasswordVisibility() {
        if ((Boolean) passwordEdit.getTag()) {
            passwordToggleIcon.setImageResource(R.drawable.icon_invisible);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordEdit.setTag(Boolean.FALSE);
        } else {
            passwordToggleIcon.setImageResource(R.drawable.icon_visible);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEdit.setTag(Boolean.TRUE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 12 matches the request sent when the country name is tapped. The picker returns the
        // name and the "+"-prefixed number in extras, and these replace both labels.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            // 选择国家页面返回
            this.countryNameView.setText(data.getStringExtra("countryName"));
            this.countryNumberView.setText(data.getStringExtra("countryNumber"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class PhoneLoginTask extends ApiResultHandler {
        public String countryCode;
        public String phoneNumber;

        @Override
        public void onResult(int apiId, Object result) {
            // API 成功 - 处理返回的用户
            AccountBean user = (AccountBean) result;
            // The account id joins code and phone with a dash, so "44" and "7700900000" give
            // "44-7700900000". The email is cleared.
            user.account = countryCode + "-" + phoneNumber;
            user.email = "";
            user.phone = this.phoneNumber;
            user.countryCode = this.countryCode;

            // Whether the session login reports success or an error, the loading indicator is
            // hidden and gotoHomeClearing is called.
            SessionManager.login(user, new ILoginCallback() {
                @Override
                public void onSuccess(User user) {
                    Activity_LoginPhone.this.pageHelper.hideLoading();
                    AppUtils.gotoHomeClearing(Boolean.TRUE);
                }

                @Override
                public void onError(String code, String error) {
                    Activity_LoginPhone.this.pageHelper.hideLoading();
                    AppUtils.gotoHomeClearing(Boolean.TRUE);
                }
            });
        }

        @Override
        public void showNetworkError(int returnCode) {
            // The base class handles the error itself; this override only hides the loading
            // indicator that submit started.
            super.showNetworkError(returnCode);
            Activity_LoginPhone.this.pageHelper.hideLoading();
        }

        @Override
        public void handleError(int requestCode, String errorMessage) {
            super.handleError(requestCode, errorMessage);
            Activity_LoginPhone.this.pageHelper.hideLoading();
        }
    }
}
