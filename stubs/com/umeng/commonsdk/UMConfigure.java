// Stand-in for Umeng's com.umeng.commonsdk.UMConfigure (com.umeng.umsdk:common). The served AAR does not load here:
// its classes carry no stack map frames and fail the JVM's verifier.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static String appkey;
    public static String channel;
    public static int deviceType;
    public static String pushSecret;
    public static boolean logEnabled;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appkey = appkey;
        UMConfigure.channel = channel;
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
