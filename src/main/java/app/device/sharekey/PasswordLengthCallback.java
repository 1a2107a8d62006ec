/*
 * Confirm handler for the free-length password dialog. Entries of 4 to 12 characters are handed,
 * with the fragment's password mode, to the host activity, which then connects. Shorter or longer
 * entries only show a toast.
 */
package app.device.sharekey;

import app.dialog.DialogCallback;
import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.next.device.Activity_SendPassword_kr;
import com.metalwareplus.elock.R;

public class PasswordLengthCallback implements DialogCallback {

    public final SendPasswordFragment2 _this;

    public PasswordLengthCallback(SendPasswordFragment2 _this) {
        this._this = _this;
    }

    @Override
    public void onConfirm(Integer msg, Object value) {
        String password = (String) value;
        int length = password.length();
        // Both bounds are inclusive: lengths 4 and 12 pass, while 3 and 13 are rejected.
        if (length < 4 || length > 12) {
            _this.showToast(R.string.passwordTip1);
        } else {
            AppUtils.hideKeyboard(_this.getHostActivity());
            Activity_SendPassword_kr activity4 = _this.activity4;
            activity4.passwordType = _this.passwordMode;
            activity4.password = password;
            activity4.connect(true);
        }
    }

    @Override
    public void onCancel(Integer msg) {

    }
}
