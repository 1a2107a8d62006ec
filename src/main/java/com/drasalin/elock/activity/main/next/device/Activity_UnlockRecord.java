/*
 * Shows a device's unlock log for a chosen date range. onCreate finds the device in
 * SessionManager.deviceInfoMap by the eq_id extra and builds the views. It then fetches a default
 * range, from the first of this month to the end of today, on a background thread through
 * UnlockLogFetchTask. Each date view keeps its range bound as a Long millisecond tag: the date
 * pickers rewrite it and the search button reads it. UnlockRecordCallback turns each UsageSummary
 * into a DetailRecord on the UI thread, names the unlock method and, for fingerprints, the
 * enrolled user from fingerMap, then replaces records and refreshes the list.
 */
package com.drasalin.elock.activity.main.next.device;

import app.util.ActivityUtils;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import core.base.widget.decoration.RecyclerDecoration;
import app.net.api.ApiResultHandler;
import app.device.model.UsageSummary;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.model.data.DetailRecord;
import app.device.sharekey.CancelDismissListener;
import app.device.sharekey.CloseDismissListener;
import app.device.sharekey.UnlockLogFetchTask;
import app.device.sharekey.UnlockRecordAdapter;
import app.device.sharekey.UnlockRecordTextProvider;
import app.lock.util.StringHelper;

