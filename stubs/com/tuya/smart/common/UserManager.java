// Stand-in for the Tuya SDK's internal com.tuya.smart.common.UserManager: the signed-in user, in memory.
package com.tuya.smart.common;

import com.tuya.smart.android.user.bean.User;

public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private User user;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void saveUser(User user) {
        this.user = user;
    }

    public void removeUser() {
        user = null;
    }
}
