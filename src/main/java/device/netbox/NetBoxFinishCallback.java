/*
 * Closes the net box screen once its request succeeds, returning RESULT_OK to the caller; on
 * failure only the dialog closes and the activity stays open.
 */
package device.netbox;

import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.tuya.smart.sdk.api.IResultCallback;

public class NetBoxFinishCallback implements IResultCallback {
    public final Activity_Device_NetBox activity;

    public NetBoxFinishCallback(Activity_Device_NetBox activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String code, String error) {
        activity.pageHelper.dismiss();
        // The toast shows the error code alone, not the error text.
        MyBaseApplication.instance2.showToastText(code);
    }

    @Override
    public void onSuccess() {
        activity.pageHelper.dismiss();
        activity.setResult(android.app.Activity.RESULT_OK);
        activity.finish();
    }
}
