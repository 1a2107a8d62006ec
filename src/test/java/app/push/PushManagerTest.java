package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static start.StandInCloud.tap;
import static start.StandInCloud.type;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaSimulator;
import com.umeng.message.PushAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aChinaAccountIsBoundToUmengUntilASignedOutStartTurnsPushOff() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        PushAgent agent = PushHolder.instance.pushAgent;
        assertEquals(Set.of("10001"), agent.aliases.get("TUYA_SMART"));
        assertEquals("10001", TuyaSimulator.pushToken("umeng"));
        tap(tap(home, R.id.menu2), R.id.btnLogOut);
        StandInCloud.restart();
        AppRunner.await(200);
        assertFalse(agent.enabled);
        assertEquals(Set.of(), agent.aliases.get("TUYA_SMART"));
        assertEquals(Set.of(), RuntimeEnvironment.getApplication().getSharedPreferences("GKLOCK_USER_DATA", 0).getStringSet("Alias", null));
        assertNull(FirebaseInstanceId.getInstance().token);
    }

    @Test
    public void theStartRegistersTheCurrentFcmTokenOfAnAccountOutsideChina() {
        Activity email = tap(AppRunner.launch(), R.id.btnLoginByEmail);
        type(email, R.id.editUsername, "alice@example.com", R.id.editPassword, "mail1234");
        tap(email, R.id.btnSubmit);
        String token = FirebaseInstanceId.getInstance().token;
        assertEquals(token, TuyaSimulator.pushToken("fcm"));
        // the token changes while the app is not running
        FirebaseInstanceId.getInstance().deleteInstanceId();
        StandInCloud.restart();
        assertNotEquals(token, FirebaseInstanceId.getInstance().token);
        assertEquals(FirebaseInstanceId.getInstance().token, TuyaSimulator.pushToken("fcm"));
    }
}
