// Stand-in for the Tuya Home SDK type com.tuya.smart.home.sdk.api.ITuyaHomeScene (handle on one scene).
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaHomeScene {
    void deleteScene(IResultCallback callback);

    void disableScene(String sceneId, IResultCallback callback);

    void enableScene(String sceneId, IResultCallback callback);

    void executeScene(IResultCallback callback);

    void modifyScene(SceneBean scene, ITuyaResultCallback<SceneBean> callback);

    void onDestroy();
}
