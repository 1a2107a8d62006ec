package com.drasalin.elock.activity.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StandInCloud.tap;
import static start.AppRunner.toast;
import static start.StandInCloud.type;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.account.SessionManager;
import app.net.api.UserSession;

import com.base.widgets.password.LocusPassWordView;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;
import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void phoneSignInRefusesAnEmptyFieldAndAWrongPasswordThenGoesHome() {
        Activity screen = AppRunner.launch();
        type(screen, R.id.editUsername, "13800000001");
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.passwordFormatError), toast());
        type(screen, R.id.editPassword, "wrong999");
        assertEquals(screen, tap(screen, R.id.btnSubmit));
        assertEquals(screen.getString(R.string.usernameOrPasswordError), toast());
        type(screen, R.id.editPassword, "test1234");
        assertEquals(BT_Activity_Home.class, tap(screen, R.id.btnSubmit).getClass());
        // the Tuya sign-in with the account's Tuya fields made the account's home there
        assertNotNull(SessionManager.getCurrentHome());
    }

    @Test
    public void emailSignInGoesHome() {
        Activity screen = tap(AppRunner.launch(), R.id.btnLoginByEmail);
        type(screen, R.id.editUsername, "alice@example.com", R.id.editPassword, "mail1234");
        Activity home = tap(screen, R.id.btnSubmit);
        assertEquals(BT_Activity_Home.class, home.getClass());
        AppRunner.await(1000);
        // the account shown is the e-mail, and its lock is listed
        assertTrue(AppRunner.describe(home).matches("(?s).*alice@example.com.*Parking.*"));
    }

    // picks the country in the country list, as a user searches and taps it
    static void pickCountry(Activity screen, String name) {
        Activity countries = tap(screen, R.id.textAreaName);
        type(countries, R.id.country_et_search, name);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = countries.findViewById(R.id.rv);
        list.getChildAt(0).findViewById(R.id.item).performClick();
        ShadowActivity caller = shadowOf(screen);
        caller.receiveResult(caller.getNextStartedActivityForResult().intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
    }

    @Test
    public void registerByPhoneWithTheSmsCodeThenSignIn() {
        Activity login = AppRunner.launch();
        Activity screen = tap(login, R.id.btnRegByPhone);
        pickCountry(screen, "Japan");
        type(screen, R.id.editUsername, "9012345678", R.id.editPassword, "newpass1");
        tap(screen, R.id.btnSendCode);
        type(screen, R.id.editCode, cloud.server.lastSmsCode("81-9012345678"));
        tap(screen, R.id.btnSubmit);
        assertTrue(screen.isFinishing());
        pickCountry(login, "Japan");
        type(login, R.id.editUsername, "9012345678", R.id.editPassword, "newpass1");
        assertEquals(BT_Activity_Home.class, tap(login, R.id.btnSubmit).getClass());
    }

    @Test
    public void registerByEmailThenSignIn() {
        Activity login = tap(AppRunner.launch(), R.id.btnLoginByEmail);
        Activity screen = tap(login, R.id.btnRegByEmail);
        type(screen, R.id.editUsername, "bob@example.com", R.id.editPassword, "bobpass1");
        tap(screen, R.id.btnSendCode);
        type(screen, R.id.editCode, cloud.server.lastSmsCode("bob@example.com"));
        tap(screen, R.id.btnSubmit);
        assertTrue(screen.isFinishing());
        type(login, R.id.editUsername, "bob@example.com", R.id.editPassword, "bobpass1");
        assertEquals(BT_Activity_Home.class, tap(login, R.id.btnSubmit).getClass());
    }

    @Test
    public void forgotPasswordByPhoneSetsANewOne() {
        Activity login = AppRunner.launch();
        Activity screen = tap(login, R.id.btnForgetByPhone);
        type(screen, R.id.editUsername, "13800000002", R.id.editPassword, "renewed1");
        tap(screen, R.id.btnSendCode);
        type(screen, R.id.editCode, cloud.server.lastSmsCode("86-13800000002"));
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.passwordChanged), toast());
        type(login, R.id.editUsername, "13800000002", R.id.editPassword, "renewed1");
        assertEquals(BT_Activity_Home.class, tap(login, R.id.btnSubmit).getClass());
    }

    @Test
    public void forgotPasswordByEmailSendsTheMailToAKnownAccountOnly() {
        Activity screen = tap(tap(AppRunner.launch(), R.id.btnLoginByEmail), R.id.btnForgetByEmail);
        type(screen, R.id.editUsername, "nobody@example.com");
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.usernameNotExist), toast());
        type(screen, R.id.editUsername, "alice@example.com");
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.emailSend), toast());
        assertTrue(screen.isFinishing());
        assertNotNull(cloud.server.lastSmsCode("alice@example.com"));
    }

    @Test
    public void theRegisterScreenShowsTheServersTerms() throws Exception {
        Activity page = tap(tap(AppRunner.launch(), R.id.btnRegByPhone), R.id.btnProtocol);
        String url = shadowOf((WebView) page.findViewById(R.id.baseweb_webview)).getLastLoadedUrl();
        assertEquals(UserSession.instance.baseUrl + "btl-1.0v/terms.html", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("Terms of use"));
        }
        // with no server set, as on a phone, the terms come from the code's own host
        UserSession.instance.baseUrl = null;
        page = tap(tap(tap(AppRunner.launch(), R.id.btnLoginByEmail), R.id.btnRegByEmail), R.id.btnProtocol);
        url = shadowOf((WebView) page.findViewById(R.id.baseweb_webview)).getLastLoadedUrl();
        assertEquals("http://www.lockserver.example:8080/btl-1.0v/terms.html", url);
    }

    static void draw(Activity screen, String pattern) {
        LocusPassWordView view = screen.findViewById(R.id.handPassword);
        for (int k = 0; k < pattern.length(); k++) {
            int i = pattern.charAt(k) - '0';
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, view.pointX(i), view.pointY(i), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGesturePasswordSetInTheSettingsIsAskedAtTheNextStart() {
        Activity_MenuSystemSetting settings = (Activity_MenuSystemSetting) tap(AppRunner.signInByPhone("13800000001", "test1234"), R.id.menu1);
        settings.findViewById(R.id.checkboxSecurityVerify).performClick();
        settings.passwordDialog.inputView.setText("test1234");
        settings.passwordDialog.confirmButton.performClick();
        AppRunner.await(1000);
        Activity screen = AppRunner.follow(settings);
        draw(screen, "03678");
        draw(screen, "03678");
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        assertTrue(((CheckBox) settings.findViewById(R.id.checkboxSecurityVerify)).isChecked());
        screen = StandInCloud.restart();
        assertEquals(Activity_HandPassword.class, screen.getClass());
        draw(screen, "0367");
        assertEquals(screen.getString(R.string.passwordError), toast());
        draw(screen, "03678");
        assertEquals(BT_Activity_Home.class, AppRunner.follow(screen).getClass());
    }
}
