/*
 * Shows one lock's unlock records for a chosen day range, grouped under a heading per day. The
 * start and end of the range are kept as epoch milliseconds in the two date views' tags: setDate
 * writes them, and search and datePicker read them. search hands the range to
 * UnlockRecordFetchTask on a new thread, and the reply comes back to the shared RecordCallback. On
 * the UI thread, RecordCallback turns the reply's "list" into DetailRecord rows, replaces records,
 * shows the empty tip if there are none, and notifies the adapter.
 */
package com.drasalin.tt.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.SessionManager;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.main.feature.sendkey.model.SubDeviceBean;
import app.model.data.DetailRecord;
import app.net.api.ApiResultHandler;
import app.sendkey.UnlockRecordAdapter;
import app.sendkey.UnlockRecordEndDialogListener;
import app.sendkey.UnlockRecordFetchTask;
import app.sendkey.UnlockRecordStartDialogListener;
import app.sendkey.UnlockRecordTitleProvider;
import app.util.ActivityUtils;
import core.base.widget.decoration.RecyclerDecoration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//开锁记录
public class Activity_TTLOCK_UnlockRecord extends MyBaseActivity {
    /**
     * The lock on show, looked up in SessionManager.subDeviceMap; its alias, or its name when the
     * alias is empty, titles the page.
     */
    public SubDeviceBean device;
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public TextView startDateView;
    public TextView endDateView;
    public View tipView;
    /**
     * Each tap on a date view builds a fresh dialog into one of these fields, replacing the one
     * from the previous tap.
     */
    public DatePickerDialog startDateDialog;
    public DatePickerDialog endDateDialog;

    /**
     * Replaced with a new list on each successful query rather than changed in place; it is empty
     * until the first reply.
     */
    public List<DetailRecord> records = new ArrayList<>();
    /**
     * One handler serves every search, so replies from overlapping searches all land here.
     */
    public RecordCallback recordCallback = new RecordCallback();

