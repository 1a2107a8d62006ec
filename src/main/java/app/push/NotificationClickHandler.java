/*
 * Handles taps on push notifications. For custom actions it URL-decodes the message's custom text
 * and pulls a device id out of it. It then broadcasts that id inside the app as FILE_NOTIFICATION,
 * with the id under "param". Launch, URL and activity actions go straight to the base handler.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import com.base.main.sys.BaseApplication;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.net.URLDecoder;

public class NotificationClickHandler extends UmengNotificationClickHandler {
    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {

        String link = msg.custom;

        String devId = null;

        try {
            String decodedLink = URLDecoder.decode(link, "UTF-8");
            // Each '&' part is checked against every prefix, and a later match overwrites an
            // earlier one, so the last matching part wins; for example "a=1&devId=abc" yields
            // "abc".
            String[] params = decodedLink.split("&");
            for (String eachParam : params) {
                if (eachParam.startsWith("link=tuyaSmart://panel?devId=")) {
                    devId = eachParam.replace("link=tuyaSmart://panel?devId=", "");
                }
                if (eachParam.startsWith("link=tuyaSmart://panel/?devId=")) {
                    devId = eachParam.replace("link=tuyaSmart://panel/?devId=", "");
                }

                if (eachParam.startsWith("link=tuyaSmart://messageCenter?devId=")) {
                    devId = eachParam.replace("link=tuyaSmart://messageCenter?devId=", "");
                }
                if (eachParam.startsWith("link=tuyaSmart://messageCenter/?devId=")) {
                    devId = eachParam.replace("link=tuyaSmart://messageCenter/?devId=", "");
                }
                if (eachParam.startsWith("devId=")) {
                    devId = eachParam.replace("devId=", "");
                }
            }
        } catch (Exception e) {
            // A decode failure leaves devId as found so far, possibly null, and the broadcast is
            // still sent.
            e.getMessage();
        }

        // devId (可能为空)
        Intent intent = new Intent("FILE_NOTIFICATION").setPackage(context.getPackageName()).putExtra("param", devId);
        // setPackage limits delivery to receivers in this app.
        BaseApplication.instance.sendBroadcast(intent);//发送一个Activity可以接收的广播
    }

    @Override
    public void launchApp(Context context, UMessage msg) {
        super.launchApp(context, msg);
    }

    @Override
    public void openUrl(Context context, UMessage msg) {
        super.openUrl(context, msg);
    }

    @Override
    public void openActivity(Context context, UMessage msg) {
        super.openActivity(context, msg);
    }

    /**
     * The holder argument is not stored.
     */
    public NotificationClickHandler(PushHolder holder) {
    }
}
