// Stand-in for the Tuya Home SDK type com.tuya.smart.android.user.bean.User (the signed-in account).
package com.tuya.smart.android.user.bean;

public class User {
    private final String uid;
    private String nickName;
    private String headPic;

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }
}
