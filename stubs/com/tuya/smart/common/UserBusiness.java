// Stand-in for the Tuya SDK's internal com.tuya.smart.common.UserBusiness: the account's cloud calls (upload sign,
// profile, logout), sent to the stand-in cloud as Business calls.
package com.tuya.smart.common;

import com.tuya.sdk.user.bean.StorageSign;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.bean.ResultBean;

public class UserBusiness extends Business {
    public void requestUploadSign(String fileName, String contentType, String method, String biz, ResultListener<StorageSign> listener) {
        ApiParams params = new ApiParams("tuya.m.storage.sign", "1.0");
        params.putPostData("fileName", fileName);
        params.putPostData("contentType", contentType);
        params.putPostData("method", method);
        params.putPostData("biz", biz);
        asyncRequest(params, StorageSign.class, listener);
    }

    public void updateUserInfo(String nickName, String headPic, ResultListener<String> listener) {
        ApiParams params = new ApiParams("tuya.m.user.update", "1.0");
        params.putPostData("nickName", nickName);
        params.putPostData("headPic", headPic);
        asyncRequest(params, String.class, listener);
    }

    public void logout(ResultListener<ResultBean> listener) {
        asyncRequest(new ApiParams("tuya.m.user.logout", "1.0"), ResultBean.class, listener);
    }
}
