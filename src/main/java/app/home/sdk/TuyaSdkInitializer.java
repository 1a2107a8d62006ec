/*
 * Starts the home SDK for the application and registers a listener that logs the user out through
 * AppUtils whenever the SDK reports that a login is needed.
 */
package app.home.sdk;

import android.app.Application;
import android.content.Context;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.INeedLoginListener;

import app.base.util.AppUtils;

public class TuyaSdkInitializer {
	
	public void init(Application app) {
		TuyaHomeSdk.init(app);
		TuyaHomeSdk.setOnNeedLoginListener(new INeedLoginListener() {
			@Override
			public void onNeedLogin(Context context) {
				AppUtils.logout2();
			}
		});
	}

	/**
	 * Single shared instance, created when the class loads.
	 */
	public static TuyaSdkInitializer instance = new TuyaSdkInitializer();
}
