// Not a Tuya Home SDK type: the device and cloud side of the TuyaHomeSdk stand-in, for the tests
// and the start. Wi-Fi devices join, report data points and go on/offline through it.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.function.Consumer;

public class TuyaSimulator {
    // A Wi-Fi device in pairing mode: the next EZ activator that runs pairs it into its home.
    public static void startPairing(String devId, String productId) {
        TuyaHomeSdk.pairing.add(new String[]{devId, productId});
        TuyaHomeSdk.pair();
    }

    // A device that was given a pairing token another way (a lock told over BLE) joins the cloud
    // with it; null if the token is unknown.
    public static DeviceBean activate(String token, String devId, String productId) {
        return TuyaHomeSdk.activate(token, devId, productId);
    }

    // A device that joined the user's home earlier (a home is made for him if he has none yet).
    public static void addToHome(String uid, String devId, String productId) {
        HomeBean h = TuyaHomeSdk.homes.computeIfAbsent(uid, u -> new HomeBean(++TuyaHomeSdk.lastHomeId));
        if (TuyaHomeSdk.find(devId, false) == null) h.getDeviceList().add(new DeviceBean(devId, productId));
    }

    // What the app publishes to the device (data points, a JSON object) reaches the device's own logic.
    public static void onPublish(String devId, Consumer<JSONObject> device) {
        TuyaHomeSdk.devices.put(devId, device);
    }

    // The device reports data points (a JSON object): they are stored, logged and sent to its
    // listeners.
    public static void reportDps(String devId, String dps) {
        DeviceBean d = TuyaHomeSdk.find(devId, false);
        if (d != null) TuyaHomeSdk.update(d, JSON.parseObject(dps));
    }

    public static void setOnline(String devId, boolean online) {
        DeviceBean d = TuyaHomeSdk.find(devId, false);
        if (d != null) {
            d.setIsOnline(online);
            TuyaHomeSdk.emit(devId, l -> l.onStatusChanged(devId, online));
        }
    }

    // The cloud session ends: the app is asked to sign in again.
    public static void expireSession() {
        TuyaHomeSdk.user = null;
        if (TuyaHomeSdk.needLoginListener != null) TuyaHomeSdk.post(() -> TuyaHomeSdk.needLoginListener.onNeedLogin(TuyaHomeSdk.app));
    }

    // The token last registered for push under the provider ("fcm", "umeng"), or null.
    public static String pushToken(String pushProvider) {
        return TuyaHomeSdk.pushTokens.get(pushProvider);
    }
}
