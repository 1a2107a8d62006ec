/*
 * On confirm, opens a new MoreSettingDialog for the key row at position, labelling its block
 * button with the apply text when that row's eq_state is "freeze" and with the block text
 * otherwise; cancel does nothing.
 */
package app.sendkey;

import app.dialog.DialogCallback;

import com.drasalin.tt.activity.Activity_TTLOCK_UserKey;
import com.metalwareplus.elock.R;

public class UserKeyStateDialogCallback implements DialogCallback {
    public final Activity_TTLOCK_UserKey activity;
    public final int position;
    public UserKeyStateDialogCallback(Activity_TTLOCK_UserKey activity, int position) {
        this.activity = activity;
        this.position = position;
    }
    @Override
    public void onConfirm(Integer id, Object result) {
        Activity_TTLOCK_UserKey.MoreSettingDialog moreSettingDialog = activity.new MoreSettingDialog(activity.context);
        moreSettingDialog.position = position;
        // The literal comes first, so a missing eq_state compares as not frozen instead of
        // throwing.
        if("freeze".equals(activity.records.get(moreSettingDialog.position).get("eq_state"))){
            moreSettingDialog.blockView.setText(R.string.apply);
        }else{
            moreSettingDialog.blockView.setText(R.string.block);
        }
        moreSettingDialog.show();
    }

    @Override
    public void onCancel(Integer id) {

    }
}
