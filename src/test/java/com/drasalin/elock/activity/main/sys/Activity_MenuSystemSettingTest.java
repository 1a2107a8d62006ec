package com.drasalin.elock.activity.main.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import app.account.SessionManager;
import app.net.api.UserSession;

import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity_MenuSystemSettingTest {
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

    /** Home's side menu, then "System settings". */
    static Activity_MenuSystemSetting open(Activity home) {
        home.findViewById(R.id.btnMenu).performClick();
        home.findViewById(R.id.menu1).performClick();
        return (Activity_MenuSystemSetting) AppRunner.follow(home);
    }

    @Test
    public void theSwitchesAreKeptAndReadBackOnTheNextStart() {
        Activity_MenuSystemSetting page = open(AppRunner.signInByPhone("13800000001", "test1234"));
        for (int id : new int[]{R.id.checkboxAutoUnlock, R.id.checkboxShake, R.id.checkboxSound, R.id.checkboxAutoLogin})
            page.findViewById(id).performClick();
        // without auto-login the next start asks to sign in again
        assertEquals(Activity_LoginPhone.class, AppRunner.restart().getClass());
        page = open(AppRunner.signInByPhone("13800000001", "test1234"));
        assertEquals(List.of(true, false, false, false), List.of(page.autoUnlockCheck.isChecked(),
                page.shakeCheck.isChecked(), page.soundCheck.isChecked(), page.autoLoginCheck.isChecked()));
    }

    @Test
    public void securityVerifyAsksTheAccountPasswordThenTurnsOffOrOpensTheGestureLock() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        // as the gesture screen leaves it once a gesture is set
        SessionManager.getCurrentUser().securityVerify = true;
        SessionManager.saveUserSettings();
        Activity_MenuSystemSetting page = open(home);
        CheckBox box = page.securityVerifyCheck;
        box.performClick();
        assertTrue(page.passwordDialog.isShowing());
        confirm(page, "wrong");
        assertTrue(box.isChecked());
        box.performClick();
        confirm(page, "test1234");
        assertFalse(box.isChecked());
        // once verified, checking it opens the gesture lock to set one; the box waits for it
        box.performClick();
        Intent gesture = shadowOf(page).getNextStartedActivity();
        assertEquals(Activity_HandPassword.class.getName(), gesture.getComponent().getClassName());
        assertFalse(gesture.getBooleanExtra("param", true));
        assertFalse(box.isChecked());
        // kept off: the next start goes home, where the session the re-login checked is still valid
        assertEquals(BT_Activity_Home.class, AppRunner.restart().getClass());
        AppRunner.await(1000);
        assertTrue(SessionManager.isLoggedIn());
    }

    static void confirm(Activity_MenuSystemSetting page, String password) {
        page.passwordDialog.inputView.setText(password);
        page.passwordDialog.confirmButton.performClick();
        AppRunner.await(1000);
    }
}
