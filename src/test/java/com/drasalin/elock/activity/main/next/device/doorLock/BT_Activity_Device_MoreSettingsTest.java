/*
 * Runs the lock settings page for two accounts against the cloud rule and simulated locks. A key
 * holder renames, shares and deletes a key. An admin sets the lock password, resets the
 * dynamic-password seeds and sets the opening direction. A gun safe's switches, sensitivity and
 * reset are checked on the lock. settings opens the page from a home row and is also used by the
 * OTA test. tap waits a fixed 1500 ms after each click, and most dialogs are answered with the
 * card test's confirm.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.dialog.TextPickerDialog;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_MoreSettingsTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    static Activity settings(Activity home, String lock) {
        AppRunner.homeRow(home, lock).findViewById(R.id.btnMoreSetting).performClick();
        return AppRunner.follow(home);
    }

    private static void tap(Activity page, int id) {
        page.findViewById(id).performClick();
        AppRunner.await(1500);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void aHeldKeyShowsItsWindowIsRenamedSharedOnwardAndDeleted() {
        Activity settings = settings(AppRunner.signInByPhone("13800000002", "test5678"), "Front door");
        String shown = AppRunner.describe(settings);
        // The message argument is the whole page description, shown if either text is missing.
        assertTrue(shown, shown.contains("Time-limited") && shown.contains("Asia/Shanghai"));
        tap(settings, R.id.btnRename);
        BT_Activity_Device_CardTest.confirm("Front (Bob)");
        assertEquals("Front (Bob)", text(settings, R.id.textActionbarTitle));
        // The rename is checked both in the title bar and in the nickname field of the cloud's key
        // record for this lock and account.
        assertEquals("Front (Bob)", cloud.server.key("BTL-A00001", "86-13800000002").getString("nickname"));

        tap(settings, R.id.btnShare);
        BT_Activity_Device_CardTest.confirm("alice@example.com");
        assertNotNull(cloud.server.key("BTL-A00001", "alice@example.com"));
        tap(settings, R.id.btnDelete);
        // Deleting the key removes it from the cloud and closes the page.
        BT_Activity_Device_CardTest.confirm(null);
        assertNull(cloud.server.key("BTL-A00001", "86-13800000002"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anAdminSetsTheLockPasswordTheDynamicPasswordSeedsAndTheDirection() {
        LockSimulator front = AppRunner.placeLock(new LockSimulator("BTL-A00001", "5A3C9E01", "C0:FF:EE:00:00:01", "Asia/Shanghai"));
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity settings = settings(home, "Front door");
        settings.findViewById(R.id.changePassword).performClick();
        BT_Activity_Device_CardTest.confirm("12345");
        // A five-digit password is refused with a toast. The second confirm then answers the
        // latest dialog with six digits, which the lock stores as its admin password.
        assertEquals("Enter the 6-digit password", AppRunner.toast());
        BT_Activity_Device_CardTest.confirm("135790");
        assertEquals("135790", front.passwords.get("admin"));

        tap(settings, R.id.resetDynPassword);
        BT_Activity_Device_CardTest.confirm(null);
        AppRunner.await(1500);
        assertEquals("Done", AppRunner.toast());
        // The reset writes seeds 80 characters long to the lock.
        assertEquals(80, front.passwords.get("seeds").length());

        settings.findViewById(R.id.btnBack).performClick();
        settings = settings(home, "Office");
        tap(settings, R.id.btnLockDirection);
        BT_Activity_Device_CardTest.confirm(null);
        // Settings slot 21 on the simulated lock holds the direction value.
        assertEquals("1", office.settings.get(21));
        assertEquals("Opening direction set to left", AppRunner.toast());
    }

    @Test
    public void theGunBoxSettingsReachTheLockAndAResetLockLeavesTheAccount() {
        LockSimulator safe = AppRunner.placeLock(new LockSimulator("BTL-M00005", "5A3C9E05", "C0:FF:EE:00:00:05", "Asia/Shanghai"));
        safe.cards.put("0A0B0C0D", "30010108");
        Activity settings = settings(AppRunner.signInByPhone("13800000002", "test5678"), "Gun safe");
        // Each switch is tapped once, and the check below expects both to be unchecked afterwards.
        tap(settings, R.id.sbGbWarning);
        tap(settings, R.id.sbGbPush);
        tap(settings, R.id.btnGbSensetive);
        ((TextPickerDialog) ShadowDialog.getLatestDialog()).numberPicker.setValue(2);
        BT_Activity_Device_CardTest.confirm(null);
        AppRunner.await(1500);
        // Reads the lock's settings slots 32, 34 and 33, in that order, joined by spaces.
        assertEquals("00 00 0320", safe.settings.get(32) + " " + safe.settings.get(34) + " " + safe.settings.get(33));
        assertFalse(((SwitchButton) settings.findViewById(R.id.sbGbWarning)).isChecked() || ((SwitchButton) settings.findViewById(R.id.sbGbPush)).isChecked());
        assertEquals("High", text(settings, R.id.textGbSensetive));

        tap(settings, R.id.btnResetDevice);
        // Resetting the lock clears its cards, removes the lock from the cloud and closes the
        // page.
        BT_Activity_Device_CardTest.confirm(null);
        AppRunner.await(1500);
        assertTrue(safe.cards.isEmpty());
        assertNull(cloud.server.lock("BTL-M00005"));
        assertTrue(settings.isFinishing());
    }
}
