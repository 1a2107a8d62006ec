package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.base.ui.activity.ActivityStack;

import com.drasalin.elock.activity.external.Activity_Main;
import com.metalwareplus.elock.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the app under Robolectric as a user meets it: the launcher screen, the screens it starts, what they show.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /** Starts the launcher screen, waits out its 1.5 s splash and follows the screens started since. */
    public static Activity launch() {
        // a new process: no screens of an earlier run
        ActivityStack.instance = null;
        Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        sleep(1700);
        return follow(main);
    }

    /** Signs in on the phone sign-in screen that a new user reaches, as he types it; returns the screen reached. */
    public static Activity signInByPhone(String phone, String password) {
        Activity screen = launch();
        ((EditText) screen.findViewById(R.id.editUsername)).setText(phone);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(password);
        screen.findViewById(R.id.btnSubmit).performClick();
        await(3000);
        return follow(screen);
    }

    /** Creates each screen that was started since, in order; returns the last (or current when none was). */
    public static Activity follow(Activity current) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null)
                return current;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /** Runs the main looper while background threads (network, timers) finish, up to the given time. */
    public static void await(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The screen's class and the texts a user sees on it, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null)
                shown = "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty())
                out.append("  ").append(shown.trim().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the screen into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
