// Stand-in for the Tuya SDK's internal com.tuya.smart.common.DefaultPrinter: formats each message and hands it to
// the filters that take its level and tag. A tag set by withTag holds for the next message only.
package com.tuya.smart.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DefaultPrinter implements Printer {
    private final List<LogFilter> filters = new ArrayList<>();
    private String tag;

    public Printer withTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void clearAdapters() {
        filters.clear();
    }

    public void addFilter(LogFilter filter) {
        filters.add(filter);
    }

    public void log(int priority, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        for (LogFilter filter : filters) {
            if (filter.isLoggable(priority, tag)) {
                filter.write(priority, tag, message);
            }
        }
    }

    private void print(int priority, Throwable throwable, String message, Object... args) {
        String tag = this.tag;
        this.tag = null;
        log(priority, tag, args.length == 0 ? message : String.format(message, args), throwable);
    }

    public void logObject(Object object) {
        print(Logger.LEVEL_DEBUG, null, String.valueOf(object));
    }

    public void logFormatted(String message, Object... args) {
        print(Logger.LEVEL_DEBUG, null, message, args);
    }

    public void logThrowable(Throwable throwable, String message, Object... args) {
        print(Logger.LEVEL_ERROR, throwable, message, args);
    }

    public void logXml(String xml) {
        print(Logger.LEVEL_DEBUG, null, xml);
    }

    public void logPlain(String message, Object... args) {
        print(Logger.LEVEL_VERBOSE, null, message, args);
    }

    public void logJson(String json) {
        print(Logger.LEVEL_DEBUG, null, json);
    }

    public void logDebug(String message, Object... args) {
        print(Logger.LEVEL_DEBUG, null, message, args);
    }

    public void logWarn(String message, Object... args) {
        print(Logger.LEVEL_WARN, null, message, args);
    }

    public void logInfo(String message, Object... args) {
        print(Logger.LEVEL_INFO, null, message, args);
    }

    public void logError(String message, Object... args) {
        print(Logger.LEVEL_ERROR, null, message, args);
    }
}
