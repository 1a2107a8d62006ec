/*
 * Clears the list's overScrolled flag whenever neither end of the list is in view.
 */
package app.base.helper;

import android.widget.AbsListView;

import com.base.widgets.ElasticListView;

/**
 * 列表离开两端后清除越界标记，拉伸只在两端生效。
 */
public class ElasticScrollListener implements AbsListView.OnScrollListener {

	public final ElasticListView listView;

	public ElasticScrollListener(ElasticListView listView) {
		this.listView = listView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// e.g. first item 3 with 5 of 20 visible: 3 > 0 and 8 < 20, so the flag clears; with item
		// 0 first or the last row shown, it is kept.
		if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount < totalItemCount) {
			listView.overScrolled = false;
		}
	}
}
