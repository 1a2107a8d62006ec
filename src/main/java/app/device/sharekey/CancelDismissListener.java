/*
 * Closes the unlock-record activity's start-time picker when the dialog's negative button is
 * pressed.
 */
package app.device.sharekey;

import android.content.DialogInterface;

import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;

public class CancelDismissListener implements DialogInterface.OnClickListener {
    public final Activity_UnlockRecord activity;

    public CancelDismissListener(Activity_UnlockRecord activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive and neutral clicks fall through, so the picker stays open.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.startPicker.dismiss();
        }
    }
}
