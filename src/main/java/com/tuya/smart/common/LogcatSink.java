/*
 * Writes messages to logcat through Log.println, using NO_TAG when the tag is null and rejecting a
 * null message.
 */
package com.tuya.smart.common;

import android.util.Log;

public class LogcatSink implements LogSink {

    public static final String DEFAULG_TAG = "NO_TAG";

    @Override
    public void write(int level, String tag, String msg) {
        Preconditions.checkNotNull(msg);
        if (tag == null) {
            tag = DEFAULG_TAG;
        }
        Log.println(level, tag, msg);
    }

}
