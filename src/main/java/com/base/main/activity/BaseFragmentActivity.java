/*
 * FragmentActivity counterpart of the activity base. init stores the activity and context and
 * registers the activity in ActivityStack. It then sets the layout and runs initView, bindEvents,
 * initData and loadData in that order. The ActivityPresenter is created last, so none of the four
 * hooks see the presenter from this call. Navigation and deregistration use the stored activity
 * field rather than this, and finish and finish2 both deregister and release the presenter.
 */
package com.base.main.activity;

import app.util.ActivityUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.base.helper.ActivityPresenter;
import app.base.ui.activity.ActivityHost;
import app.base.ui.activity.ActivityStack;

public abstract class BaseFragmentActivity extends FragmentActivity implements ActivityHost {
	/**
	 * This is null until init runs. Until then finish skips deregistration, and the navigation
	 * methods pass this null source to ActivityStack.
	 */
	public Activity activity;
	public Context context;
	public ActivityPresenter pageHelper;

	public void init(Activity activity, int layoutResID) {
		this.activity = activity;
		context = activity;
		ActivityStack.getInstance().activities.add(activity);
		activity.getClass().toString();
		int size = ActivityStack.getInstance().activities.size();

		setContentView(layoutResID);
		initView();
		bindEvents();
		initData();
		loadData();
		// The presenter is created after all hooks run, so getPresenter returns the previous value
		// (null on the first init) inside them.
		pageHelper = new ActivityPresenter(context);
	};

	@Override
	public void startActivity(Intent intent, Class cls){
		ActivityStack.getInstance().startActivity(intent, activity, cls);
	}

	@Override
	public void startActivityForResult2(Intent intent, Class cls, Integer requestCode) {
		ActivityStack.getInstance().startActivityForResult(intent, activity, cls, requestCode);
	}

	@Override
	public void finish() {
		// A page that never called init is finished without touching the stack.
		if (activity != null)
			ActivityStack.getInstance().removeActivity(activity);
		if (pageHelper != null )
			pageHelper.release();
		super.finish();
	}

	@Override
	public Context getContext(){
		return context;
	}

	@Override
	public ActivityPresenter getPresenter(){
		return pageHelper;
	}

	/**
	 * 初始化变量、页面View
	 */
	public abstract void initView();

	/**
	 * 页面控件事件处理
	 */
	public abstract void bindEvents();

	@Override
	public void finish2() {
		if (activity != null)
			ActivityStack.getInstance().removeActivity(activity);
		if (pageHelper != null )
			pageHelper.release();
		super.finish();
	}

	/**
	 * 初始化数据监听等
	 */
	public abstract void initData();

	/**
	 * 页面数据装载
	 */
	public abstract void loadData();

	/**
	 * 页面是否未在结束中
	 */
	@Override
	public boolean isSlideCloseEnabled() {
		return ! isFinishing();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		ActivityUtils.initWindow(this);

		super.onCreate(savedInstanceState);
	}

	/**
	 * These lifecycle overrides only delegate to the superclass; this base keeps no visibility
	 * flag.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
