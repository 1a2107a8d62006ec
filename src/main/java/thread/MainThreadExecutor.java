/*
 * Exposes an Executor that passes each submitted task to a Handler on the main looper, so tasks
 * run later on the UI thread in the order they were posted.
 */
package thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainThreadExecutor {

    public final Executor executor;

    public MainThreadExecutor() {

        // pools are created but not kept
        Executors.newFixedThreadPool(1);

        Executors.newFixedThreadPool(1);

        // posts work to the main thread
        executor = new HandlerExecutor();

    }

    public static class HandlerExecutor implements Executor {

        /**
         * Bound to the main looper, so posting works from any thread, and a call made on the main
         * thread still runs the task afterwards, not inline.
         */
        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

    }

}
