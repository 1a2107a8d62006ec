/*
 * Handles the shared time dialog's cancel button: on the negative button it dismisses the owner's
 * timePickerDialog, which showTimePicker creates first.
 */
package app.sendkey;

import android.content.DialogInterface;

public class TimeCancelListener implements DialogInterface.OnClickListener {

    public final SendKeyFragment2 owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            owner.timePickerDialog.dismiss();
        }
    }

    public TimeCancelListener(SendKeyFragment2 owner) {
        this.owner=owner;
    }
}
