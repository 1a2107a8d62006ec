// Stand-in for Umeng push's com.umeng.message.UTrack (com.umeng.umsdk:push, which does not load here): only the
// callback of alias calls.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