    // dateFormat heads each day's group, timeFormat shows the time in a row
    public SimpleDateFormat dateFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1));
    public SimpleDateFormat timeFormat = new SimpleDateFormat(AppUtils.getTimeFormat());

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.textDate1) {
                // The dialog opens on the day now in the view's tag, and its negative button is
                // replaced by a cancel listener that is given this activity.
                startDateDialog = datePicker(startDateView, false);
                startDateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new UnlockRecordStartDialogListener(Activity_TTLOCK_UnlockRecord.this));
                startDateDialog.show();
            } else if (id == R.id.textDate2) {
                endDateDialog = datePicker(endDateView, true);
                endDateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new UnlockRecordEndDialogListener(Activity_TTLOCK_UnlockRecord.this));
                endDateDialog.show();
            } else if (id == R.id.btnSearch) {
                search();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock comes from the "id" extra; a missing one ends the activity with the
        // "deviceNotFount" flag.
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        // Returning before init means no view is looked up and no query is sent for an unknown id.
        if (device == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        init(this, R.layout.activity_unlock_record);
        // The first query runs at once over the default range that initData wrote into the tags.
        search();
    }

    @Override
    public void initView() {
        startDateView = findViewById(R.id.textDate1);
        endDateView = findViewById(R.id.textDate2);
        tipView = findViewById(R.id.tip);
        recyclerView = findViewById(R.id.rv);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView titleView = findViewById(R.id.textActionbarTitle);
        titleView.setText(ActivityUtils.isEmpty(device.alias) ? device.name : device.alias);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
        // from day 1 of this month 00:00 to today 23:59:59.999
        Calendar c = Calendar.getInstance();
        // On the 17th of a month, for example, c moves back to the 1st; setDate then moves it to
        // 00:00:00.000.
        c.set(Calendar.DAY_OF_MONTH, 1);
        setDate(startDateView, c, false);
        // A separate Calendar for today is moved to 23:59:59.999, so records from later today fall
        // inside the range.
        setDate(endDateView, Calendar.getInstance(), true);

        // Rows are grouped under day headers that UnlockRecordTitleProvider supplies: 25dp
        // headers, 1dp dividers, and 15sp text with 10dp padding. Each color and size is written
        // both to the field and to its Paint.
        RecyclerDecoration decoration = new RecyclerDecoration(new UnlockRecordTitleProvider(this), null);
        decoration.headerColor = ImageFileUtils.getColor(R.color.baseGray);
        decoration.headerPaint.setColor(decoration.headerColor);
        decoration.headerHeight = AppUtils.dpToPx(this, 25);
        decoration.dividerColor = ImageFileUtils.getColor(R.color.baseGray_bg);
        decoration.dividerPaint.setColor(decoration.dividerColor);
        decoration.dividerHeight = AppUtils.dpToPx(this, 1);
        decoration.textColor = ImageFileUtils.getColor(R.color.baseBlack);
        decoration.textPaint.setColor(decoration.textColor);
        decoration.textSize = AppUtils.spToPx(this, 15);
        decoration.textPaint.setTextSize(decoration.textSize);
        decoration.textPadding = AppUtils.dpToPx(this, 10);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(decoration);
        adapter = new UnlockRecordAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // Search and both date views are wired here; the back button was already wired in
        // bindEvents.
        findViewById(R.id.btnSearch).setOnClickListener(clickListener);
        startDateView.setOnClickListener(clickListener);
        endDateView.setOnClickListener(clickListener);
    }

    // The query sends the days held in the views' tags (epoch ms).
    public void search() {
        // The loading view stays up until RecordCallback hides it in onResult, showNetworkError or
        // handleError.
        pageHelper.showLoading("");
        // The tags must already hold Long values; only setDate writes them.
        new Thread(new UnlockRecordFetchTask(recordCallback, (Long) startDateView.getTag(), (Long) endDateView.getTag())).start();
    }

    // A start day begins at 00:00:00.000 and an end day ends at 23:59:59.999.
    public void setDate(TextView view, Calendar c, boolean end) {
        // With end true, any picked day becomes that day at 23:59:59.999, so choosing the same day
        // for start and end covers all of it.
        c.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
        c.set(Calendar.MINUTE, end ? 59 : 0);
        c.set(Calendar.SECOND, end ? 59 : 0);
        c.set(Calendar.MILLISECOND, end ? 999 : 0);
        view.setText(dateFormat.format(c.getTime()));
        // The text is only for display; the tag is the value that queries and pickers use.
        view.setTag(c.getTimeInMillis());
    }

    public DatePickerDialog datePicker(final TextView view, final boolean end) {
        // Calendar months and DatePickerDialog months are both 0-based, so the month is passed
        // through unchanged.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((Long) view.getTag());
        return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // The day starts from the current time with only its date replaced; setDate then
                // overwrites the hour, minute, second and millisecond.
                Calendar day = Calendar.getInstance();
                day.set(year, month, dayOfMonth);
                setDate(view, day, end);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * photoText is bound to the textPassword view, noteText to textType, and ownerText to
     * textTime. In onResult, photo holds the username, note the opening method, and owner the
     * time.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView photoText;
        public TextView ownerText;
        public TextView noteText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            photoText = itemView.findViewById(R.id.textPassword);
            noteText = itemView.findViewById(R.id.textType);
            ownerText = itemView.findViewById(R.id.textTime);
        }
    }

    /**
     * outer lets code that holds only the callback reach the activity.
     */
    public class RecordCallback extends ApiResultHandler {
        public Activity_TTLOCK_UnlockRecord outer() {
            return Activity_TTLOCK_UnlockRecord.this;
        }

        @Override
        public void onResult(final int code, final Object data) {
            pageHelper.hideLoading();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only code 218 carries the record list; for any other code the shown rows and
                    // the tip stay as they were.
                    if (code != 218) return;
                    // Each record shows who opened, how, and when; the day heads its group.
                    List<DetailRecord> recordList = new ArrayList<>();
                    // For example, an entry {lockDate: t, username: "u", recordType: 8} becomes
                    // code = t as a day, owner = t as a time, photo = "u", and note = the
                    // fingerprint string.
                    JSONArray list = ((JSONObject) data).getJSONArray("list");
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        DetailRecord rec = new DetailRecord();
                        long time = item.getLongValue("lockDate");
                        rec.code = dateFormat.format(time);
                        rec.owner = timeFormat.format(time);
                        rec.photo = item.getString("username");
                        // recordType 1 is the app, 4 a passcode, 7 a card and 8 a fingerprint; any
                        // other type leaves the method blank.
                        switch (item.getIntValue("recordType")) {
                            case 1:
                                rec.note = getString(R.string.app);
                                break;
                            case 4:
                                rec.note = getString(R.string.password);
                                break;
                            case 7:
                                rec.note = getString(R.string.card);
                                break;
                            case 8:
                                rec.note = getString(R.string.fingerprint);
                                break;
                            default:
                                rec.note = "";
                        }
                        recordList.add(rec);
                    }
                    // The tip shows only when the reply held no records.
                    records = recordList;
                    tipView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void showNetworkError(int retCode) {
            // The base class reports the error; hiding the loading view here keeps the spinner
            // from staying up.
            super.showNetworkError(retCode);
            pageHelper.hideLoading();
        }

        @Override
        public void handleError(int code, String msg) {
            super.handleError(code, msg);
            pageHelper.hideLoading();
        }
    }
}
