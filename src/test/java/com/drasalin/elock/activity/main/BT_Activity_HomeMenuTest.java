package com.drasalin.elock.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.drasalin.elock.activity.main.sys.Activity_MenuAboutUs;
import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgManager;
import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_HomeMenuTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void theSideMenuAndTheTopBarReachTheSettingsAboutAndMessageScreens() {
        BT_Activity_Home home = (BT_Activity_Home) AppRunner.signInByPhone("13800000001", "test1234");
        assertEquals(Activity_MenuSystemSetting.class, open(home, R.id.menu1).getClass());
        Activity account = open(home, R.id.menu2);
        account.findViewById(R.id.btnMessage).performClick();
        assertEquals(Activity_MsgList.class, AppRunner.follow(account).getClass());
        Activity about = open(home, R.id.menu4);
        assertEquals(Activity_MenuAboutUs.class, about.getClass());
        assertTrue(AppRunner.describe(about).contains("Version : 2013251424"));
        home.findViewById(R.id.btnMessage).performClick();
        assertEquals(Activity_MsgManager.class, AppRunner.follow(home).getClass());
        // a second tap on add before the picker shows opens no second picker
        home.findViewById(R.id.btnAddDevice).performClick();
        home.findViewById(R.id.btnAddDevice).performClick();
        int pickers = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; )
            if (next.requestCode == 8888)
                pickers++;
        assertEquals(1, pickers);
    }

    /** Opens the side menu and taps the item; the menu closes behind the screen it opened. */
    static Activity open(BT_Activity_Home home, int item) {
        home.findViewById(R.id.btnMenu).performClick();
        assertTrue(home.slideMenu.getIsShow());
        home.findViewById(item).performClick();
        assertFalse(home.slideMenu.getIsShow());
        return AppRunner.follow(home);
    }
}
