/*
 * Closes the unlock-record activity's end-time picker when the dialog's negative button is
 * pressed.
 */
package app.device.sharekey;

import android.content.DialogInterface;

import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;

public class CloseDismissListener implements DialogInterface.OnClickListener {
    public final Activity_UnlockRecord activity;

    public CloseDismissListener(Activity_UnlockRecord activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive and neutral clicks fall through, so the picker stays open.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.endPicker.dismiss();
        }
    }
}
