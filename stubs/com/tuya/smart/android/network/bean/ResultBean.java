// Stand-in for the Tuya Home SDK type com.tuya.smart.android.network.bean.ResultBean.
package com.tuya.smart.android.network.bean;

public class ResultBean {
    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
