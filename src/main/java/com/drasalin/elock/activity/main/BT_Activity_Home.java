/*
 * Home screen for the lock app: lists the account's devices and runs Bluetooth unlocking in two
 * modes held in state, 0 for automatic scanning and -1 for a manual session shown in a
 * DeviceOpenDialog. The device list comes from request 203 through HomeNetCallback, which copies
 * SessionManager.deviceInfoMap into devices for DeviceListAdapter to render. UnlockController owns
 * a Handler whose messages 1, 2, 3, 4 and -11 drive scan cycles, the manual scan timeout and the
 * title countdown. Its lock callbacks each issue the next connection request until the lock opens,
 * then collect unlock records and upload them with request 212. The busy flag, set once a target
 * is accepted and cleared by the open or failure callbacks, blocks clicks and new sessions
 * meanwhile.
 */
package com.drasalin.elock.activity.main;

import app.util.ActivityUtils;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.account.UnlockRecordPoller;
import app.ble.model.ResponseRecord;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.device.model.UsageRecord;
import app.dialog.DeviceOpenDialog;
import app.lock.util.StringHelper;
import app.model.lock.LockConfig;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.widgets.SettingMenu;
import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_ModelSelect;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_MoreSettings;
import com.drasalin.elock.activity.main.sys.Activity_MenuAboutUs;
import com.drasalin.elock.activity.main.sys.Activity_MenuAccountingSetting;
import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BT_Activity_Home extends MyBaseActivity {
	/**
	 * Formats the time synced to an admin lock in onSyncResult. It is built from app resources
	 * when the field is initialised.
	 */
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
	public SimpleDateFormat dateFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1));
	public SimpleDateFormat timeOnlyFormat = new SimpleDateFormat(AppUtils.getTimeFormat());
	/**
	 * Parses the stored "eq_start_day"/"eq_end_day" strings in the adapter; timeParser below
	 * parses the daily window strings.
	 */
	public SimpleDateFormat dateTimeParser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public SimpleDateFormat timeParser = new SimpleDateFormat("HH:mm");

	/**
	 * Backing list for the adapter. onResult replaces it with the values of
	 * SessionManager.deviceInfoMap, so row order follows that map's iteration; the 203 error paths
	 * clear it.
	 */
	public List<Map<String, Object>> devices = new ArrayList<>();

	public DeviceListAdapter adapter;

	/**
	 * Time of the last back press; finish only proceeds when a second press comes within 2000 ms
	 * of it.
	 */
	public Long lastBackPressTime = null;

	public static final int ZERO = 0;
	/**
	 * Set from syncLockKeyTime during a manual session and shown as the step-two text once the
	 * sync succeeds.
	 */
	public Date currentDate = new Date();
	/**
	 * Battery text from DeviceUtils.recordBattery, shown as the step-two-one text in a manual
	 * session.
	 */
	public String statusText = "";

	/**
	 * Step results of the current manual session. startUnlockSession creates a fresh one, the
	 * callbacks set steps to 1 or 0, and resetState turns any -1 into 0.
	 */
	public DeviceOpenDialog.DeviceOpenState keyState;
	/**
	 * Device map of the current unlock target. It is set by startUnlockSession, onDeviceFound,
	 * onDeviceChanged and onActivityResult. A manual session started with null adopts the first
	 * known device that is found.
	 */
	public Map<String, Object> selectedDevice = null;
	// -1 is key mode, 0 is auto mode (timely)
	public int state = 0;
	/**
	 * Created in initData; refreshKeyState pushes keyState into it.
	 */
	public DeviceOpenDialog lockManager;

	/**
	 * Shared lock connection singleton; every scan, connect and disconnect goes through it.
	 */
	public LockControlHandler connection = LockControlHandler.getInstance();
	public UnlockController unlockController = new UnlockController();

	public SettingMenu slideMenu;
	public View wholeDialog;
	public ImageView messageImage;
	public View connectDeviceView;
	public View connectButton;
	public TextView titleText;
	public ListView deviceList;
	public View addDeviceButton;
	public View operationBox;

	/**
	 * Created and first scheduled in onCreate, rescheduled after each successful open, stopped in
	 * finish.
	 */
	public UnlockRecordPoller deviceController;



	/**
	 * Closes a manual session in the dialog. The tick shows 1 only when step three (the open)
	 * reported 1. Every step still at -1 becomes 0, the confirm button is enabled again and the
	 * dialog is redrawn. The callers set state back to 0 themselves where they need to.
	 */
	public static void resetState(
			BT_Activity_Home id) {
		if (id.keyState.stepThreeResult == 1)
			id.keyState.tickState = 1;
		else id.keyState.tickState = 0;

		if (id.keyState.stepZeroResult == -1) id.keyState.stepZeroResult = 0;
		if (id.keyState.stepOneResult == -1) id.keyState.stepOneResult = 0;
		if (id.keyState.stepTwoResult == -1) id.keyState.stepTwoResult = 0;
		if (id.keyState.stepTwoOneResult == -1) id.keyState.stepTwoOneResult = 0;
		if (id.keyState.stepThreeResult == -1) id.keyState.stepThreeResult = 0;
		id.lockManager.setConfirmEnabled(true);
		id.refreshKeyState();
	}


	/**
	 * Only acts while the menu is shown; the open argument is passed straight to toggle.
	 */
	public static void setSettingMenuOpen(BT_Activity_Home id, boolean open) {
		if (id.slideMenu.getIsShow()) {
			id.slideMenu.toggle(open);
		}
	}

	/**
	 * Starts a manual session unless an unlock is already in progress. The dialog stage is 1 for
	 * an admin device and 0 otherwise; a null map, as from btnAutoUnlock, short-circuits to 0.
	 * Confirm stays disabled until resetState. Message 3 cancels the auto cycle and starts the
	 * scan and its timeout.
	 */
	public static void startUnlockSession(BT_Activity_Home id, Map bleeOrBase) {
		if (id.unlockController.busy) {
			return;
		}
		id.state = -1;
		id.selectedDevice = bleeOrBase;
		id.keyState = new DeviceOpenDialog.DeviceOpenState();
		if (bleeOrBase != null && DeviceUtils.isAdmin(bleeOrBase))
			id.lockManager.currentStage = 1;
		else id.lockManager.currentStage = 0;
		id.lockManager.setConfirmEnabled(false);
		id.refreshKeyState();
		id.unlockController.handler.sendEmptyMessage(3);
	}


	/**
	 * Renders devices rows. Every button shares this listener and carries its row position as a
	 * tag, which onClick uses to find the device.
	 */
	public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {

		public LayoutInflater inflater;

		public DeviceListAdapter() {
			inflater = LayoutInflater.from(BT_Activity_Home.this.context);
		}

		public final class ViewHolder {
			public TextView typeText, nameText;
			public ImageView lockImage;
			public View moreSettingButton;
			public View menu1Button, menu2Button, menu3Button, menu4Button, menu5Button;
			public View openDoorButton;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int arg0) {
			return devices.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Views are recycled, so each bind first resets the colours and hides the time, admin and
		 * timezone boxes before deciding what to show. Admin rows show the admin box only when the
		 * product's records lack adminFeature. Within that box menu2/menu4 appear only for
		 * fingerprint or DYN_FLAG products. Other rows show the key type and, for time-limited
		 * keys, the validity windows.
		 */
		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			ViewHolder hold;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_home_device_adapter_v2, null);
				hold = new ViewHolder();
				hold.typeText = (TextView) convertView.findViewById(R.id.type);
				hold.nameText = (TextView) convertView.findViewById(R.id.name);
				hold.lockImage = (ImageView) convertView.findViewById(R.id.imgLock);
				hold.moreSettingButton = convertView.findViewById(R.id.btnMoreSetting);
				hold.moreSettingButton.setOnClickListener(this);
				hold.menu1Button = convertView.findViewById(R.id.btnMenu1);
				hold.menu1Button.setOnClickListener(this);
				hold.menu2Button = convertView.findViewById(R.id.btnMenu2);
				hold.menu2Button.setOnClickListener(this);
				hold.menu3Button = convertView.findViewById(R.id.btnMenu3);
				hold.menu3Button.setOnClickListener(this);
				hold.menu4Button = convertView.findViewById(R.id.btnMenu4);
				hold.menu4Button.setOnClickListener(this);
				hold.menu5Button = convertView.findViewById(R.id.btnMenu5);
				hold.menu5Button.setOnClickListener(this);
				hold.openDoorButton = convertView.findViewById(R.id.btnOpenDoor);
				hold.openDoorButton.setOnClickListener(this);
				convertView.setTag(hold);
			} else {
				hold = (ViewHolder) convertView.getTag();
			}
			final Map product = devices.get(p);
			LockConfig mod = (LockConfig) product.get("product");

			hold.moreSettingButton.setTag(p);
			hold.menu1Button.setTag(p);
			hold.menu2Button.setTag(p);
			hold.menu3Button.setTag(p);
			hold.menu4Button.setTag(p);
			hold.menu5Button.setTag(p);
			hold.openDoorButton.setTag(p);

			hold.nameText.setTextColor(ImageFileUtils.getColor(R.color.baseBlack));
			hold.typeText.setTextColor(ImageFileUtils.getColor(R.color.baseBlack));
			convertView.findViewById(R.id.viewTimeBox).setVisibility(View.GONE);
			convertView.findViewById(R.id.viewAdminBox).setVisibility(View.GONE);
			convertView.findViewById(R.id.textTimezone).setVisibility(View.GONE);


			if (DeviceUtils.isAdmin(product)) {
				if (mod.records.contains(DeviceUtils.adminFeature)) {
				} else {
					convertView.findViewById(R.id.viewAdminBox).setVisibility(View.VISIBLE);
					if (mod.records.contains(DeviceUtils.fingerFeature) || mod.records.contains(DeviceUtils.DYN_FLAG)) {
						hold.menu2Button.setVisibility(View.VISIBLE);
						hold.menu4Button.setVisibility(View.VISIBLE);
					} else {
						hold.menu2Button.setVisibility(View.GONE);
						hold.menu4Button.setVisibility(View.GONE);
					}
				}
				hold.typeText.setText(R.string.admin);
				hold.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
			} else {
				hold.typeText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
				String text = "";

				// eq_key_type 1 means an unlimited key and 0 a time-limited one; any other value
				// leaves the type text empty apart from a frozen marker.
				if ((Integer) product.get("eq_key_type") == 1) {
					StringBuilder sh = StringHelper.newBuilderWith(text);

					sh.append(getString(R.string.notLimit));
					text = sh.toString();
				} else if ((Integer) product.get("eq_key_type") == 0) {
					StringBuilder sh = StringHelper.newBuilderWith(text);
					sh.append(getString(R.string.timeLimit));

					text = sh.toString();
					try {
						if (product.get("eq_timezone") != null) {
							convertView.findViewById(R.id.textTimezone).setVisibility(View.VISIBLE);
							((TextView) convertView.findViewById(R.id.textTimezone)).setText(product.get("eq_timezone").toString());
						}

						// A missing field (toString on null) or an unparsable string jumps to the
						// catch, so viewTimeBox stays hidden while the type text is still set
						// below.
						Date startDay = dateTimeParser.parse(product.get("eq_start_day").toString());
						Date endDay = dateTimeParser.parse(product.get("eq_end_day").toString());
						Date startTime1 = timeParser.parse(product.get("eq_start_time1").toString());
						Date endTime1 = timeParser.parse(product.get("eq_end_time1").toString());
						Date startTime2 = timeParser.parse(product.get("eq_start_time2").toString());
						Date endTime2 = timeParser.parse(product.get("eq_end_time2").toString());

						// time0Text is the clock part of the start and end day. Each window is
						// rendered through timeOnlyFormat, so the user's time format applies
						// rather than the stored "HH:mm".
						String time0Text = timeOnlyFormat.format(startDay) + " - " + timeOnlyFormat.format(endDay);
						String time1Text = timeOnlyFormat.format(startTime1) + " - " + timeOnlyFormat.format(endTime1);
						String time2Text = timeOnlyFormat.format(startTime2) + " - " + timeOnlyFormat.format(endTime2);

						((TextView) convertView.findViewById(R.id.textDate)).setText(dateFormat.format(startDay) + " " + timeOnlyFormat.format(startDay)
								+ " - " + dateFormat.format(endDay) + " " + timeOnlyFormat.format(endDay));
						((TextView) convertView.findViewById(R.id.textTime0)).setText(time0Text);
						((TextView) convertView.findViewById(R.id.textTime1)).setText(time1Text);
						((TextView) convertView.findViewById(R.id.textTime2)).setText(time2Text);

						// Repeated windows are hidden. If all three read "00:00 - 23:59", only
						// textTime0 stays visible; window 2 is also hidden when it equals window
						// 1.
						convertView.findViewById(R.id.textTime1).setVisibility(time1Text.equals(time0Text) ? View.GONE : View.VISIBLE);
						convertView.findViewById(R.id.textTime2).setVisibility(time2Text.equals(time0Text) || time2Text.equals(time1Text) ? View.GONE : View.VISIBLE);

						convertView.findViewById(R.id.viewTimeBox).setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A frozen key gets " [ " + block text + " ]" appended and a red name and type.
				if ("freeze".equals(product.get("eq_state"))) {
					StringBuilder sh = StringHelper.buildTwo(text, " [ ");
					sh.append(getString(R.string.block)).append(" ]");
					text = sh.toString();

					hold.nameText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
					hold.typeText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
				}
				hold.typeText.setText(text);
			}


			// A null or blank eq_name falls back to showing eq_id.
			if (product.get("eq_name") != null && !"".equals(product.get("eq_name").toString().trim())) {
				StringHelper.setMapValueText(product, "eq_name", hold.nameText);
			} else {
				StringHelper.setMapValueText(product, "eq_id", hold.nameText);
			}

			// The product's count field is used as the drawable resource for the lock image.
			hold.lockImage.setImageResource(mod.count);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (unlockController.busy) {
				return;
			}
			int p = (int) v.getTag();
			final Map product = devices.get(p);

			if ("freeze".equals(product.get("eq_state"))) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class);
				return;
			}
			if (id == R.id.btnMoreSetting) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class);
			} else if (id == R.id.btnOpenDoor) {
				LockConfig mod = (LockConfig) product.get("product");
				if (!mod.records.contains(DeviceUtils.bleFeature)) {
					startActivityForResult2(new Intent().putExtra("eq_id", product.get("eq_id").toString()).putExtra("id", product.get("eq_id").toString()),
							mod.target, 1234);
				} else if (!mod.records.contains(DeviceUtils.adminFeature)) {
					startUnlockSession(BT_Activity_Home.this, product);
				} else {
					startActivityForResult2(new Intent().putExtra("eq_id", product.get("eq_id").toString()),
							mod.target, 1234);
				}
			} else if (id == R.id.btnMenu1) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), Activity_SendKey.class);
			} else if (id == R.id.btnMenu2) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), Activity_SendPassword.class);
			} else if (id == R.id.btnMenu3) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), Activity_UserKey.class);
			} else if (id == R.id.btnMenu4) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), Activity_DynPasswordRecord.class);
			} else if (id == R.id.btnMenu5) {
				startActivity(new Intent().putExtra("eq_id",
						product.get("eq_id").toString()), Activity_UnlockRecord.class);
			}

		}
	}

	/**
	 * Drives both unlock modes and receives the lock callbacks. Most callbacks post their work
	 * with runOnUiThread because they touch views and dialog state.
	 */
	public class UnlockController extends LockCallback {

		/**
		 * True from the moment onDeviceFound accepts a target until an open, failure or
		 * unknown-error callback. While set, list clicks, menu clicks and startUnlockSession are
		 * ignored.
		 */
		public boolean busy = false;
		/**
		 * Seconds left in the title countdown. While above 0, scheduleCountdown does not start the
		 * auto cycle and onDeviceFound ignores auto-mode devices.
		 */
		public int countdown = 0;
		/**
		 * Manual scan timeout in seconds, reset to 5 by message 3.
		 */
		public int seconds = 5;

		/**
		 * Message 1 starts an auto scan cycle, and message 2, sent 60 s later, clears and re-sends
		 * 1, so scanning restarts every minute. Message 3 begins a manual scan. Message 4 ticks
		 * its timeout, and -11 ticks the title countdown.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						// Auto mode with no cycle pending: scan only if the user enabled auto
						// unlock and the screen is visible, but dismiss the dialog and arm the 60
						// s restart either way.
						if (!busy && !hasMessages(2) && state == 0) {
							if (SessionManager.getCurrentUser().autoUnlock && visible) {
								connection.startScan(BT_Activity_Home.this, unlockController);
							}
							lockManager.dismiss();
							removeMessages(2);
							sendEmptyMessageDelayed(2, 60 * 1000);
							return;
						}
						// Reaching here means a restart is pending or state is not 0. When not
						// busy and a restart is pending, it is pulled forward to now. The re-sent
						// 1 then starts a fresh cycle in auto mode, or returns at this check in
						// manual mode.
						if (busy || !hasMessages(2)) {
							return;
						}
						removeMessages(2);
						sendEmptyMessage(1);
						break;
					case 2:
						removeMessages(1);
						removeMessages(2);
						sendEmptyMessage(1);
						break;
					// Cancels the auto cycle and any open connection before the manual scan. The
					// timeout only runs if startScan reports that scanning began.
					case 3:
						removeMessages(1);
						removeMessages(2);
						connection.disconnect();
						boolean s = connection.startScan(BT_Activity_Home.this, unlockController);
						removeMessages(4);
						if (s) {
							seconds = 5;
							sendEmptyMessage(4);
						}
						break;
					case 4:
						// scan timeout for a manual unlock session
						if (seconds <= 0) {
							resetState(BT_Activity_Home.this);
							state = 0;
							connection.disconnect();
							Message msg1 = new Message();
							msg1.what = -11;
							msg1.obj = 5;
							handler.sendMessage(msg1);
						} else {
							sendEmptyMessageDelayed(4, 1000);
							seconds--;
						}

						break;
					case -11:
						// countdown shown in the title; auto mode resumes when it ends
						if (msg.obj != null) {
							// A passed value can only raise countdown, never lower it. A 5
							// arriving while 8 seconds remain keeps 8.
							int newVal = (int) msg.obj;
							if (newVal > countdown) countdown = newVal;
						}

						// Removing pending -11 first keeps a single tick chain when several
						// callers post -11. From 5 the title shows 5, 4, 3, 2, 1 a second apart,
						// then the next tick at 0 hides the connect view, restores the title and
						// sends 1 to resume auto scanning.
						removeMessages(-11);
						if (countdown > 0) {
							sendEmptyMessageDelayed(-11, 1000);

							titleText.setText(getString(R.string.devices) + " (" + countdown + ") ");
							countdown--;
						} else {
							getHome().connectDeviceView.setVisibility(View.GONE);
							countdown = 0;
							titleText.setText(getHome().getString(R.string.devices));
							sendEmptyMessage(1);
						}
						break;
				}
			}
		};

		/**
		 * Auto-mode failure: disconnects and waits 10 seconds before auto scanning resumes.
		 * countdown is assigned directly here, so a longer running countdown is shortened to 10.
		 */
		public void showConnectFailure() {
			BT_Activity_Home.this.showToast(R.string.connectOnFail);
			pageHelper.hideLoading();
			connection.disconnect();
			countdown = 10;
			handler.sendEmptyMessage(-11);
		}

		/**
		 * Parses a record's address string as its time in yyMMddHHmm form. The time is then
		 * converted from the device's eq_timezone to the phone's default zone.
		 */
		public final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyMMddHHmm");
		/**
		 * Unlock records gathered after a successful open; cleared at each successful open and on
		 * parse failure, uploaded in onQueryFinished.
		 */
		public List<UsageRecord> records = new ArrayList<>();


		@Override
		public void onSyncResult(int result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (state == -1) {
						if (result == 0 && DeviceUtils.isAdmin(selectedDevice)) {
							keyState.stepTwoResult = 1;
							lockManager.setStepTwoText(dateTimeFormat.format(currentDate));
							refreshKeyState();
							connection.queryFingerprints(selectedDevice.get("eq_c_id").toString());
						} else if (result == -2) {
							keyState.stepTwoResult = 0;
							refreshKeyState();
							connection.queryFingerprints(selectedDevice.get("eq_c_id").toString());
						} else {
							connection.disconnect();
							showErrorMessage(result);
						}
					} else {
						if (result == 0 && DeviceUtils.isAdmin(selectedDevice)) {
							connection.queryFingerprints(selectedDevice.get("eq_c_id").toString());
						} else {
							connection.disconnect();
							showErrorMessage(result);
						}
					}
				}
			});
		}

		@Override
		public void onOpenResult(int result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BT_Activity_Home id = getHome();
					if (state == -1) {
						if (result == 0) {
							keyState.stepThreeResult = 1;

							refreshKeyState();
							records.clear();
							connection.queryLockState(selectedDevice.get("eq_c_id").toString());
							if (SessionManager.getCurrentUser().soundEnabled) {
								DeviceUtils.playConnectSound(context);
							}
							if (SessionManager.getCurrentUser().vibrateEnabled) {
								DeviceUtils.vibrate2(context);
							}
							UnlockRecordPoller.instance.ackUnlock(selectedDevice);
							deviceController.scheduleNextPoll();
							return;
						}
					} else {
						if (result == 0) {
							records.clear();
							connection.queryLockState(selectedDevice.get("eq_c_id").toString());
							if (SessionManager.getCurrentUser().soundEnabled) {
								DeviceUtils.playConnectSound(context);
							}
							if (SessionManager.getCurrentUser().vibrateEnabled) {
								DeviceUtils.vibrate2(context);
							}
							UnlockRecordPoller.instance.ackUnlock(selectedDevice);
							deviceController.scheduleNextPoll();
							return;
						}
					}
					id.connection.disconnect();
					showErrorMessage(result);
				}
			});
		}

		@Override
		public void onQueryLockDetails(int result, String sn, Float v, String state, Integer pr) {
			super.onQueryLockDetails(result, sn, v, state, pr);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (BT_Activity_Home.this.state == -1) {
						if (result == 0 && DeviceUtils.isAdmin(selectedDevice)) {
							keyState.stepTwoOneResult = 1;
							statusText = DeviceUtils.recordBattery(selectedDevice, v);
							lockManager.setStepTwoOneText(statusText);

							refreshKeyState();
							connection.openLock(selectedDevice);
							return;
						} else if (result == -2 && DeviceUtils.isAdmin(selectedDevice)) {
							keyState.stepTwoOneResult = 0;
							refreshKeyState();
							connection.openLock(selectedDevice);
							return;
						}
					} else {
						if (result == 0 && DeviceUtils.isAdmin(selectedDevice)) {
							connection.openLock(selectedDevice);
							DeviceUtils.recordBattery(selectedDevice, v);
							return;
						}
					}

					connection.disconnect();
					showErrorMessage(result);
				}
			});
		}


		@Override
		public void onQueryUnlockRecord(final int result, final List<ResponseRecord> loops) {
			super.onQueryUnlockRecord(result, loops);
			if (state == -1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (result == 0 || result == 1) {
								if (loops != null) {
									for (ResponseRecord rr : loops) {
										UsageRecord r = new UsageRecord();
										r.total = null;
										r.amount = null;
										r.count = 2;
										r.status = rr.level;
										r.label = rr.name;
										r.timestamp = ActivityUtils.convertTimeZone(compactDateFormat.parse(rr.address),
												selectedDevice.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime();
										records.add(r);
									}
									connection.queryRecords(selectedDevice.get("eq_c_id").toString());
								}
							} else {
								connection.disconnect();
							}
						} catch (Exception e) {
							e.printStackTrace();
							records.clear();
							connection.disconnect();
						}
					}
				});
			} else {
				if (result == 0 || result == 1) {
					if (loops != null) {
						try {
							for (ResponseRecord rr : loops) {
								UsageRecord r = new UsageRecord();
								r.total = null;
								r.amount = null;
								r.count = 2;
								r.status = rr.level;
								r.label = rr.name;
								r.timestamp = ActivityUtils.convertTimeZone(compactDateFormat.parse(rr.address),
										selectedDevice.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime();
								records.add(r);
							}
						} catch (Exception e) {
							records.clear();
							connection.disconnect();
							return;
						}
						connection.queryRecords(selectedDevice.get("eq_c_id").toString());
					}
				} else {
					connection.disconnect();
				}
			}
		}

		@Override
		public void onOpenSuccess(String bleAddress, String bleId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					busy = false;

					if (state == -1) {
						resetState(BT_Activity_Home.this);
						Message msg = new Message();
						msg.what = -11;
						msg.obj = 10;
						handler.sendMessage(msg);
						state = 0;
					} else {
						pageHelper.hideLoading();
						countdown = 30;
						handler.sendEmptyMessage(-11);
					}
				}
			});
		}

		@Override
		public void onOpenFailed(String bleAddress, String bleId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					busy = false;

					if (state == -1) {
						resetState(BT_Activity_Home.this);
						state = 0;
						Message msg = new Message();
						msg.what = -11;
						msg.obj = 10;
						handler.sendMessage(msg);
					} else {
						showConnectFailure();
					}
				}
			});
		}

		@Override
		public void onFailed(int code, String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					busy = false;

					if (state == -1) {
						resetState(BT_Activity_Home.this);
						state = 0;
						Message msg = new Message();
						msg.what = -11;
						msg.obj = 10;
						handler.sendMessage(msg);
					} else {
						showConnectFailure();
					}
				}
			});
		}

		@Override
		public void onUnknownError() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					busy = false;
					if (state == -1)
						resetState(BT_Activity_Home.this);
					connection.disconnect();
					BT_Activity_Home.this.showToast(R.string.unknownError);
				}
			});
		}

		@Override
		public void onDeviceChanged(final String bleAddress, final String bleId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						selectedDevice = SessionManager.deviceInfoMap.get(bleId);

						if (selectedDevice == null) {
							showConnectFailure();
							return;
						}
						if (state == -1) {
							keyState.stepOneResult = 1;
							refreshKeyState();
							if (DeviceUtils.isAdmin(selectedDevice)) {
								currentDate = connection.syncLockKeyTime(selectedDevice);
								return;
							}
						} else {
							if (DeviceUtils.isAdmin(selectedDevice)) {
								connection.syncLockKeyTime(selectedDevice);
								return;
							}
						}
						connection.openLock(selectedDevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}


		@Override
		public void onDeviceFound(final String bleAddress, final String bleId) {
			synchronized (BT_Activity_Home.this) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (busy || !getHome().visible || !SessionManager.deviceInfoMap.containsKey(bleId)) {
							return;
						}
						if (state == -1 && selectedDevice == null) {
							selectedDevice = SessionManager.deviceInfoMap.get(bleId);
							if (selectedDevice == null) return;
						}
						if ("freeze".equals(SessionManager.deviceInfoMap.get(bleId).get("eq_state"))) {
							return;
						}

						// Manual session: only a BLE product whose id matches the target is taken.
						// The timeout stops, busy is set, and step zero shows the device's name or
						// id. A session started with no target adopted this device just above, so
						// the id check passes.
						if (state == -1) {
							if (((LockConfig) SessionManager.deviceInfoMap.get(bleId).get("product")).records.contains(DeviceUtils.bleFeature) &&
									selectedDevice.get("eq_id").equals(bleId)) {
								handler.removeMessages(4);
								busy = true;
								getHome().connection.disconnect();
								keyState.stepZeroResult = 1;
								if (DeviceUtils.isAdmin(selectedDevice))
									lockManager.currentStage = 1;
								else lockManager.currentStage = 0;
								lockManager.setStepZeroText(selectedDevice.get("eq_name") != null
										? selectedDevice.get("eq_name").toString() : selectedDevice.get("eq_id").toString());
								refreshKeyState();
							} else {
								return;
							}
						} else if (state == 0) {
							if (((LockConfig) SessionManager.deviceInfoMap.get(bleId).get("product")).records.contains(DeviceUtils.timeLimitFeature)) {
								if (!SessionManager.getCurrentUser().autoUnlock) {
									return;
								} else {
									if (countdown > 0) {
										return;
									}
									busy = true;
									getHome().connection.disconnect();
									pageHelper.showLoading(getString(R.string.opening) + " . . . ");
								}
							} else {
								return;
							}
						} else {
							return;
						}
						// Reached only after a target was accepted; connects to it with this
						// controller as callback, which leads to onDeviceChanged.
						connection.setCallback(bleAddress, unlockController);
					}
				});

			}
		}

		final BT_Activity_Home getHome() {
			return BT_Activity_Home.this;
		}

		@Override
		public void onQueryFinished(int result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (state == -1) {
						connection.disconnect();
						if (result != 0 || records.isEmpty()) {
							return;
						}
					} else {
						pageHelper.hideLoading();
						connection.disconnect();
						if (result != 0 || records.isEmpty()) {
							return;
						}
					}


					HomeNetCallback callback = netCallback;
					String deviceId = selectedDevice.get("eq_id").toString();
					NetworkManager.getInstance().sendRequest(callback, 212, deviceId, NetworkManager.getInstance().toJson(records));

				}
			});
		}

	}


	@Override
	public void finish() {
		Long now = System.currentTimeMillis();
		if (lastBackPressTime == null || now - lastBackPressTime >= 2000) {
			lastBackPressTime = now;
			showToast(R.string.touchAgainToExitApp);
			return;
		}
		connection.disconnect();
		unlockController.handler.removeCallbacksAndMessages(null);
		deviceController.polling = false;
		deviceController.cancelPoll();
		super.finish();
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(updateReceiver);
		connection.disconnect();
		super.onDestroy();
	}

	@Override
	public void initData() {
		((TextView) findViewById(R.id.textSupport)).setText("");

		findViewById(R.id.imgActionbarLogo).setVisibility(View.GONE);
		findViewById(R.id.textActionbarTitle).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.userName)).setText(SessionManager.currentUser.account);

		lockManager = new DeviceOpenDialog(context, null);

		adapter = new DeviceListAdapter();
		deviceList.setAdapter(adapter);

		slideMenu.setWholeDialog(new SettingMenu.MenuStateListener() {
			@Override
			public void onStateChanged(boolean isShow) {
				wholeDialog.setVisibility(isShow ? View.VISIBLE : View.GONE);
			}
		});


		IntentFilter filter = new IntentFilter();
		filter.addAction("updateKey");
		filter.addAction("updateMsgSize");
		context.registerReceiver(updateReceiver, filter);
		context.sendBroadcast(new Intent("updateMsgSize"));
	}

	/**
	 * "updateKey" refetches the device list; "updateMsgSize" switches the message icon by the
	 * unread lock count.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "updateKey":
					HomeNetCallback.fetchDevices(netCallback);
					break;
				case "updateMsgSize":
					messageImage.setImageResource(
							SessionManager.getUnreadLockCount() <= 0 ? R.drawable.icon_message : R.drawable.icon_message_read);
			}
		}
	};

	/**
	 * Top-level and side-menu clicks, ignored while an unlock runs. Side-menu entries close the
	 * menu after launching. menu3 and both add buttons open model selection with request 8888.
	 * btnAutoUnlock starts a manual session with no fixed target.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if (unlockController.busy) {
				return;
			}
			if (id == R.id.btnMenu) {
				slideMenu.toggle(true);
			} else if (id == R.id.wholeDialog) {
				setSettingMenuOpen(BT_Activity_Home.this, true);
			} else if (id == R.id.btnMessage) {
				startActivity(new Intent(), Activity_MsgManager.class);
			} else if (id == R.id.menu1) {
				startActivity(new Intent(), Activity_MenuSystemSetting.class);
				setSettingMenuOpen(BT_Activity_Home.this, false);
			} else if (id == R.id.menu2) {
				startActivity(new Intent(), Activity_MenuAccountingSetting.class);
				setSettingMenuOpen(BT_Activity_Home.this, false);
			} else if (id == R.id.menu4) {
				startActivity(new Intent(), Activity_MenuAboutUs.class);
				setSettingMenuOpen(BT_Activity_Home.this, false);
			} else if (id == R.id.menu5) {
				startActivity(new Intent(), Activity_AddDevice_WIFI.class);
				setSettingMenuOpen(BT_Activity_Home.this, false);
			} else if (id == R.id.menu3) {
				startActivityForResult2(new Intent(), Activity_Add_ModelSelect.class, 8888);
				setSettingMenuOpen(BT_Activity_Home.this, false);
			} else if (id == R.id.btnConnectToDevice) {
			} else if (id == R.id.btnAddDevice) {
				startActivityForResult2(new Intent(), Activity_Add_ModelSelect.class, 8888);
			} else if (id == R.id.btnAddDevice2) {
				startActivityForResult2(new Intent(), Activity_Add_ModelSelect.class, 8888);
			} else if (id == R.id.btnAutoUnlock) {
				startUnlockSession(BT_Activity_Home.this, null);
			}
		}
	};


	@Override
	public void initView() {
		slideMenu = (SettingMenu) findViewById(R.id.slideMenu);
		messageImage = (ImageView) findViewById(R.id.imgMessage);
		wholeDialog = findViewById(R.id.wholeDialog);
		deviceList = (ListView) findViewById(R.id.list);
		addDeviceButton = findViewById(R.id.btnAddDevice);
		connectDeviceView = findViewById(R.id.viewConnectDevice);
		connectButton = findViewById(R.id.btnConnectToDevice);
		operationBox = findViewById(R.id.viewOperationBox);

	}

	@Override
	public void bindEvents() {
		ActivityUtils.setStatusBarColor(BT_Activity_Home.this, R.color.app_style);

		titleText = (TextView) findViewById(R.id.textActionbarTitle);
		titleText.setText(R.string.devices);

	}

	@Override
	public void loadData() {
		findViewById(R.id.btnMenu).setOnClickListener(clickListener);
		findViewById(R.id.btnMessage).setOnClickListener(clickListener);
		findViewById(R.id.btnMessage).setOnClickListener(clickListener);
		wholeDialog.setOnClickListener(clickListener);
		addDeviceButton.setOnClickListener(clickListener);
		connectButton.setOnClickListener(clickListener);
		findViewById(R.id.btnAddDevice2).setOnClickListener(clickListener);
		findViewById(R.id.btnAutoUnlock).setOnClickListener(clickListener);

		findViewById(R.id.menu1).setOnClickListener(clickListener);
		findViewById(R.id.menu2).setOnClickListener(clickListener);
		findViewById(R.id.menu3).setOnClickListener(clickListener);
		findViewById(R.id.menu4).setOnClickListener(clickListener);
		findViewById(R.id.menu5).setOnClickListener(clickListener);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init(BT_Activity_Home.this, R.layout.activity_home_2v);


		deviceController = new UnlockRecordPoller(this);
		deviceController.scheduleNextPoll();
	}

	@Override
	public void onResume() {
		super.onResume();
		HomeNetCallback.fetchDevices(netCallback);
	}


	public HomeNetCallback netCallback = new HomeNetCallback();



	/**
	 * Result handler for request 203 (device list) and request 212 (record upload). Only 203
	 * changes the screen.
	 */
	public class HomeNetCallback extends ApiResultHandler {

		/**
		 * Skipped while the screen is finishing or the app is in the background; otherwise shows
		 * loading and sends request 203.
		 */
		public static void fetchDevices(HomeNetCallback e) {
			if (e.getHome().isFinishing()) return;
			if (!AppUtils.isAppInBackground()) {
				e.getHome().pageHelper.showLoading("");
				NetworkManager.getInstance().request(e, 203);
			}
		}

		@Override
		public void showNetworkError(int act) {
			super.showNetworkError(act);
			pageHelper.hideLoading();
			if (act == 203) {
				SessionManager.updateDeviceLists(new HashMap<String, Map<String, Object>>());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						devices.clear();
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void handleError(int act, String msg) {
			super.handleError(act, msg);
			pageHelper.hideLoading();

			if (act == 203) {
				SessionManager.updateDeviceLists(new HashMap<String, Map<String, Object>>());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						devices.clear();
						adapter.notifyDataSetChanged();
					}
				});
			}
		}


		@Override
		public void onResult(final int act, Object val) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageHelper.hideLoading();

					if (act == 203) {
						Integer unreadLockCnt = SessionManager.unreadLockCount;


						devices = new ArrayList<>(SessionManager.deviceInfoMap.values());
						if (devices.isEmpty()) {
							operationBox.setVisibility(View.GONE);
							deviceList.setVisibility(View.GONE);
							addDeviceButton.setVisibility(View.VISIBLE);
						} else {
							operationBox.setVisibility(View.VISIBLE);
							deviceList.setVisibility(View.VISIBLE);
							addDeviceButton.setVisibility(View.GONE);
						}


						adapter.notifyDataSetChanged();
						scheduleCountdown();
					}
				}
			});
		}


		private BT_Activity_Home getHome() {
			return BT_Activity_Home.this;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		connection.stopScan();
	}

	/**
	 * Redraws the dialog from keyState; callers change keyState first.
	 */
	public final void refreshKeyState() {
		lockManager.applyState(keyState);
	}

	@Override
	public void onActivityResult(int req, int res, Intent i) {
		super.onActivityResult(req, res, i);
		if (req == 9998 && Activity.RESULT_OK == res) {
			scheduleCountdown();
		} else if (req == 8888) {
			if (res != Activity.RESULT_OK) {

				return;
			}
			if ("success".equals(i.getStringExtra("state"))
					|| "passwordSuccess".equals(i.getStringExtra("state"))) {
				showToast(R.string.bindingSuccess);
			}
			selectedDevice = SessionManager.deviceInfoMap.get(i.getStringExtra("device"));
			if (selectedDevice == null) {
				return;
			} else {
				if (5 > unlockController.countdown) {
					unlockController.countdown = 5;
				}
			}

			unlockController.handler.removeMessages(-11);
			unlockController.handler.sendEmptyMessage(-11);
		} else if (req == 1234 && res == Activity.RESULT_OK) {
			// Not-found sets countdown to -1, which the next -11 tick treats like 0.
			if (i.getBooleanExtra("deviceNotFount", false)) {
				showToast(R.string.deviceNotFind);
				unlockController.countdown = -1;
				return;
			}
			int val = i.getIntExtra("time", 0);
			if (val == 0) {
				return;
			}
			if (val > unlockController.countdown) {
				unlockController.countdown = val;

				selectedDevice = SessionManager.deviceInfoMap.get(i.getStringExtra("device"));
			}

			unlockController.handler.removeMessages(-11);
			unlockController.handler.sendEmptyMessage(-11);
		}
	}

	@Override
	public void onRequestPermissionsResult(int re, String[] str, int[] gr) {
		super.onRequestPermissionsResult(re, str, gr);
		if (re == 9999) {
			for (int i = 0; i < str.length; i++) {
				if (gr[i] != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			scheduleCountdown();
		}
	}

	/**
	 * Auto mode sends 1 only when no cycle message is queued and no countdown is running, so
	 * repeated calls do not stack cycles. A manual session restarts its scan and 5-second timeout
	 * through message 3.
	 */
	public final void scheduleCountdown() {
		if (state == 0) {
			if (!unlockController.handler.hasMessages(1) && unlockController.countdown <= 0) {
				unlockController.handler.sendEmptyMessage(1);
			}
		} else if (state == -1) {
			unlockController.handler.sendEmptyMessage(3);
		}
	}
}
