// Stand-in for the Tuya Home SDK type com.tuya.smart.android.mvp.model.BaseModel: a model posts each result to its
// handler (what = the result code; obj = the result, or {code, error} for an error).
package com.tuya.smart.android.mvp.model;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;

public abstract class BaseModel {
    protected final SafeHandler mHandler;

    public BaseModel(Context context, SafeHandler handler) {
        mHandler = handler;
    }

    protected void resultSuccess(int what, Object result) {
        mHandler.sendMessage(mHandler.obtainMessage(what, result));
    }

    protected void resultError(int what, String errorCode, String error) {
        mHandler.sendMessage(mHandler.obtainMessage(what, new String[]{errorCode, error}));
    }

    public abstract void onDestroy();
}
