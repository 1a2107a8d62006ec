/*
 * Same interception gate as the fragment variant, for a plain slide-to-close activity. With
 * slideCloseEnabled false the pane never claims a touch; otherwise SlidingPaneLayout decides.
 */
package app.base.ui.activity;

import android.content.Context;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.base.main.activity.BaseSlideCloseActivity;

public class SlideCloseLayout extends SlidingPaneLayout {

    public final BaseSlideCloseActivity activity;

    public SlideCloseLayout(BaseSlideCloseActivity activity, Context context) {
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
