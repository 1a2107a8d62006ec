/*
 * Tests the message centre list. A simulated Wi-Fi lock is activated into the signed-in account's
 * home, 25 messages are sent for it, and the list is pulled down to refresh and pushed up to load
 * more. The assertions require a first page of 20 messages, newest first, and an empty-state tip
 * that is visible before any message and hidden once messages arrive. swipe builds the down, move
 * and up touch sequence by hand and waits for the list to react.
 */
package com.drasalin.elock.activity.main.sys.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.account.SessionManager;

import com.base.widgets.pulltorefresh.XListView;
import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.MessageCenter;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.TuyaSimulator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_MsgListTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void theMessageCentrePagesTheDevicesMessagesNewestFirst() {
        android.app.Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        // a Wi-Fi lock joins the account's home
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(SessionManager.getCurrentHome().getHomeId(), new ITuyaActivatorGetToken() {
            public void onSuccess(String token) {
                TuyaSimulator.activate(token, "wifiLock1", "pid1");
            }

            public void onFailure(String code, String error) {
            }
        });
        AppRunner.await(100);
        home.findViewById(R.id.btnMessage).performClick();
        Activity_MsgList page = (Activity_MsgList) AppRunner.follow(home);
        AppRunner.await(100);
        assertEquals(View.VISIBLE, page.tipView.getVisibility());
        for (int i = 1; i <= 25; i++)
            MessageCenter.send("wifiLock1", "Alarm", "Door opened " + i);
        // A drag from y 50 down to 400 at the top of the list is the refresh gesture.
        swipe(page.listView, 50, 400);
        assertEquals(View.GONE, page.tipView.getVisibility());
        // The first page holds 20 of the 25 messages, and the newest one comes first.
        assertEquals(20, page.messages.size());
        assertEquals("Door opened 25", page.messages.get(0).getMsgContent());
        // Up-swipes are repeated at most five times while the list still holds 20, so a load that
        // needs more than one swipe passes, but a list stuck at 20 fails the next assertion.
        for (int i = 0; i < 5 && page.messages.size() == 20; i++)
            swipe(page.listView, 400, 50);
        assertEquals(25, page.messages.size());
        assertEquals("Door opened 1", page.messages.get(24).getMsgContent());
        // Neither pull state may be left on once loading is over.
        assertFalse(page.listView.pullLoading || page.listView.pullRefreshing);
    }

    /** A finger drawn down (pull to refresh at the top) or up (load more at the end) the list. */
    static void swipe(XListView list, int fromY, int toY) {
        // The down, the four moves and the up share one down time t; each move is 20 ms after the
        // last and covers a quarter of the distance, so 50 to 400 passes 137, 225, 312 and 400
        // (integer division), and the up comes at t + 100.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        // Waits 300 ms after the up so the list's refresh or load can complete before the caller
        // reads it.
        AppRunner.await(300);
    }
}
