// Stand-in for the Tuya Home SDK type com.tuya.smart.android.base.ApiParams: a cloud API call (see TuyaApiParams).
package com.tuya.smart.android.base;

import com.tuya.smart.android.network.TuyaApiParams;

public class ApiParams extends TuyaApiParams {
    public ApiParams(String apiName, String apiVersion) {
        super(apiName, apiVersion);
    }
}
