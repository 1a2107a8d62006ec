// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging; see FirebaseApp
// for why). A test hands it a RemoteMessage through onMessageReceived, as the FCM service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
