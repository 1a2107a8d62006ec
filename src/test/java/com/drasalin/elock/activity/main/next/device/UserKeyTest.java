/*
 * Checks the owner's key list for a lock. The seeded key to a second account shows its flags, its
 * date range and its daily time window. The sheet behind that key freezes it, unfreezes it and
 * deletes it. act drives each action through the details dialog and the sheet that follows, and
 * returns the button's label, so the test sees the freeze button change its label.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.net.api.UserSession;

import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class UserKeyTest {

    @Test
    public void theOwnerSeesWhoHoldsKeysAndFreezesUnfreezesAndDeletesOne() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        try {
            Activity home = AppRunner.signInByPhone("13800000001", "test1234");
            Activity_UserKey keys = (Activity_UserKey) Screens.openFromHome(home, "Front door", R.id.btnMenu3);
            AppRunner.await(1500);
            // The seeded data gives the second account a time-limited, shareable key.
            assertTrue(AppRunner.describe(keys).contains("86-13800000002\n  [Time-limited] [Shareable]"));
            // the seeded key runs from 2025-01-01 08:00 to 2030-12-31 20:00, 08:00-20:00 daily
            keys.<ListView>findViewById(R.id.recordList).getChildAt(0).performClick();
            Dialog details = Screens.dialog();
            assertEquals("2025-01-01 2030-12-31 08:00 20:00", text(details, R.id.textDate1) + " " + text(details, R.id.textDate2)
                    + " " + text(details, R.id.textTime1) + " " + text(details, R.id.textTime2));
            details.dismiss();

            // The freeze button first reads block, and pressing it marks the key Frozen.
            assertEquals(keys.getString(R.string.block), act(keys, R.id.btnBlock));
            assertTrue(AppRunner.describe(keys).contains("[Time-limited] [Shareable] [Frozen]"));
            // The same button now reads apply, and pressing it removes the Frozen mark.
            assertEquals(keys.getString(R.string.apply), act(keys, R.id.btnBlock));
            assertFalse(AppRunner.describe(keys).contains("[Frozen]"));
            act(keys, R.id.btnDelete);
            // After the only key is deleted the list is empty and the empty tip shows.
            assertEquals(0, keys.keys.size());
            assertEquals(View.VISIBLE, keys.emptyTip.getVisibility());
        } finally {
            server.stop();
        }
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // confirms the first key's details and presses a button of its sheet; returns that button's label
    static String act(Activity_UserKey keys, int button) {
        keys.<ListView>findViewById(R.id.recordList).getChildAt(0).performClick();
        // Confirming the details dialog opens a second dialog, the action sheet, so Screens.dialog
        // is read again to get it.
        Screens.dialog().findViewById(R.id.btnConfirm).performClick();
        TextView pressed = Screens.dialog().findViewById(button);
        // The label is read before the click, so it reports what the user saw when pressing.
        String label = pressed.getText().toString();
        pressed.performClick();
        // Waits for the server round trip so the list reflects the action.
        AppRunner.await(1500);
        return label;
    }
}
