// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.util.TimeStampManager: when the session began.
package com.tuya.smart.android.network.util;

public class TimeStampManager {
    private static final TimeStampManager INSTANCE = new TimeStampManager();
    long createdAt;

    public static TimeStampManager instance() {
        return INSTANCE;
    }

    public void onCreated() {
        createdAt = System.currentTimeMillis();
    }
}
