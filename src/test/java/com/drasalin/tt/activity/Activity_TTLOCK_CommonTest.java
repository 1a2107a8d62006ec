package com.drasalin.tt.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.metalwareplus.elock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.api.UserSession;
import lockcloud.LockCloudServer;
import start.AppRunner;
import start.TTLocks;
import ttlocksim.TTLockDevice;

@RunWith(RobolectricTestRunner.class)
public class Activity_TTLOCK_CommonTest {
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
    public void theAdminOpensTheGarageFromHome() {
        TTLockDevice lock = new TTLockDevice("TT3001", "C0:FF:EE:00:30:01", 10001, "3852719", "8416523770");
        TTLocks.install(lock);
        Activity page = TTLocks.open(AppRunner.signInByPhone("13800000001", "test1234"), "Garage");
        assertEquals(Activity_TTLOCK_Common.class, page.getClass());
        page.findViewById(R.id.btnUnlock).performClick();
        AppRunner.await(1000);
        assertEquals(page.getString(R.string.success), TTLocks.toast());
        assertEquals(1, lock.unlocks.size());
    }
}
