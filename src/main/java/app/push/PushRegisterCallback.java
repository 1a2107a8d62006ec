/*
 * Stores the token from a successful push-agent registration in the holder, then refreshes
 * registration so the Umeng path can run; failures are ignored.
 */
package app.push;

import com.umeng.message.IUmengRegisterCallback;

public class PushRegisterCallback implements IUmengRegisterCallback {
	
	
	public final PushHolder manager;
	
	public PushRegisterCallback(PushHolder manager) {
		this.manager = manager;
	}
	
	@Override
	public void onSuccess(String token) {
		manager.deviceToken = token;
		PushManager.instance.refreshPushRegistration(null);
	}
	
	@Override
	public void onFailure(String errorCode, String errorMsg) {
	}
}
