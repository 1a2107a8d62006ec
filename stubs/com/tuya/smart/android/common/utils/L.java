// Stand-in for the Tuya Home SDK type com.tuya.smart.android.common.utils.L (its log).
package com.tuya.smart.android.common.utils;

import android.util.Log;

public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
