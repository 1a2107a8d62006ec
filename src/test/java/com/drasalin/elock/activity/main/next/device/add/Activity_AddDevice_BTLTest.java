/*
 * Covers adding a Bluetooth lock from home's side menu: scan, tap the lock, bind it on the cloud,
 * name it and see it on home. The helpers are shared with the Wi-Fi lock test, which takes the
 * same first steps. The first test shows that a lock not in setting mode is refused until setting
 * mode is on, and is then bound as admin with the cloud's id written to the lock. The second shows
 * that a lock bound to another account is refused and left untouched. placeLock puts the simulated
 * lock in range of the scan.
 */
package com.drasalin.elock.activity.main.next.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.account.SessionManager;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_AddDevice_BTLTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /** Opens "Add device" from home's side menu. */
    static Activity picker(Activity home) {
        home.findViewById(R.id.btnMenu).performClick();
        home.findViewById(R.id.menu3).performClick();
        return AppRunner.follow(home);
    }

    /** Taps the lock the scan found. */
    static void choose(Activity add, String lock) {
        ListView found = add.findViewById(R.id.listDevice);
        // The scan must list this lock first; position 0 is then tapped.
        assertEquals(lock, found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);
        // Covers the Bluetooth exchange and the cloud calls that the tap starts.
        AppRunner.await(3000);
    }

    /** Names the added lock on the screen that follows; back on home, which reads its list again. */
    static Map<String, Object> name(Activity added, Activity home, String eqId, String name) {
        // The naming screen is the activity that the add screen started.
        Activity finish = AppRunner.follow(added);
        ((EditText) finish.findViewById(R.id.editName)).setText(name);
        finish.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(1500);
        assertTrue(finish.isFinishing());
        // Resuming home by hand makes it reload its device list, as returning to it would.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppRunner.await(1500);
        AppRunner.homeRow(home, name);
        // Returns the cloud fields the app stored for this lock id, which the tests assert on.
        return SessionManager.deviceInfoMap.get(eqId);
    }

    @Test
    public void aLockInSettingModeIsFoundBoundAsAdminNamedAndShownOnHome() {
        LockSimulator lock = AppRunner.placeLock(new LockSimulator("BTL-A00042", "00000000", "C0:FF:EE:00:00:42", "Asia/Shanghai"));
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity picker = picker(home);
        picker.findViewById(R.id.btnBtlScan).performClick();
        Activity add = AppRunner.follow(picker);
        AppRunner.await(1000);
        choose(add, "BTL-A00042");
        // With setting mode off, the tap only shows this toast.
        assertEquals("The lock is not in setting mode", AppRunner.toast());

        // the user puts the lock in setting mode and scans again
        lock.setting = true;
        // A new scan is needed after the lock changes mode.
        add.findViewById(R.id.btnScan).performClick();
        AppRunner.await(1000);
        choose(add, "BTL-A00042");
        assertTrue(add.isFinishing());
        // Robolectric does not deliver activity results on its own, so they are passed back by
        // hand: from add to picker, then from picker to home.
        shadowOf(picker).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Device added", AppRunner.toast());

        Map<String, Object> added = name(add, home, "BTL-A00042", "Back door");
        // The binding account becomes the lock's admin.
        assertEquals("admin", added.get("eq_type"));
        // The id the cloud assigned is the one the lock now holds.
        assertEquals("the lock took the id the cloud gave", lock.cId, added.get("eq_c_id"));
    }

    @Test
    public void aLockAnotherAccountHasBoundIsRefusedByTheCloud() {
        LockSimulator lock = AppRunner.placeLock(new LockSimulator("BTL-A00001", "00000000", "C0:FF:EE:00:00:01", "Asia/Shanghai"));
        lock.setting = true;
        // Signed in as the second account while the lock is bound to another.
        Activity picker = picker(AppRunner.signInByPhone("13800000002", "test5678"));
        picker.findViewById(R.id.btnBtlScan).performClick();
        Activity add = AppRunner.follow(picker);
        AppRunner.await(1000);
        choose(add, "BTL-A00001");
        assertEquals("This device is already bound", AppRunner.toast());
        // setting is still true, so the app wrote nothing to the lock after the cloud refused.
        assertTrue("nothing was set on the lock", lock.setting);
        // The add screen stays open for another try.
        assertFalse(add.isFinishing());
    }
}
