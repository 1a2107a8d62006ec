/*
 * Uploads a user's avatar in three chained asynchronous steps: uploadAvatar asks UserBusiness for
 * a signed storage slot, uploadToStorage PUTs the file to that signed URI with OkHttp, and
 * updateHeadPic saves the file name as the user's head picture on the server and in UserManager.
 * Each step starts the next only from its own success callback. Any failure stops the chain and
 * reports both to the caller's IBooleanCallback and to the BaseModel handler through resultError
 * with code 10000. Only a completed chain calls callback.onSuccess and posts CODE_UPLOAD_SUCCESS.
 * The static helpers let the anonymous listeners reach the model's private and inherited methods.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.sdk.user.bean.StorageSign;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.bean.User;

import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class AvatarUploadModel extends BaseModel {

    private static final String TAG = "AvatarUploadModel";

    /**
     * Carries the signing and profile-update requests; onDestroy hands it its own cleanup.
     */
    private UserBusiness business = new UserBusiness();
    private Context context;

    /**
     * Result code passed to resultSuccess once the head picture is saved; every failure path in
     * this class passes 10000 instead.
     */
    public static final int CODE_UPLOAD_SUCCESS = 20001;

    public AvatarUploadModel(Context context, SafeHandler mHandler) {
        super(context, mHandler);
        this.context = context;
    }

    /**
     * Returns at once, with the outcome arriving later through callback; requests a signature for
     * an image written with PUT under the avatar category.
     */
    public void uploadAvatar(final String fileName, final File file, final IBooleanCallback callback) {
        business.requestUploadSign(fileName, "image", "PUT", "avatar", new Business.ResultListener<StorageSign>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, StorageSign storageSign, String error) {
                handleError(businessResponse, storageSign, error);
            }

            @Override
            public void onSuccess(final BusinessResponse businessResponse, final StorageSign storageSign, String error) {
                handleSuccess(businessResponse, storageSign, error);
            }

            protected void handleError(BusinessResponse businessResponse, StorageSign storageSign, String error) {
                // The model handler hears first, then the caller; the listener's error string is
                // ignored in favour of the response's own code and message.
                postError(AvatarUploadModel.this, 10000, businessResponse.getErrorCode(), businessResponse.getErrorMsg());

                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            protected void handleSuccess(BusinessResponse businessResponse, StorageSign storageSign, String error) {
                uploadFile(AvatarUploadModel.this, storageSign, file, fileName, callback);
            }
        });
    }

    /**
     * Uploads the file to the signed storage location, then stores it as the user's head picture.
     */
    private void uploadToStorage(StorageSign storageSign, File file, final String fileName, final IBooleanCallback callback) {
        // The signed headers set both the body's media type and the request headers, so the PUT
        // carries exactly what was signed.
        okhttp3.MediaType contentType = okhttp3.MediaType.parse(storageSign.getHeaders().get("Content-Type"));

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .url(storageSign.getUri());
        // A null file throws NullPointerException here, before the request is built or enqueued.
        Objects.requireNonNull(file, "content == null");
        okhttp3.Request request = requestBuilder
                .put(okhttp3.RequestBody.create(contentType, file))
                .addHeader("Content-Type", storageSign.getHeaders().get("Content-Type"))
                .addHeader("Authorization", storageSign.getHeaders().get("Authorization"))
                .addHeader("Date", storageSign.getHeaders().get("Date"))
                .build();
        // Uses the SDK's shared OkHttp client; enqueue runs the callback on an OkHttp worker
        // thread, so the caller's callback and the following steps run off the main thread.
        okhttp3.Call call = TuyaSmartNetWork.getOkHttpClient().newCall(request);
        okhttp3.Callback responseCallback = new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onError(e.getMessage(), e.getMessage());
                notifyHeadPicError(AvatarUploadModel.this, 10000, e.getMessage(), e.getMessage());

            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // Status and message are copied before close releases the response; a non-2xx
                // reply such as 403 becomes callback.onError("403", message) and ends the chain.
                boolean stored = response.isSuccessful();
                String status = String.valueOf(response.code());
                String message = response.message();
                response.close();
                if (!stored) {
                    callback.onError(status, message);
                    notifyHeadPicError(AvatarUploadModel.this, 10000, status, message);
                    return;
                }
                // The file name, not the storage URI, is what gets saved as the head picture.
                updateAvatar(AvatarUploadModel.this, fileName, callback);
            }
        };
        call.enqueue(responseCallback);


    }


    private void updateHeadPic(String headPic, final IBooleanCallback callback) {
        // Resends the current nickname unchanged alongside the new head picture, so UserManager
        // must already hold a user.
        business.updateUserInfo(UserManager.getInstance().getUser().getNickName(), headPic, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String s, String error) {
                handleError(businessResponse, s, error);
            }

            @Override
            public void onSuccess(final BusinessResponse businessResponse, final String s, String error) {
                handleSuccess(businessResponse, s, error);
            }

            protected void handleError(BusinessResponse businessResponse, String s, String error) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                notifyHeadPicFailure(AvatarUploadModel.this, 10000, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            protected void handleSuccess(BusinessResponse businessResponse, String s, String error) {
                // The caller hears of success first; the local User then takes the server-returned
                // value and is persisted, and the handler gets CODE_UPLOAD_SUCCESS with the error
                // string as payload.
                callback.onSuccess();
                User mUser = UserManager.getInstance().getUser();
                mUser.setHeadPic(s);
                UserManager.getInstance().saveUser(mUser);
                postSuccess(AvatarUploadModel.this, AvatarUploadModel.CODE_UPLOAD_SUCCESS, error);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (business != null) {
            business.onDestroy();
        }
    }
    /**
     * The helpers below only forward to instance methods; the three error helpers all call
     * resultError with the same arguments.
     */
    public static void postSuccess(AvatarUploadModel avatarUploadModel,int code,Object obj){
        avatarUploadModel.resultSuccess(code,obj);
     }
    public static  void postError(AvatarUploadModel avatarUploadModel,int code,String err,String err2){
        avatarUploadModel.resultError(code,err,err2);
    }
    public static void uploadFile(AvatarUploadModel avatarUploadModel,StorageSign storageSign,File file,String fileName,IBooleanCallback iBooleanCallback){
        avatarUploadModel.uploadToStorage(storageSign,file,fileName,iBooleanCallback);
    }
    public static void updateAvatar(AvatarUploadModel avatarUploadModel, String fileName, IBooleanCallback iBooleanCallback){
        avatarUploadModel.updateHeadPic(fileName,iBooleanCallback);
    }
    public static void notifyHeadPicError(AvatarUploadModel avatarUploadModel,int code,String err,String err2){
        avatarUploadModel.resultError(code,err,err2);
    }
    public static void notifyHeadPicFailure(AvatarUploadModel avatarUploadModel,int code,String err,String err2){
        avatarUploadModel.resultError(code,err,err2);
    }
}
