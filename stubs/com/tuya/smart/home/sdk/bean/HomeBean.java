// Stand-in for the Tuya Home SDK type com.tuya.smart.home.sdk.bean.HomeBean: a home and its devices.
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class HomeBean {
    private final long homeId;
    private final List<DeviceBean> deviceList = new ArrayList<>();

    public HomeBean(long homeId) {
        this.homeId = homeId;
    }

    public long getHomeId() {
        return homeId;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
