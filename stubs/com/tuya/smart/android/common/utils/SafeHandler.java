// Stand-in for the Tuya Home SDK type com.tuya.smart.android.common.utils.SafeHandler: the handler a model posts
// its results to.
package com.tuya.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {
    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
