/*
 * Closes the scan activity after five minutes. The constructor schedules activity.finish on a
 * single background thread, and cancelScan stops that timer. Nothing here restarts the timer, so
 * each ScanManager gives one countdown.
 */
package com.core.widget.scan.control;

import com.drasalin.elock.activity.main.other.Activity_QrScan;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 扫码页空闲5分钟后自动关闭。
 */
public final class ScanManager {

    public static final long INACTIVITY_SECONDS = 5 * 60;

    /**
     * The thread is a daemon, so a pending timer does not keep the JVM from exiting.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });
    public ScheduledFuture<?> scheduledTask;

    public ScanManager(final Activity_QrScan activity) {
        scheduledTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, INACTIVITY_SECONDS, TimeUnit.SECONDS);
    }

    public void cancelScan() {
        if (scheduledTask != null) {
            // cancel(true) also interrupts the task if it has already started. Setting the field
            // to null makes a second call a no-op.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
    }
}
