/*
 * Checks the lock's card screen against a simulated lock: syncing cards stored on the lock,
 * enrolling one by a swipe, renaming, and deleting one and then all. The static helpers are shared
 * with other test classes. confirm answers the latest dialog, open follows a menu entry to its
 * screen, and in5Years gives the validity string a new credential is expected to carry. shown and
 * row read the screen's cards list and its adapter, so they see exactly what the screen holds.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.drasalin.elock.bean.Card;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_Device_CardTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /** Types the text into the dialog shown last, if it asks for one, and confirms it. */
    public static void confirm(String text) {
        // Works on whichever dialog was shown last, so it must be called right after the tap that
        // opens that dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        // A null text skips typing and only confirms. Otherwise the text goes to the editText
        // field, or to editPassword when the dialog has no editText.
        if (text != null)
            (edit != null ? edit : (EditText) dialog.findViewById(R.id.editPassword)).setText(text);
        dialog.findViewById(R.id.btnConfirm).performClick();
        AppRunner.await(1500);
    }

    public static Activity lockPage(Activity home, String lock) {
        // Makes the common test's package-private helper reachable as a public method.
        return BT_Activity_Device_CommonTest.lockPage(home, lock);
    }

    /** The screen a menu entry of the page opens. */
    public static Activity open(Activity page, int entry) {
        page.findViewById(entry).performClick();
        return AppRunner.follow(page);
    }

    static String in5Years() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.YEAR, 5);
        // Returns now plus five years in yyMMddHH form, which is the form the simulated lock's
        // validities are compared against.
        return new SimpleDateFormat("yyMMddHH").format(at.getTime());
    }

    private static Map<String, String> shown(BT_Activity_Device_Card screen) {
        // A TreeMap keyed by card number, so comparing it with Map.of ignores list order. A
        // repeated number keeps only its last name.
        Map<String, String> names = new TreeMap<>();
        for (Card c : screen.cards)
            names.put(c.getCardNo(), c.getUsername());
        return names;
    }

    // the card's row as the list draws it
    private static View row(BT_Activity_Device_Card screen, String no) {
        int i = 0;
        // The card number must be present in screen.cards.
        while (!screen.cards.get(i).getCardNo().equals(no))
            i++;
        // getView with no recycled view builds a fresh row. Its viewBox is the part the test
        // clicks and long-clicks.
        return screen.adapter.getView(i, null, null).findViewById(R.id.viewBox);
    }

    @Test
    public void cardsSyncFromTheLockAreAddedBySwipingRenamedAndDeletedOneOrAll() {
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        // Both cards exist only on the lock, so the sync reports two found and two new, each named
        // Unnamed.
        office.cards.put("0A0B0C0D", "30010108");
        office.cards.put("11223344", "29123120");
        Activity page = BT_Activity_Device_CommonTest.lockPage(AppRunner.signInByPhone("13800000001", "test1234"), "Office");
        BT_Activity_Device_Card screen = (BT_Activity_Device_Card) open(page, R.id.btnMenu8);
        screen.syncFingerButton.performClick();
        AppRunner.await(2000);
        assertEquals("2 on the lock, 2 new", AppRunner.toast());
        assertEquals(Map.of("0A0B0C0D", "Unnamed", "11223344", "Unnamed"), shown(screen));

        screen.addFingerButton.performClick();
        screen.usernameEdit.setText("Alice");
        // Enrolment waits for the swipe. The swiped card then gets the typed name and a validity
        // five years out.
        screen.findViewById(R.id.btnStartFinger).performClick();
        AppRunner.await(1000);
        office.swipe("A1B2C3D4");
        AppRunner.await(1000);
        assertEquals(in5Years(), office.cards.get("A1B2C3D4"));
        assertEquals("Alice", shown(screen).get("A1B2C3D4"));

        // A long press on the row opens the settings dialog, whose rename entry the confirm helper
        // answers.
        row(screen, "0A0B0C0D").performLongClick();
        screen.settingDialog.renameButton.performClick();
        confirm("Bob");
        // the names are kept on the phone: the screen opened anew shows them
        screen.findViewById(R.id.btnBack).performClick();
        screen = (BT_Activity_Device_Card) open(page, R.id.btnMenu8);
        assertEquals(Map.of("0A0B0C0D", "Bob", "11223344", "Unnamed", "A1B2C3D4", "Alice"), shown(screen));

        // btnRight is tapped before a row is picked. The picked card is then deleted both from the
        // screen and from the lock.
        screen.findViewById(R.id.btnRight).performClick();
        AppRunner.await(2000);
        row(screen, "11223344").performClick();
        screen.findViewById(R.id.btnDelete).performClick();
        AppRunner.await(1500);
        assertEquals(Map.of("0A0B0C0D", "Bob", "A1B2C3D4", "Alice"), shown(screen));
        assertEquals(shown(screen).keySet(), office.cards.keySet());

        // A long press on delete removes every card, from the list and from the lock.
        screen.findViewById(R.id.btnDelete).performLongClick();
        AppRunner.await(1500);
        assertEquals(0, screen.cards.size() + office.cards.size());
    }
}
