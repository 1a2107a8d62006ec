/*
 * Fragment-based version of the swipe-to-close base. In onCreate, before the superclass runs, the
 * window's first decor child is moved into a FragmentSlideCloseLayout as its sliding pane, with an
 * empty transparent pane placed first. Fully opening the panel calls finish2, which deregisters
 * the stored activity and releases the presenter. slideCloseEnabled is checked only in onCreate.
 */
package com.base.main.activity;

import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import app.base.ui.activity.FragmentSlideCloseLayout;

import java.lang.reflect.Field;

public abstract class BaseSlideCloseFragmentActivity extends BaseFragmentActivity implements SlidingPaneLayout.PanelSlideListener {

	/** 默认支持滑动关闭 */
	public boolean slideCloseEnabled = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		ActivityUtils.initWindow(this);

		// 滑动关闭功能
		if (slideCloseEnabled) {
			final FragmentSlideCloseLayout sliderCloseLayout = new FragmentSlideCloseLayout(this, this);
			// 通过反射把SlidingPaneLayout的字段置为0
			try {
				Field f = null;
				f = SlidingPaneLayout.class.getDeclaredField("e");
				f.setAccessible(true);
				// Any reflection error is printed and ignored, and setup continues.
				f.set(sliderCloseLayout, Integer.valueOf(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			sliderCloseLayout.setPanelSlideListener(this);
			sliderCloseLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

			View vi = new View(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			vi.setLayoutParams(lp);
			// Index 0 is the empty fixed pane and index 1 the page content, following
			// SlidingPaneLayout's child order.
			sliderCloseLayout.addView(vi, 0);

			final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			final ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
			// A white background keeps the sliding content opaque over the transparent area behind
			// it.
			decorChild.setBackgroundColor(getResources().getColor(android.R.color.white));
			decor.removeView(decorChild);
			decor.addView(sliderCloseLayout);
			sliderCloseLayout.addView(decorChild, 1);
		}

		// super.onCreate then runs BaseFragmentActivity.onCreate, which applies initWindow again.
		super.onCreate(savedInstanceState);
	};

	@Override
	public void onPanelOpened(View arg0) {
		// Reaching the fully open position ends the page.
		finish2();
	}

	@Override
	public void onPanelClosed(View arg0) {
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}
}
