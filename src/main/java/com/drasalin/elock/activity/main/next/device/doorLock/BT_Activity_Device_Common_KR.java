/*
 * Runs the screen for one lock: it loads the lock's record from the session by the "eq_id" intent
 * extra, shows its title and, to admins, the last open time and battery state, and drives a
 * Bluetooth unlock attempt. Pressing unlock passes freeze and time-window checks for non-admins,
 * then setUnlocking(true) starts a scan, a spinning cover and a 5 s timeout message. A matching
 * onDeviceFound clears that state and hands the address to the shared LockControlHandler, and the
 * callbacks then queue a command frame, start a six-step countdown or show errors. The callback's
 * busy and connecting flags, the unlock button's Integer tag and the handler's pending messages
 * together decide which clicks are honoured.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import app.util.ActivityUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.lock.util.StringHelper;
import app.model.data.ReminderRecord;
import app.model.lock.LockConfig;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.account.UnlockRecordPoller;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;

import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword_kr;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class BT_Activity_Device_Common_KR extends MyBaseActivity {
  /**
   * Lock record from SessionManager.deviceInfoMap; the code reads eq_id, eq_name, eq_state,
   * eq_address and the eq_start/eq_end day and time keys from it.
   */
  public Map<String, Object> deviceData;
  public TextView leftTimeText;
  public View adminBox;
  /**
   * Its tag holds an Integer countdown; a new unlock may start only while it is 0 or below.
   */
  public View unlockButton;
  public View coverView;
  public LockControlHandler bleManager;
  public ConnectCallback callback;
  public Animation coverAnimation;
  public ReminderRecord lockStatus;
  public TextView titleText;
  public TextView lastDateText;
  public TextView lastBatteryText;
  /**
   * Device type from DeviceUtils.findDeviceType; its records decide whether a stored address may
   * be used without scanning.
   */
  public LockConfig device;
  public SimpleDateFormat openDateFormat;
  public SimpleDateFormat dateTimeFormat;
  public SimpleDateFormat timeFormat;
  public View.OnClickListener clickListener;
  public Handler handler;

  public BT_Activity_Device_Common_KR() {
    this.openDateFormat = new SimpleDateFormat(this.getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
    this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Used to reduce instants to a time of day, so they can be compared with the daily window
    // strings parsed by the same format.
    this.timeFormat = new SimpleDateFormat("HH:mm:ss");
    this.clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int id = v.getId();
        // While a connection is in progress every click is ignored, the back button included.
        if(BT_Activity_Device_Common_KR.this.callback.connecting) {
        } else {
          if(id == R.id.btnBack) {
            BT_Activity_Device_Common_KR.this.finish();
          } else if(id == R.id.btnUnlock) {
            // Unlock proceeds only if the countdown has run out, no scan is running (busy is
            // false) and no scan timeout is pending.
            if(((Integer)BT_Activity_Device_Common_KR.this.unlockButton.getTag()).intValue() <= 0 && !BT_Activity_Device_Common_KR.this.callback.busy && !BT_Activity_Device_Common_KR.this.handler.hasMessages(-1)) {
              if(!DeviceUtils.isAdmin(BT_Activity_Device_Common_KR.this.deviceData)) {
                // Admins skip both the freeze check and the time-window checks below.
                if("freeze".equals(BT_Activity_Device_Common_KR.this.deviceData.get("eq_state"))) {
                  BT_Activity_Device_Common_KR.this.showToast(R.string.block);
                  return;
                }

                try {
                  Long now = Calendar.getInstance().getTime().getTime();
                  // Formatting and reparsing drops the date: 14:30:15 on any day becomes 14:30:15
                  // on the format's epoch day, the same base the window values below get.
                  Long currentTime = Long.valueOf(BT_Activity_Device_Common_KR.this.timeFormat.parse(BT_Activity_Device_Common_KR.this.timeFormat.format(now)).getTime());
                  // Start times are padded with ":00" and end times with ":59", so a window stored
                  // as "08:00" to "18:30" covers 08:00:00 through 18:30:59 inclusive.
                  Long cycletime1Begin = Long.valueOf(BT_Activity_Device_Common_KR.this.timeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_start_time1").toString() + ":00").getTime());
                  Long cycletime2Begin = Long.valueOf(BT_Activity_Device_Common_KR.this.timeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_start_time2").toString() + ":00").getTime());
                  Long cycletime1end = Long.valueOf(BT_Activity_Device_Common_KR.this.timeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_end_time1").toString() + ":59").getTime());
                  Long cycletime2end = Long.valueOf(BT_Activity_Device_Common_KR.this.timeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_end_time2").toString() + ":59").getTime());
                  // The validity period is checked as full date-times against the current instant,
                  // with the same ":00" and ":59" padding on start and end.
                  Long startTime = Long.valueOf(BT_Activity_Device_Common_KR.this.dateTimeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_start_day").toString() + ":00").getTime());
                  Long endTime = Long.valueOf(BT_Activity_Device_Common_KR.this.dateTimeFormat.parse(BT_Activity_Device_Common_KR.this.deviceData.get("eq_end_day").toString() + ":59").getTime());
                  if(now.compareTo(startTime) < 0 || now.compareTo(endTime) > 0) {
                    BT_Activity_Device_Common_KR.this.showToast(R.string.keyNotInTimes);
                    return;
                  }
                  // Rejected only when the time lies outside both daily windows; being inside
                  // either one is enough. With windows 08:00–12:00 and 14:00–18:00, 13:00 fails
                  // both and shows the toast.
                  if((currentTime.compareTo(cycletime1Begin) < 0 || currentTime.compareTo(cycletime1end) > 0) && (currentTime.compareTo(cycletime2Begin) < 0 || currentTime.compareTo(cycletime2end) > 0)) {
                    BT_Activity_Device_Common_KR.this.showToast(R.string.keyNotInTimes);
                    return;
                  }
                } catch (Exception ex) {
                  BT_Activity_Device_Common_KR.this.showToast(R.string.keyNotInTimes);
                  return;
                }
              }

              // The attempt may still not start: setUnlocking replaces the requested state with
              // the result of startScan.
              BT_Activity_Device_Common_KR.this.setUnlocking(true);
            }
          } else {
            Intent intent;
            if(id == R.id.btnRight) {
              intent = new Intent();
              intent = intent.putExtra("eq_id", BT_Activity_Device_Common_KR.this.deviceData.get("eq_id").toString());
              // Opened with request code 8888 so onActivityResult can close this screen when the
              // settings page reports a deletion.
              BT_Activity_Device_Common_KR.this.startActivityForResult2(intent, BT_Activity_Device_MoreSettings.class, 8888);
            } else if(id == R.id.btnMenu1) {
              BT_Activity_Device_Common_KR.this.startActivity(BT_Activity_Device_Common_KR.this.getIntent(), Activity_SendKey.class);
              // Leaving for a sub-page clears busy, the pending scan timeout and the spinning
              // cover.
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
            } else if(id == R.id.btnMenu2) {
              BT_Activity_Device_Common_KR.this.startActivity(BT_Activity_Device_Common_KR.this.getIntent(), Activity_SendPassword_kr.class);
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
            } else if(id == R.id.btnMenu3) {
              BT_Activity_Device_Common_KR.this.startActivity(BT_Activity_Device_Common_KR.this.getIntent(), Activity_UserKey.class);
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
            } else if(id == R.id.btnMenu4) {
              BT_Activity_Device_Common_KR.this.startActivity(BT_Activity_Device_Common_KR.this.getIntent(), Activity_DynPasswordRecord.class);
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
            } else if(id == R.id.btnMenu5) {
              BT_Activity_Device_Common_KR.this.startActivity(BT_Activity_Device_Common_KR.this.getIntent(), Activity_UnlockRecord.class);
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
            }
          }

        }
      }
    };
    this.handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          // Posted 5 s after a scan starts; setUnlocking(false), called from onDeviceFound among
          // others, removes it first.
          case -1://超时
            BT_Activity_Device_Common_KR.this.setUnlocking(false);
            BT_Activity_Device_Common_KR.this.bleManager.disconnect();
            BT_Activity_Device_Common_KR.this.showToast(R.string.deviceNotFind);
            break;
          case 1://倒计时
            // onConnected sets the tag to 6 and posts this message at once, so the label shows 5,
            // 4, … 0 about 1.1 s apart, and the next tick reaches -1 and resets.
            BT_Activity_Device_Common_KR.this.unlockButton.setTag(Integer.valueOf(((Integer) BT_Activity_Device_Common_KR.this.unlockButton.getTag()).intValue() - 1));
            int leftTime = ((Integer) BT_Activity_Device_Common_KR.this.unlockButton.getTag()).intValue();
            if(leftTime >= 0) {
              BT_Activity_Device_Common_KR.this.leftTimeText.setText("" + leftTime);
              BT_Activity_Device_Common_KR.this.handler.sendEmptyMessageDelayed(1, 1100L);
            } else {
              // Resetting to 0 leaves the tag in the "ready" state the unlock check expects and
              // stops further ticks.
              BT_Activity_Device_Common_KR.this.unlockButton.setTag(Integer.valueOf(0));
              BT_Activity_Device_Common_KR.this.leftTimeText.setText("");
              BT_Activity_Device_Common_KR.this.handler.removeMessages(1);
            }
            break;
        }
      }
    };
    // Shared singleton, so connect and disconnect calls here act on the same manager other screens
    // use.
    this.bleManager = LockControlHandler.getInstance();
    this.callback = new ConnectCallback();
  }

  @Override
  public void initView() {
    this.unlockButton = this.findViewById(R.id.btnUnlock);
    this.coverView = this.findViewById(R.id.imgCover);
    this.leftTimeText = (TextView) this.findViewById(R.id.leftTime);
    this.adminBox = this.findViewById(R.id.viewAdminBox);
    this.findViewById(R.id.btnMenu6);
    this.lastDateText = (TextView) this.findViewById(R.id.textLastDate);
    this.lastBatteryText = (TextView) this.findViewById(R.id.textLastBattery);
  }

  @Override
  public void bindEvents() {
    ActivityUtils.setStatusBarColor(this, R.color.app_style);
    this.titleText = (TextView) this.findViewById(R.id.textActionbarTitle);
    this.findViewById(R.id.btnBack).setOnClickListener(this.clickListener);
    ((ImageView) this.findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
    this.findViewById(R.id.btnRight).setOnClickListener(this.clickListener);
  }

  @Override
  public void loadData() {
    this.unlockButton.setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu1).setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu2).setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu3).setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu4).setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu5).setOnClickListener(this.clickListener);
    this.findViewById(R.id.btnMenu6).setOnClickListener(this.clickListener);
  }

  @Override
  public void initData() {
    // The admin menu is shown only to admins of this lock.
    this.adminBox.setVisibility(DeviceUtils.isAdmin(this.deviceData) ? View.VISIBLE : View.GONE);
    this.coverAnimation = AnimationUtils.loadAnimation(this.context, R.anim.loading_dialog_progressbar);
    LinearInterpolator lin = new LinearInterpolator();
    this.coverAnimation.setInterpolator(lin);
    // Must be set before any click, because the click handler and countdown unbox this tag.
    this.unlockButton.setTag(Integer.valueOf(0));
    this.updateStatusText();
    this.setUnlocking(false);
  }

  /**
   * Shows or clears the scanning state. A true request becomes the result of startScan, busy
   * mirrors the final state, and any old timeout is removed before a new one is posted, so at most
   * one is pending.
   */
  public final void setUnlocking(boolean active) {
    if(active) {
      active = this.bleManager.startScan(this, this.callback);
    }

    this.callback.busy = active;
    this.handler.removeMessages(-1);
    if(active) {
      this.handler.sendEmptyMessageDelayed(-1, 5000L);
      this.coverView.setVisibility(View.VISIBLE);
      // The animation is created here if initData has not yet built it.
      if(this.coverAnimation == null) {
        this.coverAnimation = AnimationUtils.loadAnimation(this.context, R.anim.loading_dialog_progressbar);
        LinearInterpolator lin = new LinearInterpolator();
        this.coverAnimation.setInterpolator(lin);
      }

      this.coverView.startAnimation(this.coverAnimation);
      // a known address lets the lock be connected without waiting for a scan result
      if(this.device.records.contains(DeviceUtils.directConnect) && this.deviceData.get("eq_address") != null) {
        // Takes the same path as a scan result, with the stored address and the lock's own id.
        this.callback.onDeviceFound(this.deviceData.get("eq_address").toString(), this.deviceData.get("eq_id").toString());
      }
    } else {
      this.coverView.setVisibility(View.GONE);
      this.coverView.clearAnimation();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the lock is no longer in the session map, the screen returns result -1 with
    // "deviceNotFount" set and closes before any views are built.
    this.deviceData = SessionManager.deviceInfoMap.get(this.getIntent().getStringExtra("eq_id"));
    if(this.deviceData == null) {
      Intent intent = new Intent();
      this.setResult(-1, intent.putExtra("deviceNotFount", true));
      this.finish2();
    } else {
      this.device = DeviceUtils.findDeviceType(this.deviceData);
      this.init(this, R.layout.activity_device_lock_kr);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Falls back to the lock's id when it has no name.
    if(StringHelper.isMapValueEmpty(this.deviceData, "eq_name")) {
      this.titleText.setText(this.deviceData.get("eq_id").toString());
    } else {
      this.titleText.setText(this.deviceData.get("eq_name").toString());
    }

  }

  public final void updateStatusText() {
    // Refreshed after every connection outcome; time drives the last-open line and memo the
    // battery line, where "0" means low and any other non-empty value normal.
    this.lockStatus = DeviceUtils.getUnlockInfo(this.deviceData.get("eq_id").toString());
    if(DeviceUtils.isAdmin(this.deviceData)) {
      if(this.lockStatus.time != null) {
        this.lastDateText.setVisibility(View.VISIBLE);
        this.lastDateText.setText(this.getString(R.string.lastOpenDate) + ": " + this.openDateFormat.format(this.lockStatus.time));
      } else {
        this.lastDateText.setVisibility(View.GONE);
      }

      if(!ActivityUtils.isEmpty(this.lockStatus.memo)) {
        this.lastBatteryText.setVisibility(View.VISIBLE);
        this.lastBatteryText.setText(this.getString(R.string.battery) + ": " + this.getString("0".equals(this.lockStatus.memo)?R.string.low:R.string.normal));
      } else {
        this.lastBatteryText.setVisibility(View.GONE);
      }
    } else {
      this.lastBatteryText.setVisibility(View.GONE);
      this.lastDateText.setVisibility(View.GONE);
    }

  }

  @Override
  public void finish() {
    // A pending timeout means a scan is running, so it is cleared before closing.
    if(this.handler.hasMessages(-1)) {
      this.setUnlocking(false);
    }

    super.finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result -1 equals Activity.RESULT_OK; returning from request 9998 successfully retries the
    // unlock.
    if(requestCode == 9998 && -1 == resultCode) {
      this.setUnlocking(true);
    } else if(resultCode == Activity.RESULT_OK && requestCode == 8888 && data.getBooleanExtra("DELETE", false)) {
      this.finish();
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The unlock is retried only if every requested permission was granted (0 is the granted
    // value); one denial returns without retrying.
    if(requestCode == 9999) {
      for(int unlockSetting = 0; unlockSetting < permissions.length; ++unlockSetting) {
        if(grantResults[unlockSetting] != 0) {
          return;
        }
      }

      this.setUnlocking(true);
    }

  }

  /**
   * Receives lock events, usually off the UI thread, and posts each reaction to it. busy is true
   * while a scan runs; connecting is set when the lock is matched and cleared in onConnectFailed,
   * onReadResult and onCommandSent.
   */
  public class ConnectCallback extends LockCallback {
    public boolean connecting = false;
    public boolean busy = false;

    ConnectCallback() {
    }

    /**
     * The link is dropped first whatever the status. Status 0 gives sound or vibration per the
     * user's settings, starts the six-step countdown and notifies UnlockRecordPoller; any other
     * status shows an error.
     */
    @Override
    public void onConnected(int status) {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          BT_Activity_Device_Common_KR.this.bleManager.disconnect();
          if(status == 0) {
            if(SessionManager.getCurrentUser().soundEnabled) {
              DeviceUtils.playConnectSound(BT_Activity_Device_Common_KR.this.context);
            }

            if(SessionManager.getCurrentUser().vibrateEnabled) {
              DeviceUtils.vibrate2(BT_Activity_Device_Common_KR.this.context);
            }

            BT_Activity_Device_Common_KR.this.unlockButton.setTag(Integer.valueOf(6));
            BT_Activity_Device_Common_KR.this.handler.sendEmptyMessage(1);
            UnlockRecordPoller.instance.ackUnlock(BT_Activity_Device_Common_KR.this.deviceData);
            UnlockRecordPoller.instance.scheduleNextPoll();
          } else {
            showErrorMessage(status);
          }

        }
      });
    }

    @Override
    public void onConnectFailed(final int code, String methodFrom) {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ConnectCallback.this.connecting = false;
          ConnectCallback.this.getOuter().pageHelper.dismiss();
          BT_Activity_Device_Common_KR.this.showToast(R.string.connectOnFail);
          BT_Activity_Device_Common_KR.this.updateStatusText();
        }
      });
    }

    @Override
    public void onDeviceFound(final String address, String deviceCode) {
      // Serializes matches on the activity's monitor, since results may come from the scan and
      // from the direct-connect path in setUnlocking.
      synchronized(BT_Activity_Device_Common_KR.this) {
        // Devices whose code differs from this lock's eq_id are ignored.
        if(deviceCode.equals(BT_Activity_Device_Common_KR.this.deviceData.get("eq_id").toString())) {
          this.connecting = true;
          BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Clearing the scan state removes the 5 s timeout, so "device not found" cannot fire
              // while the connection is being made.
              BT_Activity_Device_Common_KR.this.setUnlocking(false);
              BT_Activity_Device_Common_KR.this.pageHelper.show(BT_Activity_Device_Common_KR.this.getString(R.string.connecting) + " . . . ");
              BT_Activity_Device_Common_KR.this.bleManager.setCallback(address, BT_Activity_Device_Common_KR.this.callback);
            }
          });
        }

      }
    }

    @Override
    public void onWriteResult(String address, final String deviceCode) {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Acts only when the event is for this lock.
          if(StringHelper.mapValueEquals(BT_Activity_Device_Common_KR.this.deviceData, "eq_id", deviceCode)) {
            BT_Activity_Device_Common_KR.this.pageHelper.show(BT_Activity_Device_Common_KR.this.getString(R.string.opening) + " . . . ");
            // queue the open command with a 4 s timeout
            LockResponseHandler lockHandler = LockControlHandler.manager.client;
            // Builds a payload around the lock's response handler and fills it with a frame from a
            // fixed hex command string.
            ChunkedPayload payload = StringHelper.createAdapterWrapper(lockHandler, lockHandler, 2);
            ChunkedPayload.setPlainPayload(payload, LockResponseHandler.buildFrame("050300000000"));
            payload.timeout = 4000L;
            lockHandler.gattManager.enqueue(payload);
          }

        }
      });
    }

    @Override
    public void onReadResult(String address, final String deviceCode) {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ConnectCallback.this.connecting = false;
          ConnectCallback.this.getOuter().pageHelper.dismiss();
          BT_Activity_Device_Common_KR.this.updateStatusText();
        }
      });
    }

    @Override
    public void onDisconnected() {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Releases the manager and reports an error; connecting is not reset here.
          BT_Activity_Device_Common_KR.this.bleManager.disconnect();
          BT_Activity_Device_Common_KR.this.showToast(R.string.unknownError);
        }
      });
    }

    @Override
    public void onCommandSent(String address, String extra) {
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Same cleanup as onReadResult: re-enables clicks, removes the dialog and refreshes the
          // status lines.
          ConnectCallback.this.connecting = false;
          ConnectCallback.this.getOuter().pageHelper.dismiss();
          BT_Activity_Device_Common_KR.this.updateStatusText();
        }
      });
    }

    @Override
    public void onQueryLockDetails(final int code, String lockName, final Float battery, String ip, Integer port) {
      // The base class handles the event first; the battery value is stored only on code 0 and
      // only for admins.
      super.onQueryLockDetails(code, lockName, battery, ip, port);
      BT_Activity_Device_Common_KR.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(code == 0 && DeviceUtils.isAdmin(BT_Activity_Device_Common_KR.this.deviceData)) {
            DeviceUtils.recordBattery(BT_Activity_Device_Common_KR.this.deviceData, battery);
          }

        }
      });
    }

    /**
     * Lets the nested Runnables reach the activity's pageHelper.
     */
    private BT_Activity_Device_Common_KR getOuter() {
      return BT_Activity_Device_Common_KR.this;
    }
  }
}
