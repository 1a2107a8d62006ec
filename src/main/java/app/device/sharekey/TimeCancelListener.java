/*
 * Dismisses the fragment's shared time picker when its negative button is pressed and ignores
 * every other button, so the fragment must already hold that dialog.
 */
package app.device.sharekey;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

public class TimeCancelListener implements DialogInterface.OnClickListener
{

    public final ShareKeyFragment2 fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DatePickerDialog.BUTTON_NEGATIVE) {
            fragment.timePicker.dismiss();
        }
    }

    public TimeCancelListener(ShareKeyFragment2 fragment) {
        this.fragment = fragment;
    }
}
