// Stand-in for the Tuya Home SDK type com.tuya.smart.home.sdk.bean.scene.SceneBean: a scene, by its id.
package com.tuya.smart.home.sdk.bean.scene;

public class SceneBean {
    private final String id;

    public SceneBean(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
