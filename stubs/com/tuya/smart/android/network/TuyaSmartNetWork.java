// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.TuyaSmartNetWork: the SDK's context (set by
// TuyaHomeSdk.init), its app secret (unset here) and its HTTP client.
package com.tuya.smart.android.network;

import android.content.Context;

import okhttp3.OkHttpClient;

public class TuyaSmartNetWork {
    public static String mAppSecret;
    public static Context appContext;
    private static final OkHttpClient client = new OkHttpClient();

    public static Context getAppContext() {
        return appContext;
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }
}
