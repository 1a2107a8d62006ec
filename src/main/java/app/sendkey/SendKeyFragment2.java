/*
 * Fragment that sends a lock key to another account. It collects a recipient (typed, picked from
 * the country or address book screens, or scanned), a start and end date and daily start and end
 * times, then makes one sendKey request. Dates are stored as millisecond Longs in the tags of the
 * two date text views. Times are stored as {hour, minute} string arrays in the tags of six time
 * text views; the pickers write these tags and submit reads them. Each date field gets its own
 * DatePickerDialog and all time slots share one TimePickerDialog, all built on first use, while
 * pickerTarget and timeTarget tell the shared set listeners which field to update. SendKeyCallback
 * hides the loading indicator on every outcome and, on success, opens the user key activity.
 */
package app.sendkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.tt.activity.Activity_TTLOCK_SendKey;
import com.drasalin.tt.activity.Activity_TTLOCK_UserKey;
import com.metalwareplus.elock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.account.SessionManager;
import app.base.codec.Base64Utils;
import app.base.util.AppUtils;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.ui.fragment.BaseLockFragment;
import app.util.ActivityUtils;

public class SendKeyFragment2 extends BaseLockFragment {

    /**
     * Set in onViewCreated. submit reads the lock's lockId, timezoneOffset and title text from it,
     * and the callback finishes it.
     */
    public Activity_TTLOCK_SendKey activity7;
    public View startDateButton;
    public View endDateButton;
    public CheckBox shareableCheckBox;
    public View submitButton;
    public View qrScanButton;
    public TextView startDateText;
    public TextView endDateText;
    public TextView startTimeSlot0;
    public TextView endTimeSlot0;
    public TextView startTimeSlot1;
    public TextView endTimeSlot1;
    public TextView startTimeSlot2;
    public TextView endTimeSlot2;
    public EditText usernameEdit;
    public TextView areaCodeText;
    public ImageView addressBookButton;
    /**
     * Shows the dates in the two date text views, using a pattern taken from a string resource.
     */
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat(getStringRes(R.string.timeFormat1));
    /**
     * App-wide time display pattern from AppUtils; refreshTimeText uses it to show each slot's
     * time.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(AppUtils.getTimeFormat());
    /**
     * Parses the "HH:mm" string rebuilt from a slot's tag before it is reformatted with
     * dateFormat.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * One click handler for all controls, chosen by view id. Time targets 1 and 2 are the slot 1
     * start and end, 3 and 4 are slot 2, and 5 and 6 are slot 0. Request codes 1111, 2222 and 3333
     * are matched again in onActivityResult.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnStartDate) {
                startDate();
            } else if (id == R.id.btnEndDate) {
                endDate();
            } else if (id == R.id.startTime1) {
                showTimePicker(SendKeyFragment2.this, 1);
            } else if (id == R.id.endTime1) {
                showTimePicker(SendKeyFragment2.this, 2);
            } else if (id == R.id.startTime2) {
                showTimePicker(SendKeyFragment2.this, 3);
            } else if (id == R.id.endTime2) {
                showTimePicker(SendKeyFragment2.this, 4);
            } else if (id == R.id.startTime0) {
                showTimePicker(SendKeyFragment2.this, 5);
            } else if (id == R.id.endTime0) {
                showTimePicker(SendKeyFragment2.this, 6);
            } else if (id == R.id.btnSubmit) {
                submit();
            } else if (id == R.id.textAreaNum) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_Country.class), 1111);
            } else if (id == R.id.btnAddressBook) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_AddressBook.class), 2222);
            } else if (id == R.id.btnQrScan) {
                // When the permission check returns false, the scanner is not opened on this tap.
                if (!AppUtils.requestCameraPermission(getActivity(), 1)) {
                    return;
                }
                startActivityForResult(new Intent().setClass(getContext(), Activity_QrScan.class), 3333);
            }
        }
    };
    /**
     * One shared handler instance, passed to every sendKey request.
     */
    public SendKeyCallback callback = new SendKeyCallback();
    /**
     * Pattern for the fixed 14-digit string that toTimeMillis builds.
     */
    public SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_key_fragment2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity is of any other type.
        this.activity7 = (Activity_TTLOCK_SendKey) getActivity();
        initView(activity7, view);
    }

    @Override
    public void initListener() {
        // initData and initOthers use every field assigned here, so this lookup has to run before
        // them.
        startDateButton = findView(R.id.btnStartDate);
        endDateButton = findView(R.id.btnEndDate);
        shareableCheckBox = (CheckBox) findView(R.id.checkShareable);
        submitButton = findView(R.id.btnSubmit);
        qrScanButton = findView(R.id.btnQrScan);
        startDateText = (TextView) findView(R.id.textStartDate);
        endDateText = (TextView) findView(R.id.textEndDate);
        startTimeSlot0 = (TextView) findView(R.id.startTime0);
        endTimeSlot0 = (TextView) findView(R.id.endTime0);
        startTimeSlot1 = (TextView) findView(R.id.startTime1);
        endTimeSlot1 = (TextView) findView(R.id.endTime1);
        startTimeSlot2 = (TextView) findView(R.id.startTime2);
        endTimeSlot2 = (TextView) findView(R.id.endTime2);
        usernameEdit = (EditText) findView(R.id.editUsername);
        areaCodeText = (TextView) findView(R.id.textAreaNum);
        addressBookButton = (ImageView) findView(R.id.btnAddressBook);
        // Hides the shareable row, the slot 1 and slot 2 time rows and the QR scan button,
        // although their tags and click listeners are still set up later.
        findView(R.id.viewShareable).setVisibility(View.GONE);
        findView(R.id.viewTime1).setVisibility(View.GONE);
        findView(R.id.viewTime2).setVisibility(View.GONE);
        findView(R.id.btnQrScan).setVisibility(View.GONE);
    }

    @Override
    public void initViewModel() {

    }

    @Override
    public void initData() {
        shareableCheckBox.setChecked(false);
        // Tags hold {hour, minute} as two-digit strings. refreshTimeText reads the tag, so each
        // setTag has to come before its refresh.
        startTimeSlot0.setTag(new String[]{"00", "00"});
        refreshTimeText(5);
        endTimeSlot0.setTag(new String[]{"23", "59"});
        refreshTimeText(6);

        Calendar calendar = Calendar.getInstance();
        // Both dates start at today's local midnight. One is added to the month because
        // Calendar.MONTH counts from 0. With slot 0 at 00:00 to 23:59, the default key covers
        // today.
        Long currentTime = toTimeMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0);
        Long endTime = toTimeMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0);

        setDateValue(currentTime, 1);
        setDateValue(endTime, 2);

        startTimeSlot1.setTag(new String[]{"00", "00"});
        refreshTimeText(1);
        endTimeSlot1.setTag(new String[]{"23", "59"});
        refreshTimeText(2);

        startTimeSlot2.setTag(new String[]{"00", "00"});
        refreshTimeText(3);
        endTimeSlot2.setTag(new String[]{"23", "59"});
        refreshTimeText(4);

        // Falls back to the default country code when the user's own code, prefixed with "+", has
        // no entry in the country map.
        if (SessionManager.getCountryCodeMap().get("+" + SessionManager.currentUser.countryCode) == null) {
            areaCodeText.setText("+" + SessionManager.defaultCountryCode);
        } else {
            areaCodeText.setText("+" + SessionManager.currentUser.countryCode);
        }
    }

    @Override
    public void initOthers() {
        startDateButton.setOnClickListener(clickListener);
        endDateButton.setOnClickListener(clickListener);
        startTimeSlot0.setOnClickListener(clickListener);
        endTimeSlot0.setOnClickListener(clickListener);
        startTimeSlot1.setOnClickListener(clickListener);
        endTimeSlot1.setOnClickListener(clickListener);
        startTimeSlot2.setOnClickListener(clickListener);
        endTimeSlot2.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        areaCodeText.setOnClickListener(clickListener);
        addressBookButton.setOnClickListener(clickListener);
        qrScanButton.setOnClickListener(clickListener);
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the text clears a uid tag left by a QR scan, so submit goes back to
                // checking the typed text's format.
                usernameEdit.setTag(null);
            }
        });
    }

    private void startDate() {
        Calendar calendar = Calendar.getInstance();
        // The tag is the Long set by setDateValue. Unboxing a null tag would throw, so initData
        // must run before this.
        Date date = new Date((long) startDateText.getTag());
        calendar.setTime(date);
        // The dialog is built once and reused; later opens only move it to the stored date through
        // updateDate.
        if (startDatePickerDialog == null) {
            startDatePickerDialog = new DatePickerDialog(activity, 0, dateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new StartDateCancelListener(this));
            // Using the dialog itself as the positive-button listener keeps the platform's OK
            // handling, which reports the picked date to dateSetListener.
            startDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), startDatePickerDialog);
        }
        // Tells the shared dateSetListener to write into the start date.
        pickerTarget = 1;
        startDatePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        startDatePickerDialog.show();
    }

    /**
     * Mirrors startDate for the end date. pickerTarget 2 sends the result to endDateText.
     */
    private void endDate() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date((long) endDateText.getTag());
        calendar.setTime(date);
        if (endDatePickerDialog == null) {
            endDatePickerDialog = new DatePickerDialog(activity, 0, dateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new EndDateCancelListener(this));
            endDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), endDatePickerDialog);
        }
        pickerTarget = 2;
        endDatePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        endDatePickerDialog.show();
    }

    public DatePickerDialog startDatePickerDialog;
    public DatePickerDialog endDatePickerDialog;
    /**
     * 1 means the start date and 2 the end date. It is set just before a date dialog is shown and
     * read when a date is picked.
     */
    public int pickerTarget = 0;
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (pickerTarget == 1) {
                // DatePicker months count from 0 but toTimeMillis expects 1 to 12, hence month +
                // 1. The time is reset to midnight.
                setDateValue(toTimeMillis(year, month + 1, day, 0, 0), 1);
            } else if (pickerTarget == 2) {
                setDateValue(toTimeMillis(year, month + 1, day, 0, 0), 2);
            }
        }
    };

    /**
     * Builds a yyyyMMddHHmmss string with two-digit padding and parses it in the default time
     * zone. For example, month 3, day 5, hour 9 and minute 0 give "03", "05", "09" and "00",
     * followed by "00" seconds. The year is not padded. On a ParseException it returns the current
     * time instead of throwing.
     */
    public final Long toTimeMillis(int year, int month, int day, int hour, int minute) {
        try {
            return compactDateFormat.parse(year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day
                    + (hour < 10 ? "0" : "") + hour + (minute < 10 ? "0" : "") + minute + "00").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date().getTime();
        }
    }

    /**
     * Shows the formatted date and stores the millis in the view's tag, which startDate, endDate
     * and submit read back. Targets other than 1 or 2 do nothing.
     */
    public void setDateValue(Long timeMillis, int target) {
        if (target == 1) {
            startDateText.setText(displayDateFormat.format(timeMillis));
            startDateText.setTag(timeMillis);
        } else if (target == 2) {
            endDateText.setText(displayDateFormat.format(timeMillis));
            endDateText.setTag(timeMillis);
        }
    }

    /**
     * Works on the given fragment. Targets 1 to 6 select a slot's current tag; any other value
     * leaves the picker at 00:00. The dialog is built on the first call with that slot's time, and
     * updateTime then moves it to the chosen slot's time on every call.
     */
    public static void showTimePicker(SendKeyFragment2 fragment, int target) {
        fragment.timeTarget = target;
        TextView v;
        String[] strings = new String[]{"00", "00"};
        if (target == 1) {
            v = fragment.startTimeSlot1;
            strings = (String[]) v.getTag();
        } else if (target == 2) {
            v = fragment.endTimeSlot1;
            strings = (String[]) v.getTag();
        } else if (target == 3) {
            v = fragment.startTimeSlot2;
            strings = (String[]) v.getTag();
        } else if (target == 4) {
            v = fragment.endTimeSlot2;
            strings = (String[]) v.getTag();
        } else if (target == 5) {
            v = fragment.startTimeSlot0;
            strings = (String[]) v.getTag();
        } else if (target == 6) {
            v = fragment.endTimeSlot0;
            strings = (String[]) v.getTag();
        }
        if (fragment.timePickerDialog == null) {
            fragment.timePickerDialog = new TimePickerDialog(
                    fragment.getContext(),
                    AlertDialog.THEME_HOLO_LIGHT,
                    fragment.timeSetListener,
                    new Integer(strings[0]),
                    new Integer(strings[1]),
                    AppUtils.is24HourFormat());
            fragment.timePickerDialog.setTitle("");
            fragment.timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(R.string.cancel), new TimeCancelListener(fragment));
            fragment.timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.ok), fragment.timePickerDialog);

        }
        // new Integer accepts a leading zero, so "08" parses as 8.
        fragment.timePickerDialog.updateTime(new Integer(strings[0]), new Integer(strings[1]));
        fragment.timePickerDialog.show();
    }

    /**
     * Which of the six slots the shared time listener updates, numbered as in refreshTimeText.
     */
    public int timeTarget = 0;
    public TimePickerDialog timePickerDialog;
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pads back to two digits so tags keep the {"HH", "mm"} form; for example, 7 and 5
            // become {"07", "05"}.
            String[] strings = new String[]{(hourOfDay < 10 ? "0" : "") + hourOfDay, (minute < 10 ? "0" : "") + minute};
            switch (timeTarget) {
                case 1:
                    startTimeSlot1.setTag(strings);
                    refreshTimeText(1);
                    break;
                case 2:
                    endTimeSlot1.setTag(strings);
                    refreshTimeText(2);
                    break;
                case 3:
                    startTimeSlot2.setTag(strings);
                    refreshTimeText(3);
                    break;
                case 4:
                    endTimeSlot2.setTag(strings);
                    refreshTimeText(4);
                    break;
                case 5:
                    startTimeSlot0.setTag(strings);
                    refreshTimeText(5);
                    break;
                case 6:
                    endTimeSlot0.setTag(strings);
                    refreshTimeText(6);
                    break;
            }
        }
    };

    /**
     * Rebuilds "HH:mm" from the slot's tag, parses it with timeFormat and shows it with
     * dateFormat. A missing tag or a parse error is caught and logged, leaving the old text.
     * Unknown targets do nothing.
     */
    public void refreshTimeText(int target) {
        try {
            switch (target) {
                case 1: {
                    String[] strings = (String[]) startTimeSlot1.getTag();
                    startTimeSlot1.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
                case 2: {
                    String[] strings = (String[]) endTimeSlot1.getTag();
                    endTimeSlot1.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
                case 3: {
                    String[] strings = (String[]) startTimeSlot2.getTag();
                    startTimeSlot2.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
                case 4: {
                    String[] strings = (String[]) endTimeSlot2.getTag();
                    endTimeSlot2.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
                case 5: {
                    String[] strings = (String[]) startTimeSlot0.getTag();
                    startTimeSlot0.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
                case 6: {
                    String[] strings = (String[]) endTimeSlot0.getTag();
                    endTimeSlot0.setText(dateFormat.format(timeFormat.parse(strings[0] + ":" + strings[1])));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submit() {
        String username = StringHelper.getTrimmedText(usernameEdit);
        String areaCode = areaCodeText.getText().toString().replace("+", "").trim();
        // A non-null tag is the uid from a QR scan; in that case the format and self-send checks
        // are skipped.
        if (usernameEdit.getTag() == null) {
            if (!ActivityUtils.isEmail(username) && !ActivityUtils.isPhoneNumber(username)) {
                showToast(R.string.usernameFormatError);
                return;
            }
            // Groups as (matches the account and is an email) or (area code, "-" and username
            // matches the account), so phone numbers are compared in "code-number" form.
            if (username.equals(SessionManager.currentUser.account) && ActivityUtils.isEmail(username) ||
                    StringHelper.concatThree(areaCode, "-", username).equals(SessionManager.currentUser.account)) {
                showToast(R.string.cannotSendSelf);
                return;
            }
        }
        // Only the slot 0 times feed the request. Hour and minute become a millisecond offset from
        // midnight; for example, 23:59 gives (23*60+59)*60*1000 = 86,340,000.
        long hourStartTime = new Integer(((String[]) startTimeSlot0.getTag())[0]).intValue() * 60;
        long minuteStartTime = (hourStartTime + new Integer(((String[]) startTimeSlot0.getTag())[1]).intValue()) * 60 * 1000;

        long hourEndTime = new Integer(((String[]) endTimeSlot0.getTag())[0]).intValue() * 60;
        long minuteEndTime = (hourEndTime + new Integer(((String[]) endTimeSlot0.getTag())[1]).intValue()) * 60 * 1000;

        SendKeyCallback callback = this.callback;
        int lockId = this.activity7.device.lockId;
        // The date's midnight plus the start offset is passed to convertTimeZone with the phone's
        // default zone ID and the lock's timezoneOffset; the end date below is built the same way.
        long startDate = ActivityUtils.convertTimeZone(new Date((long) startDateText.getTag() + minuteStartTime),
                TimeZone.getDefault().getID(),
                this.activity7.device.timezoneOffset).getTime();
        long endDate = ActivityUtils.convertTimeZone(new Date((long) endDateText.getTag() + minuteEndTime),
                TimeZone.getDefault().getID(),
                this.activity7.device.timezoneOffset).getTime();

        // The loading indicator shown here is hidden by each SendKeyCallback path.
        getPresenter().showLoading("");
        String lockAlias = this.activity7.titleView.getText().toString();
        // 215 tags the request; onResult acts only when that type comes back.
        NetworkManager.getInstance().sendKey(callback, 215, areaCode, username, lockId, startDate, endDate, lockAlias);
    }

    /**
     * Hides the loading indicator on network errors, API errors and results alike, while the super
     * calls keep the base error handling.
     */
    public class SendKeyCallback extends ApiResultHandler {
        @Override
        public void showNetworkError(int errorCode) {
            super.showNetworkError(errorCode);
            SendKeyFragment2.this.getPresenter().hideLoading();
        }

        @Override
        public void handleError(int type, String msg) {
            super.handleError(type, msg);
            SendKeyFragment2.this.getPresenter().hideLoading();
        }

        @Override
        public void onResult(int type, Object object) {
            SendKeyFragment2.this.getPresenter().hideLoading();
            // runOnUiThread runs the toast and the screen change on the main thread.
            activity7.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 215) {
                        SendKeyFragment2.this.showToast(R.string.success);
                        // Finishes the send screen and opens the user key activity with the same
                        // intent.
                        activity7.finish();
                        SendKeyFragment2.this.startActivity(activity7.getIntent(), Activity_TTLOCK_UserKey.class);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                String countryNumber = data.getExtras().getString("countryNumber");
                areaCodeText.setText(countryNumber);
            } else if (requestCode == 2222) {
                String username = data.getStringExtra("userName");
                usernameEdit.setText(username);
            } else if (requestCode == 3333) {
                try {
                    String result = data.getExtras().getString("result");
                    // The scanned text is Base64 of UTF-8 JSON. Only payloads with both username
                    // and uid are applied.
                    JSONObject jsonObject = JSON.parseObject(new String(Base64Utils.decode(result), "utf-8"));
                    if (jsonObject.containsKey("username") && jsonObject.containsKey("uid")) {
                        String userName = ActivityUtils.decodeText(jsonObject.getString("username"));
                        usernameEdit.setText(userName);
                        AppUtils.focusEditText(usernameEdit);
                        long userUid = jsonObject.getLongValue("uid");
                        // setText above fires the TextWatcher, which clears the tag, so the uid
                        // has to be stored after the text.
                        usernameEdit.setTag(userUid);
                    }
                } catch (Exception e) {
                    // Exceptions from decoding or parsing are swallowed, so a bad code changes
                    // nothing unless the failure comes after setText.
                    e.getMessage();
                }
            }

        }
    }

}
