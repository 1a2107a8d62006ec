/*
 * Sends a timed password as an absolute end time in milliseconds rather than a minute count.
 * initData sets up only the end-date box for mode 3, with a default end of today at 23:00. Submit
 * checks the end against now, converts it to the lock's time zone when the device reports one,
 * records the settings in passwordInfo and sends request 213. RequestCallback fills in the
 * returned password and opens DynPasswordDialog, whose dismissal appends passwordInfo to the
 * device's records. endDateText's tag holds the chosen end in local epoch milliseconds and is
 * shared by the picker, submit and the record.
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
import app.util.ActivityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SendPasswordTimedFragment extends BaseLockFragment {
	public Activity_SendPassword activity3;
	/**
	 * Picks the submit and share flow; submit has branches only for 1, 3 and 4, and the value is
	 * not assigned in this class.
	 */
	public int mode;
	public View boxLimitTime, submitButton, boxCyclicTime;
	public TextView endDateText;
	public DateTimePickerDialog datePicker;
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
					// Value sent with the request: 0 in mode 1, an epoch-millisecond end time in
					// mode 3, and 65535 in mode 4.
					long cookie = 0;
					// Stored as passwordInfo.index; in mode 3 it holds the sign of the comparison,
					// so a valid end stores 1.
					int count = 0;
					switch (mode) {
						case 1:
							unitIndex = 5;
							break;

						case 3:
							unitIndex = 7;
							// Compares the chosen end with now in milliseconds; an end at or
							// before the current instant gives 0 or -1 and is refused, and no
							// upper limit is checked here.
							count = Long.compare((Long)endDateText.getTag(), new Date().getTime());
							if (count <= 0) {
								showToast(R.string.endMoreThenStart);
								return;
							}
							cookie = (Long)endDateText.getTag();
							// convert the end time into the lock's timezone
							if (activity3.deviceMap.get("eq_timezone") != null) {
								Date timeDate = new Date(cookie);
								cookie = ActivityUtils.convertTimeZone(timeDate, activity3.deviceMap.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime();
							}
							break;

						case 4:
							unitIndex = 6;
							count = 65535;
							cookie = 65535;
							break;
					}
					passwordInfo.index = count;
					passwordInfo.count = unitIndex;
					passwordInfo.deadline = (Long)endDateText.getTag();
					getPresenter().showLoading("");
					// 213 is the code RequestCallback.onResult matches; a mode without a branch
					// sends cookie 0 with the current unitIndex.
					NetworkManager.getInstance().sendPasswordRequest(callback, 213, activity3.deviceMap, cookie);
					break;

				case R.id.btnEndDate:
					// The picker is built once, its minute column is disabled only at creation,
					// and confirming updates the label and the tag through updateEndDate.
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
						datePicker.disableMinutePicker();
					}
					// Passes now and the current tag, so the picker reopens on the last chosen
					// end.
					datePicker.setDateTime(new Date().getTime(), (Long)endDateText.getTag());
					datePicker.show();
					break;
			}
		}
	};

	/**
	 * Unit code stored in passwordInfo.count: 5, 7 or 6 for modes 1, 3 and 4; otherwise it stays
	 * 1.
	 */
	public int unitIndex = 1;
	/**
	 * Shared record: submit sets index, count and deadline, the reply sets name and time, the
	 * remark screen sets content, and dismissal saves it.
	 */
	public TimedRecord passwordInfo = new TimedRecord();
	public RequestCallback callback = new RequestCallback();

	public SendPasswordTimedFragment() {
		new SimpleDateFormat("yyyyMMddHHmmss");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 789 is the request code of the dialog's remark button; the returned text becomes content
		// and is saved on dismissal.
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
		// This activity's deviceMap supplies eq_id, eq_name and eq_timezone.
		activity3 = (Activity_SendPassword) getActivity();
		initView(activity3, view);
	}

	@Override
	public void initViewModel() {

	}

	@Override
	public void initData() {
		// Both boxes start hidden, so only mode 3 shows anything; this needs the views found in
		// initListener.
		boxLimitTime.setVisibility(View.GONE);
		boxCyclicTime.setVisibility(View.GONE);
		if (mode == 3) {
			boxCyclicTime.setVisibility(View.VISIBLE);

			// The default end is today at 23:00:00.000 local time, a whole hour that suits a
			// picker without minutes, so submit has a tag before the picker is opened.
			Calendar todayEnd = Calendar.getInstance();
			todayEnd.set(Calendar.HOUR_OF_DAY, 23);
			todayEnd.set(Calendar.MINUTE, 0);
			todayEnd.set(Calendar.SECOND, 0);
			todayEnd.set(Calendar.MILLISECOND, 0);
			updateEndDate(todayEnd.getTime().getTime());
		}
	}

	@Override
	public void initOthers() {
		// Both buttons go through clickListener, which switches on the view id.
		submitButton.setOnClickListener(clickListener);
		findView(R.id.btnEndDate).setOnClickListener(clickListener);
	}

	@Override
	public void initListener() {
		boxLimitTime = findView(R.id.boxLimitTime);
		boxCyclicTime = findView(R.id.boxCyclicTime);
		submitButton = findView(R.id.btnSubmit);
		WheelView wheelView = (WheelView) findView(R.id.wheelview);
		WheelView unitWheel = (WheelView) findView(R.id.wheelview2);
		endDateText = (TextView) findView(R.id.textEndDate);
		// INVISIBLE hides the tip but keeps its space in the layout.
		findView(R.id.textDynTip).setVisibility(View.INVISIBLE);
	}

	/**
	 * The label shows the time, then the date; the tag holds the raw milliseconds that submit and
	 * the picker read.
	 */
	public void updateEndDate(Long value) {
		endDateText.setText(timeFormat.format(value) + " " + dateFormat.format(value));
		endDateText.setTag(value);
	}

	/**
	 * Same dialog flow as the minute-based fragment, bound to this fragment's passwordInfo and
	 * activity3.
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
			// Refreshed on each show because the dialog is reused.
			passwordText.setText(passwordInfo.name);
			super.show();
		}

		@Override
		public void dismiss() {
			// Every call to dismiss saves the record under eq_id, including the confirm-button
			// path.
			DeviceUtils.appendPasswordRecord(activity3.deviceMap.get("eq_id").toString(), passwordInfo);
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
					clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text copy", passwordInfo.name));
					showToast(R.string.copied);
					break;

				case R.id.btnRemark:
					startActivityForResult(new Intent().putExtra("text", passwordInfo.content).setClass(getContext(), Activity_EditView.class), 789);
					break;

				case R.id.btnShare:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// eq_id replaces a missing or blank eq_name.
					String eqName = activity3.deviceMap.get("eq_name") != null ? activity3.deviceMap.get("eq_name").toString() : null;
					if(eqName==null||("").equals(eqName.trim()))
						eqName = activity3.deviceMap.get("eq_id").toString();
					String smsMsg = "";
					// Modes 2 and 3 share the limited-time text; any other mode sends no
					// EXTRA_TEXT.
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
	 * Hides the loading indicator on network errors, API errors and results alike.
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
			// Posts to the UI thread before showing the toast or the dialog.
			activity3.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (code) {

						case 213:
							String password = (String) response;
							// A null or empty reply shows a toast and skips the dialog, leaving
							// passwordInfo as it was.
							if (password == null || "".equals(password)) {
								getOuter().showToast(R.string.passwordIsEmpty);
								return;
							}
							// Clears any remark left from a previous password before the dialog
							// opens.
							passwordInfo.content = "";
							passwordInfo.name = response.toString();
							passwordInfo.time = Calendar.getInstance().getTime().getTime();
							if (getOuter().dynPasswordDialog == null)
								getOuter().dynPasswordDialog = getOuter().new DynPasswordDialog(getOuter().getContext());
							getOuter().dynPasswordDialog.show();
							break;
					}
				}
			});
		}

		/**
		 * Returns the enclosing fragment for use inside the Runnable, including creating the inner
		 * dialog.
		 */
		final SendPasswordTimedFragment getOuter() {
			return SendPasswordTimedFragment.this;
		}
	}

}
