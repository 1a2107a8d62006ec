/*
 * Fragment with one submit button that asks for a lock password in one of two dialogs, chosen by
 * passwordMode. The dialog callbacks then pass the entry to the host activity. Mode 1 opens a
 * box-style PIN dialog limited to four characters, and mode 4 opens a numeric text dialog whose
 * callback accepts 4 to 12 characters. Each dialog is built on its first use and reused after
 * that. initOthers relies on initListener having already looked up submitButton.
 */
package app.device.sharekey;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.EditTextDialog;
import app.dialog.PasswordDialog;
import app.ui.fragment.BaseLockFragment;
import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.next.device.Activity_SendPassword_kr;
import com.metalwareplus.elock.R;

/**
 * 发送密码Fragment
 */
public class SendPasswordFragment2 extends BaseLockFragment {

    /**
     * Host activity, set in onViewCreated and read by both dialog callbacks to pass the password
     * on. It stays null until onViewCreated has run.
     */
    public Activity_SendPassword_kr activity4;

    /**
     * Looked up in initListener and given its click listener in initOthers.
     */
    public View submitButton;

    /**
     * Built on the first mode-1 submit and kept for later opens.
     */
    public PasswordDialog pinDialog;
    /**
     * Built on the first mode-4 submit and kept for later opens.
     */
    public EditTextDialog passwordDialog;
    /**
     * Picks the dialog: 1 for the four-digit PIN, 4 for the 4–12 character password. With any
     * other value, submit does nothing. The value is also copied to the activity as its password
     * type.
     */
    public int passwordMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_send_password_kr_fragment,container,false);
    }

    @Override
    public void initViewModel() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast needs the host to be Activity_SendPassword_kr; any other host throws
        // ClassCastException here.
        activity4 = (Activity_SendPassword_kr) getActivity();
        initView(activity4, view);
    }

    @Override
    public void initListener() {
        submitButton = this.findView(R.id.btnSubmit);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initOthers() {
        // submitButton is still null unless initListener has run first, and this call would then
        // throw.
        submitButton.setOnClickListener(onSubmitClick);
    }

    //提交
    public View.OnClickListener onSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnSubmit) {
                switch (passwordMode) {
                    case 1:
                        if (pinDialog == null) {
                            PasswordDialog dialog = new PasswordDialog(getContext(), new FourDigitPasswordCallback(SendPasswordFragment2.this));
                            pinDialog = dialog;
                            // maxLength is set before the LengthFilter reads it, so input stops at
                            // four characters.
                            dialog.maxLength = 4;
                            dialog.passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dialog.maxLength)});
                            // 只显示前4个输入格
                            for (int i = 0; i < dialog.boxViews.size(); i++) {
                                // Boxes at index 4 and above are hidden; a dialog with six boxes,
                                // for example, shows only the first four.
                                dialog.boxViews.get(i).setVisibility(i < 4 ? View.VISIBLE : View.GONE);
                            }
                        }
                        pinDialog.show();
                        AppUtils.focusEditText(pinDialog.passwordInput);
                        // Focuses the input and opens the keyboard after a 300 ms delay, after the
                        // dialog has been shown.
                        AppUtils.showKeyboardDelayed(SendPasswordFragment2.this.getContext(), 300);
                        break;
                    case 4:
                        if (passwordDialog == null) {
                            EditTextDialog dialog = new EditTextDialog(getContext(), new PasswordLengthCallback(SendPasswordFragment2.this));
                            passwordDialog = dialog;
                            String hint = getStringRes(R.string.passwordTip1);
                            dialog.inputView.setText("");
                            dialog.inputView.setHint(hint == null ? "" : hint);
                            // Numeric keypad with masked digits.
                            dialog.inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        }
                        // Cleared on every open, because the reused dialog would otherwise still
                        // hold the previous entry.
                        passwordDialog.inputView.setText("");
                        passwordDialog.showWithTitle(getStringRes(R.string.newPassword), null);
                        AppUtils.focusEditText(passwordDialog.inputView);
                        AppUtils.showKeyboardDelayed(SendPasswordFragment2.this.getContext(), 300);
                        break;
                }
            }
        }
    };
}
