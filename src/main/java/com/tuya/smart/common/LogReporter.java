/*
 * Sends a log payload to the atop.m.log.report API, version 1.0, as the post field data, with
 * success or failure reported asynchronously to the listener.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;

public class LogReporter extends Business {
    private static String API_NAME = "atop.m.log.report";
    public void reportLog(String data, ResultListener<Boolean> listener) {
        TuyaApiParams apiParams = new ApiParams(API_NAME, "1.0");
        apiParams.putPostData("data", data);
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Boolean.class, listener);
    }
}
