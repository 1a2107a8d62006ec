// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.IResultCallback.
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
