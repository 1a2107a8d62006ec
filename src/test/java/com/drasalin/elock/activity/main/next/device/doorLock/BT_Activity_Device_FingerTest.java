/*
 * Checks the lock's fingerprint screen against a simulated lock: syncing a stored print, enrolling
 * one through the lock's two prompts, giving a print a new validity, and deleting one and then
 * all. It reuses the card test's open, confirm and in5Years. It reads the screen's fingers list
 * and adapter through shown and row, keyed by fingerprint number.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.drasalin.elock.bean.Finger;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_FingerTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    private static Map<Integer, String> shown(BT_Activity_Device_Finger screen) {
        // Maps fingerprint number to name in sorted order, so comparing with Map.of ignores list
        // order.
        Map<Integer, String> names = new TreeMap<>();
        for (Finger f : screen.fingers)
            names.put(f.getFingerNo(), f.getUsername());
        return names;
    }

    private static View row(BT_Activity_Device_Finger screen, int no) {
        // The fingerprint number must be present in screen.fingers. getView with no recycled view
        // builds a fresh row.
        int i = 0;
        while (screen.fingers.get(i).getFingerNo() != no)
            i++;
        return screen.adapter.getView(i, null, null).findViewById(R.id.viewBox);
    }

    @Test
    public void fingerprintsSyncEnrolWithTheLocksTwoPromptsTakeANewValidityAndAreDeletedOneOrAll() {
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        office.fingerprints.put("01", "30010108");
        Activity page = BT_Activity_Device_CommonTest.lockPage(AppRunner.signInByPhone("13800000001", "test1234"), "Office");
        BT_Activity_Device_Finger screen = (BT_Activity_Device_Finger) BT_Activity_Device_CardTest.open(page, R.id.btnMenu7);
        screen.syncButton.performClick();
        AppRunner.await(2000);
        assertEquals("1 on the lock, 1 new", AppRunner.toast());

        screen.addFingerButton.performClick();
        screen.usernameEdit.setText("Carol");
        screen.findViewById(R.id.btnStartFinger).performClick();
        // The tip text changes with each touch on the simulated sensor. The first prompt asks for
        // a finger, the second asks for the same finger again, and only after the second touch is
        // the print listed.
        AppRunner.await(1500);
        assertEquals("Place your finger on the sensor", screen.loadingDialog.tipView.getText().toString());
        office.touch();
        AppRunner.await(500);
        assertEquals("Place the same finger again", screen.loadingDialog.tipView.getText().toString());
        office.touch();
        AppRunner.await(500);
        assertEquals(Map.of(1, "Unnamed", 2, "Carol"), shown(screen));
        // The new print is number 2. It is stored on the lock under "02" with a validity five
        // years out.
        assertEquals(BT_Activity_Device_CardTest.in5Years(), office.fingerprints.get("02"));

        row(screen, 1).performLongClick();
        screen.moreDialog.resetDateButton.performClick();
        // DatePicker months count from zero, so month 5 appears as 06 in the lock's yyMMddHH
        // validity. confirm(null) only presses the dialog's confirm button.
        screen.datePicker.datePicker.updateDate(2031, 5, 15);
        BT_Activity_Device_CardTest.confirm(null);
        assertEquals("31061508", office.fingerprints.get("01"));

        screen.findViewById(R.id.btnRight).performClick();
        row(screen, 2).performClick();
        screen.findViewById(R.id.btnDelete).performClick();
        AppRunner.await(1500);
        assertEquals(Map.of(1, "Unnamed"), shown(screen));
        // Deleting print 2 leaves print 1, with its new validity, on both the screen and the lock.
        assertEquals(Map.of("01", "31061508"), office.fingerprints);

        screen.findViewById(R.id.btnDelete).performLongClick();
        AppRunner.await(1500);
        assertEquals(0, screen.fingers.size() + office.fingerprints.size());
    }
}
