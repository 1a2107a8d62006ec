/*
 * Shows a device's alarm history from the Tuya cloud operation log, 40 entries per request.
 * initData builds the list and calls loadPage with the current time, which fixes endTime and
 * resets pageIndex. A call with null instead continues at the next offset of the same eight-day
 * window. Each successful page turns the dps entries into WarningItem rows, keeps one loadMoreItem
 * footer at the end and advances pageIndex. The loading flag allows only one request at a time,
 * and WarningAdapter draws the footer differently from ordinary rows.
 */
package com.drasalin.elock.activity.main.next.device;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.util.AppUtils;
import app.base.util.ImageFileUtils;
import core.base.widget.decoration.RecyclerDecoration;
import app.account.DeviceUtils;
import app.account.SessionManager;
import app.model.data.BaseRecord;
import app.device.sharekey.WarningRecordScrollListener;
import app.device.sharekey.WarningRecordTextProvider;
import app.lock.util.StringHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Activity_WarningRecord extends MyBaseActivity {

    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;

    public Map<String, Object> deviceInfo;
    public TextView titleView;
    public View emptyTipView;

    public SimpleDateFormat  timeFormat;
    public SimpleDateFormat dateTimeFormat;

    /**
     * Pages received since the last reset; the request offset is pageIndex * 40.
     */
    public int pageIndex = 0;
    /**
     * Upper bound of the query window in epoch milliseconds, fixed by each non-null loadPage call.
     */
    public long endTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceInfo = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));
        if (deviceInfo == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }

        DeviceUtils.findDeviceType(deviceInfo);

        init(this, R.layout.activity_warning_record);
    }

    @Override
    public void initView() {
        emptyTipView = findViewById(R.id.tip);
    }

    @Override
    public void initData() {
        // items is empty here, so the tip always starts visible. Constructing WarningAdapter below
        // then replaces items with a new ArrayList, and that list is the one filled.
        items = new LinkedList<>();
        if (items.isEmpty()) {
            emptyTipView.setVisibility(View.VISIBLE);
        } else {
            emptyTipView.setVisibility(View.GONE);
        }
        // timeFormat fills each row's code field, and dateTimeFormat fills the time text shown in
        // the row.
        timeFormat = new SimpleDateFormat(getString(R.string.timeFormat1));
        dateTimeFormat = new SimpleDateFormat(AppUtils.getTimeFormat());

        adapter = new WarningAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        WarningRecordTextProvider dp = new WarningRecordTextProvider(this);
        RecyclerDecoration decoration = new RecyclerDecoration(dp, null);
        decoration.headerHeight = AppUtils.dpToPx(context, 21);
        decoration.dividerColor = ImageFileUtils.getColor(R.color.baseGray_bg);
        decoration.dividerHeight = AppUtils.dpToPx(context, 1);
        recyclerView.addItemDecoration(decoration);

        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new WarningRecordScrollListener(this));

        // The first load passes the current time, which becomes endTime for this and every
        // following page.
        loadPage(System.currentTimeMillis());
    }

    @Override
    public void loadData() {
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);

        titleView = findViewById(R.id.textActionbarTitle);
        titleView.setText(StringHelper.isMapValueEmpty(deviceInfo, "eq_name") ? deviceInfo.get("eq_id").toString() : deviceInfo.get("eq_name").toString());
        findViewById(R.id.btnBack).setOnClickListener(backClickListener);

        ((ImageView)findViewById(R.id.imgRight)).setImageDrawable(ImageFileUtils.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(backClickListener);
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBack) {
                finish();
            }
        }
    };


    {
        new SimpleDateFormat(getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());
    }

    public boolean hasNext = false;
    public boolean loading = false;
    public void loadPage(Long queryOffset) {
        // While a request is in flight, further calls are dropped; both callbacks clear the flag.
        if (loading) {
            return;
        }

        loading = true;

        // A non-null offset starts a fresh query: new window end, first page and a visible
        // progress view.
        if (queryOffset != null) {
            endTime = queryOffset;
            pageIndex = 0;
            pageHelper.show("");
        }

        ITuyaDataCallback<JSONObject> callback = new ITuyaDataCallback<JSONObject>() {
            @Override
            public void onError(String code, String error) {
                MyBaseApplication.instance2.showToastText(code + " | " + error);
                pageHelper.hide();
                loading = false;
            }

            @Override
            public void onSuccess(final JSONObject r) {
                r.toJSONString();
                JSONArray jsonArray = r.getJSONArray("dps");

                // hasNext decides whether the footer shows the loading text or the no-more text.
                hasNext = r.getBoolean("hasNext");
                // Only a fresh query clears the rows, so later pages append below the earlier
                // ones.
                if (queryOffset != null) {
                    items.clear();
                }

                try{
                    for (int i = 0; i < jsonArray.size(); i++) {
                        WarningItem wi = new WarningItem();

                        JSONObject item = jsonArray.getJSONObject(i);

                        // timeStamp is in seconds
                        wi.code = timeFormat.format(item.getLong("timeStamp") * 1000);
                        // timeStamp is scaled to milliseconds before formatting, so 60 becomes
                        // 60,000.
                        wi.timeText = dateTimeFormat.format(item.getLong("timeStamp") * 1000);
                        // Each value is matched whole, so any other value, such as a sum like "3",
                        // leaves content empty.
                        switch (item.getString("value")) {
                            case "1":wi.content = getAppString(R.string.gbwarning0); break;
                            case "2":wi.content = getAppString(R.string.gbwarning1); break;
                            case "4":wi.content = getAppString(R.string.gbwarning2); break;
                            case "8":wi.content = getAppString(R.string.gbwarning3); break;
                            case "16":wi.content = getAppString(R.string.gbwarning4); break;
                            case "32":wi.content = getAppString(R.string.gbwarning5); break;
                            case "64":wi.content = getAppString(R.string.gbwarning6); break;
                        }
                        items.add(wi);
                    }

                    // Removing the footer and adding it back keeps it last and present once; it is
                    // left out when there are no rows.
                    items.remove(loadMoreItem);
                    loadMoreItem.code = getString(hasNext ? R.string.loading : R.string.noMore);
                    if (! items.isEmpty()) {
                        items.add(loadMoreItem);
                    }
                } catch(Exception e){
                }

                // pageIndex advances even when the page was empty or the loop threw partway.
                pageIndex ++;
                // Any real row brings the footer with it, so one row gives a size of 2 and hides
                // the tip.
                emptyTipView.setVisibility(items.size() > 1 ? View.GONE : View.VISIBLE);

                adapter.notifyDataSetChanged();
                pageHelper.hide();
                loading = false;
            }
        };

        Map<String, Object> params = StringHelper.newPairMap(
           "devId", deviceInfo.get("eq_tuya_device_id").toString(),
           "dpIds", "101"
        );
        // The third request after a reset, at pageIndex 2, asks for entries starting at offset 80.
        params.put("offset", pageIndex * 40);
        params.put("limit", 40);
        // query the eight days before endTime
        params.put("startTime", endTime - 8 * 86400000L);
        params.put("endTime", endTime);
        // DESC returns newest entries first, which matches adding each later page below the
        // previous one.
        params.put("sortType", "DESC");
        params.put("dpId", "101");

        JSON.toJSONString(params);

        // The Tuya SDK sends the call by API name and delivers the parsed JSONObject to the
        // callback above.
        TuyaHomeSdk.getRequestInstance().requestWithApiName(
                "tuya.m.smart.operate.all.log", "1.0", params, JSONObject.class, callback);
    }

    /**
     * The inherited code field holds the timeFormat text for ordinary rows and the footer label
     * for loadMoreItem.
     */
    public class WarningItem extends BaseRecord {
        public String timeText = "";
        public String content = "";

        public WarningItem(String flag) {
            code = flag;
        }

        public WarningItem() {
        }
    }

    /**
     * A single shared footer instance, which the adapter recognises by reference.
     */
    public WarningItem loadMoreItem = new WarningItem("LOAD-MORE");
    public List<WarningItem> items = new ArrayList<>();
    public class WarningAdapter extends RecyclerView.Adapter {
        public WarningAdapter() {
            // Replaces whatever list items held, so every row added later goes into this new list.
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder arg0, int position) {
            WarningViewHolder holder = (WarningViewHolder) arg0;
            WarningItem item = items.get(position);
            // Identity comparison, so only the shared footer instance shows the footer text and
            // hides nothing else.
            if (item == loadMoreItem) {
                holder.noMoreView.setVisibility(View.VISIBLE);
                holder.noMoreView.setText(item.code);
            } else {
                holder.noMoreView.setVisibility(View.GONE);
                holder.leftView.setText(item.timeText);
                holder.messageView.setText(item.content);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_warning_record_adapter, parent, false);
            return new WarningViewHolder(itemView);
        }

        public class WarningViewHolder extends RecyclerView.ViewHolder {
            public TextView messageView;
            public TextView leftView;
            public TextView noMoreView;
            public WarningViewHolder(View itemView) {
                super(itemView);
                messageView = (TextView) itemView.findViewById(R.id.textMessage);
                leftView = (TextView) itemView.findViewById(R.id.textLeft);
                noMoreView = (TextView) itemView.findViewById(R.id.textNoMore);
            }
        }
    }
}
