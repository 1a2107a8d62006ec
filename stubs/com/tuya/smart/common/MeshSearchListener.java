// Stand-in for the Tuya SDK's internal com.tuya.smart.common.MeshSearchListener.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface MeshSearchListener {
    void onDeviceFound(SearchDeviceBean deviceBean);

    void onFailure();

    void onCancel();
}
