/*
 * Checks that the password screen reached through a lock page's btnMenu2 button writes passwords
 * to a simulated lock and shows them. The one-time password is sent only after the Bluetooth
 * switch-on request is granted. The never-expiring password is then sent from the second tab, with
 * Bluetooth still on. The StandInCloud rule serves the sign-in for each test.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import app.device.sharekey.SendPasswordFragment2;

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
public class Activity_SendPassword_krTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aOneTimeAndANeverExpiringPasswordAreSetOnTheKrLockAndShown() {
        // placeLock switches Bluetooth on and grants location, so the test must switch it off
        // again before it submits.
        LockSimulator backDoor = AppRunner.placeLock(new LockSimulator("MWHS00004", "5A3C9E04", "C0:FF:EE:00:00:04", "Asia/Seoul"));
        Activity_SendPassword_kr screen = (Activity_SendPassword_kr) BT_Activity_Device_CardTest.open(
                BT_Activity_Device_CardTest.lockPage(AppRunner.signInByPhone("13800000002", "test5678"), "Back door"), R.id.btnMenu2);
        // Bluetooth is off: the phone asks to switch it on, and once it is the password goes to the lock
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((SendPasswordFragment2) screen.fragments.get(0)).submitButton.performClick();
        BT_Activity_Device_CardTest.confirm("1234");
        // Nothing reaches the lock while Bluetooth is off, so the "once" entry stays null.
        assertNull(backDoor.passwords.get("once"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Answers the Bluetooth switch-on request with RESULT_OK, as if the user accepted it,
        // which lets the pending password go out.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Runs the looper for 1.5 s while the placed lock advertises, so the connection and the
        // write can finish before the asserts.
        AppRunner.await(1500);
        assertEquals("1234", backDoor.passwords.get("once"));
        assertEquals("1234", screen.passwordDialog.passwordView.getText().toString());
        BT_Activity_Device_CardTest.confirm(null);

        // btnMenu4 opens the second fragment, which is index 1 in fragments.
        screen.findViewById(R.id.btnMenu4).performClick();
        ((SendPasswordFragment2) screen.fragments.get(1)).submitButton.performClick();
        BT_Activity_Device_CardTest.confirm("56781234");
        assertEquals("56781234", backDoor.passwords.get("never"));
        assertEquals("56781234", screen.passwordDialog.passwordView.getText().toString());
    }
}
