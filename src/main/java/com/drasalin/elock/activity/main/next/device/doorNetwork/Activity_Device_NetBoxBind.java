/*
 * Lists the locks the user administers for one network box and binds or unbinds each one on a tap.
 * initData reads the box id and the mode from the intent and filters SessionManager.deviceInfoMap
 * once into devices. DeviceBindAdapter draws those rows. Each row's button sends a bindNetwork
 * request through NetworkManager, and NetBoxBindCallback handles the reply.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.model.lock.LockConfig;
import app.net.api.NetworkManager;
import app.lock.util.StringHelper;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import device.netbox.NetBoxBindCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
功能: 门网绑定
*/
public class Activity_Device_NetBoxBind extends MyBaseActivity
{
	public static final int unusedFlag = 0;
	
	public TextView titleText;
	public ListView listView;
	
	/**
	 * Id of the box, taken from the "id" extra and compared with each lock's "eq_network".
	 */
	public String networkId;
	/**
	 * True from the "flag" extra means bind; false means disband.
	 */
	public boolean bindMode = false;
	/**
	 * Built once in initData; the adapter reads it by position.
	 */
	public List<Map<String, Object>> devices;
	public DeviceBindAdapter adapter;
	
	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		init(Activity_Device_NetBoxBind.this, R.layout.activity_device_net_box_bind);
	}
	
	@Override
	public void initData()
	{
		networkId = getIntent().getStringExtra("id");
		bindMode = getIntent().getBooleanExtra("flag", false);
		// titleText and listView must already be found by bindEvents and initView, or these calls
		// throw.
		titleText.setText(bindMode ? R.string.bindLock : R.string.disbandLock);
		
		devices = new ArrayList<>();
		for (String id : SessionManager.deviceInfoMap.keySet())
		{
			Map<String, Object> item = SessionManager.deviceInfoMap.get(id);
			
			if (bindMode) //添加设备
			{
				// Bind mode keeps admin locks that are not in this box, meaning eq_network is null
				// or holds a different id; a lock whose eq_network equals networkId is left out.
				if (((item.get("eq_network") == null) || (!networkId.equals(item.get("eq_network")))) && DeviceUtils.isAdmin(item)) //判断是否不是加入门网,而且是超级管理员
					devices.add(item);
			}
			else //移除设备
			{
				// Disband mode keeps only admin locks whose eq_network equals networkId.
				if ((item.get("eq_network") != null) && (networkId.equals(item.get("eq_network"))) && DeviceUtils.isAdmin(item)) //判断是否加入了门网里, 而且是超级管理员
					devices.add(item);
			}
		}
		
		adapter = new DeviceBindAdapter();
		listView.setAdapter(adapter);
		
	}
	
	@Override
	public void initView()
	{
		listView = (ListView)findViewById(R.id.list);
	}
	
	@Override
	public void bindEvents()
	{
		ActivityUtils.setStatusBarColor(Activity_Device_NetBoxBind.this, R.color.app_style);
		titleText = (TextView)findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(backListener);
	}
	
	@Override
	public void loadData()
	{
	}
	
	public View.OnClickListener backListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack:
					finish();
					break;
				default:
					break;
			}
		}
	};
	
	public class DeviceBindAdapter extends BaseAdapter implements View.OnClickListener
	{
		public LayoutInflater inflater;
		
		public DeviceBindAdapter()
		{
			inflater = LayoutInflater.from(Activity_Device_NetBoxBind.this.context);
		}
		
		public android.view.View getView(final int position, android.view.View convertView, android.view.ViewGroup parent)
		{
			ViewHolder holder;
			
			// A row is inflated only when no recycled view is given, and its holder is stored as
			// the tag so later calls skip findViewById.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.activity_device_net_box_bind_adapter, null);
				
				holder = new ViewHolder();
				holder.nameText = (TextView)convertView.findViewById(R.id.name);
				holder.nicknameText = (TextView)convertView.findViewById(R.id.nickname);
				holder.lockImage = (ImageView)convertView.findViewById(R.id.imgLock);
				holder.stateImage = (ImageView)convertView.findViewById(R.id.imgState);
				holder.button = convertView.findViewById(R.id.btn);
				// The listener is attached once per inflated row; the position tag set below tells
				// onClick which row was tapped.
				holder.button.setOnClickListener(this);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Map<String, Object> item = devices.get(position);
			LockConfig type = (LockConfig)item.get("product");
			
			StringHelper.setMapValueText(item, "eq_id", holder.nameText);
			holder.nicknameText.setText((item.get("eq_name") == null) ? "" : item.get("eq_name").toString());
			// The product's count field is used as the drawable id.
			holder.lockImage.setImageResource(type.count);
			
			// exists is true when the lock's eq_network equals networkId. The state icon is hidden
			// first because a recycled row may still show it, then shown only in bind mode for a
			// lock already in the box, or in disband mode for one already out.
			boolean exists = ((item.get("eq_network") != null) && (StringHelper.mapValueEquals(item, "eq_network", networkId)));
			holder.stateImage.setVisibility(android.view.View.GONE);
			
			if (bindMode)
			{
				if (exists)
				{
					holder.stateImage.setImageResource(R.drawable.jiazwancheng);
					holder.stateImage.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (!exists)
				{
					holder.stateImage.setImageResource(R.drawable.jiazweiwancheng);
					holder.stateImage.setVisibility(android.view.View.VISIBLE);
				}
			}
			
			// The tag is set again on every call because a recycled row can move to a new
			// position.
			holder.button.setTag(position);
			
			return convertView;
		}
		
		public int getCount()
		{
			return devices.size();
		}
		
		public Object getItem(int position)
		{
			return devices.get(position);
		}
		
		public void onClick(View view)
		{
			// The row position comes from the tag set in getView.
			int position = (Integer)view.getTag();
			Map<String, Object> item = devices.get(position);
			
			boolean exists = ((item.get("eq_network") != null) && (StringHelper.mapValueEquals(item, "eq_network", networkId)));
			
			// A tap is ignored when the lock already matches the mode: already in the box while
			// binding, or already out while disbanding.
			if (bindMode && exists)
				return;
			else if (!bindMode && !exists)
				return;
			
			final String deviceId = item.get("eq_id").toString();
			final boolean isBindMode = bindMode;
			pageHelper.showLoading("");
			// The box id is sent to bind, and an empty network id is sent to unbind.
			NetworkManager.getInstance().bindNetwork(new NetBoxBindCallback(Activity_Device_NetBoxBind.this, deviceId, isBindMode), 0, deviceId, isBindMode ? networkId : "");
		}
		
		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position)
		{
			return 0;
		}
		
		public final class ViewHolder
		{
			public TextView nameText;
			public TextView nicknameText;
			public ImageView lockImage;
			public ImageView stateImage;
			public View button;
		}
	}
}
