/*
 * Runnable that goes home through AppUtils.gotoHomeClearing with FALSE, unless the Wi-Fi
 * add-device activity is already finishing.
 */
package app.device.ui.add;

import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;
import com.drasalin.elock.activity.main.next.device.add.WifiBindCallback;

public class WifiDismissTask implements Runnable {

    public final WifiBindCallback fragment;

    public WifiDismissTask(WifiBindCallback wifiBindCallback) {
        this.fragment = wifiBindCallback;
    }

    @Override
    public void run() {
        // The activity is read through the callback when the task runs, so a delayed run checks
        // its current finishing state.
        Activity_AddDevice_WIFI activity = fragment.activity;
        if (!activity.isFinishing()) {
            AppUtils.gotoHomeClearing(Boolean.FALSE);
        }
    }
}
