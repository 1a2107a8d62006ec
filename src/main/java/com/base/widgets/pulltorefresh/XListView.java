/*
 * ListView with a pull-down header and a pull-up trigger. Dragging at the top grows a header that
 * holds a spinner, by a fraction of the finger movement. Releasing past refreshHeight sets
 * pullRefreshing and calls onRefresh, and the header then rests at refreshHeight while the flag
 * stays set. Releasing after an upward drag of more than half of refreshHeight, with the last row
 * visible, sets pullLoading, shows the footer spinner and calls onLoadMore. Header drags are
 * consumed; every other event goes on to ListView.
 */
package com.base.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 下拉刷新、上拉加载更多的ListView。结束时由调用方清除pullRefreshing/pullLoading并复位头部和底部。
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * 底部：0 = 普通，2 = 加载中
     */
    public static class XListViewFooter extends FrameLayout {
        public ProgressBar progressBar;

        public XListViewFooter(Context context) {
            super(context);
            progressBar = new ProgressBar(context);
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setState(0);
        }

        public void setState(int state) {
            // Any state other than 2 hides the spinner.
            progressBar.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
    }

    public boolean pullRefreshing;
    public boolean pullLoading;
    public IXListViewListener listener;
    public FrameLayout headerView;
    public XListViewFooter footerView;
    /**
     * 头部拉过这个高度后松手即刷新，刷新时头部停在这个高度
     */
    public int refreshHeight;
    /**
     * A value of -1 means no gesture is being tracked. The move branch uses it to start tracking
     * when it missed the ACTION_DOWN.
     */
    public float lastY = -1;
    public float downY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 60 dp to pixels, for example 180 px at density 3.
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = new FrameLayout(context);
        headerView.addView(new ProgressBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The header starts at 1 px, which is the closed state that setHeaderHeight uses.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        // Header and footer are added without data and as not selectable.
        addHeaderView(headerView, null, false);
        footerView = new XListViewFooter(context);
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setHeaderHeight(int height) {
        // a list header of height 0 is measured as wrap_content, so 1 px is the closed state
        headerView.getLayoutParams().height = Math.max(height, 1);
        headerView.requestLayout();
    }

    public void resetHeaderHeight() {
        setHeaderHeight(pullRefreshing ? refreshHeight : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = downY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = headerView.getLayoutParams().height;
                // Header drags run only while the first row is visible and either the header is
                // already open or the finger moves down. An upward move with the header closed
                // falls through to normal scrolling.
                if (getFirstVisiblePosition() == 0 && (height > 1 || dy > 0)) {
                    // The movement is divided by 1.8 to add resistance, so a 90 px drag changes
                    // the header by 50 px. setHeaderHeight clamps any result below 1.
                    setHeaderHeight(height + (int) (dy / 1.8f));
                    // setSelection(0) keeps the list pinned to the top while the header changes
                    // height.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // Refresh is checked before load-more, and load-more is also refused while a
                // refresh is running.
                if (getFirstVisiblePosition() == 0 && headerView.getLayoutParams().height > refreshHeight && !pullRefreshing) {
                    pullRefreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (getLastVisiblePosition() == getCount() - 1 && downY - ev.getRawY() > refreshHeight / 2
                        && getCount() > 2 && !pullLoading && !pullRefreshing) {
                    // pulled up at the end of the list
                    pullLoading = true;
                    // downY minus the lift position is the total upward travel since the press;
                    // with refreshHeight 180, a lift more than 90 px above the press counts.
                    // getCount includes the header and footer, so a count above 2 means at least
                    // one data row exists.
                    footerView.setState(2);
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
                // Snaps the header shut, or back to refreshHeight while a refresh is running.
                resetHeaderHeight();
                break;
        }
        return super.onTouchEvent(ev);
    }
}
