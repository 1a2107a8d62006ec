// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.Business: sends a cloud API call to the
// stand-in cloud (TuyaHomeSdk's request instance) and hands its answer on, unless destroyed by then.
package com.tuya.smart.android.network;

import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

public class Business {
    private boolean destroyed;

    public <T> void asyncRequest(final TuyaApiParams params, Class<T> cls, final ResultListener<T> listener) {
        TuyaHomeSdk.getRequestInstance().requestWithApiName(params.getApiName(), params.getApiVersion(), params.getPostData(), cls, new ITuyaDataCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (!destroyed) listener.onSuccess(new BusinessResponse(null, null), result, params.getApiName());
            }

            @Override
            public void onError(String code, String error) {
                if (!destroyed) listener.onFailure(new BusinessResponse(code, error), null, params.getApiName());
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }

    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T result, String apiName);

        void onSuccess(BusinessResponse response, T result, String apiName);
    }
}