import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_UnlockRecord extends MyBaseActivity {
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;

    /**
     * Device attributes keyed by strings such as eq_id and eq_name, taken from
     * SessionManager.deviceInfoMap; every later step reads it without a null check.
     */
    public Map<String, Object> deviceInfo;
    public TextView titleView;
    public TextView startDateView;
    public TextView endDateView;
    public View tipView;
    /**
     * Fingerprints of this device keyed by the decimal string of their number, so a record's label
     * string can look them up directly.
     */
    public Map<String, Finger> fingerMap;

    /**
     * timeFormat and dateTimeFormat share the timeFormat1 pattern, while dateFormat uses
     * AppUtils.getTimeFormat. All three are built as field initializers, before onCreate runs.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1));
    public SimpleDateFormat  dateTimeFormat= new SimpleDateFormat(getAppString(R.string.timeFormat1));
    public SimpleDateFormat  dateFormat= new SimpleDateFormat(AppUtils.getTimeFormat());

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.textDate1: {
                    Calendar c = Calendar.getInstance();
                    // The tag holds epoch milliseconds as a Long, written in initData or by
                    // dateSetListener, so the picker opens on the current start date.
                    c.setTime(new Date((Long) startDateView.getTag()));
                    startPicker = new DatePickerDialog(Activity_UnlockRecord.this, 0, dateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                    // Both pickers report to the same dateSetListener, so this value tells it
                    // which view to update. The start picker dismisses through
                    // CancelDismissListener and the end picker through CloseDismissListener.
                    pickerTarget = 1;
                    startPicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new CancelDismissListener(Activity_UnlockRecord.this));
                    // DatePickerDialog is itself a click listener, and on the positive button it
                    // passes the picked date to dateSetListener.
                    startPicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), startPicker);
                    startPicker.show();
                    break;
                }
                case R.id.textDate2: {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date((Long) endDateView.getTag()));
                    endPicker = new DatePickerDialog(Activity_UnlockRecord.this, 0, dateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    pickerTarget = 2;
                    endPicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new CloseDismissListener(Activity_UnlockRecord.this));
                    endPicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), endPicker);
                    endPicker.show();
                    break;
                }
                case R.id.btnSearch: {
                    String eqId = deviceInfo.get("eq_id").toString();
                    // Uses whatever range the tags hold now; because they are Long milliseconds,
                    // the task receives them as decimal strings. The progress view shown here is
                    // hidden by the callback.
                    String startTime = startDateView.getTag().toString();
                    String endTime = endDateView.getTag().toString();
                    pageHelper.show("");
                    new Thread(new UnlockLogFetchTask(callback, eqId, startTime, endTime)).start();
                    break;
                }
            }
        }
    };

    /**
     * One handler serves both the initial load and every search, so results from either land in
     * the same records list.
     */
    public UnlockRecordCallback callback = new UnlockRecordCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no matching device, the activity returns the deviceNotFount flag and finishes
        // before any layout is built, so no view fields get set.
        deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if (deviceInfo == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }

        init(this, R.layout.activity_unlock_record);

        // Reads the date tags that initData stores, so this has to come after init. It starts the
        // same fetch as the search button, for the default range.
        String eqId = deviceInfo.get("eq_id").toString();
        String startTime = startDateView.getTag().toString();
        String endTime = endDateView.getTag().toString();
        pageHelper.show("");
        new Thread(new UnlockLogFetchTask(callback, eqId, startTime, endTime)).start();
    }

    @Override
    public void initView() {
        startDateView = findViewById(R.id.textDate1);
        endDateView = findViewById(R.id.textDate2);
        tipView = findViewById(R.id.tip);
    }

    @Override
    public void initData() {
        Calendar c = Calendar.getInstance();
        // The default range covers whole days, from the 1st of the current month at 00:00:00.000
        // to today at 23:59:59.999. On the 17th it spans the 1st through the last millisecond of
        // the 17th.
        Calendar startTime = createCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0,0,0,0);
        Calendar endTime = createCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23,59,59,999);

        startDateView.setText(timeFormat.format(startTime.getTime()));
        // The tag keeps the exact millisecond bound that fetches use; the text is only for
        // display.
        startDateView.setTag(startTime.getTime().getTime());

        endDateView.setText(timeFormat.format(endTime.getTime()));
        endDateView.setTag(endTime.getTime().getTime());

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        UnlockRecordTextProvider dp = new UnlockRecordTextProvider(this);
        // The decoration draws group headers from the text provider; its colors and sizes are set
        // field by field, and each matching Paint is updated to agree.
        RecyclerDecoration decoration = new RecyclerDecoration(dp, null);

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

        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(decoration);

        adapter = new UnlockRecordAdapter(this);
        recyclerView.setAdapter(adapter);

        // Fingerprint owners are loaded once here, and every record fetched later is matched
        // against this snapshot.
        List<Finger> fingerList = DeviceUtils.getFingerprints(deviceInfo.get("eq_id").toString());
        fingerMap = new HashMap<>();
        for (int i = 0; i < fingerList.size(); i++) {
            fingerMap.put("" + fingerList.get(i).getFingerNo(), fingerList.get(i));
        }
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);

        titleView = findViewById(R.id.textActionbarTitle);
        // The title shows eq_name and falls back to eq_id when the name is empty.
        titleView.setText(StringHelper.isMapValueEmpty(deviceInfo, "eq_name") ? deviceInfo.get("eq_id").toString() : deviceInfo.get("eq_name").toString());
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
    }

    @Override
    public void loadData() {
        // Search and date clicks are wired only after the views and tags exist, since their
        // handlers read the tags.
        findViewById(R.id.btnSearch).setOnClickListener(clickListener);
        startDateView.setOnClickListener(clickListener);
        endDateView.setOnClickListener(clickListener);
    }

    /**
     * Starts from the current instant and overwrites every field from year down to millisecond, so
     * the result depends only on the arguments and the default time zone. month is 0-based, as in
     * Calendar. The calendar is lenient by default, so a day past the month's end rolls into the
     * next month.
     */
    public final Calendar createCalendar(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second, int milis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milis);
        return calendar;
    }

    public DatePickerDialog startPicker;
    public DatePickerDialog endPicker;

    // 1 = start date picker open, 2 = end date picker open
    public int pickerTarget = 0;

    /**
     * A start date is set to 00:00:00.000 and an end date to 23:59:59.999, so both chosen days
     * fall wholly inside the range. Any other pickerTarget value changes nothing.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (pickerTarget == 1) {
                Date date = createCalendar(year, monthOfYear, dayOfMonth, 0,0,0,0).getTime();
                startDateView.setText(timeFormat.format(date));
                startDateView.setTag(date.getTime());
            } else if (pickerTarget == 2) {
                Date date = createCalendar(year, monthOfYear, dayOfMonth, 23,59,59,999).getTime();
                endDateView.setText(timeFormat.format(date));
                endDateView.setTag(date.getTime());
            }
        }
    };

    /**
     * Rows for the list; the callback swaps in a new list on each result rather than adding to
     * this one.
     */
    public List<DetailRecord> records = new ArrayList<>();

    /**
     * Holds the password, type and time text views of one row.
     */
    public static class UnlockRecordViewHolder extends RecyclerView.ViewHolder {
        public TextView passwordView;
        public TextView typeView;
        public TextView timeView;

        public UnlockRecordViewHolder(View itemView) {
            super(itemView);
            passwordView = itemView.findViewById(R.id.textPassword);
            typeView = itemView.findViewById(R.id.textType);
            timeView = itemView.findViewById(R.id.textTime);
        }
    }

    public class UnlockRecordCallback extends ApiResultHandler {
        public final Activity_UnlockRecord outer = Activity_UnlockRecord.this;

        @Override
        public void onResult(int waht, Object data) {
            // The progress view is hidden on the calling thread; the list work is posted to the UI
            // thread because it touches views and the adapter.
            pageHelper.hide();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only result code 218 builds rows; any other code leaves records and the tip
                    // as they were.
                    if (waht == 218) {
                        List<DetailRecord> recordList = new ArrayList<>();
                        List<UsageSummary> list = (List<UsageSummary>) data;
                        for (int i = 0; i < list.size(); i++) {
                            DetailRecord rec = new DetailRecord();
                            UsageSummary item = list.get(i);
                            // SimpleDateFormat formats a Number as epoch milliseconds, so
                            // timestamp is treated as milliseconds here.
                            rec.owner = dateFormat.format(new Long(item.timestamp.longValue()));
                            rec.code = dateTimeFormat.format(new Long(item.timestamp.longValue()));
                            // photo defaults to the raw label; the fingerprint case below
                            // overwrites it with the formatted label and owner.
                            rec.photo = item.label;
                            switch (item.status.toString()) {
                                case "0":
                                    rec.note = getString(R.string.app);
                                    break;
                                case "1":
                                    rec.note = getString(R.string.card);
                                    break;
                                case "2":
                                    rec.note = getString(R.string.adminPassword);
                                    break;
                                // Codes 3, 4 and 8 all show the password text; an unknown code
                                // gives an empty note.
                                case "3":
                                    rec.note = getString(R.string.password);
                                    break;
                                case "4":
                                    rec.note = getString(R.string.password);
                                    break;
                                case "5":

                                    rec.note = getString(R.string.fingerprint);
                                    String label = ActivityUtils.formatNumber(item.label, 3);

                                    Finger finger = fingerMap.get(item.label);
                                    // the fingerprint still belongs to the user if it was enrolled before this record
                                    boolean matched = false;
                                    if (finger != null) {
                                        // The fingerprint counts as matched when the record time
                                        // plus 59,000 ms is later than the enrolment time. A
                                        // record at 100,000 ms with enrolment at 150,000 ms gives
                                        // 159,000 > 150,000, so it matches; enrolment at 170,000
                                        // ms would not.
                                        matched = new Long(item.timestamp.longValue()).longValue() + 59000L  >  finger.getCreateTime().longValue();
                                    }

                                    // A match appends the owner's username in parentheses. A
                                    // missing or non-matching fingerprint gives the label followed
                                    // by a fixed reset note.
                                    rec.photo = matched ? StringHelper.buildTwo(label, "( ").append(finger.getUsername()).append(" )").toString() : StringHelper.concatTwo(label, "( 已重置 )");

                                    break;
                                case "6":
                                    rec.note = getString(R.string.key);
                                    break;
                                case "7":
                                    rec.note = getString(R.string.rote);
                                    break;
                                case "8":
                                    rec.note = getString(R.string.password);
                                    break;
                                default:
                                    rec.note = "";
                                    break;
                            }
                            switch (item.count.toString()) {
                                case "1":
                                    getString(R.string.close);
                                    break;
                                case "2":
                                    getString(R.string.open);
                                    break;
                            }
                            String amountText = "" + item.amount;
                            String totalText = "" + item.total;
                            recordList.add(rec);
                        }

                        // Replacing the list means each search shows only its own range.
                        records = recordList;

                        // The tip appears only when the range returned no rows.
                        tipView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void showNetworkError(int retCode) {
            // After the base class reports the failure, the progress view is hidden so it does not
            // stay on screen.
            super.showNetworkError(retCode);
            pageHelper.hide();
        }

        @Override
        public void handleError(int code, String msg) {
            // The same hiding happens for server-reported errors.
            super.handleError(code, msg);
            pageHelper.hide();
        }
    }
}
