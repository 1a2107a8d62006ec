/*
 * Drives Wi-Fi pairing in EZ mode once the SDK hands back a pairing token: it builds a
 * multi-device activator from the stored SSID and password, then starts it on the host's activity
 * and reports progress and results there. The ActivatorHost given must be a WifiBindCallback at
 * runtime, because every callback casts it and reads its activity fields. A token failure and an
 * activator error both end in onBindComplete. Each discovery step marks the found-device image as
 * finished. Activation success stops the activator, updates the UI and schedules WifiDismissTask
 * three seconds later.
 */
package app.home.sdk;

import android.app.Activity;
import android.os.Handler;

import com.drasalin.elock.activity.main.next.device.add.WifiBindCallback;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import app.device.ui.add.WifiDismissTask;

public final class WifiTokenCallback implements ITuyaActivatorGetToken {
	
	public final ActivatorHost host;
	public final String ssid;
	public final String password;
	
	public WifiTokenCallback(String ssid, String password, ActivatorHost host) {
		this.ssid = ssid;
		this.password = password;
		this.host = host;
	}
	
	/**
	 * A failed token request is reported the same way as a pairing error.
	 */
	@Override
	public void onFailure(String errorCode, String errorMsg) {
		 ((WifiBindCallback) host).onBindComplete(errorCode, errorMsg);
	}
	
	@Override
	public void onSuccess(String token) {
		// The application context is used rather than the activity, and the timeout of 100 goes to
		// the builder unchanged.
		ITuyaActivator activator = TuyaHomeSdk.getActivatorInstance().newMultiActivator(new ActivatorBuilder()
				.setContext(MyBaseApplication.instance2)
				.setSsid(ssid).setPassword(password).setActivatorModel(ActivatorModelEnum.TY_EZ)
				.setTimeOut(100).setToken(token)
				.setListener(new ITuyaSmartActivatorListener() {
					@Override
					public void onError(String errorCode, String errorMsg) {
						((WifiBindCallback) host).onBindComplete(errorCode, errorMsg);
					}
					
					// On success the activator is stopped, and the dialog, images, flags and
					// progress are put into their finished state before the delayed dismiss.
					@Override
					public void onActiveSuccess(DeviceBean devResp) {
						((WifiBindCallback) host).activity.setResult(Activity.RESULT_OK);
						((WifiBindCallback) host).activity.activator.stop();
						
						// The cancel dialog may not exist yet, hence the null check before
						// dismissing it.
						if (((WifiBindCallback) host).activity.cancelDialog != null) {
							((WifiBindCallback) host).activity.cancelDialog.dismiss();
						}
						
						((WifiBindCallback) host).activity.initDeviceImage.clearAnimation();
						((WifiBindCallback) host).activity.initDeviceImage.setImageResource(R.drawable.jiazwancheng);
						((WifiBindCallback) host).activity.isBusy = true;
						((WifiBindCallback) host).activity.isBinding = false;
						
						devResp.getDevId();
						((WifiBindCallback) host).activity.resetProgress();
						// Handler() binds to the current thread's looper, so WifiDismissTask runs
						// there 3000 ms later with the host.
						new Handler().postDelayed(new WifiDismissTask(((WifiBindCallback) host)), 3000);
					}
					
					// Every reported step swaps the found-device image from its animation to the
					// finished picture.
					@Override
					public void onStep(String step, Object data) {
						data.toString();
						((WifiBindCallback) host).activity.foundDeviceImage.clearAnimation();
						((WifiBindCallback) host).activity.foundDeviceImage.setImageResource(R.drawable.jiazwancheng);
					}
				}));
		((WifiBindCallback) host).activity.pageHelper.dismiss();
		// The loading page is dismissed either way, but the activator is stored, progress reset to
		// 0 and pairing started only while the activity is not finishing.
		if (!((WifiBindCallback) host).activity.isFinishing()) {
			((WifiBindCallback) host).activity.activator = activator;
			((WifiBindCallback) host).activity.progressValue = 0;
			((WifiBindCallback) host).activity.progressView.setValue(0, 0);
			((WifiBindCallback) host).activity.progressHandler.sendEmptyMessage(0);
			((WifiBindCallback) host).activity.activator.start();
		}
	}
	
}
