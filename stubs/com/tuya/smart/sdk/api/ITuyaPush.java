// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaPush.
package com.tuya.smart.sdk.api;

public interface ITuyaPush {
    void registerDevice(String token, String pushProvider, IResultCallback callback);
}
