package app.push;

import android.app.Notification;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.elock.main.bean.Message;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import app.account.SessionManager;
import app.base.util.AppUtils;

public class NotificationHandler extends UmengMessageHandler {
	
    @Override
    public Notification getNotification (Context context , UMessage message) {
        // Logged-out users get null instead of a built notification.
        if (!SessionManager.isLoggedIn()) {
            return null;
        }

        Map<String, String> params = PushManager.parseQuery(message.custom);
        if (params.containsKey("link")) {
            // 各种自定义参数通过link参数传递
            params.putAll(PushManager.parseQuery(params.get("link")));
        }
        JSON.toJSONString(params);

        Message msg = new Message();
        msg.setFrom("umeng");

        msg.setTitle(params.get("ct"));

        // 详细信息
        msg.setContent(params.get("cc"));

        msg.setDevId(params.get("devId"));
        
        // A missing or non-numeric "ts" leaves the time date unset.
        try {
            msg.setTimeDate(new Long(params.get("ts")));
        } catch (NumberFormatException e) {
            // keep going without a time date
        }
        msg.setCreateDate(System.currentTimeMillis());
        
        // The toast appears only while the app is in the foreground and title, content and devId
        // are all present.
        if (!AppUtils.isAppInBackground() && msg.getTitle() != null && msg.getContent() != null && msg.getDevId() != null) {
            MyBaseApplication.instance2.showToastText(msg.getContent());
        }
        
        // The default notification is built whatever the parsed fields contained.
        return super.getNotification(context, message);
    }

    public NotificationHandler(PushHolder holder) {
    }

    @Override
    public void dealWithCustomMessage(final Context context, final UMessage msg) {
    }
}
