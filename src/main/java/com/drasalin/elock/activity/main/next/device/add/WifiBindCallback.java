/*
 * Reports the end of Wi-Fi pairing back to the pairing activity. On completion it hides loading,
 * pins the progress gauge at full and shows the rebind option. It also clears isBinding, so
 * leaving no longer asks for confirmation, and swaps both spinners for a finished icon.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.view.View;

import app.home.sdk.ActivatorHost;

import com.metalwareplus.elock.R;

public class WifiBindCallback implements ActivatorHost {
    public final Activity_AddDevice_WIFI activity;

    public WifiBindCallback(Activity_AddDevice_WIFI activity) {
        this.activity = activity;
    }

    @Override
    public void onBindComplete(String deviceId, String name) {
        activity.pageHelper.hideLoading();
        activity.resetProgress();
        activity.reBindLayout.setVisibility(View.VISIBLE);
        activity.isBinding = false;

        // Complete animation
        activity.initDeviceImage.clearAnimation();
        activity.initDeviceImage.setImageResource(R.drawable.jiazweiwancheng);
        activity.foundDeviceImage.clearAnimation();
        activity.foundDeviceImage.setImageResource(R.drawable.jiazweiwancheng);
    }
}
