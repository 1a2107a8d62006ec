// Stand-in for the Tuya SDK's internal com.tuya.smart.common.MessageManager: the stand-in cloud's message centre.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaMessage;

public class MessageManager {
    public static ITuyaMessage getInstance() {
        return TuyaHomeSdk.getMessageInstance();
    }
}
