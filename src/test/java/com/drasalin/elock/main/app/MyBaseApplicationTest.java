/*
 * Tests the check the app makes when it returns from the background, for a signed-in user with
 * gesture verification on. A short absence keeps the current screen; a longer one sends the user
 * to the gesture screen. away fakes leaving: it reports the app's process as cached, pauses and
 * stops the screen, and advances the clock. It then marks the process foreground and restarts and
 * resumes the screen.
 */
package com.drasalin.elock.main.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;

import app.account.SessionManager;

import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.main.sys.Activity_MenuAccountingSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class MyBaseApplicationTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    // the user leaves the app (the system reports it in the background) and comes back after the given time
    static void away(ActivityController<?> screen, long millis) {
        Application app = RuntimeEnvironment.getApplication();
        // The process is listed under the app's own package name; its importance is changed later
        // on this same object, so the activity manager reports the foreground state when the
        // screen comes back.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        screen.pause().stop();
        AppRunner.sleep(millis);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        screen.restart().resume();
    }

    @Test
    public void aSignedInUserBackWithinTenSecondsStaysAndAfterThemPassesTheGesture() {
        AppRunner.signInByPhone("13800000001", "test1234");
        // Verification is switched on and a gesture stored directly on the current user, without
        // passing through any settings screen.
        SessionManager.getCurrentUser().securityVerify = true;
        SessionManager.getCurrentUser().handPassword = "03678";
        ActivityController<Activity_MenuAccountingSetting> screen = Robolectric.buildActivity(Activity_MenuAccountingSetting.class).setup();
        // After two seconds away, following the screen yields the screen itself, meaning no new
        // screen was started.
        away(screen, 2000);
        assertEquals(screen.get(), AppRunner.follow(screen.get()));
        // 10.5 seconds is just beyond the ten seconds the test name gives as the limit, so the
        // gesture screen must follow.
        away(screen, 10500);
        assertEquals(Activity_HandPassword.class, AppRunner.follow(screen.get()).getClass());
    }
}
