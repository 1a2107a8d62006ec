/*
 * ScrollView that drags its single child at half the finger speed while the scroll position is at
 * the top or bottom, then animates the child back over 200 ms on release. All handling runs in
 * dispatchTouchEvent before the normal scroll dispatch, and setScrollable switches it off.
 */
package com.base.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 滚动到顶部或底部时可回弹的ScrollView。
 *
 */
public class BounceScrollView extends ScrollView {

	public float lastY;
	public View content;
	public boolean scrollable = true;

	public Rect originalBounds = new Rect();
	public boolean pulling = false;

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		if (getChildCount() > 0) {
			// Only the first child is tracked; with no child the bounce never runs.
			content = getChildAt(0);
		}
		super.onFinishInflate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean consumed = false;
		if (content != null && scrollable) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int dy = (int) (lastY - ev.getY());
				// DOWN is not handled, so lastY may hold the previous gesture's value. Because
				// pulling is false after a release, the first move of the next gesture is forced
				// to 0.
				dy = (pulling) ? dy : 0;

				lastY = ev.getY();

				// This is the maximum scroll offset. For example, a 1500 px child in a 1000 px
				// view gives 500, so the bounce applies at scrollY 0 or 500.
				int scrollHeight = content.getMeasuredHeight() - getHeight();

				int scrollY = getScrollY();
				boolean scroll = (scrollY == 0 || scrollY == scrollHeight);

				if (scroll) {
					if (originalBounds.isEmpty()) {
						originalBounds.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
					}

					// The child moves by half of dy: a 40 px finger move shifts it 20 px.
					content.layout(content.getLeft(), content.getTop() - dy / 2, content.getRight(), content.getBottom() - dy / 2);
				}

				pulling = true;
				break;
			case MotionEvent.ACTION_UP:
				if (!originalBounds.isEmpty()) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, content.getTop(), originalBounds.top);
					animation.setDuration(200);
					content.startAnimation(animation);
					// The layout snaps back immediately while the animation plays from the dragged
					// top to the original top.
					content.layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);
					originalBounds.setEmpty();
					pulling = false;
				}
				break;
			}
		}
		consumed = super.dispatchTouchEvent(ev);
		return consumed;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
}
