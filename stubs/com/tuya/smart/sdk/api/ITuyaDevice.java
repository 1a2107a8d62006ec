// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaDevice (handle on one device).
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void registerDevListener(IDevListener listener);

    void unRegisterDevListener();

    void publishDps(String dps, IResultCallback callback);

    void renameDevice(String name, IResultCallback callback);

    void removeDevice(IResultCallback callback);
}
