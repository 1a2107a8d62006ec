// Stand-in for the Tuya Home SDK type com.tuya.smart.android.blemesh.bean.SearchDeviceBean: a mesh device found.
package com.tuya.smart.android.blemesh.bean;

public class SearchDeviceBean {
    private final String meshName;

    public SearchDeviceBean(String meshName) {
        this.meshName = meshName;
    }

    public String getMeshName() {
        return meshName;
    }
}
