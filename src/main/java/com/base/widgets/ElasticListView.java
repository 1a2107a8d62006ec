/*
 * ListView that stretches when dragged past either end. It shifts its own frame by half the finger
 * movement and animates back on release. The scroll and animation listeners it creates are given
 * this list. Stretching starts only after the framework has reported an overscroll.
 */
package com.base.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import app.base.helper.ElasticAnimationListener;
import app.base.helper.ElasticScrollListener;

/**
 * 滑到列表两端时可弹性拉伸的ListView。
 *
 */
public class ElasticListView extends ListView {

	public float lastY;
	public Rect originalBounds = new Rect();

	public boolean elasticEnabled = true;

	public ElasticListView(Context context) {
		super(context);

		setOnScrollListener(new ElasticScrollListener(this));
	}

	public ElasticListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnScrollListener(new ElasticScrollListener(this));
	}

	/**
	 * Set by onOverScrolled and never cleared in this class; until it is set, no stretch happens.
	 */
	public boolean overScrolled = false;

	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		overScrolled = true;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (elasticEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A lastY of 0 means no baseline, so the first move measures from its own position
				// and gives dy 0.
				float baseY = (lastY == 0) ? ev.getY() : lastY;

				float y = ev.getY();
				int dy = (int) (baseY - y);
				lastY = y;

				// Stretching applies only when dragging up with the last item visible (dy > 0) or
				// dragging down with the first item visible (dy < 0).
				boolean scroll = overScrolled && (getChildCount() > 0) &&
						((getLastVisiblePosition() == getCount() - 1) && (dy > 0) ||
								(getFirstVisiblePosition() == 0) && (dy < 0));

				if (scroll) {
					if (originalBounds.isEmpty()) {
						originalBounds.set(getLeft(), getTop(), getRight(), getBottom());
					}

					// For example, a 30 px finger move shifts the whole list by 15 px.
					layout(getLeft(), getTop() - dy / 2, getRight(), getBottom() - dy / 2);
				}

				break;

			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;

			case MotionEvent.ACTION_UP:
				lastY = 0;

				if (!originalBounds.isEmpty()) {
					// The animation moves by originalBounds.top - getTop(). A list dragged 30 px
					// down gives -30. This method does not itself restore the layout or clear
					// originalBounds.
					TranslateAnimation animation = new TranslateAnimation(0, 0, 0, originalBounds.top - getTop());
					animation.setDuration(200);
					animation.setAnimationListener(new ElasticAnimationListener(this));
					startAnimation(animation);
				}
				break;
			}
		}

		return super.onTouchEvent(ev);
	}
}
