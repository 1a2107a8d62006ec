/*
 * Turns the torch on or off on the camera held by CameraManager.instance. It does nothing when no
 * camera is open or when the device does not list the requested flash mode.
 */
package com.core.widget.scan.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * 闪光灯开关
 */
public final class TorchHelper {

    public static void setTorch(boolean on) {
        Camera camera = CameraManager.instance == null ? null : CameraManager.instance.camera;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on a camera that has no flash-mode setting, so the
        // null check comes first.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
