package com.drasalin.elock.activity.main.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import app.account.SessionManager;
import app.net.api.UserSession;

import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity_MenuAccountingSettingTest {
    LockCloudServer server = new LockCloudServer();

    @Before
    public void start() throws IOException {
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theAccountPageOpensTheMessagesChangesThePasswordAndLogsOut() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        home.findViewById(R.id.btnMenu).performClick();
        home.findViewById(R.id.menu2).performClick();
        Activity account = AppRunner.follow(home);
        account.findViewById(R.id.btnMessage).performClick();
        assertEquals(Activity_MsgList.class, AppRunner.follow(account).getClass());
        account.findViewById(R.id.btnResetPassword).performClick();
        Activity reset = AppRunner.follow(account);
        assertFalse(changePassword(reset, "wrong1", "new12345"));
        assertTrue(changePassword(reset, "test1234", "new12345"));
        account.findViewById(R.id.btnLogOut).performClick();
        AppRunner.await(1000);
        assertEquals(Activity_LoginPhone.class, AppRunner.follow(account).getClass());
        assertFalse(SessionManager.isLoggedIn());
        assertEquals(BT_Activity_Home.class, AppRunner.signInByPhone("13800000001", "new12345").getClass());
    }

    /** Types the old and the new password and submits them; whether the page closed on success. */
    static boolean changePassword(Activity reset, String old, String password) {
        ((EditText) reset.findViewById(R.id.editOldPassword)).setText(old);
        ((EditText) reset.findViewById(R.id.editPassword)).setText(password);
        reset.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(1000);
        return reset.isFinishing();
    }
}
