// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.TuyaApiParams: name, version and post data of
// one cloud API call, and whether it needs the user's session (ecode and session stay unset here).
package com.tuya.smart.android.network;

import java.util.HashMap;
import java.util.Map;

public class TuyaApiParams {
    private final String apiName;
    private final String apiVersion;
    private final Map<String, Object> postData = new HashMap<>();
    private boolean sessionRequire = true;
    private String ecode;
    private String session;

    public TuyaApiParams(String apiName, String apiVersion) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    public void setSessionRequire(boolean sessionRequire) {
        this.sessionRequire = sessionRequire;
    }

    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public String getEcode() {
        return ecode;
    }

    public String getSession() {
        return session;
    }

    String getApiName() {
        return apiName;
    }

    String getApiVersion() {
        return apiVersion;
    }

    Map<String, Object> getPostData() {
        return postData;
    }
}
