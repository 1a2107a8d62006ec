/*
 * Contract for a mesh connection client: connect with or without a timeout, reconnect, disconnect,
 * release, and report status. Connection results are delivered through
 * MeshConnector.ConnectListener.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.BlueMeshBean;

public interface MeshClient {

    void connect(BlueMeshBean bleMesh, long timeout, MeshConnector.ConnectListener blueMeshConnectListener);

    void reconnect();

    void disconnect();

    void release();

    MeshClientStatusEnum getStatus();

    void connect(BlueMeshBean bleMesh, MeshConnector.ConnectListener blueMeshConnectListener);
}
