package start;

import android.app.Activity;

import app.net.api.UserSession;

import locksim.LockSimulator;
import lockcloud.LockCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program under Robolectric, its host here: the stand-in cloud server on a free local port, a stand-in
 * lock (Front door) near the phone, the launcher screen as a user opens it, the main looper run past the splash.
 * Prints the screen it reached and saves a PNG of it. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        AppRunner.placeLock(new LockSimulator("BTL-A00001", "5A3C9E01", "C0:FF:EE:00:00:01", "Asia/Shanghai"));
        try {
            Activity screen = AppRunner.launch();
            System.out.println("Screen reached: " + AppRunner.describe(screen));
            File png = AppRunner.screenshot(screen, new File("target/screens/start.png"));
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
