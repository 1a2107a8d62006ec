// Stand-in for the Tuya SDK's internal com.tuya.sdk.bluemesh.bean.MeshRelationBean: a mesh node a device reports,
// and whether it sees it online.
package com.tuya.sdk.bluemesh.bean;

public class MeshRelationBean {
    private final String nodeId;
    private final boolean isOnline;

    public MeshRelationBean(String nodeId, boolean isOnline) {
        this.nodeId = nodeId;
        this.isOnline = isOnline;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean getIsOnline() {
        return isOnline;
    }
}
