package com.drasalin.elock.receiver;

import app.push.PushManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final int defaultCode = 0;

    @Override
    public void onTokenRefresh() {
        // Re-read the token and refresh the push registration
        String refreshedToken = fetchToken();

        PushManager.instance.refreshPushRegistration(null);
    }

    /**
     * Returns the current token, or null when there is none yet (a fetch is then started) or on any
     * exception.
     */
    public static String fetchToken() {
        //获取当前Push 的 Token
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return token;
    }
}
