/*
 * Records the server's reply to a net box bind change for one device: the result is written into
 * the shared SessionManager.deviceInfoMap entry for devId and the activity's list is redrawn. Both
 * error hooks keep the base handling and then close the progress dialog.
 */
package device.netbox;

import app.account.SessionManager;
import app.net.api.ApiResultHandler;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBoxBind;

public class NetBoxBindCallback extends ApiResultHandler {
    public final Activity_Device_NetBoxBind activity;
    public final String devId;
    public final boolean hasNetwork;

    public NetBoxBindCallback(Activity_Device_NetBoxBind activity, String devId, boolean hasNetwork) {
        this.activity = activity;
        this.devId = devId;
        this.hasNetwork = hasNetwork;
    }

    @Override
    public void onResult(int errorCode, Object result) {
        // The dialog and adapter are views, so the update is posted to the UI thread; errorCode is
        // not inspected here.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.pageHelper.dismiss();
                // The map must already hold an entry for devId; hasNetwork true stores the
                // activity's networkId, false clears eq_network to an empty string.
                SessionManager.deviceInfoMap.get(devId).put("eq_network", hasNetwork ? activity.networkId : "");
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void showNetworkError(int errorCode) {
        super.showNetworkError(errorCode);
        activity.pageHelper.dismiss();
    }
    @Override
    public void handleError(int errorCode, String errorCall) {
        super.handleError(errorCode, errorCall);
        activity.pageHelper.dismiss();
    }
}
