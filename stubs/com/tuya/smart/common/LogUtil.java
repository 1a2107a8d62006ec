// Stand-in for the Tuya SDK's internal com.tuya.smart.common.LogUtil.
package com.tuya.smart.common;

import android.util.Log;

public class LogUtil {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
