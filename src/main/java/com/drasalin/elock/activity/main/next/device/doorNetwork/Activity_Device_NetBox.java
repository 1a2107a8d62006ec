/*
 * Shows one network box and lets the user rename it, delete it, or open the bind page to add or
 * remove locks. initData loads the device by the "id" extra and wraps it in a DeviceHolder, and
 * the rename and delete calls go through that holder. Results come back through the callback
 * objects handed to those calls. If no device is found, onResume closes the page.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.dialog.DialogCallback;
import app.dialog.EditTextDialog;
import app.account.SessionManager;
import app.home.sdk.DeviceHolder;

import app.base.util.AppUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import device.netbox.DeviceRenameCallback;
import device.netbox.NetBoxExitCallback;
import device.netbox.NetBoxFinishCallback;

/*
功能: 门网
*/
public class Activity_Device_NetBox extends MyBaseActivity
{
	public static final int unusedFlag = 0;
	
	public TextView titleText;
	public ImageView lockImage;
	public TextView nameText;
	public TextView typeText;
	
	public DeviceBean device;
	public DeviceHolder presenter;
	
	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		init(Activity_Device_NetBox.this, R.layout.activity_device_net_box);
	}
	
	@Override
	public void initData()
	{
		// For an unknown id this is null; the views then keep their layout defaults and presenter
		// stays unset.
		device = SessionManager.getDeviceBean2(getIntent().getStringExtra("id"));
		if (device == null)
			return;
		presenter = new DeviceHolder(device);
		
		lockImage.setImageResource(R.drawable.logo_netbox);
		nameText.setText(device.getDevId());
		typeText.setText(R.string.netbox);
	}
	
	@Override
	public void initView()
	{
		lockImage = (ImageView)findViewById(R.id.imgLock);
		nameText = (TextView)findViewById(R.id.name);
		typeText = (TextView)findViewById(R.id.type);
	}
	
	@Override
	public void bindEvents()
	{
		ActivityUtils.setStatusBarColor(Activity_Device_NetBox.this, R.color.app_style);
		titleText = (TextView)findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(clickListener);
	}
	
	@Override
	public void loadData()
	{
		findViewById(R.id.btnRename).setOnClickListener(clickListener);
		findViewById(R.id.btnDelete).setOnClickListener(clickListener);
		findViewById(R.id.btnBind).setOnClickListener(clickListener);
		findViewById(R.id.btnDisband).setOnClickListener(clickListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A missing device closes the page here; otherwise the title is refreshed from the device
		// name each time the page resumes.
		if (device == null)
			finish2();
		else
			titleText.setText(device.getName());
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack:
					finish();
					break;
				case R.id.btnRename:
					EditTextDialog dialog = new EditTextDialog(Activity_Device_NetBox.this.context, new DialogCallback()
					{
						public void onConfirm(Integer dialogId, Object result)
						{
							// The entered text is trimmed before the rename request, and
							// DeviceRenameCallback receives the same trimmed name.
							final String name = result.toString().trim();
							
							pageHelper.showLoading("");
							presenter.tuyaDevice.renameDevice(name, new DeviceRenameCallback(Activity_Device_NetBox.this, name));
						}
						
						public void onCancel(Integer dialogId) { }
					});
					// The dialog opens with the current trimmed name, then the input gets focus
					// and the keyboard appears after 300 ms.
					dialog.setInput(device.getName().trim(), "");
					dialog.showWithTitleId(R.string.nickname, null);
					
					AppUtils.focusEditText(dialog.inputView);
					AppUtils.showKeyboardDelayed(Activity_Device_NetBox.this.context, 300);
					break;
				case R.id.btnDelete:
					new ConfirmDialog(Activity_Device_NetBox.this.context, new DialogCallback()
					{
						@Override
						public void onConfirm(Integer dialogId, Object result)
						{
							pageHelper.showLoading("");
							// A device the user owns is removed outright; a device shared to the
							// user only drops the received share.
							if (!device.getIsShare())
								presenter.tuyaDevice.removeDevice(new NetBoxFinishCallback(Activity_Device_NetBox.this));
							else
								TuyaHomeSdk.getDeviceShareInstance().removeReceivedDevShare(presenter.device.getDevId(), new NetBoxExitCallback(Activity_Device_NetBox.this));
						}
						
						@Override
						public void onCancel(Integer dialogId) { }
					}).showWithTitleId(R.string.confirmDelete, null);
					break;
				case R.id.btnBind:
					// The current intent is passed on, so its "id" extra reaches the bind page;
					// flag true lists locks to bind and false lists locks to remove.
					startActivity(getIntent().putExtra("flag", true), Activity_Device_NetBoxBind.class);
					break;
				case R.id.btnDisband:
					startActivity(getIntent().putExtra("flag", false), Activity_Device_NetBoxBind.class);
					break;
				default:
					break;
			}
		}
	};
}
