/*
 * Confirm handler for the four-digit PIN dialog. An entry whose length is not exactly 4 only shows
 * a toast. Otherwise it hides the keyboard, hands the password and the fragment's mode to the host
 * activity, and then connects.
 */
package app.device.sharekey;

import app.dialog.DialogCallback;
import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.next.device.Activity_SendPassword_kr;
import com.metalwareplus.elock.R;

/**
 * 四位数密码对话框回调
 */
public class FourDigitPasswordCallback implements DialogCallback {

    public final SendPasswordFragment2 _this;

    public FourDigitPasswordCallback(SendPasswordFragment2 _this) {
        this._this = _this;
    }

    @Override
    public void onConfirm(Integer msg, Object value) {
        String password = (String) value;
        if (password.length() != 4) {
            _this.showToast(R.string.enter4bitPassword);
        } else {
            AppUtils.hideKeyboard(_this.getHostActivity());
            Activity_SendPassword_kr activity4 = _this.activity4;
            // Type and password are set before connect(true), so the connection sends this entry
            // with the fragment's current mode.
            activity4.passwordType = _this.passwordMode;
            activity4.password = password;
            activity4.connect(true);
        }
    }

    @Override
    public void onCancel(Integer msg) {

    }
}
