// Stand-in for Umeng push's com.umeng.message.IUmengRegisterCallback (com.umeng.umsdk:push, which does not load here).
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorMsg);
}
