/*
 * Looks for one Bluetooth mesh device whose code matches a BlueMeshBean and passes the result to a
 * caller's SearchCallback. Each instance owns a BlueMeshSearch built on the shared BleClient.
 * Events from the search are forwarded through an anonymous listener. The first found device stops
 * the search before the caller is told.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.blemesh.search.BlueMeshSearch;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.BlueMeshBean;

import bleclient.core.base.api.BleClient;

public class BleSearchDevSingle {

    private static final String TAG = "BleSearchDevSingle";
    private final BlueMeshSearch blueMeshSearch;
    private BleClient searchContext;
    private SearchCallback callback;

    public interface SearchCallback {
        void onDeviceFound(SearchDeviceBean deviceBean);

        void onFailure();
        void onCancel();
    }

    /**
     * The callback is cleared before the search is stopped, so no event that arrives during or
     * after the stop reaches the caller.
     */
    public void cancelSearch(){
        L.d(TAG, "cancel");
        callback = null;
        blueMeshSearch.stopSearch();
    }

    public void startSearch(BlueMeshBean blueMeshBean, int timeout, final SearchCallback callback) {
        L.d(TAG,"code: " + blueMeshBean.getCode());
        this.callback = callback;
        // the callback field is read on each event, so a cancelled search stays silent
        blueMeshSearch.searchDeviceConnected(blueMeshBean.getCode(), timeout, new MeshSearchListener() {
            @Override
            public void onDeviceFound(SearchDeviceBean deviceBean) {
                L.d(TAG,"name: " + deviceBean.getMeshName());
                // The search is stopped on the first match, before the caller is notified.
                blueMeshSearch.stopSearch();
                if(BleSearchDevSingle.this.callback != null) BleSearchDevSingle.this.callback.onDeviceFound(deviceBean);
            }

            @Override
            public void onFailure() {
                if(BleSearchDevSingle.this.callback != null) BleSearchDevSingle.this.callback.onFailure();
            }

            @Override
            public void onCancel() {
                if(BleSearchDevSingle.this.callback != null) BleSearchDevSingle.this.callback.onCancel();
            }
        });
    }

    public void startSearch(BlueMeshBean blueMeshBean, SearchCallback callback) {
        // Same as the three-argument form, with a timeout of -1.
        startSearch(blueMeshBean,-1, callback);
    }


    /**
     * Unlike cancelSearch, this keeps the callback, so events that arrive after the stop are still
     * forwarded.
     */
    public void stopSearch2() {
        L.d(TAG,"stopSearch");
        if (blueMeshSearch != null) {
            blueMeshSearch.stopSearch();
        }
    }

    /**
     * The client comes from the BleClientProvider singleton, so every instance searches through
     * the same BleClient.
     */
    public BleSearchDevSingle() {
        searchContext = BleClientProvider.getInstance().getClient();
        blueMeshSearch = new BlueMeshSearch(searchContext);
    }

}
