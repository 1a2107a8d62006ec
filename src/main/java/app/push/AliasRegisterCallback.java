/*
 * Runs after the push agent is enabled. It sets the user's alias under the TUYA_SMART type. When
 * that succeeds, it adds the alias to the app's stored alias set and registers it with the home
 * SDK's push service on the umeng channel.
 */
package app.push;

import android.content.SharedPreferences;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.umeng.message.IUmengCallback;
import com.umeng.message.UTrack;

import java.util.HashSet;
import java.util.Set;

public class AliasRegisterCallback implements IUmengCallback {
	
	
	public final PushHolder holder;
	public final String     alias;
	
	public AliasRegisterCallback(PushHolder holder, String alias) {
		this.holder = holder;
		this.alias = alias;
	}
	
	@Override
	public void onSuccess() {
		holder.pushAgent.setAlias(alias, "TUYA_SMART", new UTrack.ICallBack() {
			
			@Override
			public void onMessage(boolean isSuccess, String message) {
				if (isSuccess) {
                    // The local copy is read from the outer field, so it is the alias given to the
                    // constructor.
                    String alias = AliasRegisterCallback.this.alias;
                    SharedPreferences preferences = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_USER_DATA", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The set returned by getStringSet must not be modified in place
                    Set<String> aliases = new HashSet<>(preferences.getStringSet("Alias", new HashSet<>()));
                    aliases.add(alias);
                    editor.putStringSet("Alias", aliases);
                    // commit writes synchronously, so the alias is saved before device
                    // registration begins.
                    editor.commit();
					PushManager manager = PushManager.instance;
					// The null check means no umeng registration happens without an alias, though
					// the set has already been updated.
					if (alias != null) {
						TuyaHomeSdk.getPushInstance().registerDevice(alias, "umeng", new DeviceRegisterCallback(manager, "umeng", alias));
					}
				}
			}
		});
	}
	
	/**
	 * Enable failures are dropped, so neither the alias nor the device registration is attempted.
	 */
	@Override
	public void onFailure(String errorCode, String errorMsg) {
	}
}
