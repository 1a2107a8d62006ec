/*
 * Runs after the push agent is disabled. It asks the push service to delete each alias remembered
 * in the stored alias set, and drops each alias from the set when its delete callback returns.
 */
package app.push;

import android.content.SharedPreferences;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.umeng.message.IUmengCallback;
import com.umeng.message.UTrack;

import java.util.HashSet;
import java.util.Set;

public class AliasRemoveCallback implements IUmengCallback {
	
	public final PushHolder holder;
	
	public AliasRemoveCallback(PushHolder holder) {
		this.holder = holder;
	}
	
	@Override
	public void onSuccess() {
        for (final String alias : MyBaseApplication.instance2.getSharedPreferences("GKLOCK_USER_DATA", 0)
                .getStringSet("Alias", new HashSet<>())) {
			// Each callback reloads the set and removes only its own alias, so callbacks returning
			// in any order leave the others in place.
			holder.pushAgent.deleteAlias(alias, "TUYA_SMART", new UTrack.ICallBack() {
				@Override
				public void onMessage(boolean isSuccess, String message) {
					// The alias is removed from the stored set whether or not the delete reported
					// success.
					SharedPreferences preferences = MyBaseApplication.instance2.getSharedPreferences("GKLOCK_USER_DATA", 0);
					SharedPreferences.Editor editor = preferences.edit();
					// The set returned by getStringSet must not be modified in place
					Set<String> aliases = new HashSet<>(preferences.getStringSet("Alias", new HashSet<>()));
					aliases.remove(alias);
					editor.putStringSet("Alias", aliases);
					editor.commit();
				}
			});
		}
	}
	
	/**
	 * Disable failures are dropped, so the stored aliases stay as they are.
	 */
	@Override
	public void onFailure(String errorCode, String errorMsg) {
	}
}
