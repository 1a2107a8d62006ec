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

    // Each call returns an instance bound to the given scene id
    public static HomeSceneManager getInstance(String sceneId) {
        if (instance == null) {
            synchronized (HomeSceneManager.class) {
                if (instance == null) {
                    instance = new HomeSceneManager(sceneId);
                } else {
                    // Another thread created the instance while this one waited for the lock, so
                    // give this caller its own instance.
                    instance = new HomeSceneManager(sceneId);
                }
            }
        } else {
            // Every caller gets its own instance, so the id it supplied stays with it.
            instance = new HomeSceneManager(sceneId);
        }
        return instance;
    }

    private void updateSceneId(String sceneId){
        this.sceneId = sceneId;
    }

    @Override
    public void deleteScene(IResultCallback callback) {
        // Acts on the scene id this instance was created with.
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
