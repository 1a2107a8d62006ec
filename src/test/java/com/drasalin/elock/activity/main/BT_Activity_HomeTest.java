package com.drasalin.elock.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.net.api.UserSession;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_MoreSettings;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;
import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_HomeTest {
    private final LockCloudServer server = new LockCloudServer();
    private LockSimulator frontDoor;

    @Before
    public void start() throws Exception {
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        frontDoor = new LockSimulator("BTL-A00001", "5A3C9E01", "C0:FF:EE:00:00:01", "Asia/Shanghai");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String type(Activity home, String lock) {
        return ((TextView) AppRunner.homeRow(home, lock).findViewById(R.id.type)).getText().toString();
    }

    @Test
    public void homeListsTheLocksTheUserOwnsAndThoseSharedWithHim() {
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        assertEquals(4, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Time-limited", type(home, "Front door"));
        for (String own : new String[]{"Back door", "Gun safe", "Side door"})
            assertEquals("Administrator", type(home, own));
    }

    @Test
    public void aLockOpensFromItsRowAndTheOpeningReachesTheUnlockLog() {
        AppRunner.placeLock(frontDoor);
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnOpenDoor).performClick();
        AppRunner.await(3000);
        assertEquals(1, frontDoor.mode);
        assertTrue("the lock's records were read and cleared", frontDoor.records.isEmpty());
        assertEquals("Devices (10) ", text(home, R.id.textActionbarTitle));

        // the unlock record queued on the phone goes up with the poller's next round
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.await(1500);
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnMenu5).performClick();
        Activity log = AppRunner.follow(home);
        AppRunner.await(1500);
        String shown = AppRunner.describe(log);
        assertTrue(shown, shown.contains("App") && shown.contains("Key"));
    }

    @Test
    public void autoUnlockOpensALockInRangeFromHome() {
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        AppRunner.await(1000);
        assertEquals(0, office.mode);

        home.findViewById(R.id.menu1).performClick();
        Activity settings = AppRunner.follow(home);
        settings.findViewById(R.id.checkboxAutoUnlock).performClick();
        settings.findViewById(R.id.btnBack).performClick();
        // the hands-free scan runs once a minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppRunner.await(3000);
        assertEquals(1, office.mode);
        assertEquals("Devices (30) ", text(home, R.id.textActionbarTitle));
    }

    @Test
    public void aFrozenKeyOnlyOpensItsSettings() {
        server.key("BTL-A00001", "86-13800000002").put("useState", "freeze");
        AppRunner.placeLock(frontDoor);
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        assertEquals("Time-limited [ Frozen ]", type(home, "Front door"));
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnOpenDoor).performClick();
        assertEquals(BT_Activity_Device_MoreSettings.class, AppRunner.follow(home).getClass());
        AppRunner.await(1000);
        assertEquals(0, frontDoor.mode);
    }

    @Test
    public void theLockRefusesAKeyOutsideItsWindow() {
        server.key("BTL-A00001", "86-13800000002").put("startTime",
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 2 * 86400000L)));
        AppRunner.placeLock(frontDoor);
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnOpenDoor).performClick();
        AppRunner.await(3000);
        assertEquals(0, frontDoor.mode);
        assertEquals("This key is not valid at this time", AppRunner.toast());
    }
}
