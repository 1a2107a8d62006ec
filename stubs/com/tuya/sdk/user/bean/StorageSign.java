// Stand-in for the Tuya SDK's internal com.tuya.sdk.user.bean.StorageSign: where and with which headers a file
// may be uploaded.
package com.tuya.sdk.user.bean;

import java.util.Map;

public class StorageSign {
    private String uri;
    private Map<String, String> headers;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
