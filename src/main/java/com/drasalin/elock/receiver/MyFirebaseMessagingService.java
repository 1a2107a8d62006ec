/*
 * Handles incoming Firebase Cloud Messaging messages, but only while a user is logged in. For a
 * message with a notification payload, it parses the data entry "link" into key-value pairs,
 * merges in a nested "link" if there is one, and copies ct, cc, devId and ts into a Message bean.
 * It then toasts the content and posts a system notification whose tap broadcasts
 * FILE_NOTIFICATION to this package with the bean as "param". A message with only a data payload
 * produces no toast or notification.
 */
package com.drasalin.elock.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.base.util.AppUtils;
import app.account.SessionManager;
import app.push.PushManager;

import com.alibaba.fastjson.JSON;
import com.base.main.sys.BaseApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.elock.main.bean.Message;
import com.metalwareplus.elock.R;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!SessionManager.isLoggedIn()) {
            return;
        }

        String from = remoteMessage.getFrom();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder("Message data payload: ").append(remoteMessage.getData()).toString();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String messageTitle = remoteMessage.getNotification().getTitle();
            String messageBody = remoteMessage.getNotification().getBody();

            //将获取到的数据解析，设置给data
            HashMap<String, String> data = (HashMap<String, String>) PushManager.parseQuery((String) remoteMessage.getData().get("link"));
            // When the parsed pairs contain their own link, its pairs are merged in, overwriting
            // equal keys from the outer level.
            if (data.containsKey("link")) {
                data.putAll(PushManager.parseQuery(data.get("link")));
            }

            JSON.toJSONString(data);
            Message message = new Message();
            message.setFrom("fcm");
            message.setTitle(data.get("ct"));
            message.setContent(data.get("cc"));
            message.setDevId(data.get("devId"));
            // new Long throws NumberFormatException when ts is null or non-numeric; such a ts
            // leaves the time unset; "123" gives 123.
            try {
                message.setTimeDate(new Long(data.get("ts")));
            } catch (NumberFormatException e) {
            }
            // The receipt time is set even when ts is missing or unparsable.
            message.setCreateDate(System.currentTimeMillis());
            // The toast is posted only when title, content and device id are all present.
            if (message.getTitle() == null || message.getContent() == null || message.getDevId() == null) {
            } else {
                MyBaseApplication.instance2.showToastText(message.getContent());
            }

            // In the foreground the same content is posted as a second toast.
            if (!AppUtils.isAppInBackground()) {
                if (message.getTitle() == null || message.getContent() == null || message.getDevId() == null) {
                } else {
                    MyBaseApplication.instance2.showToastText(message.getContent());
                }
            }

            Bitmap bm = BitmapFactory.decodeResource(BaseApplication.instance.getResources(), R.mipmap.logo);
            // Channel id "default" is created further down, on Android 8 and later, before notify
            // is called.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.instance, "default");
            builder.setContentTitle(message.getTitle());
            builder.setContentText(message.getContent());
            builder.setTicker(message.getContent());
            builder.setSmallIcon(R.mipmap.logo);//小图标
            builder.setLargeIcon(bm);//大图标
            builder.setAutoCancel(true);
            //为消息通知添加一个PendingIntent //设置点击跳转
            Intent intent = new Intent().putExtra("param", message);
            // The explicit package limits the broadcast to this app's receivers.
            intent.setAction("FILE_NOTIFICATION").setPackage(BaseApplication.instance.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras each
            // new message replaces; Android 12 and later also want its mutability stated.
            builder.setContentIntent(PendingIntent.getBroadcast(BaseApplication.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Notification notify = builder.build();
            NotificationManager manager = (NotificationManager) BaseApplication.instance.getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("default", "DEFAULT", NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            // Notification id 0 is fixed, so each new message replaces the previous notification
            // instead of adding another.
            manager.notify(0, notify);
        }
    }

    @Override
    public void onNewToken(String token) {
    }

}
