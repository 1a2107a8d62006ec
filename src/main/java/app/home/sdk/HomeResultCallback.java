/*
 * On a fetched home, caches it in SessionManager under its id and has the owning presenter's view
 * show the current home; errors are dropped.
 */
package app.home.sdk;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

import app.account.SessionManager;
import app.device.HomePresenter;

// Only HomePresenter.HomeCallback extends this class.
public abstract class HomeResultCallback implements ITuyaHomeResultCallback {
	@Override
	public void onSuccess(HomeBean bean) {
		// The cast on the next line throws ClassCastException for any subclass other than
		// HomePresenter.HomeCallback.
		SessionManager.homeBeans.put(bean.getHomeId(), bean);
		((HomePresenter.HomeCallback) this).outer.view.showHome(SessionManager.getCurrentHome());
	}
	
	@Override
	public void onError(String s, String s1) {
		HomeResultCallback callback = (HomePresenter.HomeCallback) this;
	}
}
