package com.drasalin.elock.activity.main.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StandInCloud.restart;
import static start.StandInCloud.tap;
import static start.AppRunner.toast;

import android.app.Activity;
import android.os.Vibrator;
import android.widget.CheckBox;

import app.account.DeviceUtils;
import app.account.SessionManager;

import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_MenuSystemSettingTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /**
     * Signs in by phone and taps the first menu, which opens the settings.
     */
    static Activity_MenuSystemSetting signInAndOpen() {
        return (Activity_MenuSystemSetting) tap(AppRunner.signInByPhone("13800000001", "test1234"), R.id.menu1);
    }

    @Test
    public void theSwitchesAreKeptAndReadBackOnTheNextStart() {
        Activity_MenuSystemSetting page = signInAndOpen();
        // One click each flips auto-unlock, shake, sound and auto-login; the readback true, false,
        // false, false below means auto-unlock started off and the other three started on.
        for (int id : new int[]{R.id.checkboxAutoUnlock, R.id.checkboxShake, R.id.checkboxSound, R.id.checkboxAutoLogin})
            page.findViewById(id).performClick();
        // without auto-login the next start asks to sign in again
        assertEquals(Activity_LoginPhone.class, restart().getClass());
        // Signing in again is needed because auto-login was kept off; the readback then shows the
        // other three switches were kept as well.
        page = signInAndOpen();
        assertEquals(List.of(true, false, false, false), List.of(page.autoUnlockCheck.isChecked(),
                page.shakeCheck.isChecked(), page.soundCheck.isChecked(), page.autoLoginCheck.isChecked()));
    }

    @Test
    public void withSoundAndShakeOffALockOpensSilentlyAndStill() {
        LockSimulator lock = AppRunner.placeLock(new LockSimulator("BTL-A00001", "5A3C9E01", "C0:FF:EE:00:00:01", "Asia/Shanghai"));
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity page = tap(home, R.id.menu1);
        page.findViewById(R.id.checkboxShake).performClick();
        page.findViewById(R.id.checkboxSound).performClick();
        page.findViewById(R.id.btnBack).performClick();
        // alertPlayer is cleared before the open, so a non-null value afterwards would mean a
        // sound was started.
        DeviceUtils.alertPlayer = null;
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnOpenDoor).performClick();
        // After three seconds the simulated lock's mode must be 1, the value this test takes as
        // the door having opened.
        AppRunner.await(3000);
        assertEquals(1, lock.mode);
        assertNull(DeviceUtils.alertPlayer);
        // The vibrator's shadow must not be vibrating, because shake was turned off.
        assertFalse(shadowOf(home.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void turningSecurityVerifyOffAsksTheAccountPasswordAndLeavesTheSessionValid() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        // as the gesture screen leaves it once a gesture is set
        SessionManager.getCurrentUser().securityVerify = true;
        SessionManager.saveUserSettings();
        Activity_MenuSystemSetting page = (Activity_MenuSystemSetting) tap(home, R.id.menu1);
        CheckBox box = page.securityVerifyCheck;
        box.performClick();
        assertTrue(page.passwordDialog.isShowing());
        // A wrong password shows the error toast and leaves the box checked, so a second click is
        // needed to open the dialog again.
        confirm(page, "wrong1");
        assertEquals(page.getString(R.string.passwordError), toast());
        assertTrue(box.isChecked());
        box.performClick();
        confirm(page, "test1234");
        // Only the right password turns the box off.
        assertFalse(box.isChecked());
        // kept off: the next start goes home, where the session the re-login checked is still valid
        assertEquals(BT_Activity_Home.class, restart().getClass());
        // The session is checked after a second, once work started by the new launch has had time
        // to run.
        AppRunner.await(1000);
        assertTrue(SessionManager.isLoggedIn());
    }

    /**
     * Types the password, confirms, and waits a second so the caller's assertions see the check's
     * outcome.
     */
    static void confirm(Activity_MenuSystemSetting page, String password) {
        page.passwordDialog.inputView.setText(password);
        page.passwordDialog.confirmButton.performClick();
        AppRunner.await(1000);
    }
}
