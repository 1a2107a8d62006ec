/*
 * Dismisses the fragment's end-date picker when its negative button is pressed and ignores every
 * other button, so the fragment must already hold that picker.
 */
package app.device.sharekey;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

public class EndDateCancelListener implements DialogInterface.OnClickListener
{

    public final ShareKeyFragment2 fragment;

    public EndDateCancelListener(ShareKeyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DatePickerDialog.BUTTON_NEGATIVE) {
            fragment.endDatePicker.dismiss();
        }
    }
}
