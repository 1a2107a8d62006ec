/*
 * Lets the user issue a one-time or a never-expiring password to one lock and then show, share,
 * copy or annotate it. onCreate finds the device map by the "eq_id" extra and hands the layout to
 * the base activity, whose overridden hooks wire up a title and a two-tab ViewPager with a sliding
 * underline. connect starts a scan with ConnectCallback and arms a three-second timeout message.
 * Once the matching device is found and writable, the callback sends the password according to
 * passwordType. A success result disconnects, fills the shared passwordRecord and opens
 * PasswordDialog; dismissing that dialog saves the record under the device id.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.bluetooth.lock.LockCallback;
import app.bluetooth.lock.LockControlHandler;
import app.device.sharekey.SendPasswordFragment2;
import app.lock.protocol.ChunkedPayload;
import app.lock.protocol.LockResponseHandler;
import app.lock.util.StringHelper;
import app.model.data.TimedRecord;
import app.model.lock.LockConfig;
import app.util.ActivityUtils;
import app.base.util.ImageFileUtils;

import com.drasalin.elock.activity.main.other.Activity_EditView;
import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Activity_SendPassword_kr extends MyBaseFragmentActivity{
	
	
	@Override
	public void bindEvents() {
		// The title shows the device name, or falls back to its id when the "eq_name" value is
		// empty.
		ActivityUtils.setStatusBarColor(this, R.color.app_style);
		titleView = (TextView)findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(clickListener);
		if(StringHelper.isMapValueEmpty(deviceInfo, "eq_name")){
			titleView.setText(deviceInfo.get("eq_id").toString());
		}else {
			titleView.setText(deviceInfo.get("eq_name").toString());
		}
	}

	@Override
	public void initView() {
		viewPager = (ViewPager)findViewById(R.id.viewPage);
		tabLine = (ImageView)findViewById(R.id.imgTabLine);
		menuButton1 = (Button)findViewById(R.id.btnMenu1);
		menuButton4 = (Button)findViewById(R.id.btnMenu4);
		// Only the first tab starts highlighted, which matches the pager opening on page 0.
		menuButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
	}

	@Override
	public void loadData() {
		menuButton1.setOnClickListener(clickListener);
		menuButton4.setOnClickListener(clickListener);
		// The page listener moves the underline image as the pager scrolls.
		viewPager.addOnPageChangeListener(new PageChangeListener());
	}

	@Override
	public void initData() {
		// The adapter constructor fills fragments with two pages, so this must run before the
		// division below; otherwise fragments.size() is 0 and the division fails. For example, a
		// 1080-pixel-wide screen gives tabWidth 540.
		pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		tabWidth = metrics.widthPixels / fragments.size();
		
		// The underline is a solid 10-pixel-high bar exactly one tab wide.
		Bitmap line = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
		line.eraseColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
		tabLine.setImageBitmap(line);
	}
	
	
	
	public ImageView tabLine;
	public int tabWidth;
	public DisplayMetrics metrics = new DisplayMetrics(); 
	public TextView titleView;
	
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener{

		@Override 
		public void onPageScrolled(int page, float offset, int offset2) {
	    	Matrix matrix = new Matrix();
	    	switch (page) {
			case 0:
				matrix.setTranslate(0, 0);
				break;
			case 1:
				matrix.setTranslate(tabWidth, 0);
				break;
			default:
				break;
			}
	    	matrix.postTranslate(tabWidth * offset, 0);
	    	tabLine.setImageMatrix(matrix);
		}

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	  
	public ViewPager viewPager;
	public Button menuButton1,menuButton4;
	
	/**
	 * One listener serves the back button and both tabs. A tab click greys both tab labels,
	 * highlights the chosen one and moves the pager to it.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnMenu1:
				menuButton1.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
				menuButton4.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
				menuButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
				viewPager.setCurrentItem(0);
				break;
			case R.id.btnMenu4:
				menuButton1.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
				menuButton4.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
				menuButton4.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
				viewPager.setCurrentItem(1);
				break;
			default:
				break;
			}
		}
	};
	
	public FragmentAdapter pagerAdapter = null;
	/**
	 * Builds two SendPasswordFragment2 pages with passwordMode 1 and 4, the same values
	 * onWriteResult and the share text switch on through passwordType.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter{
		public FragmentManager fragmentManager; 
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
			SendPasswordFragment2 zeroPage = null;
			fragments.add(zeroPage = new SendPasswordFragment2());
			zeroPage.passwordMode = 1;
			fragments.add(zeroPage = new SendPasswordFragment2());
			zeroPage.passwordMode = 4;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Fragment fragment = fragments.get(position); 
			fragmentManager.beginTransaction().hide(fragment).commit();
		}
		@Override 
		public Object instantiateItem(ViewGroup container, int position) { 
			Fragment fragment = (Fragment)super.instantiateItem(container, position);
			fragmentManager.beginTransaction().show(fragment).commit();
			return fragment;
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE, so on each data-set change the pager treats every
			// page as gone and instantiates it again.
			return -2;
		}

		@Override 
		public Fragment getItem(int position) { 
			return fragments.get(position);
		}
	}
	public List<Fragment> fragments = new ArrayList<Fragment>();
	
	
	
	
	
	/**
	 * 1 selects the one-time flow and 4 the never-expire flow. Any other value makes onWriteResult
	 * disconnect without sending anything.
	 */
	public int passwordType = 1;
	public String password = "";
	public TimedRecord passwordRecord = new TimedRecord();
	/**
	 * Rejects a null or empty password with a toast. Otherwise it stores the password in the
	 * record's name, clears the remark and stamps the current time in milliseconds. The dialog is
	 * created on first use and then reused.
	 */
	public static void showDynPassword(Activity_SendPassword_kr activity, Object object){
		String password = (String)object;
		if(password == null || "".equals(password)){
			activity.showToast(R.string.passwordIsEmpty);
			return;
		}
		activity.passwordRecord.content = "";
		activity.passwordRecord.name = object.toString();
		activity.passwordRecord.time = Calendar.getInstance().getTime().getTime();
		if(activity.passwordDialog == null){
			activity.passwordDialog = activity.new PasswordDialog(activity.context);
		}
		activity.passwordDialog.show();
	}
	
	public PasswordDialog passwordDialog;
	public class PasswordDialog extends Dialog implements View.OnClickListener{
		
		public TextView passwordView;
		public View confirmButton, copyButton, shareButton, remarkButton;
		
		public PasswordDialog(Context context) {
        	super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);
            passwordView = (TextView)view.findViewById(R.id.textDynPassword);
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
		public void dismiss() {
			// Every dismissal, including the Confirm button, appends the current record to the
			// device's password history.
			DeviceUtils.appendPasswordRecord(deviceInfo.get("eq_id").toString(), passwordRecord);
			super.dismiss();
		}
		
		@Override
		public void show() {
			// The text is refreshed on each show because the same dialog instance is reused for
			// later passwords.
			passwordView.setText(passwordRecord.name);
			super.show();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnConfirm:
				dismiss();
				break;
			case R.id.btnShare:
				Intent sendIntent = new Intent();  
				sendIntent.setAction(Intent.ACTION_SEND);
				String text = null;
				// For a passwordType other than 1 or 4, no EXTRA_TEXT is added and the chooser
				// gets only the type.
				switch (passwordType) {
				case 1:
					text = String.format(getString(R.string.smsDynOnce), deviceInfo.get("eq_id").toString(), passwordRecord.name);
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					break;
				case 4:
					text = String.format(getString(R.string.smsDynNeverExpires), deviceInfo.get("eq_id").toString(), passwordRecord.name);
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					break;
				}
				sendIntent.setType("text/plain");  
				startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTo))); 
				break;
			case R.id.btnCopy:
				ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("simple text copy", passwordRecord.name);
				cm.setPrimaryClip(mClipData);
				showToast(R.string.copied);
				break;
			case R.id.btnRemark:
				// Request code 789 is matched in onActivityResult, which stores the edited text as
				// the record's remark.
				startActivityForResult(new Intent().putExtra("text", passwordRecord.content).setClass(getContext(), Activity_EditView.class), 789);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Receives lock events, mostly off the UI thread, so each handler posts its work with
	 * runOnUiThread. The connecting flag lets only a found device that is expected move on to
	 * attaching.
	 */
	public class ConnectCallback extends LockCallback {

		public boolean connecting = false;

		@Override
		public void onDeviceFound(String macAddress, String deviceId) {
			// Checking and clearing connecting inside one lock on the activity means that, of
			// repeated found events for this id, only the first attaches the callback.
			synchronized (Activity_SendPassword_kr.this) {
				if(connecting && deviceId.equals(deviceInfo.get("eq_id").toString())){
					connecting = false; 
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A device was found, so the pending three-second "not found" timeout
							// is cancelled.
							timeoutHandler.removeMessages(-1);
							pageHelper.showLoading(getString(R.string.connecting) + " . . . ");
							deviceManager.setCallback(macAddress, connectListener);
						}
					});
				}
			}
		}
		
		@Override
		public void onWriteResult(String macAddress, final String deviceId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Write results for any other device id are ignored.
					if(StringHelper.mapValueEquals(deviceInfo, "eq_id", deviceId)){ 
						switch (passwordType) {
						case 4:
							pageHelper.showLoading(getString(R.string.setting) + " . . . ");
							LockControlHandler.manager.setNeverExpirePassword(password);
							break;
						case 1:
							pageHelper.showLoading(getString(R.string.setting) + " . . . ");
							LockResponseHandler connection = LockControlHandler.manager.client;
							// only a four digit password is sent to the lock
							if (password.length() == 4) {
								// The four-second timeout bounds the wait for the lock's reply.
								// The frame text is "0505", then the password, then "0000"; for
								// example, "1234" gives "050512340000".
								ChunkedPayload request = new ChunkedPayload(connection, 65282);
								request.timeout = 4000L;
								ChunkedPayload.setPlainPayload(request, LockResponseHandler.buildFrame("0505" + password + "0000"));
								connection.gattManager.enqueue(request);
							}
							break;

						default:
							// With no recognised password type there is nothing to send, so the
							// link is dropped.
							deviceManager.disconnect();
							break;
						}
					}
				}
			});
		}
		
		@Override
		public void onConnectFailed(int arg0, String errorMessage) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pageHelper.hideLoading();
					showToast(R.string.connectOnFail);
				}
			});
		}
		
		@Override
		public void onCommandSent(String arg0, String arg1) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pageHelper.hideLoading();
				}
			});
		}
		@Override
		public void onDisconnected() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					deviceManager.disconnect();
					showToast(R.string.unknownError);
				}
			});
		}
		
		@Override
		public void onNeverExpireResult(final int status) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					deviceManager.disconnect();
					// Status 0 is success. A never-expire password gets index 65535 and count 6,
					// while a one-time one gets 0 and 5. showDynPassword then stamps the time
					// again.
					if (status == 0) {
						passwordRecord.index = 65535;
						passwordRecord.count = 6;
						passwordRecord.time = new Date().getTime();
						showDynPassword(Activity_SendPassword_kr.this, password);
					} else {
						// Any non-zero status is passed to the callback's error display and no
						// dialog opens.
						ConnectCallback.this.showErrorMessage(status);
					}
				}
			});
		}
		
		@Override
		public void onOnceResult(final int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deviceManager.disconnect(); 
					if (status == 0) {
						passwordRecord.index = 0;
						passwordRecord.count = 5;
						passwordRecord.time = new Date().getTime();
						showDynPassword(Activity_SendPassword_kr.this, password);
					} else {
						ConnectCallback.this.showErrorMessage(status);
					}
				}
			});
		}
		
		@Override
		public void onReadResult(String arg0, String arg1) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pageHelper.hideLoading();
				}
			});
		}

	}
	
	public LockControlHandler deviceManager = LockControlHandler.getInstance();
	
	public Map<String, Object> deviceInfo;
	public LockConfig device;
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// If no device is stored for the given id, the screen returns a "deviceNotFount" flag and
		// finishes before init runs, so no views are set up.
		deviceInfo =  SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
		if(deviceInfo == null){
			setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			finish2();
			return;
		}
		device = DeviceUtils.findDeviceType(deviceInfo);
		init(this, R.layout.activity_device_send_password_kr);
	}
	
	public static final int ZERO = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 9998 coming back with RESULT_OK retries the connection; 789 carries the
		// remark edited in Activity_EditView.
		if(requestCode == 9998 && Activity.RESULT_OK == resultCode){
			connect(true);
		}else if(requestCode == 789 && resultCode == Activity.RESULT_OK){
			passwordRecord.content = data.getStringExtra("text");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 9999){
			// Any denied permission blocks the connection. An empty permissions array leaves
			// granted true, so connect still runs.
			boolean granted = true;
			for (int i = 0; i < permissions.length; i++) {
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					granted = false;
					break;
				}
			}
			if(granted){
				connect(true);
			}
		}
	}

	/**
	 * Message -1 is the scan timeout. It clears connecting, hides the loading view, disconnects
	 * and reports that the device was not found.
	 */
	public Handler timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == -1){
				connect(false);
				deviceManager.disconnect();
				showToast(R.string.deviceNotFind);
			}
		}
	};
	
	/**
	 * Passing true starts a scan, and a failed start turns conn false so the else branch only
	 * hides the loading view. Each call first removes any pending timeout, so at most one
	 * three-second timeout is active.
	 */
	public final void connect(boolean conn){
		if(conn) conn = deviceManager.startScan(this, connectListener);
		connectListener.connecting = conn;
		timeoutHandler.removeMessages(-1);
		if(conn){
			timeoutHandler.sendEmptyMessageDelayed(-1, 3000L);
			pageHelper.showLoading(getString(R.string.connecting) + " . . . ");
			// For devices that support direct connect and have a stored address, the found event
			// is raised right away instead of waiting for the scan. Because connecting was just
			// set and the id matches, it attaches at once.
			if(device.records.contains(DeviceUtils.directConnect) && deviceInfo.get("eq_address") != null){
				connectListener.onDeviceFound(deviceInfo.get("eq_address").toString(), deviceInfo.get("eq_id").toString());
			}
		}else {
			pageHelper.hideLoading();
		}
	}
	
	/**
	 * One callback instance is shared by the scan, the direct-connect path and setCallback, so its
	 * connecting flag is the single gate for all of them.
	 */
	public ConnectCallback connectListener = new ConnectCallback();
	
}
