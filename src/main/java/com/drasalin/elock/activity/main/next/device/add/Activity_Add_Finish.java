/*
 * Lets the user name a newly added device, with the field prefilled from the eq_id extra. Submit
 * sends the rename by one of two routes, chosen by the isTTLOCK extra, and both use request code
 * 214. For that code, ActionCallback sends the user home on every outcome: it clears with true
 * after network or server errors and with false on success. Callbacks may arrive on a worker
 * thread, so each one posts its UI work through runOnUiThread.
 */
package com.drasalin.elock.activity.main.next.device.add;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.net.api.ApiRequestBase;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.base.util.AppUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.net.Action;
import com.metalwareplus.elock.R;

import java.util.HashMap;

public class Activity_Add_Finish extends MyBaseActivity {
    // Fields
    public EditText nameInput;
    /**
     * Taken from the isTTLOCK extra, false when absent; it picks the rename route on submit.
     */
    public boolean isTuyaLock;

    public ActionCallback resultCallback = new ActionCallback();
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    // Back goes straight home rather than to the previous screen.
                    AppUtils.gotoHomeClearing(false);
                    break;

                case R.id.btnSubmit:
                    ActionCallback callback = resultCallback;
                    // The tag holds the eq_id stored in initData, so it survives edits to the
                    // text; it must be non-null here.
                    String eqId = nameInput.getTag().toString();
                    String name = nameInput.getText().toString();
                    pageHelper.showLoading("");
                    if (isTuyaLock) {
                        NetworkManager.getInstance();
                        // The lock id comes from the int extra "id", 0 when missing; date is the
                        // current time in milliseconds.
                        int lockId = getIntent().getIntExtra("id", 0);
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("lockId", lockId);
                        params.put("lockAlias", name);
                        params.put("date", System.currentTimeMillis());
                        // RequestTask is an inner class of the request factory, hence the
                        // qualified new; it runs on its own thread, off the UI thread.
                        ApiRequestBase.RequestTask task = NetworkManager.requestFactory.new RequestTask(callback, Action.TT_LOCK_SET_NAME, params, null, 214);
                        new Thread(task).start();
                    } else {
                        NetworkManager.getInstance().renameDevice(callback, 214, eqId, name);
                    }
                    break;
            }
        }
    };

    @Override
    public void initData() {
        String eqId = getIntent().getStringExtra("eq_id");
        isTuyaLock = getIntent().getBooleanExtra("isTTLOCK", false);
        nameInput.setText(eqId);
        // Kept as the tag so submit still has the device id after the user changes the name.
        nameInput.setTag(eqId);
        AppUtils.focusEditText(nameInput);
        AppUtils.showKeyboardDelayed(context, 500);     // 自动弹出键盘
    }

    @Override
    public void initView() {
        nameInput = findViewById(R.id.editName);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView title = findViewById(R.id.textActionbarTitle);
        title.setText(R.string.rename);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
    }

    @Override
    public void loadData() {
        findViewById(R.id.btnSubmit).setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_add_finish);
    }

    public class ActionCallback extends ApiResultHandler {
        @Override
        public void showNetworkError(final int networkResultCode) {
            super.showNetworkError(networkResultCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageHelper.hideLoading();
                    // Loading is hidden for any code, but only the rename request (214) navigates
                    // away.
                    if (networkResultCode == 214) {
                        AppUtils.gotoHomeClearing(true);
                    }
                }
            });
        }

        @Override
        public void handleError(final int networkResultCode, final String msg) {
            super.handleError(networkResultCode, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageHelper.hideLoading();
                    if (networkResultCode == 214) {
                        AppUtils.gotoHomeClearing(true);
                    }
                }
            });
        }

        @Override
        public void onResult(final int networkResultCode, Object result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (networkResultCode == 214) {
                        AppUtils.gotoHomeClearing(false);
                    }
                }
            });
        }
    }
}
