/*
 * Result handler for the add-device request of Activity_AddDevice_BTL. Every branch closes the
 * loading dialog on the UI thread. Network errors and error codes first run the base handling and
 * then show a fail toast. Success marks the device as admin, flags the device list for refresh and
 * finishes the activity.
 */
package app.device.ui.add;

import app.net.api.ApiResultHandler;

import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_BTL;
import com.metalwareplus.elock.R;

public class BtlAddDeviceCallback extends ApiResultHandler {
    public final Activity_AddDevice_BTL activity;

    public BtlAddDeviceCallback(Activity_AddDevice_BTL activity) {
        this.activity = activity;
    }

    @Override
    public void showNetworkError(int flag) {
        super.showNetworkError(flag);
        // The base handling runs on the calling thread. The dialog and toast work is posted with
        // runOnUiThread because results can arrive off the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadingDialog.close();
                activity.showToast(R.string.fail);
            }
        });
    }

    @Override
    public void handleError(int rCode, String codeStr) {
        super.handleError(rCode, codeStr);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadingDialog.close();
                activity.showToast(R.string.fail);
            }
        });
    }

    @Override
    public void onResult(int msg, Object data) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(R.string.success);
                // The flag is set before finish() so the device list can reload once it is shown
                // again.
                activity.deviceInfo.put("eq_type", "admin");
                activity.loadingDialog.close();
                activity.deviceListState.needRefresh = true;
                activity.finish();
            }
        });
    }
}
