// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.enums.ActivatorModelEnum.
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    TY_EZ
}
