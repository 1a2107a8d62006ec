package com.drasalin.elock.main.activity;

import com.base.main.activity.BaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;

public abstract class MyBaseActivity extends BaseActivity{
	
	/**
	 * Shows the string resource as a toast through the shared application handler.
	 */
	@Override
	public void showToast(int resid) {
		MyBaseApplication.instance2.showToast(resid);
	}

	public void showMessage(int resid) {
		showToast(resid);
	}
	
}
