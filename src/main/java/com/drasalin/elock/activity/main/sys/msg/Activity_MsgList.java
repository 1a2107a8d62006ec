/*
 * Shows the account's messages from the Tuya SDK in pages of PAGE_SIZE. onCreate loads the first
 * page behind the loading view. A pull to refresh loads offset 0 again and replaces the list, and
 * load-more asks for the page that starts at the current count, so messages grows by appending.
 * Success and failure both end in loaded, which updates the empty tip and the adapter and posts
 * MsgListRefreshTask to the list.
 */
package com.drasalin.elock.activity.main.sys.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.base.util.AppUtils;
import app.msglist.refresh.MsgListRefreshTask;
import app.util.ActivityUtils;

import com.base.widgets.pulltorefresh.XListView;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表：账号消息中心的消息，下拉刷新，上拉加载下一页
 */
public class Activity_MsgList extends MyBaseActivity implements XListView.IXListViewListener {
    /**
     * Page length. After two full pages, load-more asks from offset 40.
     */
    public static final int PAGE_SIZE = 20;

    public XListView listView;
    public View tipView;
    public MsgAdapter adapter;
    public List<MessageBean> messages = new ArrayList<>();
    /**
     * Date pattern from timeFormat1 plus AppUtils' time pattern, in the phone's default zone.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat(getAppString(R.string.timeFormat1) + " " + AppUtils.getTimeFormat());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_msg_list);
        pageHelper.showLoading("");
        // The first page is requested at offset 0, so it fills an empty list.
        load(0);
    }

    @Override
    public void initView() {
        listView = (XListView) findViewById(R.id.listView);
        tipView = findViewById(R.id.tip);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.messages);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        adapter = new MsgAdapter();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onRefresh() {
        load(0);
    }

    @Override
    public void onLoadMore() {
        // The offset is the number already shown: with 20 loaded, the request starts at 20.
        load(messages.size());
    }

    // A page from offset; offset 0 replaces the list. The callbacks come on the main thread.
    public void load(final int offset) {
        TuyaHomeSdk.getMessageInstance().getMessageList(offset, PAGE_SIZE, new ITuyaDataCallback<MessageListBean>() {
            @Override
            public void onSuccess(MessageListBean result) {
                // The list is cleared only when a refresh succeeds, so a failed refresh keeps the
                // old messages.
                if (offset == 0) messages.clear();
                messages.addAll(result.getDatas());
                loaded();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // The error code and text are shown, and loaded still runs so the spinners stop.
                MyBaseApplication.instance2.showToastText(errorCode + " " + errorMessage);
                loaded();
            }
        });
    }

    // ends the loading, then the pull-to-refresh or load-more spinner
    public void loaded() {
        pageHelper.hideLoading();
        // The tip shows when no message is held after the load.
        tipView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        listView.post(new MsgListRefreshTask(this));
    }

    public class MsgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                // Inflating with parent and false gives the row the list's layout params without
                // attaching it.
                view = LayoutInflater.from(context).inflate(R.layout.activity_msg_list_adapter, parent, false);
            }
            MessageBean msg = messages.get(i);
            ((TextView) view.findViewById(R.id.textTitle)).setText(msg.getMsgTypeContent());
            ((TextView) view.findViewById(R.id.textContent)).setText(msg.getMsgContent());
            ((TextView) view.findViewById(R.id.textTime)).setText(timeFormat.format(msg.getTime() * 1000));
            return view;
        }
    }
}
