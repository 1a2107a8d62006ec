/*
 * Receives the server's answer to the firmware check for the OTA screen. A null result means no
 * update, so the user is told the version is current and BLE is disconnected; otherwise the
 * UploadInfo becomes activity.connector and OtaDownloadTask is posted to decide whether to
 * download. Both error hooks keep the base handling and then disconnect BLE on the UI thread.
 */
package device.ota;

import app.device.model.UploadInfo;
import app.net.api.ApiResultHandler;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;
import com.metalwareplus.elock.R;

public class OtaUpgradeCallback extends ApiResultHandler {
    public final BT_Activity_OTA activity;

    public OtaUpgradeCallback(BT_Activity_OTA activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int errorCode, Object result) {
        if (result == null) {
            activity.showToast(R.string.versionIsLast);
            activity.bleManager.disconnectDevice();
        } else {
            // A non-null result must be an UploadInfo; any other type makes this cast throw
            // ClassCastException.
            activity.connector = (UploadInfo) result;
            activity.runOnUiThread(new OtaDownloadTask(activity));
        }
    }

    @Override
    public void showNetworkError(int errorCode) {
        super.showNetworkError(errorCode);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.bleManager.disconnectDevice();
            }
        });
    }

    @Override
    public void handleError(int errorCode, String errorCall) {
        super.handleError(errorCode, errorCall);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.bleManager.disconnectDevice();
            }
        });
    }
}
