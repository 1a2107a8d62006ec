// Stand-in for the Tuya SDK's internal com.tuya.smart.common.CoreService: which of the SDK's services run, and
// its device data (the stand-in cloud's devices; the mesh devices by mesh id).
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreService {
    private final ServiceManager serviceManager = new ServiceManager();
    private final DataManager dataManager = new DataManager();

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void onLogout() {
        serviceManager.server = serviceManager.hardware = false;
    }

    public static class ServiceManager {
        boolean server;
        boolean hardware;

        public void startServerService() {
            server = true;
        }

        public void startHardwareService() {
            hardware = true;
        }
    }

    public static class DataManager {
        final Map<String, List<DeviceBean>> meshDevices = new HashMap<>();

        public List<DeviceBean> getMeshDeviceList(String cid) {
            return meshDevices.get(cid);
        }

        public DeviceBean getDeviceBean(String devId) {
            return TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        }
    }
}
