/*
 * Collects settings for a LogUploader through chained setters, then passes itself to the
 * LogUploader constructor in build. That constructor copies each value, so changing the builder
 * afterwards does not affect an uploader that is already built. Defaults are one thread, three
 * retries, Wi‑Fi only and debug off. Context and path start null, and the uploader's constructor
 * hashes the path.
 */
package com.tuya.smart.common;

import android.content.Context;

public class LogUploadBuilder {
    private int threadCount = 1;
    private Context context;
    private String path;
    private int retryCount = 3;
    private boolean wifiOnly = true;
    private boolean debug;

    public int getThreadCount() {
        return threadCount;
    }

    public LogUploadBuilder setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    public LogUploadBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public LogUploadBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public LogUploadBuilder setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public LogUploadBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public LogUploadBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public String getPath() {
        return path;
    }

    public LogUploader build() {
        return new LogUploader(this);
    }

    public Context getContext() {
        return context;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isDebug() {
        return debug;
    }
}
