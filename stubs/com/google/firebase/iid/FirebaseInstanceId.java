// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid; see FirebaseApp for why): one
// instance id per app with its push token, made on first use and gone after deleteInstanceId.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    public final FirebaseApp app;
    public String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = app.context.getPackageName() + ":" + UUID.randomUUID();
        }
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
