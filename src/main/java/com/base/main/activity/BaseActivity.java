/*
 * Abstract Activity base that registers pages in the shared ActivityStack, routes navigation
 * through it, and drives subclass setup in a fixed order. onCreate here does not call init, so
 * subclasses must call init(activity, layout) themselves. init sets the content view, then calls
 * initView and bindEvents, creates the ActivityPresenter, and then calls initData and loadData.
 * finish and finish2 undo the registration and release the presenter. The visible flag is true
 * from onStart until onPause or onStop.
 */
package com.base.main.activity;

import app.util.ActivityUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.base.helper.ActivityPresenter;
import app.base.ui.activity.ActivityHost;
import app.base.ui.activity.ActivityStack;

import com.drasalin.elock.main.app.MyBaseApplication;

/**
 * APP基类
 */
abstract public class BaseActivity extends Activity implements ActivityHost {
	/**
	 * This is null until init runs and is then the activity passed to init.
	 */
	public Context context;
	public ActivityPresenter pageHelper;
	public boolean visible = false;// 当前界面UI是否可见

	public String getAppString(int resId) {
		return MyBaseApplication.instance.getString(resId);
	}

	/**
	 * @param layoutResID 见{@link Activity#setContentView(int)}
	 */
	public void init(Activity activity, int layoutResID) {
		// The activity argument is the object added to ActivityStack.activities. finish and
		// finish2 later remove this instance.
		this.context = activity;
		ActivityStack.getInstance().activities.add(activity);
		activity.getClass().toString();
		int size = ActivityStack.getInstance().activities.size();

		// The layout is set before initView so views can be looked up there. The presenter is
		// built after bindEvents, so initView and bindEvents still see the old pageHelper (null on
		// the first call), while initData and loadData see the new one.
		setContentView(layoutResID);

		// 控件初始化操作
		initView();

		// 控件绑定事件处理操作
		bindEvents();

		// 初始化协助类
		pageHelper = new ActivityPresenter(context);

		// 初始化数据变量、初始化数据，监听事件注册等
		initData();

		// 初始加载数据
		loadData();
	};

	@Override
	public void startActivity(Intent intent, Class cls){
		// Navigation goes through ActivityStack with this page as the source, rather than through
		// the framework's own startActivity(Intent).
		ActivityStack.getInstance().startActivity(intent, this, cls);
	}

	@Override
	public void startActivityForResult2(Intent intent, Class cls, Integer requestCode) {
		ActivityStack.getInstance().startActivityForResult(intent, this, cls, requestCode);
	}

	@Override
	public void finish() {
		// finish and finish2 do the same three steps: deregister, release the presenter only if
		// init created one, then call the framework finish.
		ActivityStack.getInstance().removeActivity(this);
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
		ActivityStack.getInstance().removeActivity(this);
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
		// Slide-to-close is offered only while the page is not already finishing.
		return ! isFinishing();
	}

	// 生命周期开始-----------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Window setup is applied before super.onCreate.
		ActivityUtils.initWindow(this);

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		 // 记录可见
		 visible = true;

		super.onStart();
	}

	@Override
	public void onPause() {
		visible = false;

		super.onPause();
	}

	@Override
	public void onStop() {
		visible = false;
		super.onStop();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

}
