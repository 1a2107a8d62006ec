/*
 * Signs in by email and opens the parking lock's page. It then connects, lowers and raises the
 * lock, and counts the two App entries on its log screen.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_ParkTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void theParkingLockGoesDownAndUpAndBothReachTheLog() {
        LockSimulator parking = AppRunner.placeLock(new LockSimulator("BTL-R00003", "5A3C9E03", "C0:FF:EE:00:00:03", "Europe/Berlin"));
        Activity login = StandInCloud.tap(AppRunner.launch(), R.id.btnLoginByEmail);
        StandInCloud.type(login, R.id.editUsername, "alice@example.com", R.id.editPassword, "mail1234");
        Activity page = BT_Activity_Device_CommonTest.lockPage(StandInCloud.tap(login, R.id.btnSubmit), "Parking");
        // the page connects 50 ms after it found the lock
        StandInCloud.tap(page, R.id.viewDisconnect);
        // idleFor(50) covers the 50 ms delay before connecting; the real wait then lets the
        // connection finish.
        BT_Activity_Device_CommonTest.idleFor(50);
        AppRunner.await(1500);
        StandInCloud.tap(page, R.id.btnPackDown);
        assertEquals(1, parking.mode);
        StandInCloud.tap(page, R.id.btnPackUp);
        assertEquals(0, parking.mode);

        Activity log = StandInCloud.tap(page, R.id.btnMenu3);
        AppRunner.await(1500);
        // Splitting on the row separator gives one more piece than there are separators. A
        // description with two App rows splits into three pieces, so the count is 3 - 1 = 2.
        assertEquals(2, AppRunner.describe(log).split("\n  App\n").length - 1);
    }
}
