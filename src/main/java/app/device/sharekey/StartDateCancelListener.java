/*
 * Dismisses the fragment's start-date picker when its negative button is pressed and ignores every
 * other button, so the fragment must already hold that picker.
 */
package app.device.sharekey;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

public class StartDateCancelListener implements DialogInterface.OnClickListener
{

    public final ShareKeyFragment2 fragment;

    public StartDateCancelListener(ShareKeyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DatePickerDialog.BUTTON_NEGATIVE) {
            fragment.startDatePicker.dismiss();
        }
    }
}
