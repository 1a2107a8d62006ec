// Stand-in for the Tuya SDK's internal com.tuya.smart.common.HomeDeviceShareManager: the stand-in cloud's sharing.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;

public class HomeDeviceShareManager {
    public static ITuyaHomeDeviceShare getInstance() {
        return TuyaHomeSdk.getDeviceShareInstance();
    }
}
