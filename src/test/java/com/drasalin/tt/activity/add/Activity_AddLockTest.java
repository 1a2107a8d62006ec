package com.drasalin.tt.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.drasalin.elock.activity.main.next.device.add.Activity_Add_Finish;
import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.SessionManager;
import app.lock.codec.AppUtil;
import app.main.feature.sendkey.model.SubDeviceBean;
import start.AppRunner;
import start.StandInCloud;
import start.TTLocks;
import ttlocksim.TTLockDevice;

@RunWith(RobolectricTestRunner.class)
public class Activity_AddLockTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void addsANewLockFromThePicker() {
        TTLockDevice lock = new TTLockDevice("TT4002", "C0:FF:EE:00:40:02");
        // Makes the lock advertise and answer GATT, so the scan screen's list can show it as the
        // row tapped below.
        TTLocks.install(lock);
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        home.findViewById(R.id.btnAddDevice2).performClick();
        Activity picker = AppRunner.follow(home);
        picker.findViewById(R.id.btnBtlScanTTLock).performClick();
        Activity add = AppRunner.follow(picker);
        ListView found = add.findViewById(R.id.listDevice);
        // Taps row 0 as drawn by the adapter; with only this lock installed, that row is TT4002.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Gives the connection and the add exchange 2 s before the naming screen is followed.
        AppRunner.await(2000);
        Activity name = AppRunner.follow(add);
        assertEquals(Activity_Add_Finish.class, name.getClass());
        ((EditText) name.findViewById(R.id.editName)).setText("Shed");
        name.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(1500);
        // the app started again lists it under the new name; its lockData opens this lock
        AppRunner.launch();
        SubDeviceBean added = null;
        // Keeps the last bean named TT4002; if there is none, added stays null and the next line
        // throws a NullPointerException.
        for (SubDeviceBean b : SessionManager.subDeviceMap.values())
            added = "TT4002".equals(b.name) ? b : added;
        // deviceInfoMap is keyed by the lockId as a string, and its eq_name holds the name typed
        // on the naming screen.
        assertEquals("Shed", SessionManager.deviceInfoMap.get(String.valueOf(added.lockId)).get("eq_name"));
        // lockData is decoded with the lock's mac, and the check looks for the fragment
        // "lockKey":"<the simulator's key>".
        assertTrue(AppUtil.decodeLockData(added.lockData, added.mac).contains("\"lockKey\":\"" + lock.lockKey + "\""));
    }
}
