/*
 * Handles the end date dialog's cancel button: on the negative button it dismisses the owner's
 * endDatePickerDialog, which endDate creates before attaching this listener.
 */
package app.sendkey;

import android.content.DialogInterface;

public class EndDateCancelListener implements DialogInterface.OnClickListener {
    public final SendKeyFragment2 owner;

    public EndDateCancelListener(SendKeyFragment2 owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            owner.endDatePickerDialog.dismiss();
        }
    }
}
