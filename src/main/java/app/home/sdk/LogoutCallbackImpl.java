/*
 * Logout listener with empty handlers; the initializer passed in is not kept.
 */
package app.home.sdk;

import com.tuya.smart.android.user.api.ILogoutCallback;

public class LogoutCallbackImpl implements ILogoutCallback {
	public LogoutCallbackImpl(TuyaSdkInitializer initializer) {
	}
	
	@Override
	public void onSuccess() {
	}
	
	@Override
	public void onError(String code, String error) {
	}
}
