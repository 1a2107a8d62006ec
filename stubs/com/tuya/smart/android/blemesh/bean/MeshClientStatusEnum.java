// Stand-in for the Tuya Home SDK type com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum (only named).
package com.tuya.smart.android.blemesh.bean;

public enum MeshClientStatusEnum {
}
