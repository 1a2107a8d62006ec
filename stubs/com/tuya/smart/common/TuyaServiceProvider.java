// Stand-in for the Tuya SDK's internal com.tuya.smart.common.TuyaServiceProvider.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaFeedback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.api.ITuyaPush;

import java.util.List;

public interface TuyaServiceProvider {
    void getGroupList(ITuyaResultCallback<List<GroupRespBean>> callback);

    void getHomeDevices(ITuyaResultCallback<List<DeviceRespBean>> callback);

    ITuyaHomeDeviceShare getHomeDeviceShare();

    ITuyaFeedback getFeedbackManager();

    ITuyaMessage getMessageManager();

    ITuyaPush getPushManager();
}
