/*
 * Drives the TTLock screens end to end against a local cloud server and a simulated lock. It
 * covers unlocking, a key refused after a reset, sending keys, issuing passcodes, freezing and
 * deleting a shared key, and reading unlock records. Each test gets a server that is started
 * before it and stopped after it. garage installs the simulated lock, signs in by phone, opens
 * "Garage" and checks that the common lock page opened. The tap helpers click, wait, follow to the
 * screen the click started and wait again, so the returned screen has had time to load.
 */
package com.drasalin.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.metalwareplus.elock.R;
import com.ttlock.bl.sdk.entity.LockError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.net.api.UserSession;
import app.sendkey.SendKeyFragment;
import app.sendkey.SendKeyFragment2;
import app.sendkey.SendPasswordFragment;
import lockcloud.LockCloudServer;
import start.AppRunner;
import start.TTLocks;
import ttlocksim.TTLockDevice;

/** The TTLock jobs, from home as the admin of the seeded TTLock "Garage". */
@RunWith(RobolectricTestRunner.class)
public class TTLockScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and device.
     */
    private final LockCloudServer server = new LockCloudServer();
    /**
     * The last argument is the only one the reset device in aLockThatWasResetRefusesTheKey
     * changes, and that change alone is what makes the key refused there.
     */
    private final TTLockDevice lock = new TTLockDevice("TT3001", "C0:FF:EE:00:30:01", 10001, "3852719", "8416523770");

    @Before
    public void start() throws Exception {
        server.start();
        // Every request the app makes through the session goes to this test's server.
        UserSession.instance.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Activity garage() {
        TTLocks.install(lock);
        Activity page = TTLocks.open(AppRunner.signInByPhone("13800000001", "test1234"), "Garage");
        assertEquals(Activity_TTLOCK_Common.class, page.getClass());
        return page;
    }

    private static Activity tap(Activity screen, int button, long wait) {
        return tap(screen, screen.findViewById(button), wait);
    }

    // Taps the button and waits for its answer; returns the screen reached once it has waited for what that loads
    private static Activity tap(Activity screen, View button, long wait) {
        button.performClick();
        AppRunner.await(wait);
        Activity next = AppRunner.follow(screen);
        AppRunner.await(wait);
        return next;
    }

    @Test
    public void theAdminOpensTheLock() {
        // a device that advertises no name is heard first
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new TTLockDevice("TT3099", "C0:FF:EE:00:30:99").advertisement(adapter.getRemoteDevice("C0:FF:EE:00:30:99")));
        Activity page = garage();
        tap(page, R.id.btnUnlock, 1000);
        assertEquals(page.getString(R.string.success), AppRunner.toast());
        // Exactly one unlock must reach the simulated lock.
        assertEquals(1, lock.unlocks.size());
    }

    @Test
    public void aLockThatWasResetRefusesTheKey() {
        // Same name, address and numbers as the normal lock but a different last value, standing
        // for the lock after a reset.
        TTLockDevice reset = new TTLockDevice("TT3001", "C0:FF:EE:00:30:01", 10001, "3852719", "1111111111");
        TTLocks.install(reset);
        Activity page = TTLocks.open(AppRunner.signInByPhone("13800000001", "test1234"), "Garage");
        tap(page, R.id.btnUnlock, 1000);
        assertEquals(LockError.KEY_INVALID.getDescription(), AppRunner.toast());
        // The refused key must leave the device without any unlock.
        assertTrue(reset.unlocks.isEmpty());
    }

    @Test
    public void sendsAnUnlimitedAndATimeLimitedKey() {
        Activity page = garage();
        Activity_TTLOCK_SendKey send = (Activity_TTLOCK_SendKey) tap(page, R.id.btnMenu1, 0);
        SendKeyFragment unlimited = (SendKeyFragment) send.fragments.get(0);
        unlimited.usernameEdit.setText("13800000002");
        // The first send, an unlimited key to an existing account, ends by backing out of the
        // screen it leads to.
        tap(send, unlimited.submitButton, 1500).findViewById(R.id.btnBack).performClick();
        // The second recipient's account is created on the server only now, just before the
        // time-limited send.
        server.addAccount("86-13800000003", "test9999");
        send = (Activity_TTLOCK_SendKey) tap(page, R.id.btnMenu1, 0);
        send.findViewById(R.id.btnTimeLimit).performClick();
        SendKeyFragment2 limited = (SendKeyFragment2) send.fragments.get(1);
        limited.usernameEdit.setText("13800000003");
        // The users screen reached after the second send must list both recipients with the 86
        // prefix, each followed by its kind of key in brackets.
        String users = AppRunner.describe(tap(send, limited.submitButton, 1500));
        assertTrue(users, users.contains("86-13800000002\n  [" + page.getString(R.string.permanent) + "]"));
        assertTrue(users, users.contains("86-13800000003\n  [" + page.getString(R.string.timeLimit) + "]"));
    }

    @Test
    public void issuesPasscodesOfTheFourKindsAndKeepsThemOnThePhone() {
        Activity page = garage();
        Activity_TTLOCK_SendPassword screen = (Activity_TTLOCK_SendPassword) tap(page, R.id.btnMenu2, 0);
        // The four tabs select the four passcode fragments in order; only the third needs an end
        // date, which is set to tomorrow.
        int[] tabs = {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4};
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            screen.findViewById(tabs[i]).performClick();
            SendPasswordFragment kind = (SendPasswordFragment) screen.fragments.get(i);
            if (i == 2) {
                kind.getView().findViewById(R.id.btnEndDate).performClick();
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                kind.endDatePicker.datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
                kind.endDatePicker.confirmButton.performClick();
            }
            kind.btnSubmit.performClick();
            AppRunner.await(1500);
            // The code shown in the dialog is recorded before the dialog is dismissed, to be
            // compared later with what the server stored.
            shown.add(kind.dynPasswordDialog.dynPasswordText.getText().toString());
            kind.dynPasswordDialog.confirmButton.performClick();
        }
        List<JSONObject> issued = server.passwords("3001");
        assertEquals(4, issued.size());
        // Expected type of each issued passcode in issue order; the second and third tabs share a
        // type.
        int[] types = {1, 3, 3, 2};
        for (int i = 0; i < 4; i++) {
            assertEquals(issued.get(i).getString("keyboardPwd"), shown.get(i));
            assertEquals(types[i], issued.get(i).getIntValue("keyboardPwdType"));
        }
        // The second passcode must span an hour, end minus start within a minute of 3,600,000 ms:
        // 3,590,000 passes, 3,540,000 fails.
        long hour = issued.get(1).getLongValue("endDate") - issued.get(1).getLongValue("startDate");
        assertTrue(String.valueOf(hour), Math.abs(hour - 3600000) < 60000);
        screen.findViewById(R.id.btnBack).performClick();
        // The fourth menu of the lock page lists the passcodes kept on the phone, and every code
        // shown must appear there.
        String kept = AppRunner.describe(tap(page, R.id.btnMenu4, 0));
        for (String code : shown)
            assertTrue(kept, kept.contains(code));
    }

    @Test
    public void freezesUnfreezesAndDeletesASharedKey() {
        Activity_TTLOCK_UserKey users = (Activity_TTLOCK_UserKey) tap(garage(), R.id.btnMenu3, 1500);
        // A frozen key shows the block text in brackets; the first block command freezes, the
        // second unfreezes, and delete must empty the records.
        String frozen = "[" + users.getString(R.string.block) + "]";
        keyCommand(users, R.id.btnBlock);
        assertTrue(AppRunner.describe(users).contains(frozen));
        keyCommand(users, R.id.btnBlock);
        assertFalse(AppRunner.describe(users).contains(frozen));
        keyCommand(users, R.id.btnDelete);
        assertTrue(users.records.isEmpty());
    }

    // Taps the first key, confirms its details and takes the action on the sheet that opens
    private static void keyCommand(Activity_TTLOCK_UserKey users, int action) {
        // Builds row 0's view from the adapter with no view to reuse and clicks it, so the list
        // must hold at least one key.
        users.listView.getAdapter().getView(0, null, users.listView).performClick();
        users.detailDialog.confirmButton.performClick();
        // The action sheet is the latest dialog, the one opened by confirming the details.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        AppRunner.await(2000);
    }

    @Test
    public void listsTheUnlockRecordsOfADateRange() {
        Activity_TTLOCK_UnlockRecord log = (Activity_TTLOCK_UnlockRecord) tap(garage(), R.id.btnMenu5, 1500);
        // Before a start date is picked, the default range lists no records.
        assertTrue(log.records.isEmpty());
        log.findViewById(R.id.textDate1).performClick();
        // The start date is moved back to a fixed earlier day; updateDate counts months from 0.
        log.startDateDialog.updateDate(2025, 5, 1);
        log.startDateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.await(0);
        tap(log, R.id.btnSearch, 1500);
        // The search must find two records: the first made by passcode, the second by the app,
        // with the admin's account in its photo field.
        assertEquals(2, log.records.size());
        assertEquals(log.getString(R.string.password), log.records.get(0).note);
        assertEquals(log.getString(R.string.app), log.records.get(1).note);
        assertEquals("86-13800000001", log.records.get(1).photo);
    }
}
