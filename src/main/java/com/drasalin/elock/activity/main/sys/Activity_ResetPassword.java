/*
 * Changes the account password. The submit button checks the two trimmed fields and sends the old
 * and new password as request 104. The back and submit buttons share clickListener, which tells
 * them apart by view id. A success shows a toast and closes the screen, while an error or a
 * network failure only hides the loading view and keeps the fields for another try.
 */
package com.drasalin.elock.activity.main.sys;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

/**
 * 功能 : 修改密码（旧密码 + 新密码）
 */
public class Activity_ResetPassword extends MyBaseActivity {

    public EditText oldPasswordEdit;
    public EditText newPasswordEdit;

    @Override
    public void initView() {
        oldPasswordEdit = (EditText) findViewById(R.id.editOldPassword);
        newPasswordEdit = (EditText) findViewById(R.id.editPassword);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.changePassword);
        // Submit gets the same listener in loadData.
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnSubmit).setOnClickListener(clickListener);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_sys_reset_password);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnSubmit: {
                    // Both fields are trimmed, so spaces around a password are never sent, and a
                    // field of only spaces counts as empty.
                    String oldPassword = StringHelper.getTrimmedText(oldPasswordEdit);
                    String password = StringHelper.getTrimmedText(newPasswordEdit);
                    // The old password only has to be non-empty. The new one must pass
                    // ActivityUtils.isValidPassword.
                    if (ActivityUtils.isEmpty(oldPassword)) {
                        showToast(R.string.passwordIsEmpty);
                    } else if (!ActivityUtils.isValidPassword(password)) {
                        showToast(R.string.passwordFormatError);
                    } else {
                        // The keyboard is hidden before the loading view appears.
                        AppUtils.hideKeyboard(Activity_ResetPassword.this);
                        pageHelper.showLoading("");
                        NetworkManager.getInstance().changePassword(new ApiResultHandler() {
                            public void onResult(int what, Object obj) {
                                // Success hides the loading view, confirms with a toast and closes
                                // the screen.
                                pageHelper.hideLoading();
                                showToast(R.string.passwordChanged);
                                finish();
                            }

                            @Override
                            public void showNetworkError(int what) {
                                super.showNetworkError(what);
                                // super reports the failure, and the entered text stays so the
                                // user can retry.
                                pageHelper.hideLoading();
                            }

                            @Override
                            public void handleError(int what, String message) {
                                super.handleError(what, message);
                                pageHelper.hideLoading();
                            }
                        }, 104, oldPassword, password);
                    }
                }
                break;
            }
        }
    };
}
