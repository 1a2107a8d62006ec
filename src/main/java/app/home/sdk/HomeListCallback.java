/*
 * Adapts the SDK's home-list callback to a single onResult hook, and stores a successful list in
 * SessionManager before reporting.
 */
package app.home.sdk;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;

import java.util.List;

import app.account.SessionManager;

public abstract class HomeListCallback implements ITuyaGetHomeListCallback {
	
	
	public abstract void onResult(boolean success, String code, String error);
	
	@Override
	public void onSuccess(List<HomeBean> list) {
		// Homes are stored before onResult runs, so the handler can already read them from
		// SessionManager.
		SessionManager.updateHomes(list);
		onResult(true, null, null);
	}
	
	@Override
	public void onError(String code, String error) {
		onResult(false, code, error);
	}
}
