// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.bean.DeviceBean: a device as the cloud
// knows it, with its last data point values.
package com.tuya.smart.sdk.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceBean {
    private final String devId;
    private final String productId;
    private final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private String name;
    // a BLE mesh node's id, and whether it is a mesh device on Wi-Fi: no mesh here
    private String nodeId;
    private boolean bleMeshWifi;
    private Boolean isOnline = true;
    private Boolean isShare = false;
    private final Map<String, Object> dps = new HashMap<>();

    public DeviceBean(String devId, String productId) {
        this.devId = devId;
        this.productId = productId;
        this.name = devId;
    }

    public String getDevId() {
        return devId;
    }

    public String getProductId() {
        return productId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean isBleMeshWifi() {
        return bleMeshWifi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Boolean getIsShare() {
        return isShare;
    }

    public Map<String, Object> getDps() {
        return dps;
    }
}
