/*
 * Implements TuyaServiceProvider by handing each request to a shared singleton. Group and device
 * queries go to HomeDeviceManager with the caller's callback passed straight through. The share,
 * feedback, message and push getters return the matching manager's getInstance() result.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaFeedback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.api.ITuyaPush;

import java.util.List;

public class TuyaServiceProviderImpl implements TuyaServiceProvider {
    @Override
    public void getGroupList(ITuyaResultCallback<List<GroupRespBean>> iTuyaResultCallback) {
        // This method returns void, so the group list reaches the caller only through the
        // callback.
        HomeDeviceManager.getInstance().queryGroups(iTuyaResultCallback);
    }

    @Override
    public void getHomeDevices(ITuyaResultCallback<List<DeviceRespBean>> iTuyaResultCallback) {
        HomeDeviceManager.getInstance().queryDevices(iTuyaResultCallback);
    }

    @Override
    public ITuyaHomeDeviceShare getHomeDeviceShare() {
        return HomeDeviceShareManager.getInstance();
    }

    @Override
    public ITuyaFeedback getFeedbackManager() {
        return FeedbackManager.getInstance();
    }

    @Override
    public ITuyaMessage getMessageManager() {
        return MessageManager.getInstance();
    }

    @Override
    public ITuyaPush getPushManager() {
        return PushManager.getInstance();
    }
}
