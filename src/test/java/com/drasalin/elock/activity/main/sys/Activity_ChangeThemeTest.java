/*
 * Checks the style setting. Picking a style on the theme screen changes the style the system
 * settings show. Only a real change sets the settings' styleChanged flag, and the choice survives
 * a restart. choose plays the round trip by hand: it records the intent the settings started for a
 * result, taps the theme screen's buttons and backs out, then delivers the theme's result code to
 * the settings and resumes them before reading the style text.
 */
package com.drasalin.elock.activity.main.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StandInCloud.tap;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.base.ui.activity.ActivityStack;

import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChangeThemeTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void aChangedStyleIsKeptAndShownAndLeavingTheSettingsGoesBackToHome() {
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");
        Activity_MenuSystemSetting settings = (Activity_MenuSystemSetting) tap(home, R.id.menu1);
        assertTrue(settings.findViewById(R.id.textStyle).isShown());
        assertEquals("Style 1", style(settings));
        // 2 and back to 1 is no change
        assertEquals("Style 1", choose(settings, R.id.btnStyle2, R.id.btnStyle1));
        assertFalse(settings.styleChanged);
        assertEquals("Style 2", choose(settings, R.id.btnStyle2));
        assertTrue(settings.styleChanged);
        settings.findViewById(R.id.btnBack).performClick();
        // Back from the settings finishes them, and home must be the only activity left on the
        // stack.
        assertTrue(settings.isFinishing());
        assertEquals(List.of(home), ActivityStack.getInstance().activities);
        // kept: the next start shows it
        assertEquals("Style 2", style(tap(StandInCloud.restart(), R.id.menu1)));
    }

    /** Opens the theme page from the settings, taps the styles and goes back; the style the settings show then. */
    static String choose(Activity_MenuSystemSetting settings, int... styles) {
        settings.findViewById(R.id.btnStyleChange).performClick();
        // The started intent is read before follow moves on to the theme screen, because the
        // result is later delivered against this same request.
        Intent asked = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity theme = AppRunner.follow(settings);
        for (int id : styles)
            theme.findViewById(id).performClick();
        theme.findViewById(R.id.btnBack).performClick();
        // Only the result code goes back, with no data; the settings are then resumed as the
        // system would do on return, before their text is read.
        shadowOf(settings).receiveResult(asked, shadowOf(theme).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        return style(settings);
    }

    static String style(Activity settings) {
        return ((TextView) settings.findViewById(R.id.textStyle)).getText().toString();
    }
}
