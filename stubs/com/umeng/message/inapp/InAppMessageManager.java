// Stand-in for Umeng push's com.umeng.message.inapp.InAppMessageManager (com.umeng.umsdk:push, which does not load
// here).
package com.umeng.message.inapp;

import android.content.Context;

public class InAppMessageManager {

    private static InAppMessageManager instance;

    public boolean debugMode;

    public static synchronized InAppMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppMessageManager();
        }
        return instance;
    }

    /**
     * Only records the flag; this stub never shows an in-app message.
     */
    public void setInAppMsgDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
