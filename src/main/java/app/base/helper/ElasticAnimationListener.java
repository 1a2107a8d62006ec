/*
 * Ends the list's bounce: once the animation stops, it clears the animation, lays the list out
 * again at the bounds saved in originalBounds, then empties those bounds.
 */
package app.base.helper;

import android.graphics.Rect;
import android.view.animation.Animation;

import com.base.widgets.ElasticListView;

/**
 * 回弹动画结束后把列表放回原位。
 */
public class ElasticAnimationListener implements Animation.AnimationListener {

	public final ElasticListView listView;

	public ElasticAnimationListener(ElasticListView listView) {
		this.listView = listView;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Rect bounds = listView.originalBounds;
		// Cleared before layout so the ended transform no longer draws over the restored position.
		listView.clearAnimation();
		listView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		bounds.setEmpty();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
