/*
 * Lists the users who hold a key to one lock, and lets a key be frozen, unfrozen or deleted.
 * onCreate looks the lock up in SessionManager.deviceInfoMap by the "eq_id" extra and puts the
 * lock's time zone on both formatters. loadKeys then sends request 217. RequestCallback turns each
 * returned EKeyLog into a map with toKey, refills keys and refreshes KeyAdapter, and a row tap
 * opens KeyDetailDialog for that position. Key commands go out as request 216 through sendCommand,
 * and a success sends 217 again, so keys is only ever rewritten from a 217 answer.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.account.SessionManager;
import app.device.model.EKeyLog;
import app.device.sharekey.UserKeyItemClickListener;
import app.dialog.DialogCallback;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.util.ActivityUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

//用户密钥：持有本锁钥匙的用户
public class Activity_UserKey extends MyBaseActivity {
    /**
     * The lock's session map. onCreate returns before init when it is absent, so the other methods
     * read it without a null check.
     */
    public Map<String, Object> deviceInfo;
    public ListView listView;
    public View emptyTip;
    /**
     * Built in initData and notified after each 217 answer.
     */
    public KeyAdapter keyAdapter;

    // one map per key, with the eq_* keys of the device maps
    public List<Map<String, Object>> keys = new ArrayList<>();
    /**
     * A single handler serves both the 217 list request and the 216 key commands, and onResult
     * tells them apart by request code.
     */
    public RequestCallback requestCallback = new RequestCallback();

    /**
     * Uses the day pattern from the timeFormat1 resource. Both formatters use the phone's default
     * zone until onCreate gives them the lock's zone, which happens before toKey first runs.
     */
    public SimpleDateFormat dateSdf = new SimpleDateFormat(getAppString(R.string.timeFormat1));
    /**
     * 24-hour clock times, such as "09:05" or "17:30".
     */
    public SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A lock missing from the session ends the activity with the "deviceNotFount" flag.
        deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if (deviceInfo == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            // The return keeps init and loadKeys from running against a null deviceInfo.
            finish2();
            return;
        }
        // a key's days and times are the lock's local ones
        if (deviceInfo.get("eq_timezone") != null) {
            // TimeZone.getTimeZone gives GMT for an id it does not recognise, so an unknown
            // eq_timezone shows times in GMT instead of failing.
            dateSdf.setTimeZone(TimeZone.getTimeZone(deviceInfo.get("eq_timezone").toString()));
            // timeSdf copies dateSdf's zone so that a key's day and its clock time come from the
            // same zone.
            timeSdf.setTimeZone(dateSdf.getTimeZone());
        }
        init(this, R.layout.tt_activity_user_key);
        loadKeys();
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView titleView = (TextView) findViewById(R.id.textActionbarTitle);
        // The title is eq_name, or eq_id when the name is blank.
        titleView.setText(ActivityUtils.isBlank((String) deviceInfo.get("eq_name")) ? deviceInfo.get("eq_id").toString() : deviceInfo.get("eq_name").toString());
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        listView = (ListView) findViewById(R.id.recordList);
        emptyTip = findViewById(R.id.tip);
    }

    @Override
    public void initData() {
        keyAdapter = new KeyAdapter();
        listView.setAdapter(keyAdapter);
    }

    @Override
    public void loadData() {
    }

    //获取钥匙用户列表（请求码217）
    public void loadKeys() {
        pageHelper.showLoading("");
        // The answer reaches RequestCallback.onResult with code 217 and is read there as a list of
        // EKeyLog.
        NetworkManager.getInstance().getKeyUsers(requestCallback, 217, deviceInfo.get("eq_id").toString());
    }

    // The dialogs read the same keys as the device maps: the validity days and their times, then
    // the two daily slots.
    public Map<String, Object> toKey(EKeyLog log) {
        // Each call builds a new map, so a reload never reuses the map of an older key.
        Map<String, Object> key = new HashMap<>();
        key.put("eq_username", log.c);
        // The a, f and g values are stored as strings, because typeText and the dialog compare
        // them with "1" or "0" through mapValueEquals.
        key.put("eq_key_type", String.valueOf(log.a));
        key.put("eq_state", log.e);
        key.put("eq_biz_id", log.d);
        key.put("eq_isShareable", String.valueOf(log.f));
        key.put("eq_isCopy", String.valueOf(log.g));
        // h and i each give two values: the day through dateSdf and the clock time through
        // timeSdf, both in the lock's zone. An instant at 14:30 lock time becomes eq_start_time0
        // "14:30".
        key.put("eq_start_day", dateSdf.format(log.h));
        key.put("eq_end_day", dateSdf.format(log.i));
        key.put("eq_start_time0", timeSdf.format(log.h));
        key.put("eq_end_time0", timeSdf.format(log.i));
        // j through m are stored as they arrive, without formatting.
        key.put("eq_start_time1", log.j);
        key.put("eq_end_time1", log.k);
        key.put("eq_start_time2", log.l);
        key.put("eq_end_time2", log.m);
        return key;
    }

    // [permanent]/[timeLimit], then [copy]/[shareable]; the list row adds [block] for a frozen key
    public String typeText(Map<String, Object> key) {
        // The result starts empty. A key whose type is neither "1" nor "0", and which is neither
        // copy nor shareable, gets "". Type "0" with isCopy "0" and isShareable "1" gives the
        // timeLimit tag followed by the shareable tag.
        String type = "";
        if (StringHelper.mapValueEquals(key, "eq_key_type", "1")) {
            type = StringHelper.buildTwo(type, "[").append(getString(R.string.permanent)).append("] ").toString();
        } else if (StringHelper.mapValueEquals(key, "eq_key_type", "0")) {
            type = StringHelper.buildTwo(type, "[").append(getString(R.string.timeLimit)).append("] ").toString();
        }
        // Copy is checked first, so a key with both eq_isCopy and eq_isShareable set to "1" shows
        // only the copy tag.
        if (StringHelper.mapValueEquals(key, "eq_isCopy", "1")) {
            type = StringHelper.buildTwo(type, "[").append(getString(R.string.copy)).append("] ").toString();
        } else if (StringHelper.mapValueEquals(key, "eq_isShareable", "1")) {
            type = StringHelper.buildTwo(type, "[").append(getString(R.string.shareable)).append("] ").toString();
        }
        return type;
    }

    //记录服务器交互
    public class RequestCallback extends ApiResultHandler {
        //钥匙操作（请求码216）
        public void sendCommand(String command, Integer bizId) {
            // The loading view stays up until onResult, handleError or showNetworkError hides it.
            pageHelper.showLoading("");
            NetworkManager.getInstance().sendUserKeyCommand(this, 216, command, bizId);
        }

        @Override
        public void showNetworkError(int httpStatus) {
            super.showNetworkError(httpStatus);
            // super reports the failure first, and then the spinner started by loadKeys or
            // sendCommand is closed.
            pageHelper.hideLoading();
        }

        @Override
        public void handleError(int requestCode, String errorMsg) {
            super.handleError(requestCode, errorMsg);
            pageHelper.hideLoading();
        }

        @Override
        public void onResult(final int requestCode, final Object result) {
            pageHelper.hideLoading();
            // keys, the adapter and emptyTip are changed only on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a freeze, unfreeze or delete the list is loaded again.
                    if (requestCode == 216) {
                        showToast(R.string.success);
                        loadKeys();
                    } else if (requestCode == 217) {
                        // Clearing first makes the 217 answer replace the whole list, so a deleted
                        // key drops out.
                        keys.clear();
                        for (EKeyLog log : (List<EKeyLog>) result) {
                            keys.add(toKey(log));
                        }
                        // An empty answer shows emptyTip and leaves the list with no rows.
                        emptyTip.setVisibility(keys.isEmpty() ? View.VISIBLE : View.GONE);
                        keyAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public class KeyAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds the row's position, set in getView.
            new KeyDetailDialog(context, (Integer) v.getTag()).show();
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int i) {
            return keys.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, because a key map carries no id of its own here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                // Only a newly inflated row gets the adapter as click listener. A recycled row
                // already has it.
                view = LayoutInflater.from(context).inflate(R.layout.tt_activity_user_key_adapter, null);
                view.setOnClickListener(this);
            }
            Map<String, Object> key = keys.get(i);
            // The position is kept on the row, which a recycled view moves to.
            view.setTag(i);
            ((TextView) view.findViewById(R.id.textName)).setText(key.get("eq_username").toString());
            String type = typeText(key);
            // A key in the "freeze" state gets the block tag after its type tags.
            if ("freeze".equals(key.get("eq_state"))) {
                type = StringHelper.buildTwo(type, "[").append(getString(R.string.block)).append("] ").toString();
            }
            ((TextView) view.findViewById(R.id.textType)).setText(type);
            return view;
        }
    }

    /**
     * Read-only details of one key. Its confirm button opens the KeyStateDialog for that key.
     */
    public class KeyDetailDialog extends Dialog implements View.OnClickListener {
        public DialogCallback listener;

        public KeyDetailDialog(Context context, int position) {
            super(context, R.style.LoadingDialog);
            // The listener is tied to this position, and onClick calls its onConfirm with two
            // nulls.
            listener = new UserKeyItemClickListener(Activity_UserKey.this, position);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_user_key_details, null);
            // position indexes keys as the list stood when the row was bound.
            Map<String, Object> key = keys.get(position);
            ((TextView) view.findViewById(R.id.textUsername)).setText(key.get("eq_username").toString());
            ((TextView) view.findViewById(R.id.textType)).setText(typeText(key));
            ((TextView) view.findViewById(R.id.textState)).setText("freeze".equals(key.get("eq_state")) ? R.string.block : R.string.apply);
            // Only a time-limited key shows its validity and times. textTime0/textTime00,
            // textTime1/textTime2 and textTime3/textTime4 are the three pairs.
            boolean limited = StringHelper.mapValueEquals(key, "eq_key_type", "0");
            // timeBox is hidden for permanent keys and for any other type value.
            view.findViewById(R.id.timeBox).setVisibility(limited ? View.VISIBLE : View.GONE);
            if (limited) {
                StringHelper.setMapValueText(key, "eq_start_day", (TextView) view.findViewById(R.id.textDate1));
                StringHelper.setMapValueText(key, "eq_end_day", (TextView) view.findViewById(R.id.textDate2));
                StringHelper.setMapValueText(key, "eq_start_time0", (TextView) view.findViewById(R.id.textTime0));
                StringHelper.setMapValueText(key, "eq_end_time0", (TextView) view.findViewById(R.id.textTime00));
                StringHelper.setMapValueText(key, "eq_start_time1", (TextView) view.findViewById(R.id.textTime1));
                StringHelper.setMapValueText(key, "eq_end_time1", (TextView) view.findViewById(R.id.textTime2));
                StringHelper.setMapValueText(key, "eq_start_time2", (TextView) view.findViewById(R.id.textTime3));
                StringHelper.setMapValueText(key, "eq_end_time2", (TextView) view.findViewById(R.id.textTime4));
            }
            view.findViewById(R.id.btnConfirm).setOnClickListener(this);
            view.findViewById(R.id.btnCancel).setOnClickListener(this);
            setContentView(view);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnConfirm) {
                // onConfirm runs before dismiss, and both buttons close the dialog.
                listener.onConfirm(null, null);
            }
            dismiss();
        }
    }

    //更多设置（冻结/解冻、删除）
    public class KeyStateDialog extends Dialog implements View.OnClickListener {
        public int position;
        public TextView actionButton;

        public KeyStateDialog(Context context, DialogCallback callback) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_setting, null);
            actionButton = (TextView) view.findViewById(R.id.btnBlock);
            actionButton.setOnClickListener(this);
            view.findViewById(R.id.btnDelete).setOnClickListener(this);
            view.findViewById(R.id.btnCancel).setOnClickListener(this);
            getWindow().getAttributes().windowAnimations = R.style.animation;
            setContentView(view);
            // a full-width sheet at the bottom of the screen
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Removing the decor view's padding lets the MATCH_PARENT width reach the screen
            // edges.
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            getWindow().setAttributes(lp);
            getWindow().setGravity(Gravity.BOTTOM);
        }

        @Override
        public void onClick(View v) {
            // The sheet closes first, and the command then runs behind the loading view.
            dismiss();
            // eq_biz_id holds the value toKey stored without converting it, and here it is cast to
            // Integer for sendCommand.
            Integer bizId = (Integer) keys.get(position).get("eq_biz_id");
            if (v.getId() == R.id.btnBlock) {
                // 未冻结则冻结，已冻结则解冻
                requestCallback.sendCommand("freeze".equals(keys.get(position).get("eq_state")) ? "unfreeze" : "freeze", bizId);
            } else if (v.getId() == R.id.btnDelete) {
                // A delete needs no state check. The reload after 216 removes the key from the
                // list.
                requestCallback.sendCommand("delete", bizId);
            }
        }
    }
}
