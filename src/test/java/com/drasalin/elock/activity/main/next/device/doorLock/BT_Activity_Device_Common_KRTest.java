package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.net.api.UserSession;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;
import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_Common_KRTest {
    private final LockCloudServer server = new LockCloudServer();

    @Before
    public void start() throws Exception {
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aKrLockOpensWithItsPlainFrameAndTheQueuedRecordReachesTheLog() {
        LockSimulator backDoor = AppRunner.placeLock(new LockSimulator("MWHS00004", "5A3C9E04", "C0:FF:EE:00:00:04", "Asia/Seoul"));
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        Activity page = BT_Activity_Device_CommonTest.tap(BT_Activity_Device_CommonTest.lockPage(home, "Back door"), R.id.btnUnlock);
        assertEquals(1, backDoor.mode);
        assertEquals("5", ((TextView) page.findViewById(R.id.leftTime)).getText().toString());

        // the poller sends the queued record up a second later
        BT_Activity_Device_CommonTest.idleFor(1000);
        AppRunner.await(1500);
        page.findViewById(R.id.btnMenu5).performClick();
        Activity log = AppRunner.follow(page);
        AppRunner.await(1500);
        assertTrue(AppRunner.describe(log).contains("App"));
    }
}
