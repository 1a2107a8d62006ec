package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.gatt.BleConnectionManager;
import app.ble.gatt.LockCommander;
import app.bluetooth.lock.LockConnectHandler;
import app.bluetooth.lock.LockControlHandler;
import app.lock.protocol.LockResponseHandler;

import app.account.SessionManager;
import app.base.ui.activity.ActivityStack;

import com.drasalin.elock.activity.external.Activity_Main;
import com.metalwareplus.elock.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import locksim.LockSimulator;

/**
 * Runs the app under Robolectric as a user meets it: the launcher screen, the screens it starts, what they show.
 */
public final class AppRunner {
    private static final List<LockSimulator> locks = new ArrayList<>();
    private static Application placedIn;

    private AppRunner() {
    }

    /** Starts the launcher screen, waits out its 1.5 s splash and follows the screens started since. */
    public static Activity launch() {
        // a new process: no screens and no lock link left from an earlier test
        ActivityStack.instance = null;
        LockControlHandler.service = null;
        LockCommander.instance = null;
        LockResponseHandler.instance = null;
        LockConnectHandler.instance = null;
        BleConnectionManager.instance = null;
        // the phone plays its sounds (a raw resource has no media of its own under Robolectric)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        sleep(1700);
        return follow(main);
    }

    /** Signs in on the phone sign-in screen that a new user reaches, as he types it; returns the screen reached. */
    public static Activity signInByPhone(String phone, String password) {
        Activity screen = launch();
        ((EditText) screen.findViewById(R.id.editUsername)).setText(phone);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(password);
        SessionManager.deviceInfoMap = new LinkedHashMap<>();
        screen.findViewById(R.id.btnSubmit).performClick();
        // the sign-in and then home's device list come over the network: wait for them, not for a fixed time
        awaitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
        Activity home = follow(screen);
        awaitUntil(() -> !SessionManager.deviceInfoMap.isEmpty(), 5000);
        return follow(home);
    }

    /** Runs the main looper, as await does, until the condition holds or the time is up. */
    public static void awaitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            await(100);
        await(300);
    }

    /** Creates each screen that was started since, in order; returns the last (or current when none was). */
    public static Activity follow(Activity current) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null)
                return current;
            if (next.getComponent() == null)
                continue; // another app's screen, e.g. the permission request
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /**
     * Puts a stand-in lock near the phone, Bluetooth on and location allowed: while await runs it advertises its
     * eq_id, and it takes the app's connections; one whose inRange is false is not seen and fails each connection.
     */
    public static LockSimulator placeLock(LockSimulator lock) {
        Application app = RuntimeEnvironment.getApplication();
        if (placedIn != app)
            locks.clear();
        placedIn = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(lock.address);
        shadowOf(device).setName(lock.eqId);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            if (!lock.inRange) {
                link.getGattCallback().onConnectionStateChange(gatt, 133, 0);
                return;
            }
            link.addDiscoverableService(lock.service);
            link.addDiscoverableService(lock.ota);
            link.setGattCallback(lock.connect(gatt, link.getGattCallback()));
            link.notifyConnection(lock.address);
        }));
        locks.add(lock);
        return lock;
    }

    /**
     * Runs the main looper while background threads (network, timers, the lock link) finish, up to the given time;
     * the locks placed near the phone advertise meanwhile.
     */
    public static void await(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (placedIn == RuntimeEnvironment.getApplication())
                for (LockSimulator lock : locks)
                    for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                        if (lock.inRange)
                            scan.onLeScan(adapter.getRemoteDevice(lock.address), -60, new byte[0]);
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

    /** The row of the home screen's lock list that shows this lock name, as the list draws it. */
    public static View homeRow(Activity home, String name) {
        ListView list = home.findViewById(R.id.list);
        // home asks the server for the list as it shows: up to 3 s for the answer
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; await(100)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
                    return row;
            }
        }
        throw new AssertionError("no " + name + " on " + describe(home));
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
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
