/*
 * Builds the screen for issuing a dynamic lock password in one of four modes, then shows the
 * returned password in a dialog for copying, sharing or adding a remark. initData shows the
 * controls for the current mode. The submit click turns wheel or date choices into a minute value
 * and a unit code, stores them in passwordInfo and sends request 213. RequestCallback receives the
 * reply, fills passwordInfo with the password and opens DynPasswordDialog, whose dismissal appends
 * passwordInfo to the device's password records. The two wheel listeners write cycleValue and
 * unitIndex back into this fragment, and endDateText's tag carries the chosen end time in epoch
 * milliseconds between the picker and submit.
 */
package app.device.sharekey;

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

import com.base.widgets.WheelView;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword;
import com.drasalin.elock.activity.main.other.Activity_EditView;
import com.metalwareplus.elock.R;

import app.account.DeviceUtils;
import app.base.util.AppUtils;
import app.dialog.DateTimePickerDialog;
import app.dialog.DialogCallback;
import app.model.data.TimedRecord;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.ui.fragment.BaseLockFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SendPasswordFragment extends BaseLockFragment {
	public Activity_SendPassword activity2;
	/**
	 * Selects the flow in initData, submit and share (1, 2 with count and unit wheels, 3 with an
	 * end date, or 4); it is not assigned in this class.
	 */
	public int mode;
	public View boxLimitTime, submitButton, boxCyclicTime;
	public WheelView wheelView, unitWheel;
	public TextView endDateText;
	public DateTimePickerDialog datePicker;
	public String[] unitNames;
	/**
	 * Item lists that the unit wheel swaps into the count wheel; they are built only in mode 2.
	 */
	public List<String> minuteValues, hourValues, dayValues, monthValues;
	/**
	 * Created on the first successful reply and then reused, so later passwords show in the same
	 * dialog.
	 */
	public DynPasswordDialog dynPasswordDialog;

	//时间格式化
	public SimpleDateFormat timeFormat = new SimpleDateFormat(getStringRes(R.string.timeFormat1));
	public SimpleDateFormat dateFormat = new SimpleDateFormat(AppUtils.getTimeFormat());

	//监听器
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnSubmit:
					// Minute value sent with the request and stored in passwordInfo.index; it
					// stays 0 in mode 1.
					int cookie = 0;
					switch (mode) {
						case 1:
							unitIndex = 5;
							break;

						case 2:
							// unitIndex follows the unit wheel position (1 minute, 2 hour, 3 day,
							// 4 month); for example 5 hours gives 5 * 60 = 300 and 2 days gives 2
							// * 60 * 24 = 2880.
							switch (unitIndex) {
								case 1:
									cookie = cycleValue;
									break;
								case 2:
									cookie = cycleValue * 60;
									break;
								case 3:
									cookie = cycleValue * 60 * 24;
									break;
								// The month list holds only "1", so this unit sends a fixed 60 *
								// 24 * 30 = 43200 minutes without reading cycleValue.
								case 4:
									cookie = 60 * 24 * 30;
									break;
							}
							break;

						case 3:
							unitIndex = 7;
							// minutes from now until the chosen end date
							cookie = (int)((long)(Long) endDateText.getTag() / 1000 / 60 - new Date().getTime() / 1000/ 60);
							// Integer division truncates both times to whole minutes; an end two
							// hours ahead gives 120, while an end in the past or within the
							// current minute gives 0 or less and is refused before any request.
							if (cookie <= 0) {
								showToast(R.string.endMoreThenStart);
								return;
							}
							// 60 * 24 * 45 = 64800 minutes, so the end must be less than 45 days
							// ahead.
							if (cookie >= 60 * 24 * 45) {
								showToast(R.string.lessThen45Day);
								return;
							}
							break;

						case 4:
							unitIndex = 6;
							cookie = 65535;
							break;
					}
					// index and count are filled before the request, so the record saved when the
					// dialog is dismissed carries these settings even though the password arrives
					// later.
					passwordInfo.index = cookie;
					passwordInfo.count = unitIndex;
					passwordInfo.deadline = (Long)endDateText.getTag();
					getPresenter().showLoading("");
					// 213 is the code RequestCallback.onResult matches to recognise this reply.
					NetworkManager.getInstance().sendPasswordRequest(callback, 213, activity2.deviceMap, cookie);
					break;

				case R.id.btnEndDate:
					// The picker is built once and reused; its confirm callback goes through
					// updateEndDate so the label and the tag stay in step.
					if (null == datePicker) {
						datePicker = new DateTimePickerDialog(getContext(), new DialogCallback() {
							@Override
							public void onConfirm(Integer id, Object value) {
								updateEndDate((Long) value);
							}

							@Override
							public void onCancel(Integer id) {

							}
						});
					}
					// Each opening passes the current time and the current tag, so the picker
					// reopens on the last chosen end.
					datePicker.setDateTime(new Date().getTime(), (Long)endDateText.getTag());
					datePicker.show();
					break;
			}
		}
	};

	/**
	 * Written by the wheel listeners; both start at 1, matching the first item of the default
	 * minute list.
	 */
	public int cycleValue = 1, unitIndex = 1;
	/**
	 * Shared record for the password being issued: submit fills its settings, the reply fills name
	 * and time, the remark screen fills content, and dismissal saves it.
	 */
	public TimedRecord passwordInfo = new TimedRecord();
	public RequestCallback callback = new RequestCallback();

	@Override
	public void initViewModel() {

	}

	@Override
	public void initData() {
		// Both boxes start hidden, so modes 1 and 4 show neither; these views come from
		// initListener, which must have run first.
		boxLimitTime.setVisibility(View.GONE);
		boxCyclicTime.setVisibility(View.GONE);
		switch (mode) {
			case 2:
				boxLimitTime.setVisibility(View.VISIBLE);
				unitNames = new String[] {
						getString(R.string.mm),
						getString(R.string.hh),
						getString(R.string.dd),
						getString(R.string.MM)
				};
				// One list per unit: 60 minutes, 24 hours, 45 days and a single month.
				minuteValues = buildNumberList(60);
				hourValues = buildNumberList(24);
				dayValues = buildNumberList(45);
				monthValues = buildNumberList(1);
				wheelView.setOffset(1);
				// The count wheel starts on the minute range to match the default unitIndex of 1.
				wheelView.setItems(buildNumberList(60));
				unitWheel.setOffset(1);
				unitWheel.setItems(Arrays.asList(unitNames));
				unitWheel.setOnWheelViewListener(new UnitWheelListener(this));
				wheelView.setOnWheelViewListener(new CountWheelListener(this));
				break;

			case 3:
				boxCyclicTime.setVisibility(View.VISIBLE);

				// The default end is today at 23:59:00.000 local time, so submit has a tag even if
				// the picker is never opened.
				Calendar todayEnd = Calendar.getInstance();
				todayEnd.set(Calendar.HOUR_OF_DAY, 23);
				todayEnd.set(Calendar.MINUTE, 59);
				todayEnd.set(Calendar.SECOND, 0);
				todayEnd.set(Calendar.MILLISECOND, 0);
				updateEndDate(todayEnd.getTime().getTime());
				break;
		}
	}

	/**
	 * Returns the labels "1" to max as strings, for example 3 gives ["1", "2", "3"]; a max of zero
	 * or less gives an empty list.
	 */
	public final List<String> buildNumberList(int max) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < max; i++)
			list.add((i + 1) + "");

		return list;
	}

	@Override
	public void initOthers() {
		// Both buttons share clickListener, which switches on the view id.
		submitButton.setOnClickListener(clickListener);
		findView(R.id.btnEndDate).setOnClickListener(clickListener);
	}

	@Override
	public void initListener() {
		// Looks up the views that initData and initOthers use.
		boxLimitTime = findView(R.id.boxLimitTime);
		boxCyclicTime = findView(R.id.boxCyclicTime);
		submitButton = findView(R.id.btnSubmit);
		wheelView = (WheelView) findView(R.id.wheelview);
		unitWheel = (WheelView) findView(R.id.wheelview2);
		endDateText = (TextView) findView(R.id.textEndDate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 789 matches the request code of the dialog's remark button; the edited text becomes the
		// record's content and is saved when the dialog is dismissed.
		if (requestCode == 789 && resultCode == Activity.RESULT_OK)
			passwordInfo.content = data.getStringExtra("text");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_device_send_password_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host is cast to Activity_SendPassword because its deviceMap supplies the device
		// fields for the request, the share text and the saved record.
		activity2 = (Activity_SendPassword) getActivity();
		initView(activity2, view);
	}

	/**
	 * Shows the time, then the date, and keeps the raw milliseconds in the tag, which submit and
	 * the picker read back.
	 */
	public void updateEndDate(Long value) {
		endDateText.setText(timeFormat.format(value) + " " + dateFormat.format(value));
		endDateText.setTag(value);
	}

	/**
	 * Dialog showing the issued password with confirm, share, copy and remark buttons; it reads
	 * and saves the enclosing fragment's passwordInfo.
	 */
	public class DynPasswordDialog extends Dialog implements View.OnClickListener {
		public TextView passwordText;
		public View confirmButton, shareButton, copyButton, remarkButton;

		public DynPasswordDialog(@NonNull Context context) {
			super(context, R.style.LoadingDialog);
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);
			passwordText = (TextView) view.findViewById(R.id.textDynPassword);
			confirmButton = view.findViewById(R.id.btnConfirm);
			shareButton = view.findViewById(R.id.btnShare);
			copyButton = view.findViewById(R.id.btnCopy);
			remarkButton = view.findViewById(R.id.btnRemark);
			confirmButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			copyButton.setOnClickListener(this);
			remarkButton.setOnClickListener(this);
			setContentView(view);
		}

		@Override
		public void show() {
			// Set on every show because the dialog instance is reused across requests.
			passwordText.setText(passwordInfo.name);
			super.show();
		}

		@Override
		public void dismiss() {
			// Every dismissal appends the record under the device's eq_id, so a remark must be
			// edited before confirming to be included.
			DeviceUtils.appendPasswordRecord(activity2.deviceMap.get("eq_id").toString(), passwordInfo);
			super.dismiss();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnConfirm:
					dismiss();
					break;

				case R.id.btnCopy:
					ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies only the password itself, not the share message.
					clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text copy", passwordInfo.name));
					showToast(R.string.copied);
					break;

				case R.id.btnRemark:
					startActivityForResult(new Intent().putExtra("text", passwordInfo.content).setClass(getContext(), Activity_EditView.class), 789);
					break;

				case R.id.btnShare:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// Falls back to eq_id when eq_name is missing or blank, so the message still
					// carries a device label.
					String eqName = activity2.deviceMap.get("eq_name") != null ? activity2.deviceMap.get("eq_name").toString() : null;
					if(eqName==null||("").equals(eqName.trim()))
						eqName = activity2.deviceMap.get("eq_id").toString();
					String smsMsg = "";
					// Modes 2 and 3 both use the limited-time message; any other mode value leaves
					// EXTRA_TEXT unset.
					switch (mode) {
						case 1:
							smsMsg = String.format(getString(R.string.smsDynOnce), eqName, passwordInfo.name);
							intent.putExtra(Intent.EXTRA_TEXT, smsMsg);
							break;

						case 2:
							smsMsg = String.format(getString(R.string.smsDynLimit), eqName, passwordInfo.name);
							intent.putExtra(Intent.EXTRA_TEXT, smsMsg);
							break;

						case 3:
							smsMsg = String.format(getString(R.string.smsDynLimit), eqName, passwordInfo.name);
							intent.putExtra(Intent.EXTRA_TEXT, smsMsg);
							break;

						case 4:
							smsMsg = String.format(getString(R.string.smsDynNeverExpires), eqName, passwordInfo.name);
							intent.putExtra(Intent.EXTRA_TEXT, smsMsg);
							break;
					}
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, getString(R.string.shareTo)));
					break;
			}
		}
	}

	/**
	 * Handles replies to the password request; each path hides the loading indicator that submit
	 * showed.
	 */
	public class RequestCallback extends ApiResultHandler {

		@Override
		public void showNetworkError(int networkErrorCode) {
			super.showNetworkError(networkErrorCode);
			getPresenter().hideLoading();
		}

		@Override
		public void handleError(int code, String message) {
			super.handleError(code, message);
			getPresenter().hideLoading();
		}

		@Override
		public void onResult(final int code, final Object response) {
			getPresenter().hideLoading();
			// The work is posted to the UI thread because it shows toasts and the dialog.
			activity2.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (code) {

						case 213:
							String password = (String) response;
							// A null or empty password shows a toast and leaves passwordInfo and
							// the dialog untouched.
							if (password == null || "".equals(password)) {
								getOuter().showToast(R.string.passwordIsEmpty);
								return;
							}
							// Content is cleared so a remark from an earlier password does not
							// carry over to this one.
							passwordInfo.content = "";
							passwordInfo.name = response.toString();
							passwordInfo.time = new Date().getTime();
							if (getOuter().dynPasswordDialog == null)
								getOuter().dynPasswordDialog = getOuter().new DynPasswordDialog(getOuter().getContext());
							getOuter().dynPasswordDialog.show();
							break;
					}
				}
			});
		}

		/**
		 * Gives the Runnable access to the fragment and is used to create the inner dialog class
		 * against it.
		 */
		final SendPasswordFragment getOuter() {
			return SendPasswordFragment.this;
		}
	}

}
