// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.bean.BlueMeshBean: a BLE mesh, by the name it advertises.
package com.tuya.smart.sdk.bean;

public class BlueMeshBean {
    private final String code;

    public BlueMeshBean(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
