// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.bean.message.MessageListBean: a page of
// the message centre.
package com.tuya.smart.sdk.bean.message;

import java.util.List;

public class MessageListBean {
    private final List<MessageBean> datas;

    public MessageListBean(List<MessageBean> datas) {
        this.datas = datas;
    }

    public List<MessageBean> getDatas() {
        return datas;
    }
}
