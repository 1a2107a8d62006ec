package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaHomeScene;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

public class HomeSceneManager implements ITuyaHomeScene {

    private SceneService sceneService;
    private String sceneId;

    private static HomeSceneManager instance = null;

    private HomeSceneManager(String sceneId) {
        this.sceneId = sceneId;
        sceneService = new SceneService();
    }

    // Shared instance; an existing one is retargeted to the given scene id
    public static HomeSceneManager getInstance(String sceneId) {
        if (instance == null) {
            synchronized (HomeSceneManager.class) {
                if (instance == null) {
                    instance = new HomeSceneManager(sceneId);
                } else {
                    // Another thread created the instance while this one waited for the lock, so
                    // retarget it as well.
                    instance.updateSceneId(sceneId);
                }
            }
        } else {
            // Every caller shares one instance, so the id set by the latest getInstance call
            // applies to all holders.
            instance.updateSceneId(sceneId);
        }
        return instance;
    }

    private void updateSceneId(String sceneId){
        this.sceneId = sceneId;
    }

    @Override
    public void deleteScene(IResultCallback callback) {
        // Acts on whichever scene id the most recent getInstance call supplied.
        sceneService.deleteScene(sceneId, callback);
    }

    @Override
    public void disableScene(String sceneId, IResultCallback callback) {
        // Uses the sceneId argument, which shadows the field.
        sceneService.setSceneEnabled(false, sceneId, callback);
    }

    @Override
    public void enableScene(String sceneId, IResultCallback callback) {
        sceneService.setSceneEnabled(true, sceneId, callback);
    }

    @Override
    public void executeScene(IResultCallback callback) {
        sceneService.executeScene(sceneId, callback);
    }

    @Override
    public void modifyScene(SceneBean scene, ITuyaResultCallback<SceneBean> callback) {
        sceneService.modifyScene(scene, callback);
    }

    @Override
    public void onDestroy() {
        // Repeated calls do nothing once the service is released.
        if (sceneService != null) {
            sceneService.onDestroy();
            sceneService = null;
        }
    }
}
