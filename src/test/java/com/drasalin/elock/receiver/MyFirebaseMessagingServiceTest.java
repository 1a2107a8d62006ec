/*
 * Feeds FCM messages to the messaging service, built by Robolectric, and checks the notification
 * it posts and where tapping it leads. Each message is a data bundle: its notification keys give
 * the title and body, and its link carries the device, content and an optional ts value. The
 * second message drops ts and must still be shown.
 */
package com.drasalin.elock.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.drasalin.elock.activity.external.Activity_Main;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void anFcmMessageIsShownAndTappingItOpensTheApp() throws Exception {
        AppRunner.signInByPhone("13800000001", "test1234");
        Bundle data = new Bundle();
        // The link gives ts here; the second message below leaves it out.
        data.putString("link", "tuyaSmart://messageCenter?devId=wifiLock1&ct=Front door&cc=Door opened&ts=1700000000");
        data.putString("gcm.notification.title", "Front door");
        data.putString("gcm.notification.body", "Door opened");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is read at id 0; the second message is later read at the same id.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Front door", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Door opened", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's content intent must start the main activity.
        shown.contentIntent.send();
        AppRunner.await(100);
        assertEquals(Activity_Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // one with no time is shown as well
        data.putString("link", "tuyaSmart://messageCenter?devId=wifiLock1&ct=Front door&cc=Door closed");
        // A new service instance handles the second message; the bundle is reused, with only the
        // link changed.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals("Door closed", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
