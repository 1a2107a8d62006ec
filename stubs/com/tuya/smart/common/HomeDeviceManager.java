// Stand-in for the Tuya SDK's internal com.tuya.smart.common.HomeDeviceManager: the signed-in user's devices and
// groups as the stand-in cloud has them (it has no groups).
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class HomeDeviceManager {
    private static final HomeDeviceManager INSTANCE = new HomeDeviceManager();

    public static HomeDeviceManager getInstance() {
        return INSTANCE;
    }

    public void queryGroups(ITuyaResultCallback<List<GroupRespBean>> callback) {
        callback.onSuccess(new ArrayList<GroupRespBean>());
    }

    public void queryDevices(final ITuyaResultCallback<List<DeviceRespBean>> callback) {
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homes) {
                List<DeviceRespBean> list = new ArrayList<>();
                for (HomeBean home : homes) {
                    for (DeviceBean d : home.getDeviceList()) {
                        list.add(new DeviceRespBean(d.getDevId(), d.getName()));
                    }
                }
                callback.onSuccess(list);
            }

            @Override
            public void onError(String code, String error) {
                callback.onError(code, error);
            }
        });
    }
}
