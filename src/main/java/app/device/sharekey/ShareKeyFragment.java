/*
 * Builds the screen for sending a device key to another user and submits the share request. The
 * recipient is typed in, picked from the address book or filled from a scanned QR code, with an
 * area code from a country picker. Each picker returns through onActivityResult using its request
 * code. A QR scan also stores the recipient uid as the username field's tag, and any later edit
 * clears it. The submit path checks the input, then posts the request on a background thread;
 * ShareKeyCallback hides the loading indicator and, on success, finishes the host activity.
 */
package app.device.sharekey;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.net.Action;
import com.metalwareplus.elock.R;

import app.account.SessionManager;
import app.lock.util.StringHelper;
import app.net.api.ApiRequestBase;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.net.api.RequestFactory;
import app.ui.fragment.BaseLockFragment;
import app.util.ActivityUtils;
import app.base.codec.Base64Utils;
import app.base.util.AppUtils;

import java.util.Calendar;
import java.util.HashMap;

public class ShareKeyFragment extends BaseLockFragment {


    /**
     * Hidden by initData whenever it is found, but still given the click listener in initOthers.
     */
    public View qrScanButton;

    public Activity_SendKey activity_sendKey;

    public EditText usernameField;
    public View submitButton;
    public TextView areaCodeView;
    public CheckBox shareableCheckBox;

    public ImageView addressBookButton;

