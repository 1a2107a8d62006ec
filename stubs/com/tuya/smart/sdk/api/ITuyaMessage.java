// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaMessage: the signed-in account's
// message centre (see TuyaHomeSdk.getMessageInstance).
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.message.MessageListBean;

public interface ITuyaMessage {
    // a page of the messages, newest first
    void getMessageList(int offset, int limit, ITuyaDataCallback<MessageListBean> callback);
}
