/*
 * Shows the selected device's password records in a list. onCreate looks the device up by the "id"
 * extra and, if it is absent, returns a result flagged deviceNotFount and finishes before any
 * views are set up. Otherwise initData fetches the records by device name and binds RecordAdapter,
 * and the tip view appears only when there are none. Each row shows the record's name, formatted
 * time and a label chosen by its count field, and tapping a row opens a shared TipDialog titled
 * with the record's content.
 */
package com.drasalin.tt.activity;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.dialog.TipDialog;
import app.model.data.TimedRecord;
import app.main.feature.sendkey.model.SubDeviceBean;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

/***
 * 动态密码记录
 */
public class Activity_TTLOCK_DynPasswordRecord extends MyBaseActivity
{

    public SubDeviceBean device;
    /* ui */
    public ListView recordList;
    public TextView titleView;
    public View tipView;
    /* 适配器 */
    public RecordAdapter adapter;
    /* 密码记录 */
    public LinkedList<TimedRecord> records = new LinkedList<>();
    /**
     * The pattern joins the app's date format string and AppUtils' time format with a space; it
     * formats both record times and count-7 deadlines.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
    /* 密码窗体 */
    public TipDialog passwordSender;

    public View.OnClickListener backClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int viewId = v.getId();
            if (viewId == R.id.btnBack)
            {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设备
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        if (device == null)
        {
            // -1 is Activity.RESULT_OK, so the caller receives an OK result carrying the
            // deviceNotFount flag.
            setResult(-1, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        // 类型
        DeviceUtils.findDeviceType(device);
        // 初始化
        init(this, R.layout.tt_activity_password_record);
    }

    @Override
    public void initView()
    {
        recordList = (ListView)findViewById(R.id.recordList);
        tipView = findViewById(R.id.tip);
    }

    @Override
    public void bindEvents()
    {
        // 设置状态栏颜色
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        //
        titleView = (TextView)findViewById(R.id.textActionbarTitle);
        // The title falls back to the lock's name when the device has no alias.
        if (ActivityUtils.isEmpty(device.alias))
            titleView.setText(device.name);
        else
            titleView.setText(device.alias);
        findViewById(R.id.btnBack).setOnClickListener(backClickListener);
    }

    @Override
    public void initData()
    {
        // Replaces the empty list set at construction; the lookup key is the device name, not the
        // alias shown in the title.
        records = DeviceUtils.getPasswordRecords(device.name.toString());
        adapter = new RecordAdapter();
        recordList.setAdapter(adapter);
        // The tip is set only here, since records are loaded only in this method.
        tipView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadData()
    {

    }

    /***
     * 适配器
     */
    public class RecordAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener
    {
        public LayoutInflater inflater;
        /**
         * Captured from the first bound row before this adapter recolours any text, so recycled
         * rows that were red can be reset to the layout's colour.
         */
        public Integer defaultTextColor;

        public RecordAdapter()
        {
            inflater = LayoutInflater.from(Activity_TTLOCK_DynPasswordRecord.this);
        }

        @Override
        public int getCount()
        {
            return records.size();
        }

        @Override
        public Object getItem(int i)
        {
            return records.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewgroup)
        {
            RecordViewHolder holder;
            // New rows get a holder and the long-click listener once; recycled rows reuse the
            // holder stored in their tag.
            if (v == null)
            {
                v = inflater.inflate(R.layout.tt_activity_password_record_adapter, null);
                holder = new RecordViewHolder();
                holder.passwordText = (TextView)v.findViewById(R.id.textPassword);
                holder.typeText = (TextView)v.findViewById(R.id.textType);
                holder.timeText = (TextView)v.findViewById(R.id.textTime);
                v.setTag(holder);
                v.setOnLongClickListener(this);
            }
            else
            {
                holder = (RecordViewHolder)v.getTag();
            }

            final TimedRecord timedRecord = records.get(i);
            if (defaultTextColor == null)
                defaultTextColor = holder.passwordText.getCurrentTextColor();
            // A record named DELETED or of type 1 is drawn in red; all others use
            // defaultTextColor.
            if ("DELETED".equals(timedRecord.name) || 1 == timedRecord.type)
                holder.passwordText.setTextColor(ImageFileUtils.getColor(R.color.baseRed));
            else
                holder.passwordText.setTextColor(defaultTextColor);
            holder.passwordText.setText(timedRecord.name);
            holder.timeText.setText(timeFormat.format(timedRecord.time));
            // The content is kept in the holder so onClick can show it without looking the record
            // up again.
            holder.passwordKey = timedRecord.content;
            // count picks the label: 1 to 4 insert index into strings time1 to time4 (count 2,
            // index 3 formats time2 with 3), 5 and 6 use fixed strings, 7 shows the formatted
            // deadline, and any other value shows limitPassword.
            switch (timedRecord.count)
            {
                case 1:
                {
                    int count = timedRecord.index;
                    holder.typeText.setText(String.format(getString(R.string.time1), count));
                    break;
                }
                case 2:
                {
                    int count = timedRecord.index;
                    holder.typeText.setText(String.format(getString(R.string.time2), count));
                    break;
                }
                case 3:
                {
                    int count = timedRecord.index;
                    holder.typeText.setText(String.format(getString(R.string.time3), count));
                    break;
                }
                case 4:
                {
                    int count = timedRecord.index;
                    holder.typeText.setText(String.format(getString(R.string.time4), count));
                    break;
                }
                case 5:
                {
                    holder.typeText.setText(getString(R.string.oncePassword));
                    break;
                }
                case 6:
                {
                    holder.typeText.setText(getString(R.string.permanentPassword));
                    break;
                }
                case 7:
                {
                    holder.typeText.setText(timeFormat.format(timedRecord.deadline));
                    break;
                }
                default:
                {
                    holder.typeText.setText(getString(R.string.limitPassword));
                    break;
                }
            }

            // Set on every bind, unlike the long-click listener; onClick reads the holder from the
            // clicked row's tag.
            v.setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v)
        {
            RecordViewHolder holder = (RecordViewHolder)v.getTag();
            // 显示密码
            if (passwordSender == null)
                passwordSender = new TipDialog(context, null);
            passwordSender.showWithTitle(holder.passwordKey, null);
        }

        @Override
        public boolean onLongClick(View v)
        {
            RecordViewHolder holder = (RecordViewHolder)v.getTag();
            // Returning false leaves the long press unconsumed, so releasing the finger still runs
            // onClick.
            return false;
        }

        public final class RecordViewHolder
        {
            public TextView passwordText;
            public TextView typeText;
            public TextView timeText;
            public String passwordKey;
        }

    }

}
