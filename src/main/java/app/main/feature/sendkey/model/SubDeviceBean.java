package app.main.feature.sendkey.model;

import app.model.lock.LockConfig;

/**
 * A TTLock lock the user holds a key to (ttlockKey: admin, ttlockUserkey: shared), as sent in the
 * cloud's device list. SessionManager.subDeviceMap keeps them under the lockId.
 */
public class SubDeviceBean {

    public int lockId;

    public int keyId;

    public int type;

    // the lock's own (Bluetooth) name
    public String name;

    // the name the user gave it
    public String alias;

    public String lockData;

    public String mac;

    public int keyboardPwdVersion;

    public long timezoneOffset;

    public long startDate;

    public long endDate;

    public boolean admin;

    public LockConfig config;
}
