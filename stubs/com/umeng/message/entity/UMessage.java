// Stand-in for Umeng push's com.umeng.message.entity.UMessage (com.umeng.umsdk:push, which does not load here): one
// pushed message.
package com.umeng.message.entity;

public class UMessage {

    public String display_type;
    public String title;
    public String text;
    public String ticker;
    public String after_open;
    public String url;
    public String activity;
    public String custom;
}
