/*
 * Handles the start date dialog's cancel button: on the negative button it dismisses the owner's
 * startDatePickerDialog, which startDate creates before attaching this listener.
 */
package app.sendkey;

import android.content.DialogInterface;

public class StartDateCancelListener implements DialogInterface.OnClickListener {
    public final SendKeyFragment2 owner;

    public StartDateCancelListener(SendKeyFragment2 owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            owner.startDatePickerDialog.dismiss();
        }

    }
}
