// Stand-in for Umeng push's com.umeng.message.IUmengCallback (com.umeng.umsdk:push, which does not load here).
package com.umeng.message;

public interface IUmengCallback {

    void onSuccess();

    void onFailure(String errorCode, String errorMsg);
}
