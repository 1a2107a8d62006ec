/*
 * Sliding pane wrapper for a fragment-based screen. It stops touch interception whenever the
 * owning activity has slideCloseEnabled off, so swipes reach the content instead of moving the
 * pane. Otherwise SlidingPaneLayout handles them as usual.
 */
package app.base.ui.activity;

import android.content.Context;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.base.main.activity.BaseSlideCloseFragmentActivity;

public class FragmentSlideCloseLayout extends SlidingPaneLayout {

    public final BaseSlideCloseFragmentActivity activity;

    public FragmentSlideCloseLayout(BaseSlideCloseFragmentActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!activity.slideCloseEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
