// Stand-in for the Tuya Home SDK type com.tuya.smart.android.device.utils.WiFiUtil.
package com.tuya.smart.android.device.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiUtil {
    // The SSID of the connected network without its quotes, or null when there is none.
    public static String getCurrentSSID(Context context) {
        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid.replaceAll("^\"|\"$", "");
    }
}
