package start;

import android.app.Activity;
import android.widget.EditText;

import app.account.SessionManager;
import app.base.ui.activity.ActivityStack;
import app.net.api.UserSession;

import com.drasalin.elock.main.app.MyBaseApplication;

import lockcloud.LockCloudServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in cloud server for one test, and the app's screens as a new process meets them.
 */
public class StandInCloud extends ExternalResource {
    public final LockCloudServer server = new LockCloudServer();

    @Override
    protected void before() throws Throwable {
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        ActivityStack.instance = null;
        SessionManager.updateHomes(null);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Closes every screen and starts the program again: the application created anew over the prefs it kept. */
    public static Activity restart() {
        ActivityStack.getInstance().finishAllExcept(null);
        MyBaseApplication app = (MyBaseApplication) RuntimeEnvironment.getApplication();
        app.onTerminate();
        app.onCreate();
        return AppRunner.launch();
    }

    /** Types the texts into the fields with the given ids (id, text, id, text, ...). */
    public static void type(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** Taps the view and waits for the server's answer; returns the screen reached. */
    public static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppRunner.await(1500);
        return AppRunner.follow(screen);
    }
}
