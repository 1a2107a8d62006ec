// Stand-in for the Tuya SDK's internal com.tuya.smart.common.UserAccountApi.
package com.tuya.smart.common;

import com.tuya.smart.android.user.api.ILogoutCallback;

public interface UserAccountApi {
    void logout(ILogoutCallback callback);
}
