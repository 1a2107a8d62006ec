// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.bean.message.MessageBean: one message of
// the message centre.
package com.tuya.smart.sdk.bean.message;

public class MessageBean {
    private final String msgTypeContent;
    private final String msgContent;
    private final long time;

    public MessageBean(String msgTypeContent, String msgContent, long time) {
        this.msgTypeContent = msgTypeContent;
        this.msgContent = msgContent;
        this.time = time;
    }

    // the title
    public String getMsgTypeContent() {
        return msgTypeContent;
    }

    public String getMsgContent() {
        return msgContent;
    }

    // seconds since the epoch
    public long getTime() {
        return time;
    }
}
