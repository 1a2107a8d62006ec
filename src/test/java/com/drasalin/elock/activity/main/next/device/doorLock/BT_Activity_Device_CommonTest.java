/*
 * Exercises the Bluetooth lock page against simulated locks. It covers unlock with time sync and
 * countdown, mute and normal-open commands, late-named and notification-refusing devices, and
 * locks out of range. lockPage and tap are shared entry points that other test classes also call.
 * tap waits a fixed 3000 ms for the exchange with the lock. idleFor advances only the main
 * looper's clock, so timed UI changes such as the countdown can be checked without real waiting.
 * Robolectric's Bluetooth shadows, reached through the default adapter, change how a placed lock
 * is seen or connected.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TimeZone;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_CommonTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    static Activity lockPage(Activity home, String lock) {
        // Opens the page through the row's open-door button on the home screen and returns
        // whatever screen that start leads to.
        AppRunner.homeRow(home, lock).findViewById(R.id.btnOpenDoor).performClick();
        return AppRunner.follow(home);
    }

    static Activity tap(Activity page, int id) {
        page.findViewById(id).performClick();
        AppRunner.await(3000);
        return page;
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs what falls due, without sleeping the test
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theLockPageSyncsTheTimeOpensCountsDownAndTheLocksRecordReachesTheLog() {
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        // Moves the lock's clock back by 3 × 86,400,000 ms, which is three days, so the page's
        // time sync has a visible effect.
        office.clock -= 3 * 86400000L;
        Activity page = tap(lockPage(AppRunner.signInByPhone("13800000001", "test1234"), "Office"), R.id.btnUnlock);
        assertEquals(1, office.mode);
        long now = System.currentTimeMillis();
        // The expected value is the lock's zone offset minus the test machine's zone offset, in
        // ms, within a 60,000 ms tolerance. For example, with the machine on UTC and the lock on
        // UTC+8, the expected value is 28,800,000.
        assertEquals("the admin's time sync set the lock's clock to its zone",
                TimeZone.getTimeZone("Asia/Shanghai").getOffset(now) - TimeZone.getDefault().getOffset(now), office.clock, 60000);
        assertEquals("5", ((TextView) page.findViewById(R.id.leftTime)).getText().toString());
        // After 1100 ms of looper time the countdown has ticked once, from 5 to 4.
        idleFor(1100);
        assertEquals("4", ((TextView) page.findViewById(R.id.leftTime)).getText().toString());
        assertTrue(AppRunner.describe(page).contains("Battery: 50%"));

        // The page has read the lock's records and cleared them, and the log screen then shows an
        // entry labelled Key.
        assertTrue("the lock's records were read and cleared", office.records.isEmpty());
        page.findViewById(R.id.btnMenu5).performClick();
        Activity log = AppRunner.follow(page);
        AppRunner.await(1500);
        assertTrue(AppRunner.describe(log).contains("Key"));
    }

    @Test
    public void closeMuteAndNormalOpenReachTheLock() {
        LockSimulator safe = AppRunner.placeLock(new LockSimulator("BTL-M00005", "5A3C9E05", "C0:FF:EE:00:00:05", "Asia/Shanghai"));
        LockSimulator side = AppRunner.placeLock(new LockSimulator("BTL-K00006", "5A3C9E06", "C0:FF:EE:00:00:06", "Asia/Shanghai"));
        // The safe starts in mode 1; tapping imgUnlockDown must bring it to 0.
        safe.mode = 1;
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        Activity page = tap(lockPage(home, "Gun safe"), R.id.imgUnlockDown);
        assertEquals(0, safe.mode);
        // 7000 ms of looper time pass before the mute checkbox is tapped.
        idleFor(7000);
        tap(page, R.id.checkBoxGunBoxMute);
        assertTrue(safe.muted);
        assertEquals("Done", AppRunner.toast());

        page.findViewById(R.id.btnBack).performClick();
        tap(lockPage(home, "Side door"), R.id.checkBoxNormalOpen);
        // The normal-open checkbox puts the side door in mode 2.
        assertEquals(2, side.mode);
    }

    @Test
    public void aLockNamedLateIsFoundAndOneRefusingNotificationsFailsToConnect() {
        LockSimulator safe = AppRunner.placeLock(new LockSimulator("BTL-M00005", "5A3C9E05", "C0:FF:EE:00:00:05", "Asia/Shanghai"));
        LockSimulator side = AppRunner.placeLock(new LockSimulator("BTL-K00006", "5A3C9E06", "C0:FF:EE:00:00:06", "Asia/Shanghai"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // the scan hears the safe before its name is known
        shadowOf(adapter.getRemoteDevice(safe.address)).setName(null);
        safe.mode = 1;
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        Activity page = tap(lockPage(home, "Gun safe"), R.id.imgUnlockDown);
        // The name becomes known only after the page has started looking; the wait that follows
        // lets the page find and open the safe.
        shadowOf(adapter.getRemoteDevice(safe.address)).setName(safe.eqId);
        AppRunner.await(3000);
        assertEquals(0, safe.mode);

        // the side door's link comes up, but it refuses to notify
        shadowOf(adapter.getRemoteDevice(side.address)).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main looper once a connection starts. It keeps the app's callback,
            // offers the lock's service for discovery, and puts a wrapper in the callback's place.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).addDiscoverableService(side.service);
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    app.onConnectionStateChange(g, status, state);
                }

                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    // Every descriptor write is reported to the app as GATT_WRITE_NOT_PERMITTED.
                    // Callbacks not overridden here are not passed on to the app.
                    app.onDescriptorWrite(g, d, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                }
            });
            // Reports the link as connected, so the app goes on to discover services.
            shadowOf(gatt).notifyConnection(side.address);
        }));
        page.findViewById(R.id.btnBack).performClick();
        tap(lockPage(home, "Side door"), R.id.btnUnlock);
        assertEquals("Connection failed", AppRunner.toast());
    }

    @Test
    public void aLockOutOfRangeIsNotFoundOrCannotBeConnected() {
        // Both locks are placed but marked out of range.
        AppRunner.placeLock(new LockSimulator("BTL-M00005", "5A3C9E05", "C0:FF:EE:00:00:05", "Asia/Shanghai")).inRange = false;
        AppRunner.placeLock(new LockSimulator("BTL-K00006", "5A3C9E06", "C0:FF:EE:00:00:06", "Asia/Shanghai")).inRange = false;
        Activity home = AppRunner.signInByPhone("13800000002", "test5678");
        Activity page = tap(lockPage(home, "Gun safe"), R.id.imgUnlockUp);
        // 5000 ms of looper time let the scan for the safe run out before the toast is read.
        idleFor(5000);
        assertEquals("Device not found", AppRunner.toast());

        // a lock with a known address is connected at once, without a scan
        page.findViewById(R.id.btnBack).performClick();
        tap(lockPage(home, "Side door"), R.id.btnUnlock);
        assertEquals("Connection failed", AppRunner.toast());
    }
}
