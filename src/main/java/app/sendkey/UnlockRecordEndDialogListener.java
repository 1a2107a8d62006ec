/*
 * Dismisses the activity's endDateDialog when its negative button is pressed; clicks on any other
 * button are ignored here.
 */
package app.sendkey;

import android.content.DialogInterface;

import com.drasalin.tt.activity.Activity_TTLOCK_UnlockRecord;

public class UnlockRecordEndDialogListener implements DialogInterface.OnClickListener {
    public final Activity_TTLOCK_UnlockRecord activity;

    public UnlockRecordEndDialogListener(Activity_TTLOCK_UnlockRecord record) {
        this.activity = record;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i == DialogInterface.BUTTON_NEGATIVE){
            activity.endDateDialog.dismiss();
        }
    }
}
