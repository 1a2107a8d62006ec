/*
 * Builds the form for sharing a lock key with another user: the recipient, a date range with a
 * daily start and end time, two daily time slots, and whether the recipient may share the key on.
 * Each value lives in a view tag: a midnight timestamp on each date text, a two-string hour and
 * minute pair on each time text, and an optional uid on the username field. The picker listeners
 * write those tags and the submit handler reads them back. initListener binds the views, initData
 * seeds every tag and initOthers attaches the listeners, and the submit handler casts tags without
 * null checks, so seeding has to happen before any click. Submitting validates the recipient,
 * packs the form into a map and sends it on a new thread, and ShareKeyCallback clears the loading
 * state and, on success, opens the user key screen.
 */
package app.device.sharekey;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.net.Action;
import com.metalwareplus.elock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import app.account.SessionManager;
import app.base.codec.Base64Utils;
import app.base.util.AppUtils;
import app.lock.util.StringHelper;
import app.util.ActivityUtils;
import app.net.api.ApiRequestBase;
import app.net.api.ApiResultHandler;
import app.net.api.RequestFactory;
import app.net.api.NetworkManager;
import app.ui.fragment.BaseLockFragment;

/**
 * Hosted by Activity_SendKey, whose deviceMap supplies eq_id and an optional eq_timezone at submit
 * time; onViewCreated casts the host, so any other host activity fails with a ClassCastException
 * there.
 */
public class ShareKeyFragment2 extends BaseLockFragment {
    public EditText usernameEdit;
    public View startDateButton;
    public View endDateButton;
    public CheckBox shareableCheckBox;
    public View submitButton;
    public View qrScanButton;
    public ImageView addressBookButton;
    public TextView startDateText;
    public TextView endDateText;
    public TextView dayStartTime;
    public TextView dayEndTime;
    public TextView slot1StartTime;
    public TextView slot1EndTime;
    public TextView slot2StartTime;
    public TextView slot2EndTime;
    public TextView areaCodeText;
    public DatePickerDialog startDatePicker;
    public DatePickerDialog endDatePicker;
    public TimePickerDialog timePicker;
    /**
     * Display formats: the date pattern comes from a string resource and the time pattern from
     * AppUtils, so what is shown may be 12- or 24-hour while the tags stay as HH:mm pairs.
     */
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat(getStringRes(R.string.timeFormat1));
    public SimpleDateFormat displayTimeFormat = new SimpleDateFormat(AppUtils.getTimeFormat());
    /**
     * Parses the zero-padded hour and minute pair held in a time tag back into a Date so it can be
     * reformatted for display.
     */
    public SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");

    public ShareKeyCallback shareKeyCallback = new ShareKeyCallback();
    /**
     * toTimestamp builds its fourteen-digit string against this pattern, so each field is
     * zero-padded to its own width.
     */
    public SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Tells the shared date listener which field to write: 1 for start, 2 for end. It is set just
     * before the matching picker is shown; any other value makes a picked date be ignored.
     */
    public int pickerTarget = 0;

    /**
     * 日期被回调
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (pickerTarget == 1) {
                Long _date = toTimestamp(year, monthOfYear + 1, dayOfMonth, 00, 00);
                showDate(_date, 1);
            } else if (pickerTarget == 2) {
                Long _date = toTimestamp(year, monthOfYear + 1, dayOfMonth, 00, 0);
                showDate(_date, 2);
            }
        }
    };
    /**
     * Tells onTimeSet which time text to write: 1 and 2 are slot 1 start and end, 3 and 4 are slot
     * 2, 5 and 6 are the daily window start and end. openTimePicker sets it.
     */
    public int pendingTimeTarget = 0;

