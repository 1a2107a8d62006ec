// Stand-in for the Tuya SDK's internal com.tuya.smart.common.PushManager: the stand-in cloud's push registration.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaPush;

public class PushManager {
    public static ITuyaPush getInstance() {
        return TuyaHomeSdk.getPushInstance();
    }
}
