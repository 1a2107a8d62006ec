/*
 * Callback for push-device registration that keeps its channel and token, ignores the manager, and
 * does nothing on either outcome.
 */
package app.push;

import com.tuya.smart.sdk.api.IResultCallback;

public class DeviceRegisterCallback implements IResultCallback {
	
	
	public final String channel;
	public final String token;
	
	public DeviceRegisterCallback(PushManager manager, String channel, String token) {
		this.channel = channel;
		this.token = token;
	}
	
	@Override
	public void onError(String code, String error) {
	}
	
	@Override
	public void onSuccess() {
	}
}
