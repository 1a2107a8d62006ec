/*
 * Lets the user pick a recipient for a key and send it: the username is typed, filled in from the
 * address-book or country pickers, or decoded from a scanned code, and the country code is kept in
 * its own view. On submit, clickListener checks the input, shows a progress presenter and sends a
 * network request tagged 215, whose replies arrive in SendKeyCallback. The username field's tag is
 * shared state: a scan stores the uid there, and any edit to the text clears it. A null tag means
 * the name was typed and must be checked.
 */
package app.sendkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.SessionManager;
import app.ui.fragment.BaseLockFragment;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.base.codec.Base64Utils;
import app.base.util.AppUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.tt.activity.Activity_TTLOCK_SendKey;
import com.drasalin.tt.activity.Activity_TTLOCK_UserKey;
import com.metalwareplus.elock.R;

import app.util.ActivityUtils;

/**
 * Expects to be hosted by Activity_TTLOCK_SendKey, since onViewCreated casts the host activity to
 * that type.
 */
public class SendKeyFragment extends BaseLockFragment {

    public Activity_TTLOCK_SendKey sendKeyActivity;
    public EditText usernameEdit;
    public TextView countryCodeView;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.btnSubmit) {
                String name = usernameEdit.getText().toString().trim();
                String countryNumber = countryCodeView.getText().toString().replace("+", "").trim();
                // A non-null tag means the text came from a scanned code, so the format and
                // self-send checks are skipped.
                if (usernameEdit.getTag() == null) {
                    if (!ActivityUtils.isPhoneNumber(name) && !ActivityUtils.isEmailAddress(name)) {
                        showMessage(R.string.usernameFormatError);
                        return;
                    }

                    // A phone number equal to the whole stored account is refused. Other names
                    // that merely equal the account are not refused by this check.
                    if (name.equals(SessionManager.currentUser.account) && ActivityUtils.isPhoneNumber(name)) {
                        showMessage(R.string.cannotSendSelf);
                        return;
                    }

                    // Covers accounts stored with the country prefix: with "+86" shown and
                    // "13800000000" typed, the joined string is "86-13800000000".
                    if ((countryNumber + "-" + name).equals(SessionManager.currentUser.account)) {
                        showMessage(R.string.cannotSendSelf);
                        return;
                    }
                }
                // The same callback instance handles every submit. Its methods dismiss the
                // presenter shown on the next line.
                SendKeyCallback cb = callback;
                int deviceType = sendKeyActivity.device.lockId;
                getPresenter().show("");
                // Request code 215 is the value SendKeyCallback.onResult tests for success. The
                // lock id and the title text are taken from the host activity.
                NetworkManager.getInstance().sendKey(cb, 215, countryNumber, name, deviceType, 0L, 0L, sendKeyActivity.titleView.getText().toString());
            } else if (i == R.id.textAreaNum) {
                // Each picker is started with its own request code, and onActivityResult matches
                // results by those same codes: 1111 for the country, 2222 for the address book and
                // 3333 for the scan.
                startActivityForResult(new Intent().setClass(getContext(), Activity_Country.class), 1111);
            } else if (i == R.id.btnAddressBook) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_AddressBook.class), 2222);
            } else if (i == R.id.btnQrScan) {
                // If the camera permission request returns false, no scan screen is opened.
                if (AppUtils.requestCameraPermission(getActivity(), 1) == false) return;
                startActivityForResult(new Intent().setClass(getContext(), Activity_QrScan.class), 3333);
            }
        }
    };
    public CheckBox shareableCheckBox;
    public View submitButton;
    public ImageView addressBookButton;
    public View qrScanButton;
    public SendKeyCallback callback = new SendKeyCallback();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled or failed results are ignored and leave the fields as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                String num = data.getStringExtra("countryNumber");
                countryCodeView.setText(num);
            } else if (requestCode == 2222) {
                String username = data.getStringExtra("userName");
                usernameEdit.setText(username);
            } else if (requestCode == 3333) {
                try {
                    // The scanned code is Base64-encoded JSON carrying the username and uid
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    // A decode or parse failure is caught below, and the username field stays
                    // unchanged.
                    JSONObject qrData = JSON.parseObject(new String(Base64Utils.decode(result), "utf-8"));
                    if (qrData.containsKey("username") && qrData.containsKey("uid")) {
                        String username = qrData.getString("username");
                        username = ActivityUtils.normalizeUsername(username);
                        usernameEdit.setText(username);
                        AppUtils.focusEditText(usernameEdit);
                        usernameEdit.setTag(qrData.getLongValue("uid"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
            }
        }
    }

    @Override
    protected void initData() {
        shareableCheckBox.setChecked(false);
        // The country-code map is keyed with the "+" prefix. If the user's code is not in it, the
        // default code is shown.
        if (SessionManager.getCountryCodeMap().get("+" + SessionManager.currentUser.countryCode) == null) {
            countryCodeView.setText("+" + SessionManager.defaultCountryCode);
        } else {
            countryCodeView.setText("+" + SessionManager.currentUser.countryCode);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_key_fragment1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        sendKeyActivity = (Activity_TTLOCK_SendKey) getActivity();
        initView(sendKeyActivity, view);
    }

    @Override
    protected void initListener() {
        // initOthers attaches listeners to these views, so they must be found here before
        // initOthers runs, or it fails on null fields.
        shareableCheckBox = (CheckBox) findView(R.id.checkShareable);
        submitButton = findView(R.id.btnSubmit);
        qrScanButton = findView(R.id.btnQrScan);
        usernameEdit = (EditText) findView(R.id.editUsername);
        countryCodeView = (TextView) findView(R.id.textAreaNum);
        addressBookButton = (ImageView) findView(R.id.btnAddressBook);
        // Both the shareable row and the scan button are hidden, so the scan branch can only run
        // if something makes the button visible again.
        findView(R.id.viewShareable).setVisibility(View.GONE);
        findView(R.id.btnQrScan).setVisibility(View.GONE);
    }

    @Override
    protected void initViewModel() {

    }

    @Override
    protected void initOthers() {
        submitButton.setOnClickListener(clickListener);
        countryCodeView.setOnClickListener(clickListener);
        addressBookButton.setOnClickListener(clickListener);
        qrScanButton.setOnClickListener(clickListener);
        // Clears the scanned uid on any text change, so that edited text goes through the
        // typed-name checks again.
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                usernameEdit.setTag(null);
            }
        });
    }


    /**
     * Each path, whether network error, API error or result, dismisses the progress presenter so
     * it does not stay on screen.
     */
    public class SendKeyCallback extends ApiResultHandler {

        @Override
        public void showNetworkError(int errorCode) {
            super.showNetworkError(errorCode);
            getPresenter().dismiss();
        }

        @Override
        public void handleError(int code, String msg) {
            super.handleError(code, msg);
            getPresenter().dismiss();
        }

        @Override
        public void onResult(final int code, Object result) {
            getPresenter().dismiss();
            // The result may arrive off the main thread, so the UI work is posted to the
            // activity's UI thread.
            sendKeyActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 215) {
                        showMessage(R.string.success);
                        // The send screen closes and the user-key activity opens with the same
                        // intent, keeping whatever extras it carried. Codes other than 215 only
                        // dismiss the presenter.
                        sendKeyActivity.finish();
                        startActivity(sendKeyActivity.getIntent(), Activity_TTLOCK_UserKey.class);
                    }
                }
            });
        }
    }
}
