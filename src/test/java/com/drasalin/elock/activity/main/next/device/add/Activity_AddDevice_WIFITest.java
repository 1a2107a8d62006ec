/*
 * Pairs a plain Wi-Fi device from home's side menu: the screen takes the network, waits for a
 * device in pairing mode, and offers a retry after a timeout. Pairing runs on delayed main-looper
 * tasks, so submit advances the looper's clock by the given seconds instead of sleeping. The
 * public helpers let other tests pair a device first.
 */
package com.drasalin.elock.activity.main.next.device.add;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import app.account.SessionManager;

import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_AddDevice_WIFITest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /** Opens "Add Wi-Fi device" from home's side menu. */
    public static Activity open(Activity home) {
        home.findViewById(R.id.btnMenu).performClick();
        // The menu entry must be visible before it is clicked.
        assertTrue(home.findViewById(R.id.menu5).isShown());
        home.findViewById(R.id.menu5).performClick();
        Activity wifi = AppRunner.follow(home);
        // Leaves the intro step for the network form.
        wifi.findViewById(R.id.btnNext1).performClick();
        return wifi;
    }

    /** Gives the Wi-Fi network and waits while the screen pairs. */
    public static void submit(Activity wifi, long seconds) {
        ((EditText) wifi.findViewById(R.id.editCurrentWifi)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.editCurrentWifiPassword)).setText("secret123");
        wifi.findViewById(R.id.btnSubmit).performClick();
        // Advances the main looper's clock: 4 s is enough when a device is waiting, and 101 s
        // passes the 100 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Pairs a device in pairing mode from home's side menu, back to home. */
    public static void pair(Activity home, String devId, String productId) {
        Activity wifi = open(home);
        // The device enters pairing mode before the network is submitted, so the first try finds
        // it.
        TuyaSimulator.startPairing(devId, productId);
        submit(wifi, 4);
        // A finishing screen means the device joined.
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void aDeviceInPairingModeJoinsTheHomeByEzModeAfterATryThatTimedOut() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity wifi = open(home);
        // no device is in pairing mode: after 100 s the screen offers another try
        submit(wifi, 101);
        // One second past the 100 s timeout, the retry button shows.
        assertTrue(wifi.findViewById(R.id.reBind).isShown());
        wifi.findViewById(R.id.reBind).performClick();
        // Pairing mode starts only now, so the second try succeeds.
        TuyaSimulator.startPairing("wifi-lamp-1", "LAMP");
        submit(wifi, 4);
        assertTrue(wifi.isFinishing());
        // Home stays open underneath the finished pairing screen.
        assertFalse(home.isFinishing());
        assertNotNull(SessionManager.getDeviceBean2("wifi-lamp-1"));
    }
}
