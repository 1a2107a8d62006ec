/*
 * Sends one preview frame to handler as a message with the preview width in arg1, the height in
 * arg2 and the raw bytes in obj. It then clears handler, so later frames are dropped until
 * requestPreviewFrame sets it again.
 */
package com.core.widget.scan.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 把一帧预览数据（宽、高、字节）发给handler，然后解除。
 */
public final class PreviewCallbackHolder implements Camera.PreviewCallback {

    public Handler handler;
    public int message;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (handler != null) {
            handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
            handler = null;
        }
    }
}
