/*
 * Requests a lock password from the server in one of four modes chosen by sendType: 1 one-time, 2
 * a count of hours, days or months picked on two wheels, 3 valid until a picked end date, 4 never
 * expiring. initData shows the input box for the mode. The shared click listener turns the mode
 * into unitType and offset, stores them in passwordInfo, and calls requestPassword with request
 * code 213, passing start and end times converted to the device's time zone for the timed modes.
 * SendCallback stores the returned password and shows DynPasswordDialog, where the user can copy,
 * share or annotate it; the record is appended when the dialog is dismissed.
 */
package app.sendkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.DeviceUtils;
import app.base.util.AppUtils;
import app.dialog.DateTimePickerDialog;
import app.dialog.DialogCallback;
import app.model.data.TimedRecord;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.ui.fragment.BaseLockFragment;
import app.util.ActivityUtils;

import com.base.widgets.WheelView;
import com.drasalin.elock.activity.main.other.Activity_EditView;
import com.drasalin.tt.activity.Activity_TTLOCK_SendPassword;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SendPasswordFragment extends BaseLockFragment {

    /**
     * One listener serves both the submit and end-date buttons and dispatches on the clicked view
     * id.
     */
    public View.OnClickListener clickListener;

    /**
     * Created on the first successful result and reused for later ones.
     */
    public DynPasswordDialog dynPasswordDialog;

    /**
     * wheelView holds the count and wheelView2 the unit; UnitWheelListener swaps wheelView's items
     * when the unit changes.
     */
    public WheelView wheelView, wheelView2;
    /**
     * Filled in initData for sendType 2 only, as "1".."24", "1".."45" and "1".."12" in that order.
     */
    public List<String> hourList, minuteList, dayList;
    public String[] unitNames;
    public View btnSubmit;
    public View boxLimitTime;

    public View boxCyclicTime;

    public DateTimePickerDialog endDatePicker;
    /**
     * Its tag holds the chosen end time as a Long in epoch millis, set by showEndDate and read by
     * the submit and end-date handlers.
     */
    public TextView textEndDate;

    /**
     * Count of units taken from wheelView; UnitWheelListener resets it to 1 whenever the unit
     * changes, and it is only read for sendType 2.
     */
    public int cycleOffset = 1;

    /**
     * Host activity, cast in onViewCreated; it supplies the device's lockId, keyId,
     * timezoneOffset, name and alias.
     */
    public Activity_TTLOCK_SendPassword activity6;

    /**
     * Mode selector: 1 one-time, 2 wheel duration, 3 end date, 4 never expires; it drives
     * initData, submit and the share text.
     */
    public int sendType;

    // 2-4: hours/days/months from now, 5: one-time, 6: never expires, 7: until the end date
    public int unitType = 2;
    
    /**
     * A single record reused for every request: submit fills index, count and deadline, the
     * callback fills name, content and time, and dismissing the dialog appends it.
     */
    public TimedRecord passwordInfo = new TimedRecord();
    
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat timeFormat = new SimpleDateFormat(getStringRes(R.string.timeFormat1));

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat(AppUtils.getTimeFormat());

    public SendCallback sendCallback = new SendCallback();

    /**
     * Returns the strings "1" to max in order, e.g. max 3 gives ["1","2","3"]; max 0 or below
     * gives an empty list.
     */
    public final List<String> buildNumberList(int max){
        List<String> results = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            results.add("" + (i + 1));
        }
        return results;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Throws ClassCastException if the host is any other activity type.
        activity6 = (Activity_TTLOCK_SendPassword) getActivity();
        initView(activity6, view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 789 is the request code the remark button uses, so the edited text replaces the
        // password's note.
        if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
             passwordInfo.content = data.getStringExtra("text");
        }
    }

    @Override
    public void initListener() {
        // These lookups must come before initData and initOthers, which dereference the fields.
        boxLimitTime = findView(R.id.boxLimitTime);
        boxCyclicTime = findView(R.id.boxCyclicTime);
        btnSubmit = findView(R.id.btnSubmit);

        wheelView = (WheelView) findView(R.id.wheelview);
        wheelView2 = (WheelView) findView(R.id.wheelview2);

        textEndDate = (TextView) findView(R.id.textEndDate);
    }

    @Override
    public void initData() {
        // Both boxes are hidden first, so only the current mode's box appears; sendType 1 and 4
        // show neither.
        boxLimitTime.setVisibility(View.GONE);
        boxCyclicTime.setVisibility(View.GONE);

        if(sendType == 2){
            boxLimitTime.setVisibility(View.VISIBLE);

            unitNames = new String[]{getString(R.string.hh), getString(R.string.dd), getString(R.string.MM)};
            hourList = buildNumberList(24);
            minuteList = buildNumberList(45);
            dayList = buildNumberList(12);

            wheelView.setOffset(1);
            wheelView.setItems(hourList);

            wheelView2.setOffset(1);
            wheelView2.setItems(Arrays.asList(unitNames));
            wheelView2.setOnWheelViewListener(new UnitWheelListener(this));

            wheelView.setOnWheelViewListener(new OffsetWheelListener(this));

        }else if(sendType == 3){
            boxCyclicTime.setVisibility(View.VISIBLE);

            // For sendType 3 the default end is today at 23:00:00.000 local time; showEndDate also
            // sets the tag the submit handler reads.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            showEndDate(calendar.getTime().getTime());
        }

    }

    @Override
    public void initViewModel() {

    }

    @Override
    public void initOthers() {
        btnSubmit.setOnClickListener(clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 for the one-time mode.
                int offset = 0;
                switch (v.getId()){
                    case R.id.btnSubmit:
                        switch (sendType){
                            case 2:
                                // unitType already holds 2, 3 or 4 from UnitWheelListener, or 2
                                // (hours) if the unit wheel was never moved.
                                offset = cycleOffset;
                                break;
                            case 1:
                                unitType = 5;
                                break;
                            case 3:
                                unitType = 7;
                                // Whole-hour difference, computed by truncating both times to
                                // hours since epoch: an end of 23:00 gives 2 at 21:30 and 1 at
                                // 22:59, and 0 at 23:10, which shows the toast and sends nothing.
                                offset = (int) ((Long)textEndDate.getTag() / (60 * 60 * 1000L) -
                                        new Date().getTime() / (60 * 60 * 1000L));
                                if(offset <= 0){
                                    showToast(R.string.endMoreThenStart);
                                    return;
                                }
                                break;
                            case 4:
                                unitType = 6;
                                offset = 65535;
                                break;
                        }

                        // index and count carry offset and unitType; deadline copies the end-date
                        // tag whatever the mode.
                        passwordInfo.index = offset;
                        passwordInfo.count = unitType;
                        passwordInfo.deadline = (Long) textEndDate.getTag();

                        // SendCallback hides this indicator on a result, an API error or a network
                        // error.
                        sendCallback.outer().getPresenter().showLoading("");
                        NetworkManager networkManager = NetworkManager.getInstance();

                        // unitType 5 maps to request mode 1 and 6 to mode 2; 7 and the wheel units
                        // 2-4 all use mode 3 with an explicit start and end.
                        if(sendCallback.outer().unitType == 5){
                            networkManager.requestPassword(sendCallback, 213, activity6.device.lockId,1, null,
                                    null, activity6.device.keyId);
                        }else if(sendCallback.outer().unitType == 6){
                            networkManager.requestPassword(sendCallback, 213, activity6.device.lockId,2, null,
                                    null, activity6.device.keyId);
                        }else if(sendCallback.outer().unitType == 7){
                            // Start and end are converted from the phone's default zone to the
                            // device's timezoneOffset before sending.
                            networkManager.requestPassword(sendCallback, 213, activity6.device.lockId,3,
                                    ActivityUtils.convertTimeZone(new Date(),TimeZone.getDefault().getID(),
                                            sendCallback.outer().activity6.device.timezoneOffset).getTime(),
                                    ActivityUtils.convertTimeZone(new Date((Long)textEndDate.getTag()),TimeZone.getDefault().getID(),
                                            sendCallback.outer().activity6.device.timezoneOffset).getTime(),
                                    activity6.device.keyId);
                        }else{

                            Date now = new Date();
                            long timestamp = 0;
                            if(unitType == 2){
                                // offset is at most 24 here, so the int product peaks at
                                // 86,400,000 and fits; offset 3 adds 10,800,000 ms.
                                timestamp = now.getTime() + offset * 60 * 60 * 1000;
                            }

                            if(unitType == 3){
                                // The 1L makes the product long; 45 days is 3,888,000,000 ms,
                                // which would overflow an int.
                                timestamp = now.getTime() + 1L * offset * 24 * 60 * 60 * 1000;
                            }

                            if(unitType == 4){
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date(now.getTime()));
                                // Month wraps once into the next year: November (10) plus 3 gives
                                // 13, which becomes 1 (February) of next year; offset is at most
                                // 12, so month never exceeds 23.
                                int month = calendar.get(Calendar.MONTH) + offset;
                                int year = calendar.get(Calendar.YEAR);
                                if(month > 11){
                                    month -= 12;
                                    year ++;
                                }
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                // Setting the day to 1 before changing the month stops a day of 31
                                // from rolling a short month into the next; the day is then
                                // clamped, so January 31 plus one month gives February's last day.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.DAY_OF_MONTH,
                                        Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                                Date date = calendar.getTime();
                                timestamp = date.getTime();
                                int eyear = calendar.get(Calendar.YEAR);
                                int emonth = calendar.get(Calendar.MONTH);
                                int eday = calendar.get(Calendar.DAY_OF_MONTH);
                            }
                            // The duration ends at the computed timestamp and starts at the same
                            // now, so the time of day is kept for month offsets.
                            networkManager.requestPassword(sendCallback, 213,
                                    activity6.device.lockId,3,
                                    ActivityUtils.convertTimeZone(new Date(now.getTime()),TimeZone.getDefault().getID(),
                                            sendCallback.outer().activity6.device.timezoneOffset).getTime(),
                                    ActivityUtils.convertTimeZone(new Date((timestamp)),TimeZone.getDefault().getID(),
                                            sendCallback.outer().activity6.device.timezoneOffset).getTime(),
                                    activity6.device.keyId);
                        }

                        break;
                    case R.id.btnEndDate:
                        // The picker is created once; confirming it passes the chosen millis to
                        // showEndDate, which updates both label and tag.
                        if(endDatePicker == null){
                            endDatePicker = new DateTimePickerDialog(getContext(),
                                    new DialogCallback() {
                                        @Override
                                        public void onConfirm(Integer id, Object result) {
                                            showEndDate((Long) result);
                                        }

                                        @Override
                                        public void onCancel(Integer id) {

                                        }
                                    });
                        }
                        endDatePicker.setDateTime(new Date().getTime(), (Long) textEndDate.getTag());
                        endDatePicker.disableMinutePicker();
                        endDatePicker.show();
                        break;
                }
            }
        });
        // The same listener is attached here so the id switch above also handles the end-date
        // button.
        findView(R.id.btnEndDate).setOnClickListener(clickListener);
    }

    /**
     * The label shows the formatted time and date, while the tag keeps the raw millis for the hour
     * arithmetic in submit.
     */
    public void showEndDate(Long timestamp){
        textEndDate.setText(timeFormat.format(timestamp) + " " + dateFormat.format(timestamp));
        textEndDate.setTag(timestamp);
    }


    /**
     * Shows the received password with buttons to add a remark, confirm, copy or share it.
     */
    public class DynPasswordDialog extends Dialog implements View.OnClickListener {
        public TextView dynPasswordText;
        public View confirmButton;
        public View shareButton;
        public View copyButton;
        public View remarkButton;
        public DynPasswordDialog(@NonNull Context context) {
            super(context, R.style.LoadingDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_dyn_password, null);
            dynPasswordText = dialogView.findViewById(R.id.textDynPassword);
            confirmButton = dialogView.findViewById(R.id.btnConfirm);
            shareButton = dialogView.findViewById(R.id.btnShare);
            copyButton = dialogView.findViewById(R.id.btnCopy);
            remarkButton = dialogView.findViewById(R.id.btnRemark);

            confirmButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);
            remarkButton.setOnClickListener(this);
            setContentView(dialogView);
        }

        @Override
        public void show() {
            // Text is set on every show because the dialog is reused across results.
            dynPasswordText.setText(passwordInfo.name);
            super.show();
        }

        @Override
        public void dismiss() {
            // Every dismissal that goes through dismiss() saves passwordInfo under the device
            // name, including the remark stored so far.
            DeviceUtils.appendPasswordRecord(activity6.device.name, passwordInfo);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRemark:
                    Intent intent = new Intent().putExtra("text", passwordInfo.content)
                            .setClass(getContext(), Activity_EditView.class);
                    // Dialog has no startActivityForResult, so this call is the fragment's, and
                    // the result reaches its onActivityResult with code 789.
                    startActivityForResult(intent, 789);
                    return;
                case R.id.btnConfirm:
                    dismiss();
                    return;
                case R.id.btnCopy:
                    ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the password itself, held in passwordInfo.name, as plain text.
                    ClipData clip = ClipData.newPlainText("simple text copy", passwordInfo.name);
                    clipboard.setPrimaryClip(clip);
                    showToast(R.string.copied);
                    return;
                case R.id.btnShare:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    String lockName = activity6.device.alias;
                    // Falls back to the device name when the alias is null or blank.
                    if(lockName == null || "".equals(lockName.trim())){
                        lockName = activity6.device.name;
                    }
                    // Modes 2 and 3 share the limited-time template; any other sendType leaves the
                    // shared text unset.
                    switch (sendType){
                        case 1:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynOnce), lockName, passwordInfo.name));
                            break;
                        case 2:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), lockName, passwordInfo.name));
                            break;
                        case 3:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), lockName, passwordInfo.name));
                            break;
                        case 4:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynNeverExpires), lockName, passwordInfo.name));
                            break;
                    }
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.shareTo));
                    startActivity(shareIntent);
                    return;
            }
        }
    }


    
    /**
     * Receives requestPassword results; outer() returns the enclosing fragment.
     */
    public class SendCallback extends ApiResultHandler {
        final SendPasswordFragment outer() {
            return SendPasswordFragment.this;
        }
        @Override
        public void showNetworkError(int code) {
            super.showNetworkError(code);
            getPresenter().hideLoading();
        }
        @Override
        public void handleError(int code, String message) {
            super.handleError(code, message);
            getPresenter().hideLoading();
        }
        @Override
        public void onResult(int code, Object data) {
            // Loading is hidden before the UI work is posted; only request code 213 is acted on.
            getPresenter().hideLoading();
            activity6.runOnUiThread(() -> {
                if(code == 213){
                    String pwd = (String) data;
                    // A null or empty password only shows a toast and opens no dialog.
                    if(pwd == null || "".equals(pwd)){
                        showToast(R.string.passwordIsEmpty);
                    }else{
                        // Clearing content keeps a remark from the previous password from carrying
                        // over; time records when the password arrived.
                        passwordInfo.content = "";
                        passwordInfo.name = data.toString();
                        passwordInfo.time = new Date().getTime();
                        if(outer().dynPasswordDialog == null){
                            outer().dynPasswordDialog = outer().new DynPasswordDialog(getContext());
                        }
                        outer().dynPasswordDialog.show();
                    }

                }
            });
        }
    }
}
