package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.base.util.AppUtils;

import com.drasalin.elock.activity.external.Activity_Main;
import com.umeng.message.entity.UMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.List;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aUmengMessageIsShownWhileSignedInAndTappingItOpensTheApp() throws Exception {
        AppRunner.signInByPhone("13800000001", "test1234");
        UMessage msg = new UMessage();
        msg.title = "Front door";
        msg.text = "Door opened";
        msg.after_open = "go_custom";
        msg.custom = "link=" + URLEncoder.encode("tuyaSmart://messageCenter?devId=wifiLock1&ct=Front door&cc=Door opened&ts=1700000000", "UTF-8");
        assertTrue(PushHolder.instance.pushAgent.receive("10001", "TUYA_SMART", msg));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Door opened", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // one with no time is shown as well
        msg.custom = "link=" + URLEncoder.encode("tuyaSmart://messageCenter?devId=wifiLock1&ct=Front door&cc=Door opened", "UTF-8");
        assertTrue(PushHolder.instance.pushAgent.receive("10001", "TUYA_SMART", msg));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        PushHolder.instance.pushAgent.click(msg);
        AppRunner.await(100);
        assertEquals(Activity_Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // signed out: still delivered to the device, not shown
        AppUtils.logout2();
        PushHolder.instance.pushAgent.receive("10001", "TUYA_SMART", msg);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
