// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaActivator (Wi-Fi pairing run).
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void stop();

    void onDestroy();
}