    /**
     * 监听时间选择返回值
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pads each part to two digits, so hour 9 and minute 5 become {"09", "05"}, the shape
            // that refreshTimeText and the submit handler expect.
            String[] timeStr = new String[]{
                    (hourOfDay < 10 ? "0":"") + hourOfDay,
                    (minute < 10 ? "0":"") + minute
            };
            // A target outside 1 to 6 drops the picked time without any feedback.
            switch (pendingTimeTarget) {
                case 1:
                    slot1StartTime.setTag(timeStr);
                    refreshTimeText(1);
                    break;
                case 2:
                    slot1EndTime.setTag(timeStr);
                    refreshTimeText(2);
                    break;
                case 3:
                    slot2StartTime.setTag(timeStr);
                    refreshTimeText(3);
                    break;
                case 4:
                    slot2EndTime.setTag(timeStr);
                    refreshTimeText(4);
                    break;
                case 5:
                    dayStartTime.setTag(timeStr);
                    refreshTimeText(5);
                    break;
                case 6:
                    dayEndTime.setTag(timeStr);
                    refreshTimeText(6);
                    break;
                default:

            }
        }
    };

    public Activity_SendKey sendKeyActivity;

    /**
     * One listener serves every clickable view and dispatches on the view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.btnStartDate) {
                // Opens on the date already stored in the tag rather than on today; the dialog is
                // built once and re-pointed with updateDate on each later open.
                Calendar calendar = Calendar.getInstance();
                Long _startDate = (Long) startDateText.getTag();
                calendar.setTime(new Date(_startDate));
                if (startDatePicker == null) {
                    startDatePicker = new DatePickerDialog(activity, 0, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) , calendar.get(Calendar.DATE));
                    startDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new StartDateCancelListener(ShareKeyFragment2.this));
                    // The positive button is wired to the dialog itself, because DatePickerDialog
                    // handles its own positive click by reporting the date to dateSetListener.
                    startDatePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), startDatePicker);
                }
                // Has to be set before show so that dateSetListener routes the result to the start
                // date.
                pickerTarget = 1;
                startDatePicker.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                startDatePicker.show();
            } else if (viewId == R.id.btnEndDate) {
                Calendar calendar = Calendar.getInstance();
                Long _startDate = (Long) endDateText.getTag();
                calendar.setTime(new Date(_startDate));
                if (endDatePicker == null) {
                    endDatePicker = new DatePickerDialog(activity, 0, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    endDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new EndDateCancelListener(ShareKeyFragment2.this));
                    endDatePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), endDatePicker);
                }
                // Same flow as the start date, but target 2 sends the picked day to the end date
                // text.
                pickerTarget = 2;
                endDatePicker.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                endDatePicker.show();
            } else if (viewId == R.id.startTime1) {
                // Targets 1 to 6 here have to match the cases in onTimeSet, refreshTimeText and
                // openTimePicker.
                openTimePicker(ShareKeyFragment2.this, 1);
            } else if (viewId == R.id.endTime1) {
                openTimePicker(ShareKeyFragment2.this, 2);
            } else if (viewId == R.id.startTime2) {
                openTimePicker(ShareKeyFragment2.this, 3);
            } else if (viewId == R.id.endTime2) {
                openTimePicker(ShareKeyFragment2.this, 4);
            } else if (viewId == R.id.startTime0) {
                openTimePicker(ShareKeyFragment2.this, 5);
            } else if (viewId == R.id.endTime0) {
                openTimePicker(ShareKeyFragment2.this, 6);
            } else if (viewId == R.id.btnSubmit) {
                String _userName = StringHelper.getTrimmedText(usernameEdit);
                // Drops the plus sign from the shown area code, so "+44" is sent as "44".
                String _areaNum = areaCodeText.getText().toString().replace("+", "").trim();

                // A uid tag means the recipient came from a QR scan, and such a recipient skips
                // the format and self checks; any edit to the field clears the tag, so a name
                // changed afterwards is checked again.
                if (usernameEdit.getTag() == null) {
                    if (!ActivityUtils.isPhoneNumber(_userName)
                            &&
                            !ActivityUtils.isEmail(_userName)
                    ) {
                        setResultCode(R.string.usernameFormatError);
                        return;
                    } else if (_userName.equals(SessionManager.currentUser.account) && ActivityUtils.isEmail(_userName)
                            || StringHelper.concatThree(_areaNum, "-", _userName).equals(SessionManager.currentUser.account)
                    ) {
                        setResultCode(R.string.cannotSendSelf);
                        return;
                    }
                }

                // eq_id has to be present in the host's deviceMap; eq_timezone may be missing, and
                // the phone's zone is then sent in its place.
                String eqId = sendKeyActivity.deviceMap.get("eq_id").toString();
                Integer _shareable = shareableCheckBox.isChecked() ? 1 : 0;
                Integer type = 0;
                String eqTimezone = sendKeyActivity.deviceMap.get("eq_timezone") == null ? null : sendKeyActivity.deviceMap.get("eq_timezone").toString();
                String[] dayStart = (String[]) dayStartTime.getTag();
                // Turns the daily start and end into millisecond offsets from midnight, so 23:59
                // gives (23*60+59)*60*1000 = 86340000.
                long startDelta = (new Integer(dayStart[0]) * 60 + new Integer(dayStart[1])) * 60 * 1000;
                String[] dayEnd = (String[]) dayEndTime.getTag();
                long endDelta = (new Integer(dayEnd[0]) * 60 + new Integer(dayEnd[1])) * 60 * 1000;
                // Each stored midnight plus its offset goes through convertToTimeZone with the
                // lock's zone and the phone's default zone id, and is then sent as epoch
                // milliseconds, so the end day carries the daily end time.
                Long startDay = ActivityUtils.convertToTimeZone(new Date(startDelta + (Long) startDateText.getTag()), eqTimezone, TimeZone.getDefault().getID()).getTime();
                Long endDay = ActivityUtils.convertToTimeZone(new Date(endDelta + (Long) endDateText.getTag()), eqTimezone, TimeZone.getDefault().getID()).getTime();
                // Slot times are rebuilt as HH:mm strings from the tag pairs and do not depend on
                // the display format.
                String _startTime1 = ((String[]) slot1StartTime.getTag())[0] + ":" + ((String[]) slot1StartTime.getTag())[1];
                String _endTime1 = ((String[]) slot1EndTime.getTag())[0] + ":" + ((String[]) slot1EndTime.getTag())[1];
                String _startTime2 = ((String[]) slot2StartTime.getTag())[0] + ":" + ((String[]) slot2StartTime.getTag())[1];
                String _endTime2 = ((String[]) slot2EndTime.getTag())[0] + ":" + ((String[]) slot2EndTime.getTag())[1];
                Long uid = usernameEdit.getTag() == null ? null : (Long) usernameEdit.getTag();

                // The loading indicator stays up until ShareKeyCallback dismisses it on a result
                // or an error.
                getPresenter().showLoading("");
                NetworkManager.init();
                RequestFactory lockApi = NetworkManager.requestFactory;
                HashMap<String, Object> map = new HashMap<>();
                map.put("userName", _userName);
                map.put("areaCode", _areaNum);
                map.put("equipmentId", eqId);
                map.put("type", type);
                if (uid != null) {
                    map.put("shareUid", uid);
                }
                if (startDay != null) {
                    map.put("startDay", startDay);
                }
                if (endDay != null) {
                    map.put("endDay", endDay);
                }
                map.put("timezone", eqTimezone == null ? Calendar.getInstance().getTimeZone().getID() : eqTimezone);
                map.put("isShareable", _shareable);
                map.put("startTime1", _startTime1);
                map.put("endTime1", _endTime1);
                map.put("startTime2", _startTime2);
                map.put("endTime2", _endTime2);
                // 215 is the request code that ShareKeyCallback.onResult checks before treating
                // the reply as a success; the task runs on a thread of its own rather than on the
                // UI thread.
                ApiRequestBase.RequestTask task = lockApi.new RequestTask(shareKeyCallback, Action.SHARE_KEY, map, null, 215);
                new Thread(task).start();
            } else if (viewId == R.id.textAreaNum) {
                // Request codes 1111, 2222 and 3333 have to match the branches in
                // onActivityResult.
                Intent intent = new Intent();
                intent.setClass(getContext(), Activity_Country.class);
                startActivityForResult(intent, 1111);
            } else if (viewId == R.id.btnAddressBook) {
                Intent intent = new Intent();
                intent.setClass(getContext(), Activity_AddressBook.class);
                startActivityForResult(intent, 2222);
            } else if (viewId == R.id.btnQrScan) {
                // Scanning goes ahead only when requestCameraPermission returns true; otherwise
                // the click ends here.
                if (!AppUtils.requestCameraPermission(getActivity(), 1)) return;
                Intent intent = new Intent();
                intent.setClass(getContext(), Activity_QrScan.class);
                startActivityForResult(intent, 3333);

            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed returns change nothing.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 1111) {
            areaCodeText.setText(data.getExtras().getString("countryNumber"));
        } else if (requestCode == 2222) {
            // Setting the text fires the watcher, which clears any uid tag, so a name picked from
            // the address book is validated like a typed one.
            usernameEdit.setText(data.getStringExtra("userName"));
        } else if (requestCode == 3333) {
            try {
                // The QR payload is Base64 of UTF-8 JSON, and only one holding both username and
                // uid fills the form; any exception from decoding or parsing is caught below.
                String result = data.getExtras().getString("result");
                String json = new String(Base64Utils.decode(result), "utf-8");
                JSONObject jObj = JSON.parseObject(json);
                if (jObj.containsKey("username") && jObj.containsKey("uid")) {
                    String username = ActivityUtils.decodeUsername(jObj.getString("username"));
                    usernameEdit.setText(username);
                    AppUtils.focusEditText(usernameEdit);
                    // This has to come after setText, because setText triggers afterTextChanged,
                    // which nulls the tag; swapping the two lines would lose the uid.
                    usernameEdit.setTag(jObj.getLongValue("uid"));
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Seeds every tag that the click handlers cast, so it has to run after initListener binds the
     * views and before any click. It sets 00:00 to 23:59 for the daily window and both slots and
     * today's midnight for both dates. It shows the user's country code when the country map knows
     * it, else the default code, and then hides the QR button.
     */
    @Override
    public void initData() {
        shareableCheckBox.setChecked(false);
        dayStartTime.setTag(new String[]{"00", "00"});
        refreshTimeText(5);
        dayEndTime.setTag(new String[]{"23", "59"});
        refreshTimeText(6);
        Calendar calendar = Calendar.getInstance();
        Long _startDate = toTimestamp(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 00, 00);
        Long endDate = toTimestamp(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 00, 0);
        showDate(_startDate, 1);
        showDate(endDate, 2);
        slot1StartTime.setTag(new String[]{"00", "00"});
        refreshTimeText(1);
        slot1EndTime.setTag(new String[]{"23", "59"});
        refreshTimeText(2);
        slot2StartTime.setTag(new String[]{"00", "00"});
        refreshTimeText(3);
        slot2EndTime.setTag(new String[]{"23", "59"});
        refreshTimeText(4);
        if (SessionManager.getCountryCodeMap().get("+" + SessionManager.currentUser.countryCode) == null) {
            areaCodeText.setText("+" + SessionManager.defaultCountryCode);
        } else {
            areaCodeText.setText("+" + SessionManager.currentUser.countryCode);
        }
        if (qrScanButton != null) {
            qrScanButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_send_key_fragment2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Ties the fragment to Activity_SendKey and passes the host and the inflated view to
        // initView.
        sendKeyActivity = (Activity_SendKey) getActivity();
        initView(sendKeyActivity, view);
    }

    @Override
    public void initListener() {
        startDateButton = findView(R.id.btnStartDate);
        endDateButton = findView(R.id.btnEndDate);
        shareableCheckBox = (CheckBox) findView(R.id.checkShareable);
        submitButton = findView(R.id.btnSubmit);
        qrScanButton = findView(R.id.btnQrScan);
        startDateText = (TextView) findView(R.id.textStartDate);
        endDateText = (TextView) findView(R.id.textEndDate);
        dayStartTime = (TextView) findView(R.id.startTime0);
        dayEndTime = (TextView) findView(R.id.endTime0);
        slot1StartTime = (TextView) findView(R.id.startTime1);
        slot1EndTime = (TextView) findView(R.id.endTime1);
        slot2StartTime = (TextView) findView(R.id.startTime2);
        slot2EndTime = (TextView) findView(R.id.endTime2);
        usernameEdit = (EditText) findView(R.id.editUsername);
        areaCodeText = (TextView) findView(R.id.textAreaNum);
        addressBookButton = (ImageView) findView(R.id.btnAddressBook);
    }

    @Override
    public void initViewModel() {
    }

    @Override
    public void initOthers() {
        startDateButton.setOnClickListener(clickListener);
        endDateButton.setOnClickListener(clickListener);
        dayStartTime.setOnClickListener(clickListener);
        dayEndTime.setOnClickListener(clickListener);
        slot1StartTime.setOnClickListener(clickListener);
        slot1EndTime.setOnClickListener(clickListener);
        slot2StartTime.setOnClickListener(clickListener);
        slot2EndTime.setOnClickListener(clickListener);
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
                usernameEdit.setTag(null);
            }
        });
    }

    /**
     * The tag keeps the raw timestamp that the pickers and the submit handler read back, and the
     * text is only a formatted copy; targets other than 1 and 2 do nothing.
     */
    public void showDate(Long dateTs, int target) {
        if (target == 1) {
            startDateText.setText(displayDateFormat.format(dateTs));
            startDateText.setTag(dateTs);
        } else if (target == 2) {
            endDateText.setText(displayDateFormat.format(dateTs));
            endDateText.setTag(dateTs);
        }
    }

    /**
     * Expects a 1-based month. Month 3, day 5, hour 0 and minute 0 give the year followed by
     * 0305000000, which is then parsed in the default zone. A parse failure falls back to the
     * current time, not to midnight.
     */
    public final Long toTimestamp(int year, int month, int day, int hour, int min) {
        try {
            String dateString = year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day + (hour < 10 ? "0" : "") + hour + (min < 10 ? "0" : "") + min + "00";
            return compactDateTimeFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date().getTime();
    }

    /**
     * Reparses the tag's HH:mm pair and renders it in the display format, so {"13","05"} parses as
     * 13:05 and is shown in whatever pattern AppUtils.getTimeFormat gave. A missing or malformed
     * tag is caught, and the text stays as it was.
     */
    public void refreshTimeText(int target) {
        try {
            switch (target) {
                case 1:
                    String[] times1 = (String[]) slot1StartTime.getTag();
                    Date date = clockFormat.parse(times1[0] + ":" + times1[1]);
                    slot1StartTime.setText(displayTimeFormat.format(date));
                    break;
                case 2:
                    String[] times2 = (String[]) slot1EndTime.getTag();
                    Date date1 = clockFormat.parse(times2[0] + ":" + times2[1]);
                    slot1EndTime.setText(displayTimeFormat.format(date1));
                    break;
                case 3:
                    String[] times3 = (String[]) slot2StartTime.getTag();
                    Date date2 = clockFormat.parse(times3[0] + ":" + times3[1]);
                    slot2StartTime.setText(displayTimeFormat.format(date2));
                    break;
                case 4:
                    String[] times4 = (String[]) slot2EndTime.getTag();
                    Date date3 = clockFormat.parse(times4[0] + ":" + times4[1]);
                    slot2EndTime.setText(displayTimeFormat.format(date3));
                    break;
                case 5:
                    String[] times5 = (String[]) dayStartTime.getTag();
                    Date date4 = clockFormat.parse(times5[0] + ":" + times5[1]);
                    dayStartTime.setText(displayTimeFormat.format(date4));
                    break;
                case 6:
                    String[] times6 = (String[]) dayEndTime.getTag();
                    Date date5 = clockFormat.parse(times6[0] + ":" + times6[1]);
                    dayEndTime.setText(displayTimeFormat.format(date5));
                    break;
                default:

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the target for onTimeSet and preloads the dialog with that field's current tag, or
     * 00:00 for an unknown target. One dialog is reused for all six fields, and its 12- or 24-hour
     * mode is fixed when it is first built.
     */
    public static void openTimePicker(ShareKeyFragment2 fragment, int target) {
        fragment.pendingTimeTarget = target;
        String[] times = new String[]{"00", "00"};
        if (target == 1) {
            times = (String[]) fragment.slot1StartTime.getTag();
        } else if (target == 2) {
            times = (String[]) fragment.slot1EndTime.getTag();
        } else if (target == 3) {
            times = (String[]) fragment.slot2StartTime.getTag();
        } else if (target == 4) {
            times = (String[]) fragment.slot2EndTime.getTag();
        } else if (target == 5) {
            times = (String[]) fragment.dayStartTime.getTag();
        } else if (target == 6) {
            times = (String[]) fragment.dayEndTime.getTag();
        }
        if (fragment.timePicker == null) {
            fragment.timePicker = new TimePickerDialog(fragment.getContext(), TimePickerDialog.THEME_HOLO_LIGHT, fragment.timeSetListener, new Integer(times[0]), new Integer(times[1]), AppUtils.is24HourFormat());
            fragment.timePicker.setTitle("");
            // A negative click goes to TimeCancelListener; a positive click goes to the dialog
            // itself, which reports the time to timeSetListener.
            fragment.timePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, fragment.getString(R.string.cancel), new TimeCancelListener(fragment));
            fragment.timePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, fragment.getString(R.string.ok), fragment.timePicker);
        }
        fragment.timePicker.updateTime(new Integer(times[0]), new Integer(times[1]));
        fragment.timePicker.show();
    }

    /**
     * Receives the outcome of the share request. All three paths dismiss the loading indicator,
     * but only onResult with code 215 shows success, finishes the host and calls startActivity
     * with the host's intent and Activity_UserKey.
     */
    public class ShareKeyCallback extends ApiResultHandler {
        @Override
        public void showNetworkError(int requestCode) {
            super.showNetworkError(requestCode);
            getPresenter().dismissLoading();
        }

        @Override
        public void handleError(int requestCode, final String hint) {
            super.handleError(requestCode, hint);
            getPresenter().dismissLoading();
        }

        @Override
        public void onResult(final int requestCode, Object responseObject) {
            getPresenter().dismissLoading();
            // The UI work is posted to the host's UI thread, since the request task was started on
            // a separate thread.
            sendKeyActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (requestCode == 215) {
                        setResultCode(R.string.success);
                        sendKeyActivity.finish();
                        startActivity(sendKeyActivity.getIntent(), Activity_UserKey.class);
                    }
                }
            });
        }
    }

}
