// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.http.BusinessResponse: the error of an answer.
package com.tuya.smart.android.network.http;

public class BusinessResponse {
    private final String errorCode;
    private final String errorMsg;

    public BusinessResponse(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
