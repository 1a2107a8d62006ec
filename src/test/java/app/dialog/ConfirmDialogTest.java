/*
 * Drives ConfirmDialog on a bare Robolectric activity: one showing is confirmed and a second is
 * cancelled, and the test records which callback method each click reaches.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void confirmAndCancelReachTheCallbackAndCloseTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Calls are kept in order, so the last assertion checks both which methods ran and their
        // sequence.
        List<String> calls = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(activity, new DialogCallback() {
            @Override
            public void onConfirm(Integer tag, Object data) {
                calls.add("confirm");
            }

            @Override
            public void onCancel(Integer tag) {
                calls.add("cancel");
            }
        });
        dialog.showWithTitle("Delete?", 1);
        assertTrue(dialog.isShowing());
        assertEquals("Delete?", dialog.titleView.getText().toString());
        dialog.confirmButton.performClick();
        assertFalse(dialog.isShowing());

        // A plain show after the titled one finds an empty title, so the title is not kept between
        // showings.
        dialog.show();
        assertEquals("", dialog.titleView.getText().toString());
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        // Each click reached exactly one callback, in click order, and each click closed the
        // dialog.
        assertEquals(List.of("confirm", "cancel"), calls);
    }
}
