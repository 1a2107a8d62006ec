/*
 * Runs the system ping command against a host and turns its text output into a PingResult
 * delivered on the main thread. ping starts a thread that runs ping with ten packets and scans
 * each output line for reply times, the loss summary and the average line. It then posts onResult
 * or onError to the main looper. pickMin and pickMax fold each reply time into the running minimum
 * and maximum, and treat the PingResult sentinel values as meaning no sample yet.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.common.utils.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingUtil {

    private static final String  TAG = "pingUtil";

    private static final int PING_COUNT = 10;

    /**
     * Returns the second argument, the new sample, when maxDelay is still UNSET_LOW, and otherwise
     * the larger of the two.
     */
    public static int maxIgnoreUnset(int maxDelay, int avgDelay) {
        return pickMax(maxDelay, avgDelay);
    }

    // Runs the system ping on a background thread and reports the parsed result on the main thread
    public static void ping(final String host, final PingCallback callback) {
        L.d(TAG, host);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final PingResult pingResult = new PingResult();
                pingResult.host = host;
                BufferedReader reader = null;
                Process process = null;
                try {
                    // Passing an argument array runs ping directly, with the host as a single
                    // argument and no shell.
                    String[] cmd = {"ping", "-c", String.valueOf(PING_COUNT), host};
                    process = Runtime.getRuntime().exec(cmd);
                } catch (final IOException e) {
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When exec fails, only onError is posted and the thread ends.
                            callback.onError(e.getMessage());
                        }
                    });
                    return;
                }
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                try {
                    String str = "";
                    while ((str = reader.readLine()) != null) {
                        L.d(TAG, str);
                        if (str.contains("packet loss")) {
                            int i = str.indexOf("received");
                            int j = str.indexOf("%");
                            // For "10 packets transmitted, 9 received, 10% packet loss", i + 10
                            // skips "received, " to give "10", and the result is 10 - 10 * 10 /
                            // 100 = 9.
                            pingResult.packetLoss = (PING_COUNT - Integer.valueOf(str.substring(i + 10, j)) * PING_COUNT / 100);
                            L.d(TAG, "receive:" + pingResult.packetLoss);
                        }
                        if (str.contains("time=")) {
                            int i = str.indexOf("time");
                            int j = str.indexOf("ms");
                            L.d(TAG, str.substring(i + 5, j - 1));
                            // For "... time=12.3 ms", i + 5 skips "time=" and j - 1 drops the
                            // space before "ms", giving "12.3", which is truncated to 12.
                            pingResult.maxDelay = maxIgnoreUnset(pingResult.maxDelay, Float.valueOf(str.substring((i + 5), (j - 1))).intValue());
                            pingResult.minDelay = minIgnoreUnset(pingResult.minDelay, Float.valueOf(str.substring((i + 5), (j - 1))).intValue());
                        }
                        if (str.contains("avg")) {
                            // For "rtt min/avg/max/mdev = 10.1/12.3/15.6/1.2 ms", searching from
                            // index 20 skips the slashes in the label and finds the one after
                            // 10.1, and the text up to the next dot gives avgDelay 12.
                            int i = str.indexOf("/", 20);
                            int j = str.indexOf(".", i);
                            pingResult.avgDelay = Integer.valueOf(str.substring(i + 1, j));
                            L.d(TAG, "delay:" + pingResult.avgDelay);
                            // Reading stops at the average line, the last value parsed.
                            break;
                        }
                    }
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(pingResult);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }
                    });

                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Destroying the process ends ping if reading stopped before ping exited.
                    process.destroy();
                }
            }
        });
        t.start();
    }

    public static int minIgnoreUnset(int minDelay, int avgDelay) {
        return pickMin(minDelay, avgDelay);
    }

    private static int pickMin(int minDelay, int avgDelay) {
        // UNSET_HIGH means no sample yet, so the first sample becomes the minimum.
        if (minDelay == PingResult.UNSET_HIGH) {
            return avgDelay;
        }
        return minDelay < avgDelay ? minDelay : avgDelay;
    }

    private static int pickMax(int maxDelay, int avgDelay) {
        if (maxDelay == PingResult.UNSET_LOW) {
            return avgDelay;
        }
        return maxDelay > avgDelay ? maxDelay : avgDelay;
    }

    /**
     * maxDelay stays -1 and minDelay stays 100000000 when no reply line is parsed, and avgDelay
     * and packetLoss stay 0 when their lines are absent.
     */
    public static class PingResult {
        public static final int UNSET_LOW = -1;
        public static final int UNSET_HIGH = 100000000;

        public String host;
        /**
         * Fixed at PING_COUNT, the same count passed to ping with -c.
         */
        public int packetCount = PING_COUNT;
        public int maxDelay = UNSET_LOW;
        public int minDelay = UNSET_HIGH;
        public int avgDelay;
        public int packetLoss;
    }

    public interface PingCallback {
        void onResult(PingResult result);
        void onError(String errorInfo);
    }
}
