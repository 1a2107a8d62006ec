/*
 * After an autofocus pass, posts autoFocusMessage carrying the success flag to handler 1.5 seconds
 * later. It then drops the handler, so each assignment yields at most one message.
 */
package com.core.widget.scan.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 对焦完成后隔1.5秒通知handler再次对焦。
 */
public final class FocusCallbackHolder implements Camera.AutoFocusCallback {

    public Handler handler;
    public int autoFocusMessage;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), 1500L);
            handler = null;
        }
    }
}
