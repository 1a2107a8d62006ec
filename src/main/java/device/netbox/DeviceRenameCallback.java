/*
 * Handles the reply to a rename request on the net box screen, closing the progress dialog either
 * way and, only on success, applying the new name to the device and the title bar.
 */
package device.netbox;

import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.tuya.smart.sdk.api.IResultCallback;

public class DeviceRenameCallback implements IResultCallback {
    public final Activity_Device_NetBox activity;
    public final String name;

    public DeviceRenameCallback(Activity_Device_NetBox activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onError(String code, String error) {
        // On failure the device and title keep their old name; the toast joins code and message
        // with a space.
        MyBaseApplication.instance2.showToastText(code + " " + error);
        activity.pageHelper.dismiss();
    }

    @Override
    public void onSuccess() {
        activity.pageHelper.dismiss();
        activity.device.setName(name);
        activity.titleText.setText(name);
    }
}
