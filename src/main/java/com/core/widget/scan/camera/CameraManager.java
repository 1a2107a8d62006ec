/*
 * Holds the camera used for scanning. openDriver opens the default camera once, binds it to the
 * preview surface, turns the preview to portrait and switches to continuous-picture focus where
 * supported. requestPreviewFrame gives the handler and message id to a shared
 * PreviewCallbackHolder and registers it as a one-shot callback, so each call yields at most one
 * frame. getFramingRect computes the scan square on first use and caches it.
 */
package com.core.widget.scan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开并配置摄像头，按需取一帧预览数据。
 */
public final class CameraManager {

    /**
     * A static slot that TorchHelper reads to reach the open camera.
     */
    public static CameraManager instance;

    public final Context context;
    public Camera camera;
    public boolean previewing;
    /**
     * 每次只取一帧（setOneShotPreviewCallback），取完回调自动解除
     */
    public final boolean oneShotPreview = true;
    public final PreviewCallbackHolder previewCallback = new PreviewCallbackHolder();
    public final FocusCallbackHolder autoFocusCallback = new FocusCallbackHolder();
    public Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // Later calls do nothing while a camera is held.
        if (camera == null) {
            // Camera.open() without an id opens the first back-facing camera, and returns null if
            // the device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * 扫描框：水平居中的正方形，顶边为0（ViewfinderView按此绘制遮罩和扫描线）
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The side is three quarters of the screen width. For example, a width of 1080 gives
            // an 810 px square from x 135 to 945 and y 0 to 810. Because the result is cached,
            // later display changes are not picked up.
            int size = dm.widthPixels * 3 / 4;
            int left = (dm.widthPixels - size) / 2;
            framingRect = new Rect(left, 0, left + size, size);
        }
        return framingRect;
    }

    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored unless a camera is open and previewing is true.
        if (camera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.message = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }
}
