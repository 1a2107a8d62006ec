/*
 * Static entry point for logging that forwards each call to one shared Printer. That printer is a
 * DefaultPrinter until setPrinter replaces it. The level constants use the same numbers as the
 * android.util.Log priorities, from VERBOSE 2 to ASSERT 7, so they can be passed to Log.println,
 * as LogcatSink does.
 */
package com.tuya.smart.common;

public final class Logger {
    public static final int LEVEL_VERBOSE = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARN = 5;
    public static final int LEVEL_ERROR = 6;
    public static final int LEVEL_ASSERT = 7;
    /**
     * Shared by all callers; setPrinter swaps it for every later call, while filters added earlier
     * stay registered on the replaced printer.
     */
    private static Printer printer = new DefaultPrinter();

    private Logger() {
    }

    public static Printer withTag(String tag) {
        return printer.withTag(tag);
    }

    public static void clearAdapters() {
        printer.clearAdapters();
    }

    public static void log(int priority, String tag, String message, Throwable throwable) {
        printer.log(priority, tag, message, throwable);
    }

    public static void addFilter(LogFilter filter) {
        printer.addFilter(Preconditions.checkNotNull(filter));
    }

    public static void setPrinter(Printer printer) {
        Logger.printer = Preconditions.checkNotNull(printer);
    }

    public static void logObject(Object object) {
        printer.logObject(object);
    }

    public static void logFormatted(String message, Object... args) {
        printer.logFormatted(message, args);
    }

    public static void logThrowable(Throwable throwable, String message, Object... args) {
        printer.logThrowable(throwable, message, args);
    }

    public static void logXml(String xml) {
        printer.logXml(xml);
    }

    public static void logPlain(String message, Object... args) {
        // Goes through logThrowable with a null throwable, not through the printer's logPlain.
        printer.logThrowable(null, message, args);
    }

    public static void logJson(String json) {
        printer.logJson(json);
    }

    public static void logDebug(String message, Object... args) {
        printer.logDebug(message, args);
    }

    public static void logWarn(String message, Object... args) {
        printer.logWarn(message, args);
    }

    public static void logInfo(String message, Object... args) {
        printer.logInfo(message, args);
    }

    public static void logError(String message, Object... args) {
        printer.logError(message, args);
    }


}
