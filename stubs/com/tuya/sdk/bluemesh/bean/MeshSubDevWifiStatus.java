// Stand-in for the Tuya SDK's internal com.tuya.sdk.bluemesh.bean.MeshSubDevWifiStatus: a mesh node's cloud status
// as each reporting device sees it; online if any sees it online.
package com.tuya.sdk.bluemesh.bean;

import java.util.HashMap;
import java.util.Map;

public class MeshSubDevWifiStatus {
    private final String nodeId;
    private final Map<String, Boolean> statusByDevice = new HashMap<>();

    public MeshSubDevWifiStatus(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDevCloudStatus(String devId, boolean online) {
        statusByDevice.put(devId, online);
    }

    public boolean getCloudStatus() {
        return statusByDevice.containsValue(true);
    }

    @Override
    public String toString() {
        return nodeId + statusByDevice;
    }
}
