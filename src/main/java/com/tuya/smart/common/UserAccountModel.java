/*
 * Shared base for account models, whose subclasses must set the public business field before
 * logout is called, as logout sends its request through it. On a returned logout response it
 * clears the stored user and tells CoreService, then reports to an optional callback; onUserLogin
 * resets TimeStampManager, saves the user and starts CoreService's server and hardware services.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.bean.ResultBean;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;

public abstract class UserAccountModel extends BaseModel implements UserAccountApi {
    public UserBusiness business;

    public UserAccountModel(Context context, SafeHandler mHandler) {
        super(context,mHandler);
    }

    @Override
    public void logout(final ILogoutCallback logoutCallback) {
        business.logout(new Business.ResultListener<ResultBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ResultBean homeResultBean, String error) {
                handleError(businessResponse,homeResultBean,error);

            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ResultBean resultBean, String error) {
                handleSuccess(businessResponse,resultBean,error);
            }

            // On a transport or server error the stored user is kept, and a null callback means
            // the error is dropped.
            protected void handleError(BusinessResponse businessResponse, ResultBean resultBean, String error) {
                if (logoutCallback != null) {
                    logoutCallback.onError(businessResponse.getErrorCode(),businessResponse.getErrorMsg());
                }
            }

            protected void handleSuccess(BusinessResponse businessResponse, ResultBean resultBean, String error) {
                // Local logout runs whenever the request returns, even when resultBean reports
                // failure, because the user is removed before that flag is checked.
                UserManager.getInstance().removeUser();
                CoreService coreService = ServiceLocator.getService(CoreService.class);
                // ServiceLocator may hold no CoreService, in which case only the stored user
                // changes.
                if (coreService != null) {
                    coreService.onLogout();
                }
                if (logoutCallback != null) {
                    if (resultBean.isSuccess()) {
                        logoutCallback.onSuccess();
                    } else {
                        logoutCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    public void onUserLogin(User user) {
        // Timestamps are reset before the user is saved, and the services start last; with no
        // CoreService registered only local state changes.
        TimeStampManager.instance().onCreated();
        UserManager.getInstance().saveUser(user);
        CoreService coreService = ServiceLocator.getService(CoreService.class);
        if (coreService != null) {
            coreService.getServiceManager().startServerService();
            coreService.getServiceManager().startHardwareService();
        }
    }
}
