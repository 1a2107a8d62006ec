// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.INeedLoginListener.
package com.tuya.smart.sdk.api;

import android.content.Context;

public interface INeedLoginListener {
    void onNeedLogin(Context context);
}
