/*
 * A first launch, followed past the splash through every screen it starts, ends on the phone
 * sign-in screen.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.drasalin.elock.activity.external.Activity_LoginPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void aNewUserGoesFromTheSplashToThePhoneSignIn() {
        Activity screen = AppRunner.launch();
        assertEquals(Activity_LoginPhone.class, screen.getClass());
    }
}
