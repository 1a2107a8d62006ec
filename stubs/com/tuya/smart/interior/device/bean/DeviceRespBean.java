// Stand-in for the Tuya Home SDK type com.tuya.smart.interior.device.bean.DeviceRespBean: a device in a list answer.
package com.tuya.smart.interior.device.bean;

public class DeviceRespBean {
    public final String devId;
    public final String name;

    public DeviceRespBean(String devId, String name) {
        this.devId = devId;
        this.name = name;
    }
}
