// Stand-in for the Tuya SDK's internal com.tuya.sdk.tuyamesh.blemesh.search.BlueMeshSearch: finds the first device
// in the client's range that advertises the mesh name, or fails, at once.
package com.tuya.sdk.tuyamesh.blemesh.search;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.common.MeshSearchListener;

import bleclient.core.base.api.BleClient;

public class BlueMeshSearch {
    private final BleClient client;

    public BlueMeshSearch(BleClient client) {
        this.client = client;
    }

    public void searchDeviceConnected(String meshName, int timeout, MeshSearchListener listener) {
        for (SearchDeviceBean device : client.inRange) {
            if (device.getMeshName().equals(meshName)) {
                listener.onDeviceFound(device);
                return;
            }
        }
        listener.onFailure();
    }

    // a search ends as it starts: none is left running
    public void stopSearch() {
    }
}
