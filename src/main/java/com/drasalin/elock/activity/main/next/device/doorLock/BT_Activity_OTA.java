/*
 * Connects to one lock over Bluetooth LE and sends it a firmware image. startConnect checks
 * storage, location and Bluetooth state, then starts a scan with a five-second timeout.
 * BleCallback turns the matching scan result into a GATT connection. The update button reads the
 * image into the shared connector's buffer, writes its 16-byte header, and hands the rest to a
 * WriteLoop thread while a Timer reports progress each second. The connector is a process-wide
 * singleton, so its running flag, listener and buffer are shared state, and finish refuses to
 * close the page while running is set.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.ActivityUtils;

import app.base.util.AppUtils;
import app.ble.gatt.BleConnectionManager;
import app.ble.gatt.ProgressTimerTask;
import app.ble.gatt.TransferProgress;
import app.ble.gatt.WriteLoop;
import app.lock.codec.AppUtil;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.device.model.UploadInfo;
import app.bluetooth.lock.LockConnectHandler;
import app.bluetooth.lock.LockListenerImpl;
import app.model.lock.LockConfig;
import device.ota.OtaProgressUpdater;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.base.main.sys.BaseApplication;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

public class BT_Activity_OTA extends MyBaseActivity
{
	public TextView titleText;
	
	public TextView updateButton;
	public View updateInfo;
	public View updateInfoLayout;
	public TextView versionText;
	public TextView infoText;
	public ProgressBar progressBar;
	
	public File firmwareFile;
	
	public UploadInfo connector;
	@SuppressWarnings("unused")
	public UploadInfo controller;
	
	/**
	 * Session record for the lock chosen by the "eq_id" extra; its "eq_id" and "eq_address"
	 * entries drive matching and direct connects.
	 */
	public Map<String, Object> deviceInfo;
	public LockConfig device;
	
	/**
	 * When set, a dropped link is rejoined through onDeviceFound and the update button is ignored;
	 * when clear, a reconnect closes the page.
	 */
	public boolean updating;
	
	//region 蓝牙
	public LockConnectHandler bleManager;
	
	/**
	 * Receives scan and connection events; the scanning flag gates onDeviceFound so that only the
	 * first match after startConnect leads to a connect.
	 */
	public class BleCallback extends LockListenerImpl
	{
		public final BT_Activity_OTA activity = BT_Activity_OTA.this;
		public boolean scanning = false;
		
		@Override
		public synchronized void onDeviceFound(String address, String deviceId)
		{
			if (!scanning)
				return;
			
			// Only the lock's stored id counts as a match; any other advertised id is ignored and
			// the scan runs on until the timeout.
			if (deviceInfo.get("eq_id").toString().equals(deviceId))
			{
				// The earlier link is dropped and the pending timeout cancelled before connecting,
				// so the timeout cannot close the page mid-connect; clearing scanning turns later
				// matches into no-ops.
				bleManager.disconnectDevice();
				timeoutHandler.removeMessages(0);
				scanning = false;
				
				bleManager.connector.listener = this;
				bleManager.connector.connect(address, 0);
			}
		}
		
		@Override
		public void onDeviceReady(String address, String deviceId)
		{
			// One zero byte is written once the link is ready; if the write cannot be queued, the
			// link is torn down.
			if (!bleManager.connector.write(new byte[]{0}))
				bleManager.disconnectDevice();
		}
		
		@Override
		public void onConnectFailed(int status, String address)
		{
			showToast(R.string.connectOnFail);
			finish();
		}
		
		@Override
		public void onDeviceLost(String address, String deviceId)
		{
			finish();
		}
		
		@Override
		public void onReconnect(String address, String deviceId)
		{
			// During an update, scanning is re-armed so that onDeviceFound reconnects to the same
			// address instead of closing the page.
			if (updating)
			{
				scanning = true;
				onDeviceFound(address, deviceId);
			}
			else
				finish();
		}
	}
	
	public BleCallback bleCallback = new BleCallback();
	//endregion
	
	public Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Message 0 is the scan timeout posted by startConnect: after 5000 ms with no match
			// the user is told, the link is dropped and the page closes.
			if (msg.what == 0)
			{
				showToast(R.string.deviceNotFind);
				startConnect(false);
				finish();
			}
		}
	};
	
	/**
	 * Creates the shared LockConnectHandler and BleConnectionManager on first use, so every
	 * instance of this page talks through the same connector.
	 */
	public BT_Activity_OTA()
	{
		if (LockConnectHandler.instance == null)
		{
			LockConnectHandler.instance = new LockConnectHandler();
			Application application = BaseApplication.instance;
			if (BleConnectionManager.instance == null)
				BleConnectionManager.instance = new BleConnectionManager(application);
			LockConnectHandler.connector = BleConnectionManager.instance;
		}
		bleManager = LockConnectHandler.instance;
	}
	
	/**
	 * Each failed check asks the user and returns, and the matching answer in onActivityResult or
	 * onRequestPermissionsResult calls this again with scan true. With scan false, it only cancels
	 * the timeout and disconnects.
	 */
	public final void startConnect(boolean scan)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
			return;
		}
		
		if (scan)
		{
			boolean ready;
			// The location permission (request 9999) is checked first, then whether Bluetooth is
			// on (request 9998); scanning starts only when both pass.
			if (AppUtils.requestLocationPermission(this, 9999))
			{
				if (bleManager.connector.isBluetoothEnabled())
					ready = true;
				else
				{
					// ask the user to switch Bluetooth on
					BluetoothAdapter adapter = bleManager.connector.bluetoothAdapter;
					if ((adapter != null) && !adapter.isEnabled())
						startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9998);
					ready = false;
				}
			}
			else
				ready = false;
			
			if (ready)
			{
				BleConnectionManager connector = bleManager.connector;
				if (connector.isBluetoothEnabled())
				{
					// Any earlier scan is stopped before this page's callback takes over the
					// listener.
					connector.stopScan();
					connector.scanning = true;
					connector.listener = bleCallback;
					connector.bluetoothAdapter.startLeScan(connector.scanCallback);
				}
				scan = true;
			}
			else
				scan = false;
		}
		
		bleCallback.scanning = scan;
		
		// Any earlier timeout is cancelled first, so repeated calls leave only one pending.
		timeoutHandler.removeMessages(0);
		if (scan)
		{
			timeoutHandler.sendEmptyMessageDelayed(0, 5000);
			pageHelper.showLoading(getAppString(R.string.connecting));
			
			// Devices with bleFeature and a stored address are connected at once without waiting
			// for a scan result.
			if (device.records.contains(DeviceUtils.bleFeature) && (deviceInfo.get("eq_address") != null))
				bleCallback.onDeviceFound(deviceInfo.get("eq_address").toString(), deviceInfo.get("eq_id").toString());
		}
		else
			bleManager.disconnectDevice();
	}
	
	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		
		deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
		if (deviceInfo == null)
		{
			setResult(-1, new Intent().putExtra("deviceNotFount", true));
			finish2();
			return;
		}
		
		device = DeviceUtils.findDeviceType(deviceInfo);
		init(BT_Activity_OTA.this, R.layout.activity_device_ota);
	}
	
	@Override
	public void initData()
	{
		startConnect(true);
	}
	
	@Override
	public void initView()
	{
		infoText = (TextView)findViewById(R.id.tw_info);
		progressBar = (ProgressBar)findViewById(R.id.pb_progress);
		updateButton = (TextView)findViewById(R.id.btnUpdate);
		updateInfoLayout = findViewById(R.id.updateInfoLayout);
		versionText = (TextView)findViewById(R.id.textVersion);
		updateInfo = findViewById(R.id.updateInfo);
	}
	
	@Override
	public void bindEvents()
	{
		ActivityUtils.setStatusBarColor(BT_Activity_OTA.this, R.color.app_style);
		titleText = (TextView)findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(clickListener);
		titleText.setText(R.string.ota);
		
		findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void loadData()
	{
		updateButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK answer to the Bluetooth request (9998) or to request 1234 retries the
		// connect with scanning.
		if (((Activity.RESULT_OK == resultCode) && (requestCode == 9998)) //启动蓝牙
			|| ((Activity.RESULT_OK == resultCode) && (requestCode == 1234)))
			startConnect(true);
	}
	
	// The answers to the storage (1234) and location (9999) requests: once granted, the connect is tried again
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if ((requestCode == 1234 || requestCode == 9999) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startConnect(true);
	}
	
	@Override
	public void finish()
	{
		// While a transfer runs, closing is refused, including from the back button.
		if (bleManager.connector.running)
			return;
		
		// With an open GATT link, only a disconnect is requested here; otherwise the loading view
		// is hidden and the page closed through runOnUiThread, so callers on any thread can use
		// this.
		if (bleManager.connector.isBluetoothEnabled() && (bleManager.connector.gatt != null))
			bleManager.disconnectDevice();
		else
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					pageHelper.hideLoading();
					finish2();
				}
			});
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack:
					BT_Activity_OTA.this.finish();
					break;
				case R.id.btnUpdate:
					// Nothing happens without an image file, while a transfer runs, or while
					// updating is set.
					if ((firmwareFile == null) || bleManager.connector.running)
						break;
					if (updating)
						break;
					
					updateInfo.setVisibility(View.VISIBLE);
					
					BleConnectionManager connector = bleManager.connector;
					boolean loaded;
					try
					{
						InputStream stream = new FileInputStream(firmwareFile);
						byte[] buffer = connector.buffer;
						// One read fills at most buffer.length bytes, and the header fields below
						// are parsed from this buffer.
						stream.read(buffer, 0, buffer.length);
						stream.close();
						
						// image header: size in bytes 6-7, id in bytes 8-11
						connector.stats.bytesSent = AppUtil.bytesToInt(connector.buffer[7], connector.buffer[6]);
						// Header bytes 8 to 11 go to stats.scratch.
						System.arraycopy(connector.buffer, 8, connector.stats.scratch, 0, 4);
						connector.prepareTransfer();
						loaded = true;
					}
					catch (IOException e)
					{
						loaded = false;
					}
					
					// If the read fails, the timer is stopped and nothing is sent.
					if (!loaded)
					{
						connector.stopTimer();
						break;
					}
					
					// Setting running before any write blocks finish and further taps for the
					// whole transfer.
					connector.running = true;
					BleCallback listener = (BleCallback)connector.listener;
					// The progress display starts at 0 on the UI thread.
					BT_Activity_OTA.this.runOnUiThread(new OtaProgressUpdater(listener, (short)0));
					connector.state = 2;
					
					// The first 16 bytes are sent as one write ahead of the WriteLoop; builder
					// collects their hex text, two digits and a space per byte.
					byte[] header = new byte[16];
					System.arraycopy(connector.buffer, 0, header, 0, 16);
					StringBuilder builder = new StringBuilder(16);
					for (int index = 0; index < 16; index++)
						builder.append(String.format("%02x ", header[index]));
					connector.write(header);
					
					TransferProgress stats = connector.progress;
					// Progress counters are reset; totalLength is the header size divided by 4 and
					// cast to short, so a size of 40000 gives 10000.
					stats.readOffset = 0L;
					stats.elapsedMs = 0;
					stats.packetIndex = 0;
					stats.totalLength = (short)(stats.manager.stats.bytesSent / 4L);
					connector.pendingCount = 1;
					connector.sendEnabled = true;
					// WriteLoop sends on a new thread, started after pendingCount and sendEnabled
					// are set.
					new Thread(new WriteLoop(connector)).start();
					
					// report progress once a second
					connector.timer = new Timer();
					// Runs every 1000 ms starting now; both the timer and its task are kept on the
					// connector.
					ProgressTimerTask task = new ProgressTimerTask(connector);
					connector.timerTask = task;
					connector.timer.scheduleAtFixedRate(task, 0L, 1000L);
					break;
				default:
					break;
			}
		}
	};
}
