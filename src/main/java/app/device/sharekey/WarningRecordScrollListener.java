/*
 * Loads the next page of warning records when the scroll state changes while the list is at its
 * bottom and the activity reports more pages.
 */
package app.device.sharekey;

import androidx.recyclerview.widget.RecyclerView;

import com.drasalin.elock.activity.main.next.device.Activity_WarningRecord;

public class WarningRecordScrollListener extends RecyclerView.OnScrollListener {
    public final Activity_WarningRecord activity;

    public WarningRecordScrollListener(Activity_WarningRecord activity) {
        this.activity = activity;
    }
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // canScrollVertically(1) is false once the list cannot move further down.
        if (!recyclerView.canScrollVertically(1)) {
            if (activity.hasNext) {
                activity.loadPage(null);
            }
        }
    }
}
