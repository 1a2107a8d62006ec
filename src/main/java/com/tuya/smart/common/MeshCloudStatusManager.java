/*
 * Tracks the cloud-online status of each node in each mesh, keyed by cid and then by node id, and
 * turns it into online and offline lists of node ids for MeshOnlineStatusReporter.
 * updateMeshRelations replaces a mesh's whole table. updateDevCloudStatus patches a single
 * reporting-device and node pair. isCloudOnline resolves a device to its node id and reads that
 * table.
 */
package com.tuya.smart.common;

import com.tuya.sdk.bluemesh.bean.MeshRelationBean;
import com.tuya.sdk.bluemesh.bean.MeshSubDevWifiStatus;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MeshCloudStatusManager {

    public static final String TAG = "MeshCloudStatusManager";
    // cid -> nodeId -> cloud status of the sub device
    private Map<String, Map<String, MeshSubDevWifiStatus>> devCloudStatusMap = new HashMap<>();

    /**
     * The holder class is only initialized on its first use, so the single instance is created
     * lazily by class loading.
     */
    public static class SingletonHolder {
        private static MeshCloudStatusManager instance = new MeshCloudStatusManager();

        private SingletonHolder() {}

        public static MeshCloudStatusManager getInstance() {
            return instance;
        }
    }

    private MeshCloudStatusManager(){
        devCloudStatusMap = new HashMap<>();
    }

    public static MeshCloudStatusManager getInstance(){
        return SingletonHolder.getInstance();
    }

    /**
     * Does nothing when the data manager has no device list for the cid.
     */
    public void reportOnlineStatus(String cid){
        List<DeviceBean> meshDeviceList = ServiceLocator.getService(CoreService.class).getDataManager().getMeshDeviceList(cid);
        if(meshDeviceList == null){
            return;
        }

        List<String> online = new ArrayList<>();
        List<String> offline = new ArrayList<>();
        for (DeviceBean deviceBean : meshDeviceList) {
            // Devices flagged isBleMeshWifi appear in neither list.
            if(deviceBean.isBleMeshWifi()){
                continue;
            }
            // A device with no recorded status is counted as offline, because isCloudOnline
            // returns false in that case.
            boolean isCloudOnline = isCloudOnline(cid, deviceBean.getDevId());
            String nodeId = deviceBean.getNodeId();
            if(isCloudOnline){
                online.add(nodeId);
            }else{
                offline.add(nodeId);
            }
        }
        MeshOnlineStatusReporter.reportStatus(cid,"",online,offline);
    }

    /**
     * Creates the mesh table and the node entry on demand. Statuses that other reporting devices
     * recorded for the same node are kept.
     */
    public void updateDevCloudStatus(String cid, String subDevId, String nodeId, boolean isOnline){

        Map<String, MeshSubDevWifiStatus> meshSubDevWifiStatusList = devCloudStatusMap.get(cid);
        if(meshSubDevWifiStatusList == null){
            meshSubDevWifiStatusList = new HashMap<>();
            devCloudStatusMap.put(cid,meshSubDevWifiStatusList);
        }
        MeshSubDevWifiStatus meshSubDevWifiStatus = meshSubDevWifiStatusList.get(nodeId);
        if(meshSubDevWifiStatus == null){
            meshSubDevWifiStatus = new MeshSubDevWifiStatus(nodeId);
            meshSubDevWifiStatusList.put(nodeId, meshSubDevWifiStatus);
        }
        meshSubDevWifiStatus.setDevCloudStatus(subDevId, isOnline);

    }

    /**
     * Builds a fresh table and swaps it in, so any node missing from meshBeans loses its earlier
     * status. For example, {gwA:[n1 online], gwB:[n1 offline]} yields one status for n1 that holds
     * both gwA online and gwB offline.
     */
    public void updateMeshRelations(String cid, Map<String, List<MeshRelationBean>> meshBeans){
        Map<String, MeshSubDevWifiStatus> meshSubDevWifiStatusList = new HashMap<>();

        for (Map.Entry<String, List<MeshRelationBean>> beanEntry: meshBeans.entrySet()) {
            String devId = beanEntry.getKey();
            List<MeshRelationBean> value = beanEntry.getValue();
            for (MeshRelationBean bean : value){
                MeshSubDevWifiStatus devWifiStatus = meshSubDevWifiStatusList.get(bean.getNodeId());
                if(devWifiStatus == null){
                    devWifiStatus = new MeshSubDevWifiStatus(bean.getNodeId());
                    meshSubDevWifiStatusList.put(bean.getNodeId(), devWifiStatus);
                }
                devWifiStatus.setDevCloudStatus(devId, bean.getIsOnline());
            }
        }
        devCloudStatusMap.put(cid, meshSubDevWifiStatusList);
        // Logs the whole map, covering every mesh, at error level.
        L.e(TAG, "meshSubDevWifiStatusList:" + devCloudStatusMap.toString());

    }

    /**
     * Returns false when the device is unknown, when the cid has no table, or when the device's
     * node id has no entry. The cid must be the same one that was used for the updates.
     */
    public boolean isCloudOnline(String cid, String devId){
        DeviceBean deviceBean = ServiceLocator.getService(CoreService.class).getDataManager().getDeviceBean(devId);
        if(deviceBean != null){
            Map<String, MeshSubDevWifiStatus> meshSubDevWifiStatusList = devCloudStatusMap.get(cid);
            if(meshSubDevWifiStatusList != null){
                MeshSubDevWifiStatus meshSubDevWifiStatus = meshSubDevWifiStatusList.get(deviceBean.getNodeId());
                if(meshSubDevWifiStatus != null){
                    return meshSubDevWifiStatus.getCloudStatus();
                }
            }
        }
        return false;
    }
}
