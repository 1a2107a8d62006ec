/*
 * Checks that a lock whose id starts MWHS, in the Asia/Seoul zone, opens from its page and counts
 * down from 5. It also checks that the record sent afterwards appears on the log screen labelled
 * App. It reuses the common test's lockPage, tap and idleFor.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_Common_KRTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aKrLockOpensWithItsPlainFrameAndTheQueuedRecordReachesTheLog() {
        LockSimulator backDoor = AppRunner.placeLock(new LockSimulator("MWHS00004", "5A3C9E04", "C0:FF:EE:00:00:04", "Asia/Seoul"));
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        Activity page = BT_Activity_Device_CommonTest.tap(BT_Activity_Device_CommonTest.lockPage(home, "Back door"), R.id.btnUnlock);
        assertEquals(1, backDoor.mode);
        assertEquals("5", ((TextView) page.findViewById(R.id.leftTime)).getText().toString());

        // the poller sends the queued record up a second later
        BT_Activity_Device_CommonTest.idleFor(1000);
        // The real 1500 ms wait after the looper advance lets the upload reach the cloud before
        // the log screen is opened.
        AppRunner.await(1500);
        page.findViewById(R.id.btnMenu5).performClick();
        Activity log = AppRunner.follow(page);
        AppRunner.await(1500);
        assertTrue(AppRunner.describe(log).contains("App"));
    }
}
