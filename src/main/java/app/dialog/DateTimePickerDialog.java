/*
 * Dialog for choosing a date and time, returned to the callback as epoch milliseconds with seconds
 * and milliseconds zeroed. setDateTime seeds both pickers and sets the earliest selectable date.
 * disableMinutePicker, called before it, pins the minutes to 00 so the seeded minute is skipped
 * and the confirmed time is always on the hour. The tag given to showWithTitle comes back with
 * onConfirm or onCancel.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.base.util.AppUtils;

import com.metalwareplus.elock.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 定时时间选择
 */

public class DateTimePickerDialog extends BaseDialog implements View.OnClickListener {

    public TextView titleView;
    public DatePicker datePicker;
    public TimePicker timePicker;
    public View cancelButton;
    public View confirmButton;
    public Integer tag;
    /**
     * Set by disableMinutePicker and read by setDateTime and onClick. Its initializer runs after
     * initViews, so a value set there would be lost.
     */
    public boolean minuteFixed = false;

    public DateTimePickerDialog(Context context, DialogCallback callback) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_date_time_picker);

        this.callback = callback;
    }

    @Override
    public void initWindow() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.textTitle);
        datePicker = findViewById(R.id.datePicker);
        timePicker = findViewById(R.id.timePicker);
        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        timePicker.setIs24HourView(AppUtils.is24HourFormat());
    }

    // 将分钟固定为 00
    public void disableMinutePicker()
    {
        try {
            // Looks up the platform's internal minute spinner inside the TimePicker; when it isn't
            // found, nothing changes on screen but minuteFixed is still set, so confirmed times
            // still use minute 0.
            int nId = Resources.getSystem().getIdentifier("minute", "id", "android");
            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(nId);
            if (mMinuteSpinner != null) {
                mMinuteSpinner.setEnabled(false);
                // A single-entry range displaying "00" leaves only that choice on screen.
                mMinuteSpinner.setMinValue(1);
                mMinuteSpinner.setMaxValue(1);
                mMinuteSpinner.setDisplayedValues(new String[]{"00"});
            }
            minuteFixed = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public DateTimePickerDialog setDateTime(Long minimumTime, Long dateTime) {

        Calendar calendar = Calendar.getInstance();

        Long dtTime;
        // Both values are unboxed, so minimumTime must not be null. A dateTime more than a minute
        // after minimumTime is kept; a null or closer one is replaced by minimumTime plus three
        // minutes, e.g. minimumTime 1,000,000 and dateTime 1,030,000 differ by 30,000 ms, giving
        // 1,180,000.
        if(dateTime != null && (dateTime - minimumTime) > 60000L)
            dtTime = dateTime;
        else
            dtTime = minimumTime + 180000L;

        Date date = new Date(dtTime);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        datePicker.updateDate(year, month, day);
        timePicker.setCurrentHour(hour);

        if(minuteFixed == false)
            timePicker.setCurrentMinute(minute);

        try {
            // A minimumTime of 0 skips the lower bound; exceptions from the picker are only
            // logged.
            if(minimumTime != 0)
                datePicker.setMinDate(minimumTime);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return this;
    }

    public void showWithTitle(String title, Integer tag) {
        this.tag = tag;
        titleView.setText(title);
        // Dialog.show is called directly so the tag and title just set aren't cleared by this
        // class's show().
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:

                if (callback != null) {
                    // Starts from the current instant in the device's default time zone, then
                    // every field down to milliseconds is overwritten, so nothing of now remains.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, minuteFixed ? 0 : timePicker.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    callback.onConfirm(tag, calendar.getTime().getTime());
                }
                break;

            case R.id.btnCancel:
                if (callback != null)
                    callback.onCancel(tag);
                break;

            default:
                return;
        }

        this.dismiss();
    }

    @Override
    public void show() {
        tag = null;
        titleView.setText("");
        super.show();
    }
}
