package com.drasalin.elock.receiver;

import c.c.b.c.b_2;

import app.push.PushManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final int defaultCode = 0;

    @Override
    public void e() {
        // Re-read the token and refresh the push registration
        String refreshedToken = fetchToken();

        PushManager.instance.refreshPushRegistration(null);
    }

    /**
     * Returns the current token, or null when there is no instance, no stored result, or any
     * exception.
     */
    public static String fetchToken() {
        //获取当前Push 的 Token
        String token = null;
        try {
            if (FirebaseInstanceId.c() != null) {
                FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.c();
                b_2 _instanceIDResult = firebaseInstanceId.i();
                // When the result is null or b(...) is true, d() is called, but the value returned
                // now is still the one read above.
                if (_instanceIDResult == null || _instanceIDResult.b(firebaseInstanceId.b.b())) {
                    firebaseInstanceId.d();
                }
                token = _instanceIDResult== null?null:_instanceIDResult.a;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return token;
    }
}
