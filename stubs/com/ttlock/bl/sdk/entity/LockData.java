// Stand-in for the TTLock Android SDK class com.ttlock.bl.sdk.entity.LockData (SDK not served): the credentials of
// one lock. The app stores it as the Gson JSON of these fields and reads it back with Gson.
package com.ttlock.bl.sdk.entity;

public class LockData {

    public int uid;
    public String lockVersion;
    public String adminPwd;
    public String lockKey;
    public int lockFlagPos;
    public String aesKeyStr;
    public String noKeyPwd;
    public String deletePwd;
    public String pwdInfo;
    public long timestamp;
    public int specialValue;

    public int getUid() {
        return uid;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public String getAdminPwd() {
        return adminPwd;
    }

    public String getLockKey() {
        return lockKey;
    }

    public int getLockFlagPos() {
        return lockFlagPos;
    }

    public String getAesKeyStr() {
        return aesKeyStr;
    }

    public int getSpecialValue() {
        return specialValue;
    }
}
