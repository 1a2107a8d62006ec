package com.drasalin.elock.activity.main.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.StandInCloud.restart;
import static start.StandInCloud.tap;
import static start.AppRunner.toast;
import static start.StandInCloud.type;

import android.app.Activity;

import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void changeThePasswordLogOutAndSignInWithTheNewOne() {
        Activity account = tap(AppRunner.signInByPhone("13800000001", "test1234"), R.id.menu2);
        Activity screen = tap(account, R.id.btnResetPassword);
        // A wrong old password must be refused with its own toast and the screen left open; the
        // retry below retypes only the old field, so the new password typed here is kept.
        type(screen, R.id.editOldPassword, "test9999", R.id.editPassword, "changed1");
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.oldPasswordError), toast());
        type(screen, R.id.editOldPassword, "test1234");
        tap(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.passwordChanged), toast());
        // Success both toasts and finishes the password screen.
        assertTrue(screen.isFinishing());
        // Logging out must land on the phone login screen, and the restart after it checks that
        // the logout was kept.
        assertEquals(Activity_LoginPhone.class, tap(account, R.id.btnLogOut).getClass());
        Activity login = restart();
        assertEquals(Activity_LoginPhone.class, login.getClass());
        // The old password is not tried again; signing in with the new one must reach home.
        type(login, R.id.editUsername, "13800000001", R.id.editPassword, "changed1");
        assertEquals(BT_Activity_Home.class, tap(login, R.id.btnSubmit).getClass());
    }

    @Test
    public void theNextStartSignsInByItselfUnlessAutoLoginIsOff() {
        AppRunner.signInByPhone("13800000001", "test1234");
        Activity account = tap(restart(), R.id.menu2);
        // Auto-login is on after sign-in, as the restart before reaching home shows; one click
        // turns it off, and the next start must then stop at the login screen.
        tap(account, R.id.checkboxAutoLogin);
        assertEquals(Activity_LoginPhone.class, restart().getClass());
    }
}
