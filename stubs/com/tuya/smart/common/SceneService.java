// Stand-in for the Tuya SDK's internal com.tuya.smart.common.SceneService: the home's scenes, in memory.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SceneService {
    static final Map<String, SceneBean> scenes = new HashMap<>();
    static final Set<String> disabled = new HashSet<>();

    public void deleteScene(String sceneId, IResultCallback callback) {
        if (scenes.remove(sceneId) == null) {
            callback.onError("SCENE_NOT_FOUND", sceneId);
        } else {
            disabled.remove(sceneId);
            callback.onSuccess();
        }
    }

    public void setSceneEnabled(boolean enabled, String sceneId, IResultCallback callback) {
        if (!scenes.containsKey(sceneId)) {
            callback.onError("SCENE_NOT_FOUND", sceneId);
        } else {
            if (enabled) disabled.remove(sceneId); else disabled.add(sceneId);
            callback.onSuccess();
        }
    }

    // only an enabled scene runs
    public void executeScene(String sceneId, IResultCallback callback) {
        if (!scenes.containsKey(sceneId) || disabled.contains(sceneId)) {
            callback.onError("SCENE_NOT_RUNNABLE", sceneId);
        } else {
            callback.onSuccess();
        }
    }

    public void modifyScene(SceneBean scene, ITuyaResultCallback<SceneBean> callback) {
        scenes.put(scene.getId(), scene);
        callback.onSuccess(scene);
    }

    public void onDestroy() {
    }
}