    /**
     * Handles every clickable view on this screen, switching on the view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    String username = StringHelper.getTrimmedText(usernameField);
                    // Drops the plus sign, so "+86" is sent as "86".
                    String areaCode = areaCodeView.getText().toString().replace("+", "").trim();
                    Long shareUid = null;
                    // A tag means the recipient came from a QR scan with a known uid, so the
                    // format check here and the self-send check below are both skipped.
                    if ((usernameField.getTag() == null) && !ActivityUtils.isPhoneNumber(username) && !ActivityUtils.isEmail(username)) {
                        showMessage(R.string.usernameFormatError);
                        return;
                    }
                    // Catches sending to yourself in two ways: an e-mail address equal to the
                    // session account, or "areaCode-username" (e.g. "86-13800000000") equal to
                    // it.
                    if ((usernameField.getTag() == null) && ((username.equals(SessionManager.currentUser.account) && ActivityUtils.isEmail(username)) || (StringHelper.concatThree(areaCode, "-", username).equals(SessionManager.currentUser.account)))) {
                        showMessage(R.string.cannotSendSelf);
                        return;
                    }
                    String eq_id = activity_sendKey.deviceMap.get("eq_id").toString();
                    Integer type = 1;
                    // The checkbox maps to 1 when checked and 0 otherwise.
                    Integer shareable = shareableCheckBox.isChecked() ? 1 : 0;
                    String offset = activity_sendKey.deviceMap.get("eq_timezone").toString();
                    if (usernameField.getTag() != null) {
                        shareUid = (Long) usernameField.getTag();
                    }
                    ShareKeyCallback shareKeyCallback = ShareKeyFragment.this.shareKeyCallback;
                    getPresenter().showLoading("");
                    // The return value is unused; the factory is read from the static field on the
                    // next line.
                    NetworkManager.getInstance();
                    RequestFactory requestFactory = NetworkManager.requestFactory;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userName", username);
                    params.put("areaCode", areaCode);
                    params.put("equipmentId", eq_id);
                    params.put("type", type);
                    if (shareUid != null) {
                        params.put("shareUid", shareUid);
                    }
                    params.put("timezone", offset == null ? Calendar.getInstance().getTimeZone().getID() : offset);
                    params.put("isShareable", shareable);
                    // The four time-window keys are put with null values, so they are present in
                    // the map but empty.
                    params.put("startTime1", null);
                    params.put("endTime1", null);
                    params.put("startTime2", null);
                    params.put("endTime2", null);
                    Action action = Action.SHARE_KEY;
                    // 215 is the request code checked in ShareKeyCallback.onResult
                    ApiRequestBase.RequestTask task = requestFactory.new RequestTask(shareKeyCallback, action, params, null, 215);
                    // The request runs off the UI thread, so the callback must post any UI work
                    // back to it.
                    new Thread(task).start();
                    break;
                case R.id.textAreaNum:
                    Intent intent = new Intent().setClass(ShareKeyFragment.this.getContext(), Activity_Country.class);
                    // Request codes 1111, 2222 and 3333 must match the cases in onActivityResult.
                    startActivityForResult(intent, 1111);
                    break;
                case R.id.btnAddressBook:
                    startActivityForResult(new Intent().setClass(ShareKeyFragment.this.getContext(), Activity_AddressBook.class), 2222);
                    break;
                case R.id.btnQrScan:
                    // The scanner opens only when this returns true; otherwise nothing is launched
                    // by this click.
                    if (AppUtils.requestCameraPermission(ShareKeyFragment.this.getActivity(), 1)) {
                        Intent qrIntent = new Intent().setClass(ShareKeyFragment.this.getContext(), Activity_QrScan.class);
                        startActivityForResult(qrIntent, 3333);
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers are ignored, so the fields keep their current values.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1111:
                    areaCodeView.setText(data.getStringExtra("countryNumber"));
                    break;
                case 2222:
                    usernameField.setText(data.getStringExtra("userName"));
                    break;
                case 3333:
                    try {
                        // The scan result is Base64-decoded, read as UTF-8 and parsed as a JSON
                        // object.
                        String result = data.getExtras().getString("result");
                        String decoded = new String(Base64Utils.decode(result), "utf-8");
                        JSONObject userJson = JSON.parseObject(decoded);
                        // Both keys are required; a code that lacks either one leaves the field
                        // unchanged.
                        if (userJson.containsKey("username") && userJson.containsKey("uid")) {
                            String username = ActivityUtils.decodeUsername(userJson.getString("username"));
                            usernameField.setText(username);
                            AppUtils.focusEditText(usernameField);
                            // The tag must be set after setText, because setText triggers the text
                            // watcher, which clears the tag.
                            usernameField.setTag(userJson.getLongValue("uid"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                    break;
            }
        }
    }

    @Override
    public void initData() {
        shareableCheckBox.setChecked(false);
        // The stored country code is looked up with a "+" prefix; if the map has no entry, the
        // default code is shown instead.
        if (SessionManager.getCountryCodeMap().get("+" + SessionManager.currentUser.countryCode) == null) {
            areaCodeView.setText("+" + SessionManager.defaultCountryCode);
        } else {
            areaCodeView.setText("+" + SessionManager.currentUser.countryCode);
        }

        if (qrScanButton != null) {
            qrScanButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment system adds the returned view to the
        // container.
        return inflater.inflate(R.layout.activity_device_send_key_fragment1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assumes the host is Activity_SendKey; its deviceMap and finish are used later.
        activity_sendKey = (Activity_SendKey) getActivity();
        initView(activity_sendKey, view);
    }

    @Override
    public void initViewModel() {
    }

    @Override
    public void initListener() {
        // Despite the method name, this only looks up the views; initOthers needs these fields set
        // before it attaches listeners.
        shareableCheckBox = (CheckBox) findView(R.id.checkShareable);
        submitButton = findView(R.id.btnSubmit);
        qrScanButton = findView(R.id.btnQrScan);
        usernameField = (EditText) findView(R.id.editUsername);
        areaCodeView = (TextView) findView(R.id.textAreaNum);
        addressBookButton = (ImageView) findView(R.id.btnAddressBook);
    }

    @Override
    public void initOthers() {
        submitButton.setOnClickListener(clickListener);
        areaCodeView.setOnClickListener(clickListener);
        addressBookButton.setOnClickListener(clickListener);
        qrScanButton.setOnClickListener(clickListener);
        // Any edit, including one made by setText, removes the scanned uid, so a hand-changed name
        // is checked again as plain input.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                usernameField.setTag(null);
            }
        });
    }

    /**
     * Receives the share request's outcome; every path hides the loading indicator.
     */
    public class ShareKeyCallback extends ApiResultHandler {
        @Override
        public void showNetworkError(int i) {
            super.showNetworkError(i);
            getPresenter().hideLoading();
        }


        @Override
        public void handleError(final int what, final String message) {
            super.handleError(what, message);
            getPresenter().hideLoading();
        }

        @Override
        public void onResult(final int what, final Object obj) {
            // This runs on whatever thread delivers the result; only the code after it is posted
            // to the UI thread.
            getPresenter().hideLoading();
            activity_sendKey.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the share request's code leads to success handling; other codes just
                    // hide the loading indicator.
                    if (what == 215) {
                        showMessage(R.string.success);
                        activity_sendKey.finish();
                        // The host's own intent is passed on when the user key screen is opened
                        // after the host finishes.
                        startActivity(activity_sendKey.getIntent(),Activity_UserKey.class);

                    }
                }
            });
        }
    }

    /**
     * It is created with the fragment, and clickListener reads it at click time, so it is in place
     * before any submit.
     */
    public ShareKeyCallback shareKeyCallback = new ShareKeyCallback();
}
