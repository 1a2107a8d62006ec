// Not a Tuya Home SDK type: the cloud side of the message centre that TuyaHomeSdk.getMessageInstance
// gives out. Each account keeps its messages, newest first; send() is a device reporting an event.
package com.tuya.smart.home.sdk;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCenter implements ITuyaMessage {
    static final Map<String, List<MessageBean>> messages = new HashMap<>();

    // Every account whose home holds the device gets the message.
    public static void send(String devId, String title, String content) {
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, HomeBean> e : TuyaHomeSdk.homes.entrySet()) {
            for (DeviceBean d : e.getValue().getDeviceList()) {
                if (d.getDevId().equals(devId)) {
                    messages.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(0, new MessageBean(title, content, now));
                }
            }
        }
    }

    @Override
    public void getMessageList(int offset, int limit, ITuyaDataCallback<MessageListBean> callback) {
        if (TuyaHomeSdk.user == null) {
            TuyaHomeSdk.post(() -> callback.onError("USER_SESSION_INVALID", "not signed in"));
            return;
        }
        List<MessageBean> all = messages.getOrDefault(TuyaHomeSdk.user.getUid(), Collections.emptyList());
        List<MessageBean> page = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
        TuyaHomeSdk.post(() -> callback.onSuccess(new MessageListBean(page)));
    }
}
