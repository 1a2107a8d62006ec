/*
 * Runnable that ends the message list's pull-to-refresh and load-more states: each flag that is
 * set is cleared and its header or footer reset, so running it when neither is active does
 * nothing.
 */
package app.msglist.refresh;

import com.base.widgets.pulltorefresh.XListView;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;

/**
 * 停止消息列表的下拉刷新和加载更多
 */
public class MsgListRefreshTask implements Runnable {

    public final Activity_MsgList msgListActivity;

    public MsgListRefreshTask(Activity_MsgList activity) {
        msgListActivity = activity;
    }

    @Override
    public void run() {

        Activity_MsgList activity = msgListActivity;

        XListView listView = activity.listView;
        if(listView.pullRefreshing)
        {
            listView.pullRefreshing = false;
            listView.resetHeaderHeight();
        }

        // The same list view as above, now checked for its loading flag.
        XListView loadingListView = activity.listView;
        if(loadingListView.pullLoading)
        {
            loadingListView.pullLoading = false;
            loadingListView.footerView.setState(0);
        }
    }
}
