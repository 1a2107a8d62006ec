// Stand-in for the Tuya Home SDK type com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaHomeDeviceShare {
    void removeReceivedDevShare(String devId, IResultCallback callback);
}
