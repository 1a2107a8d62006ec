// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaDataCallback.
package com.tuya.smart.sdk.api;

public interface ITuyaDataCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
