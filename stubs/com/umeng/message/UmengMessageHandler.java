// Stand-in for Umeng push's com.umeng.message.UmengMessageHandler (com.umeng.umsdk:push, which does not load here):
// shows an arriving message as a notification, or hands a custom one to dealWithCustomMessage.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void handleMessage(Context context, UMessage msg) {
        if ("custom".equals(msg.display_type)) {
            dealWithCustomMessage(context, msg);
            return;
        }
        Notification notification = getNotification(context, msg);
        if (notification != null) {
            PushAgent agent = PushAgent.getInstance(context);
            agent.shown++;
            manager(context).notify(agent.shown % Math.max(agent.displayNotificationNumber, 1), notification);
        }
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    public Notification getNotification(Context context, UMessage msg) {
        manager(context).createNotificationChannel(new NotificationChannel("umeng",
                String.valueOf(PushAgent.getInstance(context).notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, "umeng").setContentTitle(msg.title).setContentText(msg.text)
                .setTicker(msg.ticker).setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true).build();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
