package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import app.net.api.UserSession;

import com.google.firebase.iid.FirebaseInstanceId;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaSimulator;
import com.umeng.message.PushAgent;

import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Set;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    LockCloudServer server = new LockCloudServer();

    @Before
    public void start() throws IOException {
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aChinaAccountIsBoundToUmengUntilASignedOutStartTurnsPushOff() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        PushAgent agent = PushHolder.instance.pushAgent;
        assertEquals(Set.of("10001"), agent.aliases.get("TUYA_SMART"));
        assertEquals("10001", TuyaSimulator.pushToken("umeng"));
        home.findViewById(R.id.btnMenu).performClick();
        home.findViewById(R.id.menu2).performClick();
        AppRunner.follow(home).findViewById(R.id.btnLogOut).performClick();
        AppRunner.await(1000);
        AppRunner.restart();
        AppRunner.await(200);
        assertFalse(agent.enabled);
        assertEquals(Set.of(), agent.aliases.get("TUYA_SMART"));
        assertEquals(Set.of(), RuntimeEnvironment.getApplication().getSharedPreferences("GKLOCK_USER_DATA", 0).getStringSet("Alias", null));
        assertNull(FirebaseInstanceId.getInstance().token);
    }

    @Test
    public void theStartRegistersTheCurrentFcmTokenOfAnAccountOutsideChina() {
        Activity email = AppRunner.launch();
        email.findViewById(R.id.btnLoginByEmail).performClick();
        email = AppRunner.follow(email);
        ((EditText) email.findViewById(R.id.editUsername)).setText("alice@example.com");
        ((EditText) email.findViewById(R.id.editPassword)).setText("mail1234");
        email.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(2000);
        AppRunner.follow(email);
        String token = FirebaseInstanceId.getInstance().token;
        assertEquals(token, TuyaSimulator.pushToken("fcm"));
        // the token changes while the app is not running
        FirebaseInstanceId.getInstance().deleteInstanceId();
        AppRunner.restart();
        assertNotEquals(token, FirebaseInstanceId.getInstance().token);
        assertEquals(FirebaseInstanceId.getInstance().token, TuyaSimulator.pushToken("fcm"));
    }
}
