package app.device.ui.add;

import app.base.util.AppUtils;

import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;

public class WifiDismissTask implements Runnable {

    public final Activity_AddDevice_WIFI.WifiBindCallback fragment;

    public WifiDismissTask(Activity_AddDevice_WIFI.WifiBindCallback wifiBindCallback) {
        this.fragment = wifiBindCallback;
    }

    @Override
    public void run() {
        Activity_AddDevice_WIFI activity = fragment.outer;
        // Skips navigation when the activity is already finishing, so a late run does not jump
        // home.
        if (!activity.isFinishing()) {
            AppUtils.gotoHomeClearing(Boolean.FALSE);
        }
    }
}
