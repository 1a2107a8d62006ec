/*
 * Confirm handler tied to one user-key row position. It opens a key-state dialog for that key. The
 * action button reads apply when the key's eq_state is freeze, and block otherwise.
 */
package app.device.sharekey;

import android.widget.TextView;

import app.dialog.DialogCallback;

import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.metalwareplus.elock.R;

public class UserKeyItemClickListener implements DialogCallback {
    public final Activity_UserKey activity;
    public final int position;

    public UserKeyItemClickListener(Activity_UserKey activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onConfirm(Integer msg, Object value) {
        Activity_UserKey.KeyStateDialog dialog = activity.new KeyStateDialog(activity.context, null);
        dialog.position = position;
        TextView dOkButton;
        // Comparing from the constant means a missing or null eq_state takes the block branch
        // instead of throwing.
        if ("freeze".equals(activity.keys.get(position).get("eq_state"))) {
            dOkButton = dialog.actionButton;
            dOkButton.setText(R.string.apply);
            // 应用
        } else {
            dOkButton = dialog.actionButton;
            dOkButton.setText(R.string.block);
            // 封锁
        }
        dialog.show();
    }

    @Override
    public void onCancel(Integer msg) {

    }
}
