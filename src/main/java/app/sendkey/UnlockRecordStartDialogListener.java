/*
 * Dismisses the activity's startDateDialog when its negative button is pressed; clicks on any
 * other button are ignored here.
 */
package app.sendkey;

import android.content.DialogInterface;

import com.drasalin.tt.activity.Activity_TTLOCK_UnlockRecord;

public class UnlockRecordStartDialogListener implements DialogInterface.OnClickListener {
    public final Activity_TTLOCK_UnlockRecord activity;

    public UnlockRecordStartDialogListener(Activity_TTLOCK_UnlockRecord record) {
        this.activity = record;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i == DialogInterface.BUTTON_NEGATIVE){
            activity.startDateDialog.dismiss();
        }
    }
}
