package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.account.DeviceUtils;
import app.model.data.TimedRecord;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_CardTest;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_DynPasswordRecordTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    // an entry of the settings sheet, run against the lock
    private static void setting(Activity_DynPasswordRecord screen, int entry) {
        screen.findViewById(R.id.btnRight).performClick();
        screen.settingDialog.findViewById(entry).performClick();
        AppRunner.await(2000);
    }

    @Test
    public void theKrLocksOneTimeAndNeverExpiringPasswordsAreDeletedAndLogged() {
        LockSimulator backDoor = AppRunner.placeLock(new LockSimulator("MWHS00004", "5A3C9E04", "C0:FF:EE:00:00:04", "Asia/Seoul"));
        backDoor.passwords.put("once", "1234");
        backDoor.passwords.put("never", "5678");
        Activity_DynPasswordRecord screen = (Activity_DynPasswordRecord) BT_Activity_Device_CardTest.open(
                BT_Activity_Device_CardTest.lockPage(AppRunner.signInByPhone("13800000002", "test5678"), "Back door"), R.id.btnMenu4);
        setting(screen, R.id.btnDeletePasswordOnce);
        assertNull(backDoor.passwords.get("once"));
        setting(screen, R.id.btnDeletePassword);
        assertTrue(backDoor.passwords.get("never").matches("\\d{12}"));
        assertEquals(2, screen.records.size());
        String shown = AppRunner.describe(screen);
        assertTrue(shown, shown.matches("(?s).*DELETED.*Permanent.*DELETED.*One-time.*"));
        assertEquals(View.GONE, screen.emptyTip.getVisibility());
    }

    // a dynamic password the phone gave out earlier, in the lock's history
    private static void given(String eqId, String password) {
        TimedRecord given = new TimedRecord();
        given.name = password;
        given.count = 5;
        given.time = System.currentTimeMillis();
        DeviceUtils.appendPasswordRecord(eqId, given);
    }

    @Test
    public void aResetGivesTheLockNewSeedsAndClearsTheHistory() {
        LockSimulator frontDoor = AppRunner.placeLock(new LockSimulator("BTL-A00001", "5A3C9E01", "C0:FF:EE:00:00:01", "Asia/Shanghai"));
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        given("BTL-A00001", "81726354");
        AppRunner.homeRow(home, "Front door").findViewById(R.id.btnMenu4).performClick();
        Activity_DynPasswordRecord screen = (Activity_DynPasswordRecord) AppRunner.follow(home);
        assertEquals(1, screen.records.size());
        setting(screen, R.id.btnResetPassword);
        AppRunner.await(1500);
        assertEquals("Done", AppRunner.toast());
        assertEquals(80, frontDoor.passwords.get("seeds").length());
        assertEquals(View.VISIBLE, screen.emptyTip.getVisibility());
    }

    @Test
    public void dynamicPasswordsAreWithdrawnByTheirRowOrByNumber() {
        LockSimulator gate = AppRunner.placeLock(new LockSimulator("BTL-H00007", "5A3C9E07", "C0:FF:EE:00:00:07", "Asia/Shanghai"));
        Activity page = BT_Activity_Device_CardTest.lockPage(AppRunner.signInByPhone("13800000001", "test1234"), "Garden gate");
        given("BTL-H00007", "81726354");
        Activity_DynPasswordRecord screen = (Activity_DynPasswordRecord) BT_Activity_Device_CardTest.open(page, R.id.btnMenu4);
        ((ListView) screen.findViewById(R.id.recordList)).getChildAt(0).performLongClick();
        AppRunner.await(2000);
        assertEquals("withdrawn", gate.passwords.get("000081726354"));
        assertEquals(1, screen.records.get(0).type);

        setting(screen, R.id.btnDeleteDynPassword);
        BT_Activity_Device_CardTest.confirm("55443322");
        assertEquals("withdrawn", gate.passwords.get("000055443322"));
        assertEquals("DELETED", screen.records.get(0).name);
        // a long press on that log row sends nothing
        String withdrawn = gate.passwords.toString();
        Screens.tall((ListView) screen.findViewById(R.id.recordList)).getChildAt(0).performLongClick();
        AppRunner.await(2000);
        assertEquals(withdrawn, gate.passwords.toString());
    }
}
