// Stand-in for the Tuya SDK's internal com.tuya.smart.common.Uploader.
package com.tuya.smart.common;

public interface Uploader {
    void startUpload();

    void stop();
}
