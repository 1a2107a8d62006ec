/*
 * Adds a Wi-Fi capable Bluetooth lock. After the scan and tap the app opens the Wi-Fi screen and
 * sends the network over Bluetooth. It then waits for the lock to join the home cloud, binds it
 * and names it. The scan, tap and naming helpers come from the Bluetooth add test. The lock must
 * end up with the cloud's id and with the home device and product ids.
 */
package com.drasalin.elock.activity.main.next.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import app.ProductIds;
import app.account.SessionManager;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_AddDevice_BTL_WIFITest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aWifiLockGetsTheNetworkOverBleJoinsTheTuyaCloudAndIsBoundAsAdmin() {
        LockSimulator lock = AppRunner.placeLock(new LockSimulator("BTL-M00050", "00000000", "C0:FF:EE:00:00:50", "Asia/Shanghai"));
        lock.setting = true;
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity picker = Activity_AddDevice_BTLTest.picker(home);
        picker.findViewById(R.id.btnBtlScan).performClick();
        Activity add = AppRunner.follow(picker);
        AppRunner.await(1000);
        Activity_AddDevice_BTLTest.choose(add, "BTL-M00050");
        Activity wifi = AppRunner.follow(add);
        // A lock of this model leads to the Wi-Fi screen rather than straight to naming.
        assertEquals(Activity_AddDevice_BTL_WIFI.class, wifi.getClass());

        // animations off, as the developer option does: the progress ring does not run the clock
        ValueAnimator.setDurationScale(0);
        ((EditText) wifi.findViewById(R.id.editCurrentWifi)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.editCurrentWifiPassword)).setText("secret1");
        // The 7-character password is refused and the form stays on step 2.
        wifi.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(500);
        assertTrue("a password under 8 characters is not taken", wifi.findViewById(R.id.viewStep2).isShown());
        ((EditText) wifi.findViewById(R.id.editCurrentWifiPassword)).setText("secret12");
        wifi.findViewById(R.id.btnSubmit).performClick();
        // Time for the network details to reach the lock over Bluetooth.
        AppRunner.await(3000);
        // the cloud is asked 5 s later which device joined with the token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the delayed query the binding completes; mode 1 is the lock opened once bound.
        AppRunner.await(4000);
        assertEquals("opened once bound", 1, lock.mode);

        Map<String, Object> added = Activity_AddDevice_BTLTest.name(wifi, home, "BTL-M00050", "Hall");
        // The home device id is the lock id with a ty prefix, and the product id is the first
        // entry of idsS.
        assertEquals("tyBTL-M00050", added.get("eq_tuya_device_id"));
        assertEquals(ProductIds.idsS[0], added.get("eq_tuya_pid"));
        assertEquals(lock.cId, added.get("eq_c_id"));
        // The home SDK also knows the device under that id.
        assertNotNull(SessionManager.getDeviceBean2("tyBTL-M00050"));
    }
}
