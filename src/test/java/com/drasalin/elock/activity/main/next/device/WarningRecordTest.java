/*
 * Checks the safe's alarm list, which is fed by device reports through the home SDK and loaded
 * forty at a time as the user scrolls. The first test links the safe to the signed-in user's first
 * home and reports 45 alarms. It expects a first page of 40 plus a loading row, then all 45 plus a
 * no-more row after scrolling. The second test opens a seeded safe with no alarms and expects the
 * empty hint after the first page. The cloud rule supplies the server and simulated devices for
 * each test.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.metalwareplus.elock.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.TuyaSimulator;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class WarningRecordTest {

    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void theSafesAlarmsArriveFortyAPageAsTheListIsScrolled() throws Exception {
        // The last two arguments are the device id and product that the simulator uses below.
        cloud.server.addLock("86-13800000001", "BTL-S00004", "Gun safe", "safe4", "BTL-S");
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        // the safe joins the user's Tuya home and reports 45 alarms
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            public void onSuccess(List<HomeBean> homes) {
                // Gets an activation token for the first home and activates the simulated safe
                // with it, which puts the device in that home.
                TuyaHomeSdk.getActivatorInstance().getActivatorToken(homes.get(0).getHomeId(), new ITuyaActivatorGetToken() {
                    public void onSuccess(String token) {
                        TuyaSimulator.activate(token, "safe4", "BTL-S");
                    }

                    public void onFailure(String code, String error) {
                    }
                });
            }

            public void onError(String code, String error) {
            }
        });
        // Lets the home query and activation callbacks run before any report is sent.
        AppRunner.await(100);
        // Data point 101 carries one bit. 1 << (i % 7) cycles through 1, 2, 4 up to 64, so i = 9
        // reports 4 and seven alarm kinds recur.
        for (int i = 0; i < 45; i++)
            TuyaSimulator.reportDps("safe4", "{\"101\":" + (1 << i % 7) + "}");

        Activity safe = Screens.openFromHome(home, "Gun safe", R.id.btnOpenDoor);
        safe.findViewById(R.id.btnMenu9).performClick();
        Activity_WarningRecord alarms = (Activity_WarningRecord) Screens.settle(safe);
        // 40 alarms plus a trailing loading row at index 40.
        assertEquals(41, alarms.items.size());
        assertEquals(alarms.getString(R.string.gbwarning2), alarms.items.get(0).content);
        assertEquals(alarms.getString(R.string.loading), alarms.items.get(40).code);
        // Scrolling to the loading row starts loading the next page; idling the main looper lets
        // the smooth scroll run to its end.
        alarms.recyclerView.smoothScrollToPosition(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRunner.await(500);
        // All 45 alarms plus a no-more row at index 45.
        assertEquals(46, alarms.items.size());
        assertEquals(alarms.getString(R.string.noMore), alarms.items.get(45).code);
    }

    @Test
    public void theSeededSafesAlarmRecordsOpenEmpty() {
        Activity safe = Screens.openFromHome(AppRunner.signInByPhone("13800000002", "test5678"), "Gun safe", R.id.btnOpenDoor);
        safe.findViewById(R.id.btnMenu9).performClick();
        Activity_WarningRecord alarms = (Activity_WarningRecord) Screens.settle(safe);
        // the cloud answered its first page, with no alarms in it
        assertEquals(1, alarms.pageIndex);
        assertEquals(View.VISIBLE, alarms.emptyTipView.getVisibility());
    }
}
